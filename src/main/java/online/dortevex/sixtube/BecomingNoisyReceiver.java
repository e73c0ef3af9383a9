/*
 * Broadcast receiver that turns the audio-becoming-noisy system broadcast into a "pause" media
 * command through MediaCommandDispatcher, and it keeps no state of its own.
 */
package online.dortevex.sixtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sends a pause command when audio becomes noisy (for example when
 * headphones are disconnected).
 */
public final class BecomingNoisyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which never matches, so such deliveries are ignored
        // along with every other action.
        String action = intent != null ? intent.getAction() : null;
        if (Intrinsics.areEqual(action, AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Log.d("SixTubeMediaService", "Audio becoming noisy (headphones disconnected); pausing");
            MediaCommandDispatcher.sendMediaCommand("pause");
        }
    }
}
