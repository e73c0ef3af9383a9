/*
 * Results of OfflineDownloadManager: an export into shared storage, the storage quota, one listed
 * media file and a cleanup report.
 */
package online.dortevex.sixtube

import android.net.Uri

/**
 * Returned by exportToMediaStore; the page receives the uri as its string form.
 */
data class ExportResult(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val bytesCopied: Long,
    val relativePath: String,
)

/**
 * Sizes are in bytes and reach the page under these same field names through inspectStorageQuota.
 */
data class StorageQuota(
    val rootPath: String,
    val totalBytes: Long,
    val availableBytes: Long,
    val usedBytes: Long,
    val mediaBytes: Long,
    val otherBytes: Long,
    val tempBytes: Long,
    val appCacheBytes: Long,
    val mediaFileCount: Int,
    val isLowStorage: Boolean,
)

/**
 * Describes one downloaded file. The page gets its relativePath and hands such a path back to
 * delete or export the file.
 */
data class DownloadedMediaItem(
    val relativePath: String,
    val fileName: String,
    val extension: String,
    val sizeBytes: Long,
    val lastModified: Long,
    val isAudioOnly: Boolean,
    val hasThumbnail: Boolean,
    val hasTranscript: Boolean,
)

/**
 * Counts of removed items by kind, plus the bytes freed, as returned by performSafeCacheCleanup.
 */
data class CleanupReport(
    val tempFilesDeleted: Int,
    val orphanSidecarsDeleted: Int,
    val phoneExportsDeleted: Int,
    val cacheEntriesDeleted: Int,
    val bytesFreed: Long,
)
