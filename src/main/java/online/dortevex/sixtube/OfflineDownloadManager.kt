/*
 * Manages the app's offline media folder: it locates the download root in app-specific storage,
 * lists and deletes media, exports copies into the shared Music or Movies collections, reports
 * disk usage, and prunes stale temporary, orphaned, old .phone and cache files. Every public call
 * that takes a caller-supplied relative path passes it through resolveSafeFile first, so file
 * access stays inside the root. getDownloadRoot and ensureStorageReady create folders on demand,
 * so callers need no setup call first. Sidecar files (.jpg, .vtt, JSON) sit in a .thumbs folder
 * beside each media file and share its stem.
 */
package online.dortevex.sixtube

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.Locale

class OfflineDownloadManager(context: Context) {
    /**
     * The application context is held so this manager does not keep a shorter-lived caller context
     * alive.
     */
    private val appContext = context.applicationContext

    /**
     * Recursively deletes regular files at least minAgeMs old and returns (files deleted, bytes
     * freed); folders are never counted, only removed once emptied.
     */
    private fun cleanCacheDirectory(file: File, now: Long, minAgeMs: Long): Pair<Int, Long> {
        var deleted = 0
        var bytes = 0L
        file.listFiles()?.forEach { child ->
            // WebView keeps its own storage in the cache dir; leave it alone.
            if (child.isDirectory && child.name.startsWith("WebView", ignoreCase = true)) {
                return@forEach
            }
            if (child.isDirectory) {
                val nested = cleanCacheDirectory(child, now, minAgeMs)
                deleted += nested.first
                bytes += nested.second
                // A folder whose children were all removed is deleted too; listFiles returning
                // null leaves it in place.
                child.listFiles()?.let { remaining ->
                    if (remaining.isEmpty()) child.delete()
                }
            } else if (child.isFile && now - child.lastModified() >= minAgeMs) {
                // The size is read before delete, because a deleted file reports length 0.
                val size = child.length().coerceAtLeast(0L)
                if (child.delete()) {
                    deleted++
                    bytes += size
                }
            }
        }
        return deleted to bytes
    }

    /**
     * Sums the lengths of all regular files below the folder, at any depth; null or a non-folder
     * gives 0.
     */
    private fun computeDirectorySize(file: File?): Long {
        if (file == null || !file.isDirectory) return 0L
        var total = 0L
        file.walkTopDown().forEach { entry ->
            if (entry.isFile) {
                total += entry.length().coerceAtLeast(0L)
            }
        }
        return total
    }

    @Throws(IOException::class)
    private fun exportLegacyPublicStorage(
        file: File,
        fileName: String,
        mimeType: String,
        isAudioExport: Boolean,
        galleryPath: String,
    ): ExportResult {
        // Before scoped storage the file is copied straight into the shared Music or Movies
        // folder, under a 6tube subfolder.
        val publicDir = Environment.getExternalStoragePublicDirectory(
            if (isAudioExport) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES,
        )
        val targetDir = File(publicDir, SIXTUBE_DIR_NAME).apply { mkdirs() }
        // A free name is chosen so an earlier export with the same name is not overwritten.
        val targetFile = uniqueDestinationFile(targetDir, fileName)
        val bytes = file.inputStream().use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output, COPY_BUFFER_SIZE)
            }
        }
        // The media scanner is asked to index the new file so galleries and players can see it;
        // the result callback is null, so this does not wait.
        MediaScannerConnection.scanFile(
            appContext,
            arrayOf(targetFile.absolutePath),
            arrayOf(mimeType),
            null,
        )
        // relativePath reports the same Music/6tube or Movies/6tube string as the scoped path, so
        // callers get one shape on both branches.
        return ExportResult(
            uri = Uri.fromFile(targetFile),
            displayName = targetFile.name,
            mimeType = mimeType,
            bytesCopied = bytes,
            relativePath = galleryPath,
        )
    }

    @Throws(IOException::class)
    private fun exportWithScopedMediaStore(
        file: File,
        fileName: String,
        mimeType: String,
        isAudioExport: Boolean,
        galleryPath: String,
    ): ExportResult {
        val resolver = appContext.contentResolver
        val collection = if (isAudioExport) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes are fully
        // written.
        val details = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, galleryPath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, details)
            ?: throw IOException("Failed to create MediaStore entry for $fileName")

        // Stays false until the entry is published; the finally block reads it to decide whether
        // to delete the entry.
        var publishSucceeded = false
        try {
            val bytesCopied = resolver.openOutputStream(uri)?.use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output, COPY_BUFFER_SIZE)
                }
            } ?: throw IOException("Failed to open MediaStore output stream for $uri")

            val publishedValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            // Clearing IS_PENDING publishes the item; it must come after the stream is closed by
            // use, so readers never see a partial file.
            resolver.update(uri, publishedValues, null, null)
            publishSucceeded = true
            // The return runs the finally block with publishSucceeded already true, so the
            // published entry is kept.
            return ExportResult(
                uri = uri,
                displayName = fileName,
                mimeType = mimeType,
                bytesCopied = bytesCopied,
                relativePath = galleryPath,
            )
        } finally {
            // Remove the half-written pending entry when the export failed.
            if (!publishSucceeded) {
                runCatching { resolver.delete(uri, null, null) }
            }
        }
    }

    /**
     * Returns the name with the first matching sidecar suffix removed, case-insensitively, or null
     * when none matches; for example "clip.segments.json" gives "clip".
     */
    private fun extractSidecarStem(name: String): String? {
        for (suffix in SIDECAR_SUFFIXES) {
            if (name.endsWith(suffix, ignoreCase = true)) {
                return name.dropLast(suffix.length)
            }
        }
        return null
    }

    /**
     * Matching is case-insensitive, so "VIDEO.PART" counts; ".part-frag" may appear anywhere in
     * the name, not only at the end.
     */
    private fun isTempArtifact(file: File): Boolean {
        val name = file.name.lowercase(Locale.US)
        return name.endsWith(".part") ||
            name.endsWith(".ytdl") ||
            name.endsWith(".tmp") ||
            name.endsWith(".temp") ||
            name.contains(".part-frag")
    }

    /**
     * Checks every ancestor up to the filesystem root, so a file nested deeper inside a .thumbs
     * folder still matches.
     */
    private fun isUnderDir(file: File, dirName: String): Boolean {
        var current = file.parentFile
        while (current != null) {
            if (current.name == dirName) return true
            current = current.parentFile
        }
        return false
    }

    /**
     * Unknown extensions fall back to the generic binary type.
     */
    private fun mimeTypeForExtension(extension: String): String =
        when (extension.lowercase(Locale.US)) {
            "mp4" -> "video/mp4"
            "m4a" -> "audio/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "mp3" -> "audio/mpeg"
            "opus" -> "audio/opus"
            "mov" -> "video/quicktime"
            else -> "application/octet-stream"
        }

    /**
     * Returns (total, available) bytes for the volume holding the file; any failure gives (0, 0),
     * which later reads as not low on storage.
     */
    private fun readDiskSpace(file: File): Pair<Long, Long> {
        return try {
            val stat = StatFs(file.absolutePath)
            stat.totalBytes to stat.availableBytes
        } catch (error: Throwable) {
            Log.w(TAG, "StatFs failed for ${file.absolutePath}", error)
            0L to 0L
        }
    }

    /**
     * Characters not allowed in file names become "_"; for example "My:Clip" with extension "mp4"
     * gives "My_Clip.mp4". A name already holding any dot keeps its own suffix.
     */
    private fun sanitizeFileName(input: String, extension: String): String {
        val safe = Regex("[\\\\/:*?\"<>|]").replace(input, "_")
            .trim()
            .ifEmpty { "6tube_media.$extension" }
        return if ('.' in safe) safe else "$safe.$extension"
    }

    /**
     * Numbers the name on collision: if "clip.mp4" exists, "clip (1).mp4", then "clip (2).mp4" and
     * so on are tried, up to "(999)".
     */
    private fun uniqueDestinationFile(dir: File, fileName: String): File {
        val initial = File(dir, fileName)
        if (!initial.exists()) return initial
        val dot = fileName.lastIndexOf('.')
        // dot > 0 keeps a leading-dot name such as ".hidden" whole as the stem, with no extension.
        val stem = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""
        var index = 1
        var candidate = File(dir, fileName)
        while (candidate.exists() && index < 1000) {
            candidate = File(dir, "$stem ($index)$ext")
            index++
        }
        return candidate
    }

    @Throws(IOException::class)
    fun deleteDownloadedMedia(relativePath: String): Boolean {
        val target = resolveSafeFile(relativePath)
        if (!target.isFile) {
            return false
        }
        val ext = target.extension.lowercase(Locale.US)
        if (ext !in MEDIA_EXTENSIONS) {
            return false
        }
        val deleted = target.delete()
        if (deleted) {
            val stem = target.nameWithoutExtension
            // Sidecars are searched in the .thumbs folder beside the media file, matching its stem
            // with each suffix.
            val parentDir = target.parentFile ?: getDownloadRoot()
            val thumbsDir = File(parentDir, THUMBS_DIR_NAME)
            for (suffix in SIDECAR_SUFFIXES) {
                val sidecar = File(thumbsDir, stem + suffix)
                if (sidecar.isFile) {
                    // Sidecar delete failures are ignored; the result reflects only the media
                    // file.
                    sidecar.delete()
                }
            }
        }
        return deleted
    }

    /**
     * Returns the root, making sure both it and its .thumbs subfolder exist.
     */
    fun ensureStorageReady(): File {
        val root = getDownloadRoot()
        val thumbsDir = File(root, THUMBS_DIR_NAME)
        if (!thumbsDir.exists()) {
            thumbsDir.mkdirs()
        }
        return root
    }

    @Throws(IOException::class)
    fun exportToMediaStore(relativePath: String, displayName: String? = null): ExportResult {
        val source = resolveSafeFile(relativePath)
        if (!source.isFile) {
            throw IOException("Downloaded file not found: $relativePath")
        }

        val extension = source.extension.lowercase(Locale.US)
        if (extension !in MEDIA_EXTENSIONS) {
            throw IOException("Unsupported media extension for export: .$extension")
        }

        // opus is in AUDIO_EXTENSIONS but is rejected by the check above, so audio here means m4a
        // or mp3.
        val isAudioExport = extension in AUDIO_EXTENSIONS
        val mimeType = mimeTypeForExtension(extension)
        // A blank displayName falls back to the source file's own name before sanitising.
        val fileName = sanitizeFileName(displayName?.takeIf { it.isNotBlank() } ?: source.name, extension)
        val galleryPath = if (isAudioExport) {
            Environment.DIRECTORY_MUSIC + "/" + SIXTUBE_DIR_NAME
        } else {
            Environment.DIRECTORY_MOVIES + "/" + SIXTUBE_DIR_NAME
        }

        // Android 10 (Q) added RELATIVE_PATH and IS_PENDING, so scoped MediaStore inserts are used
        // from there and direct file copies below it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            exportWithScopedMediaStore(source, fileName, mimeType, isAudioExport, galleryPath)
        } else {
            exportLegacyPublicStorage(source, fileName, mimeType, isAudioExport, galleryPath)
        }
    }

    fun getDownloadRoot(): File {
        // Uses the app-specific external Movies folder, falling back to internal filesDir when
        // external storage is unavailable.
        val baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: appContext.filesDir
        return File(baseDir, SIXTUBE_DIR_NAME).apply {
            if (!exists()) mkdirs()
        }
    }

    /**
     * Walks the whole root, dot folders included, and splits file sizes into media, temp and
     * other; appCacheBytes is counted apart and is not in usedBytes.
     */
    fun inspectStorageQuota(): StorageQuota {
        val root = ensureStorageReady()
        val (total, available) = readDiskSpace(root)
        var mediaBytes = 0L
        var otherBytes = 0L
        var tempBytes = 0L
        var mediaFiles = 0
        root.walkTopDown().forEach { entry ->
            if (!entry.isFile) return@forEach
            val size = entry.length().coerceAtLeast(0L)
            val ext = entry.extension.lowercase(Locale.US)
            val inThumbs = isUnderDir(entry, THUMBS_DIR_NAME)
            // Order matters: a temp artifact is counted as temp even with a media extension, and
            // anything under .thumbs is always other.
            when {
                !inThumbs && isTempArtifact(entry) -> tempBytes += size
                !inThumbs && ext in MEDIA_EXTENSIONS -> {
                    mediaBytes += size
                    mediaFiles++
                }
                else -> otherBytes += size
            }
        }
        val cacheBytes = computeDirectorySize(appContext.cacheDir)
        return StorageQuota(
            rootPath = root.absolutePath,
            totalBytes = total,
            availableBytes = available,
            usedBytes = mediaBytes + otherBytes + tempBytes,
            mediaBytes = mediaBytes,
            otherBytes = otherBytes,
            tempBytes = tempBytes,
            appCacheBytes = cacheBytes,
            mediaFileCount = mediaFiles,
            isLowStorage = available in 1L..(LOW_STORAGE_THRESHOLD_BYTES - 1),
        )
    }

    @Throws(IOException::class)
    fun listDownloadedMedia(): List<DownloadedMediaItem> {
        val root = ensureStorageReady()
        val rootCanonical = root.canonicalFile
        return root.walkTopDown()
            .onEnter { dir ->
                if (dir == root) return@onEnter true
                val name = dir.name
                !name.startsWith(".")
            }
            .filter { it.isFile }
            .mapNotNull { file ->
                val extension = file.extension.lowercase(Locale.US)
                if (extension !in MEDIA_EXTENSIONS) return@mapNotNull null
                // The canonical path relative to the canonical root, with "/" separators, matches
                // how resolveSafeFile rebuilds the file.
                val relative = file.canonicalFile.relativeTo(rootCanonical).invariantSeparatorsPath
                val stem = file.nameWithoutExtension
                val parentDir = file.parentFile ?: root
                val thumbsDir = File(parentDir, THUMBS_DIR_NAME)
                DownloadedMediaItem(
                    relativePath = relative,
                    fileName = file.name,
                    extension = extension,
                    sizeBytes = file.length().coerceAtLeast(0L),
                    lastModified = file.lastModified(),
                    isAudioOnly = extension in AUDIO_EXTENSIONS,
                    hasThumbnail = File(thumbsDir, "$stem.jpg").isFile,
                    hasTranscript = File(thumbsDir, "$stem.vtt").isFile,
                )
            }
            .toList()
            .sortedByDescending { it.lastModified }
    }

    /**
     * Runs four passes in order: stale temp files, stale orphan sidecars, .phone files older than
     * seven days, and stale cache files. includeWebViewStorage decides whether the cache pass runs
     * at all.
     */
    fun performSafeCacheCleanup(
        includeWebViewStorage: Boolean = true,
        staleTempAgeMs: Long = DEFAULT_STALE_TEMP_AGE_MS,
    ): CleanupReport {
        val root = ensureStorageReady()
        val now = System.currentTimeMillis()
        var tempDeleted = 0
        var sidecarDeleted = 0
        var bytesFreed = 0L

        // This pass covers dot folders too, so temp files inside .thumbs or .phone are removed
        // here first.
        root.walkTopDown().forEach { file ->
            if (!file.isFile || !isTempArtifact(file)) return@forEach
            // A temp file younger than staleTempAgeMs may still be written by a running download,
            // so it is kept.
            if (now - file.lastModified() < staleTempAgeMs) return@forEach
            val size = file.length().coerceAtLeast(0L)
            if (file.delete()) {
                tempDeleted++
                bytesFreed += size
            }
        }

        // Sidecars in a .thumbs folder whose media file no longer sits next to it are orphans.
        val thumbsDirs = root.walkTopDown().filter { it.isDirectory && it.name == THUMBS_DIR_NAME }
        for (thumbsDir in thumbsDirs) {
            // Media stems are taken only from the folder directly holding this .thumbs folder,
            // matching where listDownloadedMedia and deleteDownloadedMedia look.
            val parent = thumbsDir.parentFile ?: continue
            val mediaStems = parent.listFiles()
                ?.filter { it.isFile && it.extension.lowercase(Locale.US) in MEDIA_EXTENSIONS }
                ?.map { it.nameWithoutExtension }
                ?.toSet()
                ?: emptySet()

            thumbsDir.listFiles()?.forEach { file ->
                if (!file.isFile) return@forEach
                // Files without a known sidecar suffix are never removed here.
                val stem = extractSidecarStem(file.name) ?: return@forEach
                if (stem in mediaStems) return@forEach
                if (now - file.lastModified() < staleTempAgeMs) return@forEach
                val size = file.length().coerceAtLeast(0L)
                if (file.delete()) {
                    sidecarDeleted++
                    bytesFreed += size
                }
            }
        }

        val phoneDir = File(root, PHONE_DIR_NAME)
        var phoneExportDeleted = 0
        if (phoneDir.isDirectory) {
            phoneDir.walkTopDown().forEach { file ->
                if (!file.isFile) return@forEach
                // A file exactly PHONE_KEEP_MS old is kept; only strictly older ones go.
                if (now - file.lastModified() <= PHONE_KEEP_MS) return@forEach
                val size = file.length().coerceAtLeast(0L)
                if (file.delete()) {
                    phoneExportDeleted++
                    bytesFreed += size
                }
            }
        }

        var cacheDeleted = 0
        val cacheRoot = appContext.cacheDir
        if (includeWebViewStorage && cacheRoot != null && cacheRoot.isDirectory) {
            val cacheResult = cleanCacheDirectory(cacheRoot, now, staleTempAgeMs)
            cacheDeleted += cacheResult.first
            bytesFreed += cacheResult.second
        }

        return CleanupReport(
            tempFilesDeleted = tempDeleted,
            orphanSidecarsDeleted = sidecarDeleted,
            phoneExportsDeleted = phoneExportDeleted,
            cacheEntriesDeleted = cacheDeleted,
            bytesFreed = bytesFreed,
        )
    }

    /**
     * Throws SecurityException, not IOException, for an empty path or one that leaves the root.
     */
    @Throws(IOException::class)
    fun resolveSafeFile(relativePath: String): File {
        // Leading slashes are dropped so "/clip.mp4" resolves under the root, not from the
        // filesystem root.
        val trimmed = relativePath.trim().trimStart('/', '\\')
        if (trimmed.isEmpty()) {
            throw SecurityException("Empty relative media path")
        }
        val root = getDownloadRoot().canonicalFile
        // canonicalFile resolves ".." and symbolic links, so "../x" lands outside the root and is
        // rejected below.
        val target = File(root, trimmed).canonicalFile
        val separator = java.io.File.separatorChar
        // The trailing separator stops a sibling such as ".../6tube2/..." from passing a prefix
        // test against ".../6tube".
        val rootPath = root.path.trimEnd(separator) + separator
        if (!target.path.startsWith(rootPath)) {
            throw SecurityException("Path traversal rejected: $relativePath")
        }
        return target
    }

    companion object {
        /**
         * 65,536-byte buffer for stream copies.
         */
        private const val COPY_BUFFER_SIZE = 64 * 1024

        /**
         * One hour: 60 × 60 × 1,000 = 3,600,000 ms.
         */
        private const val DEFAULT_STALE_TEMP_AGE_MS = 60 * 60 * 1_000L

        /**
         * 1 GiB = 1,073,741,824 bytes.
         */
        private const val LOW_STORAGE_THRESHOLD_BYTES = 1024L * 1024L * 1024L
        /**
         * Seven days: 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms.
         */
        private const val PHONE_KEEP_MS = 7L * 24L * 60L * 60L * 1_000L

        const val PHONE_DIR_NAME = ".phone"
        const val SIXTUBE_DIR_NAME = "6tube"
        const val THUMBS_DIR_NAME = ".thumbs"

        private const val TAG = "OfflineDownloadManager"

        /**
         * Only these extensions are listed, exported or deleted as media.
         */
        val MEDIA_EXTENSIONS = setOf("mp4", "m4a", "mkv", "webm", "mp3", "mov")
        val AUDIO_EXTENSIONS = setOf("m4a", "mp3", "opus")
        /**
         * Checked in this order by extractSidecarStem; the first match wins.
         */
        private val SIDECAR_SUFFIXES = listOf(
            ".segments.json",
            ".chapters.json",
            ".jpg",
            ".vtt",
        )
    }
}
