/*
 * Hosts an ExoPlayer that draws into a TextureView inside a black FrameLayout, which is placed at
 * caller-given bounds, fills the parent, or acts as a draggable mini player with its own controls.
 * Callers drive it through load, the transport and track setters, and setBounds. Each change
 * builds a JSON snapshot that is stored in lastSnapshotJson and passed to onEvent. load must come
 * first: play, pause and seekTo do nothing until isActive is set, and ensurePlayer creates the
 * player and track selector lazily. stop resets per-stream state but keeps the player, while
 * release frees it.
 */
package online.dortevex.sixtube

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Native Media3 ExoPlayer overlay that renders into a TextureView and reports its state
 * as JSON snapshots.
 */
class NativeVideoPlayer(
    private val context: Context,
    private val serverBaseUrlProvider: () -> String?,
    private val onEvent: (JSONObject) -> Unit,
    private val onActiveChanged: (active: Boolean, elevatedMode: Boolean) -> Unit,
    private val onMiniAction: (action: String, corner: String) -> Unit = { _, _ -> },
) {
    // All delayed work, the progress ticker and the mini-controls auto-hide, is posted through
    // this main-looper handler, so any view changes it makes run on the UI thread.
    internal val mainHandler = Handler(Looper.getMainLooper())
    // Root view the host attaches. It starts hidden and unclickable; applyLayout and
    // updateMiniControlsState switch its visibility and clickability as modes change.
    val containerView = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        clipChildren = true
        clipToPadding = true
        visibility = View.GONE
        isClickable = false
        isFocusable = false
    }
    // Sits between containerView and the texture. In bounds mode it keeps the full requested
    // height and is shifted upward, so clipping the container cuts off the top of the video
    // instead of squeezing it.
    private val stageFrame = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
        clipChildren = true
        clipToPadding = true
    }
    // Opaque surface the player renders into. updateTextureAspectRatio sizes it to letterbox the
    // video inside stageFrame.
    private val textureView = TextureView(context).apply {
        isOpaque = true
    }

    // Created together with player in ensurePlayer and nulled in release; every track method
    // returns early while it is null.
    internal var trackSelector: DefaultTrackSelector? = null
    internal var player: ExoPlayer? = null

    // True from a successful load until stop, and volatile so readers on other threads see the
    // latest value. Changes to it from false to true and back fire onActiveChanged.
    @Volatile
    var isActive = false
        private set

    // Changed only by setFullscreen and cleared by stop. While true, dragging and mini controls
    // are off and applyLayout fills the parent.
    @Volatile
    var isFullscreen = false
        private set

    // inPip and elevatedMode are combined with isFullscreen in several places: mini controls and
    // dragging exist only when elevatedMode is on and both of the others are off.
    private var inPip = false
    private var elevatedMode = false
    // Miniplayer overlay, shown only in elevated mode.
    private val miniProgressTrack: FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(64, 255, 255, 255))
        visibility = View.GONE
    }
    private val miniProgressFill: View = View(context).apply {
        setBackgroundColor(Color.rgb(225, 29, 72))
    }
    private val miniOverlay: FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(148, 8, 10, 16))
        visibility = View.GONE
        isClickable = false
        isFocusable = false
    }
    // Kept so updateMiniControlsState can swap this button's kind between PLAY and PAUSE.
    private var miniPlayBtn: MiniControlButton? = null
    private var miniControlsVisible = false
    // Hides the controls only while playback is running; if the user paused or the stream ended,
    // the controls stay up.
    private val miniHideRunnable = Runnable {
        if (player?.playWhenReady == true && player?.playbackState != Player.STATE_ENDED) {
            setMiniControlsVisible(false)
        }
    }
    // Per-load identity copied into every snapshot. currentKind selects DASH or progressive
    // loading and becomes dash when blank.
    private var currentVideoId = ""
    private var currentKind = "dash"
    private var currentEpoch = 0L
    // Size and pixel ratio are reset to 0, 0 and 1 on load and feed updateTextureAspectRatio; the
    // flags below feed snapshot fields such as readyState and decodedFrames.
    internal var videoWidth = 0
    internal var videoHeight = 0
    internal var pixelWidthHeightRatio = 1f
    internal var renderedFirstFrame = false
    internal var metadataEmitted = false
    internal var seeking = false

    // Quality pin set by setQuality: the video track closest to this height is forced.
    // 0 = no pin.
    internal var pinnedHeight = 0
    // Height cap from load or setQuality; 0 means no cap, and negative input is stored as 0.
    internal var preferredCapHeight = 0

    // Last values from setBounds, in parent coordinates. applyLayout places the container from
    // them, and the drag handler adds translation to boundsLeft and boundsTop to find where the
    // mini player was dropped.
    private var boundsLeft = 0
    private var boundsTop = 0
    private var boundsWidth = 0
    private var boundsHeight = 0
    private var boundsClipTop = 0
    private var boundsCornerRadiusPx = 0f
    private var boundsVisible = false

    // String form of the newest snapshot, volatile so it can be polled from any thread. It is
    // rewritten before onEvent runs, so a listener that reads it sees the same event.
    @Volatile
    var lastSnapshotJson: String = idleSnapshot().toString()
        private set

    // Runnable posted on mainHandler TICK_INTERVAL_MS after load, play and seekTo. Each of these
    // paths removes it first, so they never stack more than one pending post.
    internal val progressTicker = ProgressTicker(this)

    // Builds the view tree once: the texture inside stageFrame, then over it a 3 dp progress bar
    // along the bottom and the mini overlay. The overlay's buttons report through onMiniAction
    // with an empty corner string.
    init {
        stageFrame.addView(
            textureView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ),
        )
        containerView.addView(
            stageFrame,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // The fill starts at zero width; updateMiniControlsState widens it to the played fraction.
        miniProgressTrack.addView(miniProgressFill, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
        containerView.addView(
            miniProgressTrack,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM),
        )
        val expandBtn = MiniControlButton(this, context, MiniButtonKind.EXPAND, false).apply {
            contentDescription = "Expand video"
            setOnClickListener {
                setMiniControlsVisible(false)
                onMiniAction("expand", "")
            }
        }
        miniOverlay.addView(
            expandBtn,
            FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP or Gravity.START).apply {
                leftMargin = dp(6); topMargin = dp(6)
            },
        )
        val closeBtn = MiniControlButton(this, context, MiniButtonKind.CLOSE, false).apply {
            contentDescription = "Close mini player"
            setOnClickListener {
                setMiniControlsVisible(false)
                onMiniAction("close", "")
            }
        }
        miniOverlay.addView(
            closeBtn,
            FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP or Gravity.END).apply {
                rightMargin = dp(6); topMargin = dp(6)
            },
        )
        val controlRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val prevBtn = MiniControlButton(this, context, MiniButtonKind.PREV, false).apply {
            contentDescription = "Previous video"
            setOnClickListener {
                scheduleMiniAutoHide()
                onMiniAction("prev", "")
            }
        }
        // Starts with the pause icon; updateMiniControlsState corrects it from the real player
        // state.
        val playBtn = MiniControlButton(this, context, MiniButtonKind.PAUSE, true).apply {
            contentDescription = "Play or pause"
            setOnClickListener {
                // The toggle acts on the player only while a stream is active, but the toggle
                // action is reported either way.
                val p = this@NativeVideoPlayer.player
                if (p != null && this@NativeVideoPlayer.isActive) {
                    if (p.playWhenReady && p.playbackState != Player.STATE_ENDED) {
                        pause()
                    } else {
                        play()
                    }
                }
                onMiniAction("toggle", "")
                updateMiniControlsState()
                scheduleMiniAutoHide()
            }
        }
        miniPlayBtn = playBtn
        val nextBtn = MiniControlButton(this, context, MiniButtonKind.NEXT, false).apply {
            contentDescription = "Next video"
            setOnClickListener {
                scheduleMiniAutoHide()
                onMiniAction("next", "")
            }
        }
        controlRow.addView(prevBtn, LinearLayout.LayoutParams(dp(34), dp(34)).apply { rightMargin = dp(8) })
        controlRow.addView(playBtn, LinearLayout.LayoutParams(dp(42), dp(42)))
        controlRow.addView(nextBtn, LinearLayout.LayoutParams(dp(34), dp(34)).apply { leftMargin = dp(8) })
        miniOverlay.addView(
            controlRow,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        containerView.addView(
            miniOverlay,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // Draggable wrapper: intercept all touches in miniplayer mode so drag + edge-snap works.
        val tapSlop = dp(10).toFloat()
        // Drag state lives in local vars captured by the listener. It is shared across the events
        // of one gesture and reset on each ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var startTransX = 0f
        var startTransY = 0f
        var dragging = false
        // Returning false outside the mini player lets touches pass through, so full screen and
        // picture-in-picture ignore dragging.
        containerView.setOnTouchListener { v, event ->
            if (!elevatedMode || isFullscreen || inPip) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY
                    startTransX = v.translationX; startTransY = v.translationY
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Movement of up to 10 dp in each axis still counts as a tap. Once past that,
                    // the gesture stays a drag and the controls hide.
                    if (!dragging && (abs(dx) > tapSlop || abs(dy) > tapSlop)) {
                        dragging = true
                        setMiniControlsVisible(false)
                    }
                    if (dragging) {
                        v.translationX = startTransX + dx
                        v.translationY = startTransY + dy
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        val parent = v.parent as? View
                        // Falls back to a 1080 by 1920 parent when there is no parent view, and
                        // keeps sizes at least 1 so the divisions below never divide by zero.
                        val pw = (parent?.width ?: 1080).coerceAtLeast(1)
                        val ph = (parent?.height ?: 1920).coerceAtLeast(1)
                        // Dragged position in parent coordinates.
                        val curLeft = boundsLeft + v.translationX
                        val curTop = boundsTop + v.translationY
                        val w = v.width.coerceAtLeast(1).toFloat()
                        val h = v.height.coerceAtLeast(1).toFloat()
                        val parentWidth = pw.toFloat()
                        val parentHeight = ph.toFloat()
                        // Reset translation, then report close or the nearest corner.
                        v.translationX = 0f; v.translationY = 0f
                        // Mostly off-screen to the left or right → close the player.
                        val overLeft = -curLeft / w
                        // overLeft and overRight are the fractions of the player's width past each
                        // parent edge. Example: width 300 and curLeft -120 give overLeft 0.4,
                        // above 0.35, so a finished drag closes the player. ACTION_CANCEL never
                        // closes and always snaps to a corner.
                        val overRight = (curLeft + w - parentWidth) / w
                        if (event.actionMasked == MotionEvent.ACTION_UP && (overLeft > 0.35f || overRight > 0.35f)) {
                            onMiniAction("close", "")
                        } else {
                            // The corner comes from the center point. verticalPart holds t or b
                            // and horizontalPart holds l or r, joined top-or-bottom first.
                            // Example: in a 1080 by 1920 parent, a 300 by 170 player at left 100,
                            // top 1500 has its center at 250, 1585, giving bl.
                            val verticalPart = if (curTop + h * 0.5f < parentHeight * 0.5f) "t" else "b"
                            val horizontalPart = if (curLeft + w * 0.5f < parentWidth * 0.5f) "l" else "r"
                            onMiniAction("corner", "$verticalPart$horizontalPart")
                        }
                    } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                        // Single-tap toggles the controls overlay.
                        if (!miniControlsVisible) {
                            setMiniControlsVisible(true)
                        } else {
                            // Tap while the controls are visible expands the player.
                            setMiniControlsVisible(false)
                            onMiniAction("expand", "")
                        }
                    }
                    dragging = false
                    true
                }
                else -> false
            }
        }
    }

    // Kept as fields so release can remove the same instances that ensurePlayer added.
    private val playerListener = PlayerEventForwarder(this)
    private val analyticsListener = AnalyticsEventListener(this)

    // An empty or unresolvable URL emits an invalid_url error snapshot and returns before any
    // state changes, so a stream already playing keeps playing.
    fun load(
        videoId: String,
        rawUrl: String,
        kind: String,
        startTimeMs: Long,
        maxHeight: Int,
        minHeight: Int,
        sessionEpoch: Long,
        playWhenReady: Boolean,
        preferredLang: String,
    ) {
        val resolvedUrl = resolveUrl(rawUrl)
        if (resolvedUrl.isBlank()) {
            emitError("invalid_url", "No stream URL available for native ExoPlayer")
            return
        }

        // The player is ensured before track preferences are applied, because the track selector
        // exists only after ensurePlayer has run; on the first load the reverse order would skip
        // the preferences.
        val p = ensurePlayer()
        currentVideoId = videoId
        currentKind = kind.ifBlank { "dash" }
        currentEpoch = sessionEpoch
        videoWidth = 0
        videoHeight = 0
        pixelWidthHeightRatio = 1f
        renderedFirstFrame = false
        metadataEmitted = false
        seeking = false
        // Negative heights are stored as 0, which means no cap and no pin.
        preferredCapHeight = if (maxHeight < 0) 0 else maxHeight
        pinnedHeight = if (minHeight < 0) 0 else minHeight

        // onActiveChanged fires only when the player goes from inactive to active, so loading a
        // second stream over a live one does not repeat it.
        val wasActive = isActive
        isActive = true
        if (!wasActive) {
            onActiveChanged(true, elevatedMode)
        }
        applyInitialTrackPreferences(preferredLang, preferredCapHeight)

        // Connect and read timeouts are 10 and 20 seconds. Cross-protocol redirects are allowed,
        // so a hop between http and https does not fail the load.
        val http = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)

        // Any kind other than dash, compared without case, is loaded as a progressive MP4.
        val isDash = currentKind.equals("dash", ignoreCase = true)
        val factory = if (isDash) {
            DashMediaSource.Factory(http)
        } else {
            ProgressiveMediaSource.Factory(http)
        }
        val item = MediaItem.Builder()
            .setUri(Uri.parse(resolvedUrl))
            .setMimeType(if (isDash) "application/dash+xml" else "video/mp4")
            .build()
        val source = factory.createMediaSource(item)

        // The ticker is removed before the old media is stopped and cleared, so no tick runs while
        // the source is being replaced; it is posted again after prepare.
        mainHandler.removeCallbacks(progressTicker)
        p.stop()
        p.clearMediaItems()
        // A negative start position starts playback at 0.
        val safeStart = startTimeMs.coerceAtLeast(0L)
        p.setMediaSource(source, safeStart)
        p.playWhenReady = playWhenReady
        p.prepare()
        applyLayout()
        emitState("waiting")
        mainHandler.postDelayed(progressTicker, TICK_INTERVAL_MS)
        Log.i(TAG, "ExoPlayer load id=$videoId kind=$currentKind ep=$sessionEpoch startMs=$startTimeMs url=$resolvedUrl")
    }

    // An ended stream is rewound to 0 first, so play works as replay.
    fun play() {
        val p = player ?: return
        if (!isActive) return
        if (p.playbackState == Player.STATE_ENDED) {
            p.seekTo(p.currentMediaItemIndex, 0L)
        }
        p.playWhenReady = true
        p.play()
        emitState("play")
        scheduleTicker()
    }

    fun pause() {
        val p = player ?: return
        if (!isActive) return
        p.playWhenReady = false
        p.pause()
        emitState("pause")
    }

    // Clamps the target to the known duration, or only to 0 when the duration is unknown; for
    // example, 90 s on a 60 s stream seeks to 60 s. This method only sets the seeking flag, and
    // load and stop clear it.
    fun seekTo(timeMs: Long) {
        val p = player ?: return
        if (!isActive) return
        val duration = p.duration
        val safeTarget = if (duration != C.TIME_UNSET && duration > 0L) {
            timeMs.coerceIn(0L, duration)
        } else {
            max(0L, timeMs)
        }
        seeking = true
        p.seekTo(p.currentMediaItemIndex, safeTarget)
        emitState("seeking")
        scheduleTicker()
    }

    // Volume is clamped to 0..1 and applies even when no stream is active.
    fun setVolume(volume: Float) {
        val p = player ?: return
        val clamped = volume.coerceIn(0f, 1f)
        p.volume = clamped
        emitState("volumechange")
    }

    // Rate is clamped to 0.1..16; the single-argument PlaybackParameters keeps pitch at 1.
    fun setSpeed(rate: Float) {
        val p = player ?: return
        val safeRate = rate.coerceIn(0.1f, 16f)
        p.playbackParameters = PlaybackParameters(safeRate)
        emitState("ratechange")
    }

    // Only records the flag. The layout changes on the next applyLayout call from setBounds,
    // setPipMode or load.
    fun setFullscreen(active: Boolean) {
        isFullscreen = active
    }

    fun setPipMode(active: Boolean) {
        inPip = active
        applyLayout()
    }

    // Returns before storing anything if there is no player yet. Otherwise height pins one track,
    // and maxHeight caps the adaptive choice when there is no pin; negative values count as 0.
    fun setQuality(height: Int, maxHeight: Int = 0) {
        val p = player ?: return
        val selector = trackSelector ?: return
        pinnedHeight = if (height < 0) 0 else height
        preferredCapHeight = if (maxHeight < 0) 0 else maxHeight
        // No pin: plain height cap, ABR picks within it.
        if (pinnedHeight <= 0) {
            val builder = selector.buildUponParameters()
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            if (preferredCapHeight > 0) {
                builder.setMaxVideoSize(Int.MAX_VALUE, preferredCapHeight)
            } else {
                builder.clearVideoSizeConstraints()
            }
            selector.setParameters(builder.build())
            emitState("tracks")
            return
        }
        // Pin: force the supported video track closest to the pin, preferring tracks at or
        // below it; ties go to the higher frame rate, then the higher bitrate. Without any
        // track at or below the pin, the nearest track overall is used.
        val targetHeight = pinnedHeight
        val groups = p.currentTracks.groups
        var nearestGroup: Tracks.Group? = null
        var nearestIndex = -1
        var nearestDelta = Int.MAX_VALUE
        var bestGroup: Tracks.Group? = null
        var bestIndex = -1
        var bestDelta = Int.MAX_VALUE
        var bestFps = -1f
        var bestBitrate = -1
        for (group in groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                // A track's height is taken as its shorter side, so a portrait 1080 by 1920 track
                // counts as 1080; when that is not positive, the raw height is used.
                val trackHeight = min(format.width, format.height).takeIf { it > 0 } ?: format.height
                if (trackHeight <= 0) continue
                // Example: with pin 720 and tracks 1080, 720 at 30 fps, 720 at 60 fps and 480,
                // nearest is the first 720, and best is the 720 at 60 fps, because the 1080 track
                // is kept out of best by the check below.
                val delta = abs(trackHeight - targetHeight)
                if (delta < nearestDelta) {
                    nearestGroup = group
                    nearestIndex = trackIndex
                    nearestDelta = delta
                }
                if (trackHeight > targetHeight) continue
                // An unknown frame rate counts as 30 and an unknown bitrate as 0 for the
                // tie-breaks.
                val fps = if (format.frameRate > 0f) format.frameRate else 30f
                val bitrate = if (format.bitrate > 0) format.bitrate else 0
                val isBetter = delta < bestDelta ||
                    (delta == bestDelta && fps > bestFps) ||
                    (delta == bestDelta && fps == bestFps && bitrate > bestBitrate)
                if (isBetter) {
                    bestGroup = group
                    bestIndex = trackIndex
                    bestDelta = delta
                    bestFps = fps
                    bestBitrate = bitrate
                }
            }
        }
        // Example: with pin 480 and only 720 and 1080 tracks, best stays null and the nearest
        // track, 720, is forced.
        val chosenGroup = bestGroup ?: nearestGroup
        val chosenIndex = if (bestGroup != null) bestIndex else nearestIndex
        if (chosenGroup != null && chosenIndex >= 0) {
            val builder = selector.buildUponParameters()
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            builder.clearVideoSizeConstraints()
            builder.addOverride(TrackSelectionOverride(chosenGroup.mediaTrackGroup, listOf(chosenIndex)))
            selector.setParameters(builder.build())
            Log.i(TAG, "ExoPlayer pinned quality=${pinnedHeight}p -> trackIdx=$chosenIndex")
        } else {
            // When no supported video track is found, the pin falls back to a plain height cap at
            // the pinned value.
            val builder = selector.buildUponParameters()
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            builder.setMaxVideoSize(Int.MAX_VALUE, pinnedHeight)
            selector.setParameters(builder.build())
        }
        emitState("tracks")
    }

    // Picks the first audio track, in group order, whose language equals lang or starts with lang
    // plus a hyphen, and whose role label equals role; blank arguments match anything, so "en"
    // matches "en-us". If nothing matches, the selection is left as it was and no event is sent.
    fun setAudioTrack(lang: String, role: String) {
        val p = player ?: return
        val selector = trackSelector ?: return
        val wantedLang = lang.trim().lowercase()
        val wantedRole = role.trim().lowercase()
        var chosen: Tracks.Group? = null
        var chosenIdx = -1
        for (group in p.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val trackLang = (format.language ?: "und").lowercase()
                val trackRole = roleLabel(format.roleFlags)
                val langMatches = wantedLang.isEmpty() || trackLang == wantedLang || trackLang.startsWith("$wantedLang-")
                val roleMatches = wantedRole.isEmpty() || trackRole == wantedRole
                if (langMatches && roleMatches) {
                    chosen = group
                    chosenIdx = i
                    break
                }
            }
            if (chosen != null) break
        }
        if (chosen != null && chosenIdx >= 0) {
            val builder = selector.buildUponParameters()
            builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            builder.addOverride(TrackSelectionOverride(chosen.mediaTrackGroup, listOf(chosenIdx)))
            selector.setParameters(builder.build())
            emitState("tracks")
        }
    }

    // Negative sizes, clip and radius become 0. A change of elevatedMode while active is reported
    // through onActiveChanged with active still true, and then the layout is reapplied.
    fun setBounds(
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        clipTop: Int,
        visible: Boolean,
        newElevatedMode: Boolean,
        cornerRadiusPx: Float,
    ) {
        boundsLeft = left
        boundsTop = top
        boundsWidth = if (width < 0) 0 else width
        boundsHeight = if (height < 0) 0 else height
        boundsClipTop = if (clipTop < 0) 0 else clipTop
        boundsVisible = visible
        boundsCornerRadiusPx = when {
            cornerRadiusPx < 0f -> 0f
            else -> cornerRadiusPx
        }
        val modeChanged = elevatedMode != newElevatedMode
        elevatedMode = newElevatedMode
        if (modeChanged && isActive) {
            onActiveChanged(true, elevatedMode)
        }
        applyLayout()
    }

    // Resets per-stream state but keeps the player and track selector for the next load;
    // runCatching swallows player errors during the stop. Translation is cleared so a
    // half-finished drag does not carry over, and onActiveChanged(false, false) fires only if a
    // stream was active.
    fun stop() {
        mainHandler.removeCallbacks(progressTicker)
        val wasActive = isActive
        isActive = false
        isFullscreen = false
        elevatedMode = false
        renderedFirstFrame = false
        metadataEmitted = false
        seeking = false
        videoWidth = 0
        videoHeight = 0
        boundsVisible = false
        player?.let { p ->
            runCatching {
                p.playWhenReady = false
                p.stop()
                p.clearMediaItems()
            }
        }
        containerView.visibility = View.GONE
        setMiniControlsVisible(false)
        miniProgressTrack.visibility = View.GONE
        containerView.isClickable = false
        containerView.translationX = 0f
        containerView.translationY = 0f
        lastSnapshotJson = idleSnapshot().toString()
        if (wasActive) {
            onActiveChanged(false, false)
        }
    }

    // stop runs first, then the listeners and the texture are detached before release. The next
    // load makes ensurePlayer build a fresh player.
    fun release() {
        stop()
        player?.let { p ->
            runCatching {
                p.removeListener(playerListener)
                p.removeAnalyticsListener(analyticsListener)
                p.clearVideoTextureView(textureView)
                p.release()
            }
        }
        player = null
        trackSelector = null
    }

    // Clears any video or audio override left by setQuality or setAudioTrack for the previous
    // stream and prefers main-role audio. A blank or und language clears the language preference.
    private fun applyInitialTrackPreferences(preferredLang: String, maxHeight: Int) {
        val selector = trackSelector ?: return
        val builder = selector.buildUponParameters()
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        builder.setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN)
        if (preferredLang.isBlank() || preferredLang == "und") {
            builder.setPreferredAudioLanguages()
        } else {
            builder.setPreferredAudioLanguages(preferredLang)
        }
        if (maxHeight > 0) {
            builder.setMaxVideoSize(Int.MAX_VALUE, maxHeight)
        } else {
            builder.clearVideoSizeConstraints()
        }
        selector.setParameters(builder.build())
    }

    // Returns the existing player if there is one. Otherwise it builds the track selector, which
    // allows adaptive switching across audio MIME types, then the player, and attaches the texture
    // and listeners.
    private fun ensurePlayer(): ExoPlayer {
        player?.let { return it }
        val selector = DefaultTrackSelector(context)
        val params = selector.buildUponParameters()
        params.setPreferredAudioRoleFlags(C.ROLE_FLAG_MAIN)
        params.setAllowAudioMixedMimeTypeAdaptiveness(true)
        selector.setParameters(params.build())
        trackSelector = selector
        // Buffers between 15 and 35 seconds, starts after 1 second is buffered or after 1.5
        // seconds following a rebuffer, and lets the time thresholds win over the size limit.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 35_000, 1_000, 1_500)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build()
        // Passing true with the audio attributes lets the player manage audio focus. It also
        // pauses when audio becomes noisy, such as when headphones are unplugged, and holds
        // network wake locks while playing.
        val built = ExoPlayer.Builder(context)
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        built.setVideoTextureView(textureView)
        built.addListener(playerListener)
        built.addAnalyticsListener(analyticsListener)
        player = built
        return built
    }

    // Error snapshots use the event name error and carry the type as errorCode along with the
    // message.
    internal fun emitError(type: String, message: String) {
        val json = buildSnapshot("error", type, message)
        lastSnapshotJson = json.toString()
        onEvent(json)
    }

    // Posts only while active, so a late call after stop does not restart the ticker.
    internal fun scheduleTicker() {
        mainHandler.removeCallbacks(progressTicker)
        if (isActive) mainHandler.postDelayed(progressTicker, TICK_INTERVAL_MS)
    }

    // In elevated mode each event also refreshes the mini controls, so the play icon and progress
    // fill follow the state without separate listeners.
    internal fun emitState(type: String) {
        val json = buildSnapshot(type)
        lastSnapshotJson = json.toString()
        if (elevatedMode) {
            updateMiniControlsState()
        }
        onEvent(json)
    }

    // The request is ignored outside mini mode, so showing controls in full screen or
    // picture-in-picture only cancels the pending hide.
    private fun setMiniControlsVisible(visible: Boolean) {
        mainHandler.removeCallbacks(miniHideRunnable)
        miniControlsVisible = visible && elevatedMode && !isFullscreen && !inPip
        miniOverlay.visibility = if (miniControlsVisible) View.VISIBLE else View.GONE
        if (miniControlsVisible) {
            updateMiniControlsState()
            scheduleMiniAutoHide()
        }
    }

    // Hides the controls after 3.5 seconds, but only while they are visible and playing; paused or
    // ended playback keeps them up.
    private fun scheduleMiniAutoHide() {
        mainHandler.removeCallbacks(miniHideRunnable)
        if (miniControlsVisible && player?.playWhenReady == true && player?.playbackState != Player.STATE_ENDED) {
            mainHandler.postDelayed(miniHideRunnable, 3500L)
        }
    }

    // Outside mini mode it hides the bar and controls, lets taps pass through the container and
    // undoes any drag offset. In mini mode it syncs the play icon and sets the fill width: 30 s of
    // 120 s on a 320 px track gives 80 px.
    private fun updateMiniControlsState() {
        val show = isActive && elevatedMode && !isFullscreen && !inPip
        containerView.isClickable = show
        miniProgressTrack.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) {
            if (miniControlsVisible) setMiniControlsVisible(false)
            containerView.translationX = 0f
            containerView.translationY = 0f
            return
        }
        val p = player
        val isPaused = p == null || !p.playWhenReady || p.playbackState == Player.STATE_ENDED
        miniPlayBtn?.let { btn ->
            val kind = if (isPaused) MiniButtonKind.PLAY else MiniButtonKind.PAUSE
            if (btn.kind != kind) {
                btn.kind = kind
                btn.invalidate()
            }
        }
        val duration = p?.duration?.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
        val position = p?.currentPosition?.coerceAtLeast(0L) ?: 0L
        // Before the first layout the track has width 0, so the bounds width is used instead.
        val trackWidth = miniProgressTrack.width.takeIf { it > 0 } ?: boundsWidth
        if (duration > 0L && trackWidth > 0) {
            val fraction = (position.toDouble() / duration.toDouble()).coerceIn(0.0, 1.0)
            val fillWidth = (trackWidth.toDouble() * fraction).roundToInt().coerceIn(0, trackWidth)
            val fillLp = miniProgressFill.layoutParams
            if (fillLp != null && fillLp.width != fillWidth) {
                fillLp.width = fillWidth
                miniProgressFill.layoutParams = fillLp
            }
        }
    }

    // Times are reported in seconds, with duration set to null when unknown; buffered is never
    // less than the position.
    private fun buildSnapshot(
        type: String,
        errorCode: String? = null,
        errorMessage: String? = null,
    ): JSONObject {
        val p = player
        val duration = p?.duration?.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
        val pos = p?.currentPosition?.let { it.coerceAtLeast(0L) } ?: 0L
        val buffered = p?.bufferedPosition?.let { it.coerceAtLeast(pos) } ?: 0L
        val state = p?.playbackState ?: Player.STATE_IDLE
        val willPlay = p?.playWhenReady == true
        val isPlaying = p?.isPlaying == true
        val ended = state == Player.STATE_ENDED
        val readyForMedia = isActive && state != Player.STATE_IDLE
        // readyState follows the HTML media element levels 0 to 4: 0 while inactive or idle, 1 or
        // 2 while buffering depending on metadataEmitted, 3 when ready, and 4 when ready with more
        // than 1.5 s buffered ahead, or when ended. Example: ready at 10 s with buffered end at 12
        // s gives 4; at 11 s it gives 3.
        val readyState = when {
            !readyForMedia -> 0
            state == Player.STATE_BUFFERING -> if (metadataEmitted) 2 else 1
            state == Player.STATE_READY -> if (buffered > pos + 1500L) 4 else 3
            ended -> 4
            else -> 0
        }
        // Counters are synced before they are read. decodedFrames is at least 1 once a first frame
        // has rendered, even without counters.
        val counters = p?.videoDecoderCounters
        counters?.ensureUpdated()
        val decodedFrames = max(counters?.renderedOutputBufferCount ?: 0, if (renderedFirstFrame) 1 else 0)
        val droppedFrames = counters?.droppedBufferCount ?: 0

        val out = JSONObject()
        out.put("event", type)
        out.put("active", isActive)
        out.put("videoId", currentVideoId)
        out.put("streamKind", currentKind)
        out.put("sessionEpoch", currentEpoch)
        out.put("currentTime", pos / 1000.0)
        out.put("duration", if (duration > 0L) duration / 1000.0 else JSONObject.NULL)
        out.put("bufferedEnd", buffered / 1000.0)
        out.put("bufferedAhead", max(0L, buffered - pos) / 1000.0)
        out.put("paused", !willPlay || ended)
        out.put("playing", isPlaying)
        out.put("ended", ended)
        out.put("seeking", seeking)
        out.put("readyState", readyState)
        out.put("playbackRate", p?.playbackParameters?.speed?.toDouble() ?: 1.0)
        out.put("volume", p?.volume?.toDouble() ?: 1.0)
        out.put("videoWidth", videoWidth)
        out.put("videoHeight", videoHeight)
        out.put("renderedFirstFrame", renderedFirstFrame)
        out.put("decodedFrames", decodedFrames)
        out.put("droppedFrames", droppedFrames)
        out.put("fullscreen", isFullscreen)

        // Only these three event types carry audioTracks and videoCodec; other snapshots lack both
        // keys.
        when (type) {
            "loadedmetadata", "tracks", "playing" -> putTracksMetadata(out, p)
        }
        if (errorCode != null) {
            out.put("errorCode", errorCode)
            out.put("errorMessage", errorMessage ?: errorCode)
        }
        return out
    }

    // videoCodec comes from the first selected track of a selected video group, using the codec
    // string first and then the MIME type. Audio entries are deduplicated by language, role and
    // label, so a repeated track is listed once and its on flag comes from its first occurrence.
    private fun putTracksMetadata(out: JSONObject, p: ExoPlayer?) {
        p ?: return
        val audio = JSONArray()
        val seen = HashSet<String>()
        var videoCodec = ""
        for (group in p.currentTracks.groups) {
            if (group.type == C.TRACK_TYPE_VIDEO && group.isSelected) {
                for (i in 0 until group.length) {
                    if (!group.isTrackSelected(i)) continue
                    val format = group.getTrackFormat(i)
                    videoCodec = format.codecs ?: format.sampleMimeType ?: ""
                    break
                }
                continue
            }
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val lang = format.language ?: "und"
                val role = roleLabel(format.roleFlags)
                val name = format.label ?: lang
                val key = "$lang|$role|$name"
                if (!seen.add(key)) continue
                val obj = JSONObject()
                obj.put("lang", lang)
                obj.put("role", role)
                obj.put("name", name)
                obj.put("original", role == "main")
                obj.put("dubbed", role == "dub")
                obj.put("on", group.isTrackSelected(i))
                audio.put(obj)
            }
        }
        out.put("audioTracks", audio)
        out.put("videoCodec", videoCodec)
    }

    // Covers three cases: inactive hides the view; picture-in-picture or full screen fills the
    // parent with no rounded clip; otherwise the container sits at the bounds, cut at
    // boundsClipTop. Example: top 50, clipTop 100 and height 300 give a 250 px container at 100,
    // with stageFrame moved up 50 px so the hidden part is the top of the video.
    private fun applyLayout() {
        if (!isActive) {
            containerView.visibility = View.GONE
            return
        }
        if (inPip || isFullscreen) {
            containerView.outlineProvider = ViewOutlineProvider.BACKGROUND
            containerView.clipToOutline = false
            containerView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            stageFrame.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            stageFrame.translationY = 0f
            containerView.visibility = View.VISIBLE
            updateMiniControlsState()
            // Re-measure once the full-size layout has been applied.
            containerView.post {
                updateTextureAspectRatio()
            }
            return
        }
        // Hidden bounds or an empty size hides only the view; playback state is left untouched.
        if (!boundsVisible || boundsWidth <= 0 || boundsHeight <= 0) {
            containerView.visibility = View.GONE
            return
        }

        val clippedTop = max(boundsTop, boundsClipTop)
        val visibleHeight = (boundsTop + boundsHeight - clippedTop).coerceAtLeast(0)
        if (visibleHeight <= 0) {
            containerView.visibility = View.GONE
            return
        }

        // Existing FrameLayout params are edited and reassigned; new ones are made only if none of
        // that type exist.
        val lp = containerView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(boundsWidth, visibleHeight)
        lp.width = boundsWidth
        lp.height = visibleHeight
        lp.leftMargin = boundsLeft
        lp.topMargin = clippedTop
        lp.gravity = Gravity.TOP or Gravity.START
        containerView.layoutParams = lp
        // A radius of half a pixel or less counts as square corners and turns outline clipping
        // off.
        if (boundsCornerRadiusPx > 0.5f) {
            containerView.outlineProvider = RoundOutlineProvider(boundsCornerRadiusPx)
            containerView.clipToOutline = true
        } else {
            containerView.outlineProvider = ViewOutlineProvider.BACKGROUND
            containerView.clipToOutline = false
        }
        val stageLp = stageFrame.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(boundsWidth, boundsHeight)
        stageLp.width = boundsWidth
        stageLp.height = boundsHeight
        stageLp.gravity = Gravity.TOP or Gravity.START
        stageFrame.layoutParams = stageLp
        stageFrame.translationY = (boundsTop - clippedTop).toFloat()
        containerView.visibility = View.VISIBLE
        updateTextureAspectRatio(boundsWidth, boundsHeight)
        updateMiniControlsState()
    }

    // Fits the video aspect, width times pixel ratio over height, or 16:9 before the size is
    // known, inside the container. Example: 1920 by 1080 in a 400 by 400 stage has aspect 1.78,
    // wider than 1, so the texture becomes 400 by 225, centered.
    internal fun updateTextureAspectRatio(
        containerWidth: Int = stageFrame.width.takeIf { it > 0 } ?: containerView.width,
        containerHeight: Int = stageFrame.height.takeIf { it > 0 } ?: containerView.height,
    ) {
        if (containerWidth <= 0 || containerHeight <= 0) return
        val videoAspect = if (videoWidth > 0 && videoHeight > 0) {
            videoWidth.toFloat() * pixelWidthHeightRatio / videoHeight.toFloat()
        } else {
            16f / 9f
        }
        val targetW: Int
        val targetH: Int
        if (videoAspect > containerWidth.toFloat() / containerHeight.toFloat()) {
            targetW = containerWidth
            targetH = (targetW / videoAspect).roundToInt().coerceAtLeast(1)
        } else {
            targetH = containerHeight
            targetW = (targetH * videoAspect).roundToInt().coerceAtLeast(1)
        }
        val lp = textureView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(targetW, targetH, Gravity.CENTER)
        // Params are reassigned only when the size changes, which avoids a layout request on every
        // call.
        if (lp.width != targetW || lp.height != targetH) {
            lp.width = targetW
            lp.height = targetH
            lp.gravity = Gravity.CENTER
            textureView.layoutParams = lp
        }
    }

    // Absolute http or https URLs pass through unchanged. Other values are joined to the server
    // base with exactly one slash, so a base ending in a slash plus "media/a.mpd" becomes the base
    // without its slash plus "/media/a.mpd". Without a base it returns empty, which load reports
    // as invalid_url.
    private fun resolveUrl(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        val base = serverBaseUrlProvider()?.trimEnd('/') ?: return ""
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return "$base$path"
    }

    // Rounds to the nearest pixel and never returns less than 1; at density 2.75, dp(3) is 8.
    internal fun dp(value: Int): Int {
        return (value * context.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
    }

    companion object {
        private const val TAG = "SixTubeExoPlayer"
        /**
         * Delay for progressTicker posts, which gives four per second.
         */
        private const val TICK_INTERVAL_MS = 250L

        // Snapshot reported while no stream is active.
        private fun idleSnapshot(): JSONObject = PlayerStateFactory.createIdleState()

        // Short label for an audio track's role flags.
        private fun roleLabel(roleFlags: Int): String = when {
            // Dub is checked before main, so a track flagged as both is labeled dub.
            roleFlags and C.ROLE_FLAG_DUB != 0 -> "dub"
            roleFlags and C.ROLE_FLAG_MAIN != 0 -> "main"
            else -> "alternate"
        }
    }
}
