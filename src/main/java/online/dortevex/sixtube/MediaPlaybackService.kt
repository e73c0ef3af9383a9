/*
 * Runs a started service that mirrors the app's now-playing state into a MediaSessionCompat and a
 * media-style notification, and turns notification taps into command strings handed to the
 * companion's onMediaCommand callback. State arrives as intent extras and is parsed into a
 * NowPlayingState. That state is stored as currentState and pushed to session metadata, playback
 * state and the notification, with artwork only if it is already cached. A single-thread executor
 * downloads and downsamples new artwork, then posts back to the main handler. There it is cached
 * by URL, and the session and notification are redrawn only if the current state still points at
 * that URL. onDestroy sets serviceDestroyed, drops queued callbacks and stops the executor, so
 * late loads never touch the released session.
 */
package online.dortevex.sixtube

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Snapshot of the current "now playing" state, passed in via an Intent.
 */
internal data class NowPlayingState(
    val title: String,
    val artist: String,
    val artworkUrl: String,
    val isPlaying: Boolean,
    val durationMs: Long,
    val positionMs: Long,
)

/**
 * Service that owns the media notification and keeps a
 * [MediaSessionCompat] (lock screen, Bluetooth controls) in sync with the
 * current "now playing" state.
 *
 *  - State updates arrive via [ACTION_UPDATE_NOW_PLAYING].
 *  - Notification buttons arrive as [ACTION_PLAY_PAUSE], [ACTION_NEXT],
 *    [ACTION_PREV] and [ACTION_STOP] and are forwarded as media command
 *    strings ("play", "pause", "next", "prev", "stop").
 *  - The service stops itself only on [ACTION_STOP].
 */
class MediaPlaybackService : Service() {

    /**
     * Intent actions and extra keys shared by whoever starts this service and by the
     * PendingIntents it builds for its own notification buttons.
     */
    companion object {
        private const val TAG = "SixTubeMediaService"
        /**
         * One id serves startForeground, notify and cancel, and also the request code of the
         * open-app PendingIntent.
         */
        private const val NOTIFICATION_ID = 1002
        /**
         * Upper bound on the longest decoded artwork edge; power-of-two sampling usually lands
         * below it rather than exactly on it.
         */
        private const val MAX_ARTWORK_PX = 512

        const val ACTION_UPDATE_NOW_PLAYING = "online.dortevex.sixtube.media.UPDATE_NOW_PLAYING"
        const val ACTION_PLAY_PAUSE = "online.dortevex.sixtube.media.PLAY_PAUSE"
        const val ACTION_NEXT = "online.dortevex.sixtube.media.NEXT"
        const val ACTION_PREV = "online.dortevex.sixtube.media.PREV"
        const val ACTION_STOP = "online.dortevex.sixtube.media.STOP"

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ARTIST = "artist"
        private const val EXTRA_ARTWORK_URL = "artworkUrl"
        private const val EXTRA_IS_PLAYING = "isPlaying"
        private const val EXTRA_DURATION_MS = "durationMs"
        private const val EXTRA_POSITION_MS = "positionMs"

        /**
         * Receives media commands from the notification and media session.
         */
        @Volatile
        @JvmField
        var onMediaCommand: ((action: String, position: Long?) -> Unit)? = null

        /**
         * Position is always null here. If no listener is set, the command is dropped.
         */
        private fun dispatchMediaCommand(command: String) {
            MediaCommandDispatcher.dispatchMediaCommand(command, null)
        }
    }

    // Loads artwork off the main thread.
    private val artworkExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sixtube-artwork-loader").apply { isDaemon = true }
    }

    /**
     * Created in onCreate; onDestroy checks isInitialized before releasing it.
     */
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Starts as an empty, non-playing state, so a play/pause tap before any update dispatches
     * "play". It is read by the artwork callback to detect stale loads.
     */
    @Volatile
    private var currentState: NowPlayingState = NowPlayingState("", "", "", false, 0L, 0L)
    /**
     * Keeps registration and unregistration to one each, whatever order they are called in.
     */
    private var noisyReceiverRegistered: Boolean = false
    private val noisyReceiver = BecomingNoisyReceiver()
    /**
     * Single-entry cache keyed by the trimmed URL; both fields are set together on the main
     * thread, and only after a successful decode.
     */
    @Volatile private var cachedArtworkUrl: String? = null
    @Volatile private var cachedArtworkBitmap: Bitmap? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set first in onDestroy so the loader thread and posted callbacks can bail out before
     * touching the released session.
     */
    @Volatile private var serviceDestroyed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Runs before any notification can be built or posted.
        Notices.ensureChannels(this)
        val session = MediaSessionCompat(this, TAG).apply {
            setPlaybackToLocal(AudioManager.STREAM_MUSIC)
            setCallback(MediaSessionCallback(this@MediaPlaybackService))
            isActive = true
        }
        mediaSession = session
        registerNoisyReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent gets no restart request, since there is nothing to act on.
        if (intent == null) return START_NOT_STICKY
        // Let MediaButtonReceiver translate KEYCODE_HEADSETHOOK,
        // KEYCODE_MEDIA_PLAY, etc. into session callbacks.
        if (Intent.ACTION_MEDIA_BUTTON == intent.action) {
            // Headset and media-key intents end up in the session callback rather than in the
            // action switch below.
            MediaButtonReceiver.handleIntent(mediaSession, intent)
            return START_STICKY
        }
        when (intent.action) {
            ACTION_UPDATE_NOW_PLAYING -> {
                // Missing strings become empty, a missing flag becomes false, and missing or
                // negative times clamp to 0, so a bare intent yields the idle state.
                val state = NowPlayingState(
                    title = intent.getStringExtra(EXTRA_TITLE) ?: "",
                    artist = intent.getStringExtra(EXTRA_ARTIST) ?: "",
                    artworkUrl = intent.getStringExtra(EXTRA_ARTWORK_URL) ?: "",
                    isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, false),
                    durationMs = intent.getLongExtra(EXTRA_DURATION_MS, 0L).coerceAtLeast(0L),
                    positionMs = intent.getLongExtra(EXTRA_POSITION_MS, 0L).coerceAtLeast(0L),
                )
                applyNowPlaying(state)
            }
            ACTION_PLAY_PAUSE -> {
                // Toggles from the last state pushed in, not from the player itself, so the choice
                // is only as fresh as the latest update.
                dispatchMediaCommand(
                    if (currentState.isPlaying) "pause"
                    else "play"
                )
            }
            ACTION_NEXT -> dispatchMediaCommand("next")
            ACTION_PREV -> dispatchMediaCommand("prev")
            ACTION_STOP -> {
                // The command goes out first; the notification is then removed, also when it was
                // posted or detached while paused, and the service stops, without a restart.
                dispatchMediaCommand("stop")
                stopForeground(STOP_FOREGROUND_REMOVE)
                val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                mgr?.cancel(NOTIFICATION_ID)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Unrecognised actions are ignored but still keep the service sticky.
        return START_STICKY
    }


    override fun onDestroy() {
        // Signal any in-flight artwork loaders that we're gone.
        serviceDestroyed = true
        // Drops artwork-apply runnables that were already posted but have not run yet.
        mainHandler.removeCallbacksAndMessages(null)
        unregisterNoisyReceiver()
        // Interrupts an in-flight download; the loader then finds serviceDestroyed set and posts
        // nothing.
        artworkExecutor.shutdownNow()
        if (::mediaSession.isInitialized) {
            mediaSession.isActive = false
            mediaSession.release()
        }
        super.onDestroy()
    }

    // -- State application --

    private fun applyNowPlaying(state: NowPlayingState) {
        currentState = state
        // Idle means a blank title and not playing. For example, title "" with isPlaying=true
        // still shows a notification, titled "6tube".
        if (state.title.isBlank() && !state.isPlaying) {
            // Idle: nothing to show; tear down any leftover notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            mgr?.cancel(NOTIFICATION_ID)
            return
        }
        // Uses artwork only on a trimmed URL match with the cache; otherwise the first render has
        // no image and the loader fills it in.
        val preloadedBitmap = bitmapFor(state.artworkUrl)
        updateSessionMetadata(state, bitmap = preloadedBitmap)
        updateSessionPlaybackState(state)
        postNotification(state, bitmap = preloadedBitmap)
        val trimmedUrl = state.artworkUrl.trim()
        // A fetch is queued only for a non-blank URL that differs from the cached one, so an
        // unchanged track reuses its bitmap.
        if (trimmedUrl.isNotEmpty() && trimmedUrl != cachedArtworkUrl) {
            fetchArtworkAsync(trimmedUrl)
        }
    }

    /**
     * Returns the cached bitmap for [url] if available and still in sync;
     * otherwise returns null so callers render without artwork and the
     * background loader fills it in later.
     */
    private fun bitmapFor(url: String): Bitmap? {
        // A blank URL never matches, even if the cache holds a bitmap.
        if (url.isBlank()) return null
        return if (url.trim() == cachedArtworkUrl) cachedArtworkBitmap else null
    }

    private fun updateSessionMetadata(state: NowPlayingState, bitmap: Bitmap?) {
        // Blank title and artist both fall back to "6tube". Duration is passed through, with 0
        // when unknown.
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, state.title.ifBlank { "6tube" })
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, state.artist.ifBlank { "6tube" })
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, state.durationMs)
        if (bitmap != null) {
            metadataBuilder
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
        }
        mediaSession.setMetadata(metadataBuilder.build())
    }

    private fun updateSessionPlaybackState(state: NowPlayingState) {
        // Speed 0 while paused tells controllers not to advance the reported position; speed 1
        // lets them extrapolate from positionMs.
        val playbackState = if (state.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val speed = if (state.isPlaying) 1f else 0f
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(playbackState, /* position */ state.positionMs, /* speed */ speed)
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .build()
        )
        // Reactivated on every update, so controls stay live after any earlier deactivation.
        mediaSession.isActive = true
    }

    // -- Notification --

    private fun postNotification(state: NowPlayingState, bitmap: Bitmap?) {
        // Built before the branch so both the foreground path and the plain notify path post the
        // same notification.
        val notification = buildMediaNotification(state, bitmap)
        // Only enter foreground when actively playing; while paused or
        // idle, drop out of the foreground state but keep the notification
        // posted so the user can still resume from it.
        if (state.isPlaying) {
            // The media-playback type flag applies from Q; earlier releases get 0.
            val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                // Pre-Q: no service-type API.
                0
            }
            try {
                // If entering the foreground throws, the notification is still posted normally and
                // the error is only logged.
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
            } catch (t: Throwable) {
                Log.w(TAG, "startForeground failed for MediaPlaybackService", t)
                val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (mgr != null) {
                    runCatching { mgr.notify(NOTIFICATION_ID, notification) }
                }
            }
        } else {
            // DETACH leaves the notification visible while releasing foreground status, so a
            // paused session can be resumed from it.
            stopForeground(STOP_FOREGROUND_DETACH)
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (mgr != null) {
                runCatching { mgr.notify(NOTIFICATION_ID, notification) }
            }
        }
    }

    private fun buildMediaNotification(state: NowPlayingState, bitmap: Bitmap?): Notification {
        val openApp = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openAppPending = PendingIntent.getActivity(
            this, NOTIFICATION_ID, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val playPauseIcon = if (state.isPlaying) android.R.drawable.ic_media_pause
        else android.R.drawable.ic_media_play
        val playPauseLabel = if (state.isPlaying) "Pause" else "Play"
        // Indices 0, 1 and 2 are the actions in the order added below: previous, play/pause, next.
        val compactStyle = MediaStyle()
            .setMediaSession(mediaSession.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)
        val builder = NotificationCompat.Builder(this, "sixtube_media")
            .setSmallIcon(Notices.resolveSmallIcon(this))
            .setLargeIcon(bitmap)
            .setContentTitle(state.title.ifBlank { "6tube" })
            .setContentText(state.artist.ifBlank { "Now Playing" })
            .setColor(0xFFE11D48.toInt())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(state.isPlaying)
            .setContentIntent(openAppPending)
            .setDeleteIntent(serviceActionIntent(ACTION_STOP, requestCode = 13))
            .addAction(android.R.drawable.ic_media_previous, "Previous", serviceActionIntent(ACTION_PREV, requestCode = 10))
            .addAction(playPauseIcon, playPauseLabel, serviceActionIntent(ACTION_PLAY_PAUSE, requestCode = 11))
            .addAction(android.R.drawable.ic_media_next, "Next", serviceActionIntent(ACTION_NEXT, requestCode = 12))
            .setStyle(compactStyle)
        return builder.build()
    }

    private fun serviceActionIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this, requestCode,
            Intent(this, MediaPlaybackService::class.java).apply { this.action = action },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    // -- Artwork loading (off main thread) --

    private fun fetchArtworkAsync(url: String) {
        // A single thread runs downloads one at a time in submission order.
        artworkExecutor.execute {
            val bitmap = downloadScaledBitmap(url)
            // Failed or null decodes leave the cache untouched, so the next update with the same
            // URL tries again.
            if (bitmap != null && !serviceDestroyed) {
                // Apply the loaded artwork on the main thread.
                mainHandler.post {
                    // Rechecked on the main thread because destruction may happen between posting
                    // and running.
                    if (serviceDestroyed) return@post
                    cachedArtworkUrl = url
                    cachedArtworkBitmap = bitmap
                    val state = currentState
                    // Redraws only if the user has not moved on to another URL and the state is
                    // not idle; otherwise the bitmap is just cached.
                    if (state.artworkUrl.trim() == url && (state.title.isNotBlank() || state.isPlaying)) {
                        updateSessionMetadata(state, bitmap)
                        postNotification(state, bitmap)
                    }
                }
            }
        }
    }

    private fun downloadScaledBitmap(url: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            // Resolve server-relative paths (e.g. `/artwork?...`) against the
            // current server base URL.
            val resolvedUrl = if (url.startsWith("/")) {
                // Server-relative paths need the current server URL; if it is null, the load
                // yields nothing.
                val base = SixTubeService.serverUrl.value ?: return null
                base.trimEnd('/') + url
            } else {
                url
            }
            val openedUrl = URL(resolvedUrl)
            // Loopback requests bypass any configured proxy.
            conn = if (openedUrl.host.equals("127.0.0.1", ignoreCase = true) || openedUrl.host.equals("localhost", ignoreCase = true)) {
                openedUrl.openConnection(java.net.Proxy.NO_PROXY) as HttpURLConnection
            } else {
                openedUrl.openConnection() as HttpURLConnection
            }
            // Five-second connect and read timeouts bound how long the single loader thread can
            // stay blocked.
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            // Any non-2xx status yields no artwork and nothing is logged.
            if (code !in 200..299) return null
            val bytes = conn.inputStream.use { stream ->
                val out = ByteArrayOutputStream(maxOf(8 * 1024, stream.available()))
                stream.copyTo(out)
                out.toByteArray()
            }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // Halves until the longest edge fits. Example: 1200 px → 600 > 512 → s=4 gives 300 px.
            // With 512 px, s stays 1.
            val sample = maxOf(1, opts.outWidth, opts.outHeight).let { dim ->
                var s = 1
                while (dim / s > MAX_ARTWORK_PX) s *= 2
                s
            }
            val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            // Returns null if the bytes are not a decodable image; the caller then skips caching.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, realOpts)
        } catch (t: Throwable) {
            // Any exception, including a malformed URL or an interrupt from shutdownNow, ends as a
            // debug log and null.
            Log.d(TAG, "Artwork load failed for $url: ${t.message}")
            null
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn?.disconnect()
        }
    }



    // -- Headphone-becoming-noisy receiver --

    private fun registerNoisyReceiver() {
        if (noisyReceiverRegistered) return
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // From Tiramisu the receiver is registered as not exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisyReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Before Tiramisu, registration is guarded by a package-scoped permission, and the
            // method throws if the app does not hold it.
            val p = "${packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
            val check = androidx.core.content.ContextCompat.checkSelfPermission(this, p)
            if (check != PackageManager.PERMISSION_GRANTED) {
                throw RuntimeException("Permission $p is required by your application to receive broadcasts, please add it to your manifest")
            }
            registerReceiver(noisyReceiver, filter, p, null)
        }
        noisyReceiverRegistered = true
    }

    private fun unregisterNoisyReceiver() {
        if (!noisyReceiverRegistered) return
        // Any exception from unregistering is swallowed, and the flag is cleared either way.
        runCatching { unregisterReceiver(noisyReceiver) }
        noisyReceiverRegistered = false
    }

}
