/*
 * Tests the muxer's static entry points on files in a per-test temporary folder, with
 * Robolectric's media extractor told which track each file holds. The mux test checks three
 * things: the joined output, that the hidden temporary file is gone after success, and that mux
 * refuses when an input is missing or has no audio. The second test copies a file into folders
 * that do not exist yet. It then exports the file through the content resolver and reads back the
 * insert and update the resolver recorded.
 */
package online.dortevex.sixtube

import android.media.MediaFormat
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

/** Mp4Muxer as the engine calls it: its static entry points on files it wrote. */
@RunWith(RobolectricTestRunner::class)
class Mp4MuxerTest {
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Writes the bytes to disk and registers the same bytes with the shadow extractor under the
     * file's path, as a single track of the given MIME type, so the muxer reads back exactly these
     * samples.
     */
    private fun input(name: String, mime: String, samples: ByteArray): File =
        dir.newFile(name).apply {
            writeBytes(samples)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(absolutePath), MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }, samples)
        }

    @Test
    fun muxJoinsVideoAndAudioIntoOneOutput() {
        val video = input("v.mp4", "video/avc", ByteArray(64) { 1 })
        val audio = input("a.m4a", "audio/mp4a-latm", ByteArray(32) { 2 })
        val out = File(dir.root, "out/clip.mp4")
        assertTrue(Mp4Muxer.mux(video.path, audio.path, out.path))
        // The extractor hands back the registered bytes as samples, so the output is the 64 video
        // bytes followed by the 32 audio bytes.
        assertArrayEquals(ByteArray(64) { 1 } + ByteArray(32) { 2 }, out.readBytes())
        // The muxer writes to a hidden ".<name>.mux.tmp" beside the target, and after success only
        // the final file remains.
        assertFalse(File(out.parentFile, ".clip.mp4.mux.tmp").exists())

        assertFalse(Mp4Muxer.mux(video.path, File(dir.root, "missing.m4a").path, File(dir.root, "x.mp4").path))
        // The second input is video/hevc, so there is no audio track to take: mux returns false
        // and leaves neither the output nor its temporary file.
        assertFalse(Mp4Muxer.mux(video.path, input("v2.mp4", "video/hevc", ByteArray(8)).path, File(dir.root, "y.mp4").path))
        assertFalse(File(dir.root, "y.mp4").exists() || File(dir.root, ".y.mp4.mux.tmp").exists())
    }

    @Test
    fun copyAndExport() {
        val source = dir.newFile("song.m4a").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        val copy = File(dir.root, "deep/er/copy.m4a")
        // The result is the number of bytes copied, and the missing folders "deep/er" are created
        // on the way.
        assertEquals(300L, Mp4Muxer.copyFileFast(source, copy))
        assertArrayEquals(source.readBytes(), copy.readBytes())

        val context = RuntimeEnvironment.getApplication()
        val uri = Mp4Muxer.exportToMediaStore(context, source, "song.m4a", "audio/mp4")
        val resolver = shadowOf(context.contentResolver)
        val insert = resolver.insertStatements.single()
        // An audio/mp4 export goes into the primary external audio collection under Music/6tube.
        assertEquals(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.uri)
        assertEquals("Music/6tube", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The returned URI is the row that is updated once the bytes are in.
        assertEquals(uri, resolver.updateStatements.single().uri)
        // A missing source file surfaces as an IOException.
        assertTrue(runCatching { Mp4Muxer.exportToMediaStore(context, File(dir.root, "nope"), "n", "video/mp4") }.exceptionOrNull() is IOException)
    }
}
