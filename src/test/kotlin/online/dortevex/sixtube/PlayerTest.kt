/*
 * Drives the app's NativeVideoPlayer through the bridge's exo* calls and reads back the exoEvent,
 * exoActive and exoMiniAction events sent to the page. It also inspects the player's track
 * selector and container view through the activity's private videoPlayer field. loadTone writes a
 * silent WAV into the engine folder and loads it by its server-relative path; most tests start
 * from it. Together the tests cover transport commands and their limits, quality caps and
 * audio-track choice, layout for bounds, fullscreen and PiP, load errors, the mini player's
 * buttons and drag, and the idle state and track labels.
 */
package online.dortevex.sixtube

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private val player: NativeVideoPlayer
        get() = MainActivity::class.java.getDeclaredField("videoPlayer").apply { isAccessible = true }.get(activity) as NativeVideoPlayer

    private fun exoEvents() = events("exoEvent")

    /**
     * Matches on the event name plus any extra test, and returns the latest such event.
     */
    private fun awaitExo(event: String, matches: (JSONObject) -> Boolean = { true }) =
        awaitEvent("exoEvent") { it.getString("event") == event && matches(it) }

    /** A two-second silent 8 kHz WAV under the engine's folder, loaded by its server-relative path. */
    private fun loadTone(playWhenReady: Boolean) {
        val file = File(activity.filesDir, "engine/media/tone.wav").apply { parentFile!!.mkdirs() }
        // 8000 samples/s × 2 bytes × 2 s = 32000 bytes of silence.
        val data = ByteArray(8000 * 2 * 2)
        // A 44-byte RIFF header: chunk size 36 + data, PCM format 1, mono, 8000 Hz, byte rate
        // 16000, block align 2, 16 bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        file.writeBytes(header.array() + data)
        // The 720 becomes the selector's maximum video height, and 7 comes back as sessionEpoch.
        bridge.exoLoad("v1", "media/tone.wav", "mp4", -50, 720, 0, 7, playWhenReady, "und")
        awaitExo("canplay")
    }

    @Test
    fun pageDrivesPlayer() {
        loadTone(playWhenReady = false)
        val meta = awaitExo("loadedmetadata")
        // 32000 data bytes at 16000 bytes/s gives the 2.0 s duration.
        assertEquals(listOf("v1", "mp4", 7, 2.0), listOf(meta.get("videoId"), meta.get("streamKind"), meta.get("sessionEpoch"), meta.getDouble("duration")))
        assertEquals("und", meta.getJSONArray("audioTracks").getJSONObject(0).getString("lang"))
        // Once loaded, before any bounds are set, the player reports active but not elevated.
        assertEquals(JSONObject().put("active", true).put("elevated", false).toString(), events("exoActive").last().toString())
        assertEquals(720, player.trackSelector!!.parameters.maxVideoHeight)
        awaitExo("timeupdate")

        bridge.exoPlay()
        awaitExo("playing")
        bridge.exoPause()
        assertTrue(awaitExo("pause").getBoolean("paused"))
        bridge.exoSeekTo(90_000)
        // A seek to 90 s lands on the 2 s end.
        assertEquals(2.0, awaitExo("seeked").getDouble("currentTime"), 0.01)
        bridge.exoSetVolume(3f)
        // A volume of 3 is held to 1.
        assertEquals(1.0, awaitExo("volumechange").getDouble("volume"), 0.0)
        bridge.exoSetSpeed(0.01f)
        // A speed of 0.01 is raised to 0.1.
        assertEquals(0.1, awaitExo("ratechange").getDouble("playbackRate"), 0.001)

        // A cap, then a pin: with no video track to force, the pin caps at its own height.
        bridge.exoSetQuality(0, 480)
        awaitExo("tracks")
        assertEquals(480, player.trackSelector!!.parameters.maxVideoHeight)
        bridge.exoSetQuality(360, 0)
        AndroidSystem.runUntil { player.trackSelector!!.parameters.maxVideoHeight == 360 }
        assertEquals(360, player.trackSelector!!.parameters.maxVideoHeight)
        // Counts "tracks" events so far, to tell whether an audio-track call triggered a new one.
        fun trackEvents() = exoEvents().count { it.getString("event") == "tracks" }
        val tracks = trackEvents()
        bridge.exoSetAudioTrack("fr", "")
        // Always false, so this just lets 200 ms run; no tracks event may arrive, because "fr"
        // matches no track.
        AndroidSystem.runUntil(200) { false }
        assertEquals(tracks, trackEvents())
        // Language matching ignores case, and the call adds an audio override.
        bridge.exoSetAudioTrack("UND", "alternate")
        AndroidSystem.runUntil { trackEvents() > tracks }
        assertTrue(player.trackSelector!!.parameters.overrides.keys.any { it.type == C.TRACK_TYPE_AUDIO })

        bridge.exoStop()
        AndroidSystem.runUntil { events("exoActive").last().optBoolean("active", true).not() }
        // After stop, the state equals the factory's idle state and the view is hidden.
        assertEquals(PlayerStateFactory.createIdleState().toString(), bridge.exoGetState())
        assertEquals(View.GONE, player.containerView.visibility)
    }

    @Test
    fun boundsFullscreenAndPipLayout() {
        loadTone(playWhenReady = false)
        bridge.exoSetBounds(10, 50, 300, 200, 100, true, false, 12f)
        AndroidSystem.runUntil { player.containerView.visibility == View.VISIBLE }
        val lp = player.containerView.layoutParams as FrameLayout.LayoutParams
        // The bounds call gives a 300×150 view at left 10, top 100, and with radius 12 the outline
        // is clipped.
        assertEquals(listOf(300, 150, 10, 100), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        assertTrue(player.containerView.clipToOutline)

        bridge.exoSetFullscreen(true)
        bridge.exoSetPipMode(false)
        // Fullscreen fills the parent and turns clipping off.
        AndroidSystem.runUntil { player.containerView.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT }
        assertFalse(player.containerView.clipToOutline)
        bridge.exoPlay()
        assertTrue(awaitExo("play").getBoolean("fullscreen"))

        // Bounds sent during fullscreen leave the full-height layout alone.
        bridge.exoSetBounds(10, 50, 300, 200, 0, false, false, 0f)
        AndroidSystem.runUntil(200) { false }
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.containerView.layoutParams.height)
        bridge.exoSetFullscreen(false)
        bridge.exoSetPipMode(true)
        bridge.exoSetPipMode(false)
        // With fullscreen and PiP both ended, the view ends up hidden.
        AndroidSystem.runUntil { player.containerView.visibility == View.GONE }
    }

    @Test
    fun loadErrorsReachPage() {
        // A blank URL fails with invalid_url before playback, and the player stays inactive.
        bridge.exoLoad("v2", "  ", "dash", 0, 0, 0, 1, true, "")
        assertEquals("invalid_url", awaitExo("error").getString("errorCode"))
        assertFalse(JSONObject(bridge.exoGetState()).getBoolean("active"))

        bridge.exoLoad("v3", "/media/missing.mpd", "dash", 0, 0, 0, 1, true, "")
        // A path the engine cannot serve fails with an HTTP status error; the videoId filter skips
        // the earlier v2 error.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", awaitExo("error") { it.get("videoId") == "v3" }.getString("errorCode"))
    }

    @Test
    fun miniPlayerButtonsAndDrag() {
        loadTone(playWhenReady = false)
        // The two trues make the player report elevated.
        bridge.exoSetBounds(20, 300, 120, 68, 0, true, true, 8f)
        awaitEvent("exoActive") { it.getBoolean("elevated") }
        AndroidSystem.advance(100)

        fun button(description: String) = findButton(player.containerView, description)
        val playPause = button("Play or pause")
        assertEquals(MiniButtonKind.PLAY, playPause.kind)
        // The button's kind flips at once, before the player reports play.
        playPause.performClick()
        assertEquals(MiniButtonKind.PAUSE, playPause.kind)
        awaitExo("play")
        for (description in listOf("Expand video", "Close mini player", "Previous video", "Next video")) {
            button(description).performClick()
        }
        val actions = events("exoMiniAction").map { it.getString("action") }
        assertEquals(listOf("toggle", "expand", "close", "prev", "next"), actions)

        // The mini player sits at 20,300 (120 by 68) in a 320 px wide parent; its centre picks the corner.
        assertEquals(320, (player.containerView.parent as View).width)
        // A 150 px move right lands in the bottom-right corner; the next move, up and slightly
        // left, lands top-left; a 100 px move left closes the player, and its translation returns
        // to 0.
        drag(150f, 0f)
        assertEquals("br", events("exoMiniAction").last().getString("corner"))
        drag(-10f, -290f)
        assertEquals("tl", events("exoMiniAction").last().getString("corner"))
        drag(-100f, 0f)
        assertEquals("close", events("exoMiniAction").last().getString("action"))
        assertEquals(0f, player.containerView.translationX, 0f)
    }

    /**
     * Each drag sends down at (50, 50), then a move and an up at the offset point, all with one
     * timestamp, straight to the container.
     */
    private fun drag(dx: Float, dy: Float) {
        val view = player.containerView
        val t = SystemClock.uptimeMillis()
        for ((action, step) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f + dx * step, 50f + dy * step, 0))
        }
    }

    /**
     * A depth-first search: runCatching drops each child's "no button" error, so the first match
     * in child order wins, and only a search that finds nothing throws.
     */
    private fun findButton(view: View, description: String): MiniControlButton =
        if (view is MiniControlButton && view.contentDescription == description) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { runCatching { findButton(group.getChildAt(it), description) }.getOrNull() } }
            ?: throw AssertionError("no button $description")

    @Test
    fun idleStateAndTrackLabels() {
        val idle = PlayerStateFactory.createIdleState()
        assertEquals("idle", idle.getString("event"))
        assertTrue(idle.isNull("duration") && idle.has("duration"))
        assertEquals(listOf(true, false, 0), listOf(idle.get("paused"), idle.get("active"), idle.get("readyState")))
        val labels = listOf(0x12, 0x3, 0x200, 0x202, 0x2, 0x4, 0).map { PlayerStateFactory.trackLabel(it) }
        // When flags combine, one label wins: 0x12 reads dub, 0x3 main and 0x202 description; 0x4
        // and 0 have no label.
        assertEquals(listOf("dub", "main", "description", "description", "alternate", "", ""), labels)
    }
}
