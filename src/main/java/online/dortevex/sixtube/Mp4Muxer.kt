/*
 * Combines a separate video file and audio file into one MP4, and copies finished files into
 * shared storage. mux opens one MediaExtractor per input and takes the first video track and the
 * first audio track. It registers both with a MediaMuxer that writes to a hidden temporary file,
 * then hands the work to muxInterleavedSinglePass, which writes samples in timestamp order. Only
 * after the muxer is stopped is the temporary file moved onto the output path. The object keeps no
 * state between calls.
 */
package online.dortevex.sixtube

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUtils
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * Copies finished media files, exports them to shared storage and muxes separate
 * audio/video files into a single MP4 using Android's framework [MediaMuxer].
 */
object Mp4Muxer {

    private const val TAG = "SixTubeMp4Muxer"

    /**
     * Chunk size for copyStreamBuffered, the copy path used below Android Q.
     */
    private const val STREAM_COPY_BUFFER_BYTES = 64 * 1024

    /**
     * Smallest read buffer mux allocates, and the starting size that the sample buffer doubles
     * from when a sample does not fit.
     */
    private const val INITIAL_BUFFER_BYTES = 1 * 1024 * 1024

    /**
     * Upper limit for buffer growth in muxInterleavedSinglePass: from 3 MiB the buffer grows to 6,
     * then 12, then 16 MiB, after which a sample that still fails ends its track.
     */
    private const val MAX_SAMPLE_BUFFER_BYTES = 16 * 1024 * 1024

    /**
     * Creates any missing parent directories, truncates dest, and returns the number of bytes
     * copied. On Q and above the copy runs on the two file descriptors; on older versions it falls
     * back to the buffered loop.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFileFast(source: File, dest: File): Long {
        dest.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }

        // use closes both streams even when the copy throws, and the return inside exits
        // copyFileFast itself.
        FileInputStream(source).use { input ->
            FileOutputStream(dest).use { output ->
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtils.copy(input.fd, output.fd)
                } else {
                    copyStreamBuffered(input, output)
                }
            }
        }
    }

    /**
     * Reads until read returns -1 and adds up the bytes written. The caller owns both streams, and
     * neither is closed here.
     */
    @Throws(IOException::class)
    private fun copyStreamBuffered(input: FileInputStream, out: OutputStream): Long {
        var total = 0L
        val buf = ByteArray(STREAM_COPY_BUFFER_BYTES)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        out.flush()
        return total
    }

    /**
     * Leaves out open, so closing it is the caller's job; exportToMediaStore closes it through
     * use.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyToOutputStream(source: File, out: OutputStream): Long {
        FileInputStream(source).use { input ->
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileUtils.copy(input, out)
            } else {
                copyStreamBuffered(input, out)
            }
        }
    }

    /**
     * Copies the finished file into Android's shared content store.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun exportToMediaStore(
        context: Context,
        source: File,
        displayName: String,
        mimeType: String,
        isAudio: Boolean = mimeType.startsWith("audio/"),
        relativeGalleryPath: String = if (isAudio) "Music/6tube" else "Movies/6tube",
    ): Uri {
        // Both branches below copy from source, so a missing file fails at once with an
        // IOException.
        if (!source.isFile) throw IOException("Source media file does not exist: ${source.absolutePath}")

        // From Q on, the file goes into the audio or video collection on the primary external
        // volume instead of a raw public path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = context.contentResolver
            val collection = if (isAudio) {
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativeGalleryPath)
                // A pending row stays hidden from other apps until the copy completes and the flag
                // is cleared.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val uri = resolver.insert(collection, values)
                ?: throw IOException("Failed to create MediaStore entry for $displayName")

            // Any failure while copying or publishing deletes the half-made row. Errors from the
            // delete are swallowed so that the original throwable is the one rethrown.
            try {
                resolver.openOutputStream(uri)?.use { out ->
                    copyToOutputStream(source, out)
                } ?: throw IOException("Failed to open MediaStore output stream for $uri")

                // values is cleared so the update touches only IS_PENDING, which publishes the
                // entry.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                return uri
            } catch (t: Throwable) {
                try {
                    resolver.delete(uri, null, null)
                } catch (_: Throwable) {
                }
                throw t
            }
        }

        @Suppress("DEPRECATION")
        val base = Environment.getExternalStoragePublicDirectory(
            if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        )
        val targetDir = File(base, "6tube")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        val targetFile = File(targetDir, displayName)
        copyFileFast(source, targetFile)
        return Uri.fromFile(targetFile)
    }

    /**
     * Returns the index of the first track whose MIME type starts with mimePrefix, skipping tracks
     * with no MIME type, or -1 if none matches. For tracks [audio/mp4a-latm, video/avc] and
     * "video/" the result is 1.
     */
    private fun findTrackIndex(extractor: MediaExtractor, mimePrefix: String): Int {
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(mimePrefix)) {
                return index
            }
        }
        return -1
    }

    /**
     * @return true if the muxed output file exists and is not empty
     */
    @JvmStatic
    fun mux(videoPath: String, audioPath: String, outPath: String): Boolean {
        // Returns false rather than throwing; every failure is logged and reported that way.
        val videoFile = File(videoPath)
        val audioFile = File(audioPath)
        val outFile = File(outPath)

        if (!videoFile.isFile || !audioFile.isFile) {
            Log.e(TAG, "Missing input stream(s): video=${videoFile.isFile} audio=${audioFile.isFile}")
            return false
        }

        val outParent = outFile.parentFile
        if (outParent != null && !outParent.exists()) {
            outParent.mkdirs()
        }

        // The temporary file sits next to the output so the rename stays on one filesystem; for
        // example "out/clip.mp4" gives "out/.clip.mp4.mux.tmp". A stale one left by an earlier run
        // is removed first.
        val tmpOutFile = File(outParent ?: outFile.absoluteFile.parentFile, ".${outFile.name}.mux.tmp")
        if (tmpOutFile.exists()) {
            tmpOutFile.delete()
        }

        var videoExtractor: MediaExtractor? = null
        var audioExtractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        // Tells the finally block whether stop must be called before release.
        var muxerStarted = false

        return try {
            videoExtractor = MediaExtractor().apply { setDataSource(videoFile.absolutePath) }
            audioExtractor = MediaExtractor().apply { setDataSource(audioFile.absolutePath) }

            val videoIdx = findTrackIndex(videoExtractor, "video/")
            val audioIdx = findTrackIndex(audioExtractor, "audio/")

            // This return still runs the finally block, which releases both extractors.
            if (videoIdx < 0 || audioIdx < 0) {
                Log.e(TAG, "Compatible tracks missing: videoIdx=$videoIdx audioIdx=$audioIdx")
                return false
            }

            videoExtractor.selectTrack(videoIdx)
            audioExtractor.selectTrack(audioIdx)

            val videoFormat = videoExtractor.getTrackFormat(videoIdx)
            val audioFormat = audioExtractor.getTrackFormat(audioIdx)

            // Both addTrack calls must come before start, and the indices they return are the ones
            // writeSampleData expects.
            muxer = MediaMuxer(tmpOutFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val muxerVideoTrack = muxer.addTrack(videoFormat)
            val muxerAudioTrack = muxer.addTrack(audioFormat)
            muxer.start()
            muxerStarted = true

            // For a video max input of 500000, the value is raised to 1 MiB; with no audio key,
            // audio gives 256 KiB, so 1 MiB is used. A declared 3 MiB video maximum would give 3
            // MiB.
            val maxInput = maxOf(
                safeMaxInputSize(videoFormat, INITIAL_BUFFER_BYTES),
                safeMaxInputSize(audioFormat, 256 * 1024),
                INITIAL_BUFFER_BYTES
            )
            val readBuffer = ByteBuffer.allocateDirect(maxInput)

            muxInterleavedSinglePass(
                videoExtractor = videoExtractor,
                audioExtractor = audioExtractor,
                muxer = muxer,
                videoTrack = muxerVideoTrack,
                audioTrack = muxerAudioTrack,
                readBuffer = readBuffer
            )

            // stop finalizes the MP4. The muxer is then nulled so the finally block does not stop
            // or release it a second time.
            muxer.stop()
            muxerStarted = false
            muxer.release()
            muxer = null

            if (outFile.exists()) {
                outFile.delete()
            }

            // If renaming fails, the data is copied instead and the temporary file is removed.
            if (!tmpOutFile.renameTo(outFile)) {
                copyFileFast(tmpOutFile, outFile)
                tmpOutFile.delete()
            }

            Log.i(TAG, "Muxed PTS-interleaved MP4 successfully: ${outFile.name} (${outFile.length()} bytes)")
            outFile.isFile && outFile.length() > 0L
        } catch (t: Throwable) {
            Log.e(TAG, "MP4 mux failed for $outPath", t)
            false
        } finally {
            // Each release runs in its own try so that one failure cannot skip the rest. The
            // temporary file only remains here when the mux failed before the move.
            videoExtractor?.let {
                try {
                    it.release()
                } catch (_: Throwable) {
                }
            }
            audioExtractor?.let {
                try {
                    it.release()
                } catch (_: Throwable) {
                }
            }
            muxer?.let {
                try {
                    if (muxerStarted) {
                        try {
                            it.stop()
                        } catch (_: Throwable) {
                        }
                    }
                    it.release()
                } catch (_: Throwable) {
                }
            }
            if (tmpOutFile.exists()) {
                try {
                    tmpOutFile.delete()
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Merges the two sample streams into the muxer by always writing the one with the earlier
     * timestamp, with video winning ties. Once one stream ends, the rest of the other is written.
     * For video at 0 and 33333 µs and audio at 0 and 23219 µs, the order is v0, a0, a23219,
     * v33333.
     */
    private fun muxInterleavedSinglePass(
        videoExtractor: MediaExtractor,
        audioExtractor: MediaExtractor,
        muxer: MediaMuxer,
        videoTrack: Int,
        audioTrack: Int,
        readBuffer: ByteBuffer
    ) {
        val bufferInfo = MediaCodec.BufferInfo()
        var buffer = readBuffer

        // An extractor with no current sample counts as finished before the loop starts.
        var videoEof = videoExtractor.sampleTrackIndex < 0
        var audioEof = audioExtractor.sampleTrackIndex < 0

        var lastAudioPtsUs = -1L

        while (!videoEof || !audioEof) {
            val videoSampleTime = if (!videoEof) videoExtractor.sampleTime else Long.MAX_VALUE
            val audioSampleTime = if (!audioEof) audioExtractor.sampleTime else Long.MAX_VALUE

            val writeVideo = when {
                videoEof -> false
                audioEof -> true
                else -> videoSampleTime <= audioSampleTime
            }

            val sourceExtractor = if (writeVideo) videoExtractor else audioExtractor
            val targetTrack = if (writeVideo) videoTrack else audioTrack

            // clear resets position and limit so that each read starts at offset 0 of the whole
            // buffer.
            buffer.clear()
            // A larger buffer replaces the old one for all later samples. If the retry also
            // throws, the exception reaches mux's catch and the mux fails.
            val sampleSize = try {
                sourceExtractor.readSampleData(buffer, 0)
            } catch (_: IllegalArgumentException) {
                // Sample did not fit: grow the buffer up to the cap, else give up on this track
                val bigger = min(buffer.capacity() * 2, MAX_SAMPLE_BUFFER_BYTES)
                if (bigger <= buffer.capacity()) {
                    if (writeVideo) videoEof = true else audioEof = true
                    continue
                }
                buffer = ByteBuffer.allocateDirect(bigger)
                sourceExtractor.readSampleData(buffer, 0)
            }

            // A negative size means the extractor has no more samples for this track.
            if (sampleSize < 0) {
                if (writeVideo) videoEof = true else audioEof = true
                continue
            }

            // Negative timestamps are raised to 0 before they reach the muxer.
            var pts = sourceExtractor.sampleTime
            if (pts < 0L) pts = 0L

            // Audio timestamps are kept strictly increasing
            if (!writeVideo) {
                // Audio at 1000, 1000, 990 µs is written as 1000, 1001, 1002.
                if (pts <= lastAudioPtsUs) pts = lastAudioPtsUs + 1L
                lastAudioPtsUs = pts
            }

            // Only the sync and partial-frame extractor flags are carried over, as their
            // MediaCodec buffer-flag equivalents.
            val sampleFlags = sourceExtractor.sampleFlags
            var flags = 0
            if ((sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
            }
            if ((sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                flags = flags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
            }

            bufferInfo.offset = 0
            bufferInfo.size = sampleSize
            bufferInfo.presentationTimeUs = pts
            bufferInfo.flags = flags

            muxer.writeSampleData(targetTrack, buffer, bufferInfo)

            // advance returning false marks this stream finished, so the loop ends once both
            // streams are done.
            if (!sourceExtractor.advance()) {
                if (writeVideo) videoEof = true else audioEof = true
            }
        }
    }

    /**
     * Returns the format's declared maximum input size, raised to at least minimum. It returns
     * minimum when the key is absent or cannot be read as an integer.
     */
    private fun safeMaxInputSize(format: MediaFormat, minimum: Int): Int {
        return if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            runCatching {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE).coerceAtLeast(minimum)
            }.getOrDefault(minimum)
        } else {
            minimum
        }
    }
}
