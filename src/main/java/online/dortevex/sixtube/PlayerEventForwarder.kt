/*
 * Turns Media3 player callbacks into named state events on the owning NativeVideoPlayer, in the
 * style of HTML media events such as playing, waiting, seeked and ended. Every callback first
 * checks owner.isActive and does nothing once that is false. The owner's seeking flag is shared
 * state: whichever of the playing, READY or seek-discontinuity paths sees the seek settle first
 * clears it and emits seeked, so seeked is emitted once per seek. The owner's progress ticker is
 * rescheduled whenever playback runs or buffers. It is cancelled on end, idle and error.
 */
package online.dortevex.sixtube

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import android.util.Log

/**
 * Forwards player listener events to the owning [NativeVideoPlayer] as state events.
 */
class PlayerEventForwarder(val owner: NativeVideoPlayer) : Player.Listener {

    /**
     * When playback starts, a still-pending seek is closed with seeked before playing is emitted,
     * and the ticker is restarted so position updates resume.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!owner.isActive) return
        if (isPlaying) {
            if (owner.seeking) {
                owner.seeking = false
                owner.emitState("seeked")
            }
            owner.emitState("playing")
            owner.scheduleTicker()
        } else if (owner.player?.playbackState == Player.STATE_READY)
            owner.emitState("pause")
    }

    /**
     * Maps playback-state transitions to events. BUFFERING keeps the ticker running so progress is
     * still reported while waiting.
     */
    override fun onPlaybackStateChanged(state: Int) {
        if (!owner.isActive) return
        when (state) {
            Player.STATE_BUFFERING -> {
                owner.emitState("waiting")
                owner.scheduleTicker()
            }

            Player.STATE_READY -> {
                // The metadataEmitted flag is only ever set here, never cleared, so loadedmetadata
                // and durationchange fire only on the first READY reached while the flag is false.
                if (!owner.metadataEmitted) {
                    owner.metadataEmitted = true
                    owner.emitState("loadedmetadata")
                    owner.emitState("durationchange")
                    // Re-apply the user's pinned quality once the stream is ready.
                    if (owner.pinnedHeight > 0) {
                        owner.setQuality(owner.pinnedHeight, owner.preferredCapHeight)
                    }
                }
                // A seek that lands while the player is READY is completed here if neither other
                // path has already cleared the flag.
                if (owner.seeking) {
                    owner.seeking = false
                    owner.emitState("seeked")
                }
                owner.emitState("canplay")
                // When playback is already running, playing is repeated after canplay, so a
                // rebuffer shows up to listeners as waiting, canplay, playing.
                if (owner.player?.isPlaying == true) {
                    owner.emitState("playing")
                    owner.scheduleTicker()
                }
            }

            Player.STATE_ENDED -> {
                // Clearing seeking here stops a seek that ran to the end from emitting a stale
                // seeked later.
                owner.seeking = false
                owner.mainHandler.removeCallbacks(owner.progressTicker)
                owner.emitState("ended")
            }

            Player.STATE_IDLE -> {
                // IDLE only stops the ticker and emits no event.
                owner.mainHandler.removeCallbacks(owner.progressTicker)
            }
        }
    }

    /**
     * The ticker is stopped so no timeupdate follows an error. The Media3 error code is mapped to
     * its constant name; any code not listed maps to "custom error code" when it is at least
     * 1000000 (for example 1000001) and to "invalid error code" otherwise (for example 999).
     */
    override fun onPlayerError(error: PlaybackException) {
        if (!owner.isActive) return
        owner.mainHandler.removeCallbacks(owner.progressTicker)
        val code = error.errorCode
        val errorCodeName = when (code) {
            PlaybackException.ERROR_CODE_DISCONNECTED -> "ERROR_CODE_DISCONNECTED"
            PlaybackException.ERROR_CODE_NOT_SUPPORTED -> "ERROR_CODE_NOT_SUPPORTED"
            PlaybackException.ERROR_CODE_PERMISSION_DENIED -> "ERROR_CODE_PERMISSION_DENIED"
            PlaybackException.ERROR_CODE_BAD_VALUE -> "ERROR_CODE_BAD_VALUE"
            PlaybackException.ERROR_CODE_INVALID_STATE -> "ERROR_CODE_INVALID_STATE"
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
            PlaybackException.ERROR_CODE_CONTENT_ALREADY_PLAYING -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
            PlaybackException.ERROR_CODE_END_OF_PLAYLIST -> "ERROR_CODE_END_OF_PLAYLIST"
            PlaybackException.ERROR_CODE_SETUP_REQUIRED -> "ERROR_CODE_SETUP_REQUIRED"
            PlaybackException.ERROR_CODE_SKIP_LIMIT_REACHED -> "ERROR_CODE_SKIP_LIMIT_REACHED"
            PlaybackException.ERROR_CODE_NOT_AVAILABLE_IN_REGION -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
            PlaybackException.ERROR_CODE_PARENTAL_CONTROL_RESTRICTED -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
            PlaybackException.ERROR_CODE_CONCURRENT_STREAM_LIMIT -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
            PlaybackException.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
            PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
            PlaybackException.ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
            PlaybackException.ERROR_CODE_REMOTE_ERROR -> "ERROR_CODE_REMOTE_ERROR"
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
            PlaybackException.ERROR_CODE_TIMEOUT -> "ERROR_CODE_TIMEOUT"
            PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "ERROR_CODE_IO_NO_PERMISSION"
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "ERROR_CODE_DECODER_QUERY_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "ERROR_CODE_DRM_UNSPECIFIED"
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "ERROR_CODE_DRM_CONTENT_ERROR"
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "ERROR_CODE_DRM_SYSTEM_ERROR"
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "ERROR_CODE_DRM_DEVICE_REVOKED"
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
            else -> if (code >= PlaybackException.CUSTOM_ERROR_CODE_BASE) "custom error code" else "invalid error code"
        }
        // The message prefers the cause's message, then the exception's own message, and falls
        // back to the code name, so emitError never receives a null message.
        val message = error.cause?.message ?: error.message ?: errorCodeName
        Log.w("SixTubeExoPlayer", "ExoPlayer error [$errorCodeName]: $message", error)
        owner.emitError(errorCodeName, message)
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (!owner.isActive) return
        // Only seek discontinuities are reported; other transitions don't emit `seeked`.
        if (reason == Player.DISCONTINUITY_REASON_SEEK ||
            reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
        ) {
            // Only a pending seek is closed here. If the player is not READY yet, seeked is left to
            // the READY or playing path, but timeupdate is emitted either way so the new position
            // is reported at once.
            if (owner.seeking && owner.player?.playbackState == Player.STATE_READY) {
                owner.seeking = false
                owner.emitState("seeked")
            }
            owner.emitState("timeupdate")
            owner.scheduleTicker()
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (!owner.isActive) return
        // With a pinned height, re-apply the pin unless a video override is already set.
        if (owner.pinnedHeight > 0) {
            // A null track selector or null parameters leaves videoPresent false, so the pin is
            // re-applied in that case too.
            val videoGroups = owner.trackSelector?.parameters?.overrides?.values
            val videoPresent = videoGroups != null &&
                videoGroups.any { it.mediaTrackGroup.type == C.TRACK_TYPE_VIDEO }
            if (!videoPresent) {
                owner.setQuality(owner.pinnedHeight, owner.preferredCapHeight)
                // Returning here means this change emits no tracks event.
                return
            }
        }
        owner.emitState("tracks")
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (!owner.isActive) return
        // Sizes with a zero or negative dimension are ignored, so the previous width, height and
        // ratio are kept.
        if (videoSize.width <= 0 || videoSize.height <= 0) return
        // Track natural size and pixel aspect ratio for the texture's aspect scaling.
        owner.videoWidth = videoSize.width
        owner.videoHeight = videoSize.height
        // A non-positive pixel ratio falls back to 1f, square pixels, so a reported 0f still gives
        // a usable aspect ratio.
        owner.pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio.takeIf { it > 0f } ?: 1f
        owner.updateTextureAspectRatio()
        owner.emitState("resize")
    }

}
