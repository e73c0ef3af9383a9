/*
 * The app's notification channel and the small icon its notifications show.
 */
package online.dortevex.sixtube

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object Notices {
    const val MEDIA_CHANNEL_ID = "sixtube_media"

    /** Creates the media playback channel; creating an existing channel again changes nothing. */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(MEDIA_CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Now playing and playback controls"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /** The app's own icon, or the platform's play icon when the app has none. */
    fun resolveSmallIcon(context: Context): Int =
        context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play
}
