/*
 * Exercises the bridge's download-folder methods on files written under the external Movies
 * folder's "6tube" directory. Listing is checked with its sidecar flags, exporting with its
 * MediaStore insert and pending-flag update, and deleting with its sidecars. The last two tests
 * check that paths leaving the root are refused, and cover the quota breakdown and the cleanup
 * report. File ages are set with setLastModified because the cleanup rules depend on how old a
 * file is.
 */
package online.dortevex.sixtube

import android.os.Environment
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineFilesTest : AppTest() {
    private val root get() = File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "6tube")
    /**
     * Despite the name, this is two hours back.
     */
    private val hourAgo = System.currentTimeMillis() - 2 * 60 * 60 * 1000L

    private fun file(path: String, bytes: Int, modified: Long = System.currentTimeMillis()) =
        File(root, path).apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(bytes) { it.toByte() })
            setLastModified(modified)
        }

    @Test
    fun listDeleteAndExportDownloads() {
        // Sidecars in .thumbs share the media file's base name; the text file and the file inside
        // .hidden are not media to be listed.
        file("old.mp4", 10, hourAgo)
        file("new.m4a", 20)
        file(".thumbs/old.jpg", 3)
        file(".thumbs/old.vtt", 3)
        file(".thumbs/old.segments.json", 3)
        file("notes.txt", 5)
        file(".hidden/skip.mp4", 5)

        val listed = JSONArray(bridge.listDownloadedMedia())
        // Only the two media files come back, new.m4a first.
        assertEquals(listOf("new.m4a", "old.mp4"), (0 until listed.length()).map { listed.getJSONObject(it).getString("relativePath") })
        val old = listed.getJSONObject(1)
        // The .jpg and .vtt sidecars set hasThumbnail and hasTranscript; the .mp4 is not
        // audio-only.
        assertTrue(old.getBoolean("hasThumbnail") && old.getBoolean("hasTranscript") && !old.getBoolean("isAudioOnly"))
        assertTrue(listed.getJSONObject(0).getBoolean("isAudioOnly"))

        // The ":" in the title becomes "_" and the source's .m4a extension is kept.
        val export = JSONObject(bridge.exportToMediaStore("new.m4a", "My:Song"))
        assertEquals(listOf("My_Song.m4a", "audio/mp4", 20, "Music/6tube"), listOf(export.get("displayName"), export.get("mimeType"), export.get("bytesCopied"), export.get("relativePath")))
        val resolver = shadowOf(activity.contentResolver)
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), insert.uri)
        // The row is inserted as pending and cleared to 0 by the one update after the copy.
        assertEquals(1, insert.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // A .txt has no supported media type, so the answer is an error object.
        assertTrue(JSONObject(bridge.exportToMediaStore("notes.txt", null)).getString("error").contains("Unsupported"))

        assertEquals("{\"deleted\":false}", bridge.deleteDownloadedMedia("notes.txt"))
        // A leading slash is accepted, and deleting old.mp4 also removes all three of its
        // sidecars.
        assertEquals("{\"deleted\":true}", bridge.deleteDownloadedMedia("/old.mp4"))
        assertFalse(File(root, "old.mp4").exists())
        assertEquals(emptyList<String>(), File(root, ".thumbs").list()!!.toList())
    }

    @Test
    fun pathsLeavingRootAreRefused() {
        File(root.parentFile, "secret.mp4").writeBytes(ByteArray(4))
        // Each path is refused with an error, "Empty" for the blank one and "traversal" for the
        // others, and the file beside the root survives.
        for (path in listOf("../secret.mp4", "", "a/../../secret.mp4")) {
            val answer = JSONObject(bridge.deleteDownloadedMedia(path))
            assertTrue(answer.getString("error"), answer.getString("error").contains(if (path.isEmpty()) "Empty" else "traversal"))
        }
        assertTrue(File(root.parentFile, "secret.mp4").exists())
    }

    @Test
    fun quotaAndSafeCleanup() {
        file("clip.mp4", 100)
        file("clip.mp4.part", 7, hourAgo)
        file("fresh.webm.part", 11)
        file(".thumbs/clip.jpg", 3, hourAgo)
        file(".thumbs/gone.jpg", 5, hourAgo)
        file(".thumbs/gone.vtt", 2)
        // An eight-day-old export next to a fresh one.
        file(".phone/export.mp4", 13, System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L)
        file(".phone/recent.mp4", 17)
        File(activity.cacheDir, "img/stale.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(19)); setLastModified(hourAgo) }
        File(activity.cacheDir, "WebView/keep.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(23)); setLastModified(hourAgo) }

        val quota = JSONObject(bridge.inspectStorageQuota())
        // Media: clip 100 + export 13 + recent 17 = 130 over 3 files; temp .part files 7 + 11 =
        // 18; other (.thumbs) 3 + 5 + 2 = 10; 130 + 18 + 10 = 158 used.
        assertEquals(listOf(3, 130, 18, 10), listOf("mediaFileCount", "mediaBytes", "tempBytes", "otherBytes").map { quota.getInt(it) })
        assertEquals(158, quota.getInt("usedBytes"))
        // The app cache holds at least the 19- and 23-byte files.
        assertTrue(quota.getLong("appCacheBytes") >= 42)

        val report = JSONObject(bridge.performSafeCacheCleanup(true))
        // Deleted: the stale .part (7, not the fresh one), gone.jpg with no matching media (5),
        // the old export (13) and the img cache file (19); the WebView cache file stays.
        assertEquals(listOf(1, 1, 1, 1), listOf("tempFilesDeleted", "orphanSidecarsDeleted", "phoneExportsDeleted", "cacheEntriesDeleted").map { report.getInt(it) })
        assertEquals(7 + 5 + 13 + 19, report.getInt("bytesFreed"))
        assertEquals(listOf("clip.jpg", "gone.vtt"), File(root, ".thumbs").list()!!.sorted())
        assertTrue(File(root, "fresh.webm.part").exists() && File(activity.cacheDir, "WebView/keep.bin").exists())
        // The emptied img folder is removed as well.
        assertFalse(File(activity.cacheDir, "img").exists())
    }
}
