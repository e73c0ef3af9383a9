/*
 * Covers the path from the page's now-playing call to MediaPlaybackService: the posted
 * notification, the session metadata, and artwork loaded from the engine folder. It also checks
 * that every media control, from intents, the session callback and the noisy broadcast, comes back
 * to the page as a mediaCommand event. The session and its metadata are read from private fields
 * by reflection. The service starts on a later runServices pass, so each step waits with runUntil
 * before asserting.
 */
package online.dortevex.sixtube

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest : AppTest() {
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))
    private val service get() = AndroidSystem.service(MediaPlaybackService::class.java)
    /**
     * Reads the service's private session field, so the service has to be running first.
     */
    private val session: MediaSessionCompat
        get() = MediaPlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat

    // The session's own record of what it published.
    private fun metadata(): MediaMetadataCompat? {
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        // Walks up the runtime impl class's superclasses to the first one that declares mMetadata.
        val type = generateSequence<Class<*>>(impl.javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == "mMetadata" } }
        return type.getDeclaredField("mMetadata").apply { isAccessible = true }.get(impl) as MediaMetadataCompat?
    }

    private fun command(action: String) =
        activity.startService(Intent(activity, MediaPlaybackService::class.java).setAction(action))

    @Test
    fun nowPlayingPostsNotificationWithEngineArtwork() {
        // The page passes "/artwork/cover.png", which resolves under files/engine, where this file
        // is written.
        val art = File(activity.filesDir, "engine/artwork/cover.png").apply { parentFile!!.mkdirs() }
        ByteArrayOutputStream().use { out ->
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
            art.writeBytes(out.toByteArray())
        }
        // Empty artist, playing, 120 s duration, 5 s position.
        bridge.updateNowPlaying("Song", "", "/artwork/cover.png", true, 120_000, 5_000)
        AndroidSystem.runUntil { service != null }
        val posted = notifications.allNotifications.single()
        assertEquals(Notices.MEDIA_CHANNEL_ID, posted.channelId)
        assertNotNull(activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(posted.channelId))
        assertEquals("Song", posted.extras.getString("android.title"))
        // With an empty artist, the notification text falls back to "Now Playing" and the session
        // artist to "6tube".
        assertEquals("Now Playing", posted.extras.getString("android.text"))
        // While playing, the middle action is Pause.
        assertEquals(listOf("Previous", "Pause", "Next"), posted.actions.map { it.title.toString() })
        assertEquals("6tube", metadata()!!.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(120_000L, metadata()!!.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))

        // Artwork is set after the rest of the metadata, so the test waits for it separately.
        assertTrue(AndroidSystem.runUntil { metadata()?.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null })
        // The 600-pixel source is scaled down to 300 pixels wide.
        assertEquals(300, metadata()!!.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)!!.width)
        assertNotNull(notifications.allNotifications.single().getLargeIcon())

        // An empty title with playing false removes the notification.
        bridge.updateNowPlaying("", "", "", false, 0, 0)
        AndroidSystem.runUntil { notifications.allNotifications.isEmpty() }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun mediaCommandsReachPage() {
        bridge.updateNowPlaying("Song", "Artist", "", true, 60_000, 0)
        AndroidSystem.runUntil { service != null }
        // While playing, play/pause reaches the page as "pause".
        command(MediaPlaybackService.ACTION_PLAY_PAUSE)
        command(MediaPlaybackService.ACTION_NEXT)
        command(MediaPlaybackService.ACTION_PREV)
        AndroidSystem.runUntil { events("mediaCommand").size == 3 }
        val system = AndroidSystem.sessionCallback(session)
        system.onSeekTo(90_000)
        // A media-button PLAY key event arrives as "play".
        system.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
        AndroidSystem.runUntil { events("mediaCommand").size == 5 }
        // Audio becoming noisy is sent to the page as a pause.
        activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AndroidSystem.runUntil { events("mediaCommand").size == 6 }
        // Stop is forwarded as "stop" and also ends the service, which the null check at the end
        // confirms.
        command(MediaPlaybackService.ACTION_STOP)
        AndroidSystem.runUntil { events("mediaCommand").size == 7 }

        val sent = events("mediaCommand").map { it.getString("command") to it.opt("position") }
        // Only seekTo carries a position; JSON numbers are compared as ints.
        assertEquals(
            listOf("pause" to null, "next" to null, "prev" to null, "seekTo" to 90_000, "play" to null, "pause" to null, "stop" to null),
            sent.map { (command, position) -> command to (position as? Number)?.toInt() },
        )
        assertNull(service)
    }
}
