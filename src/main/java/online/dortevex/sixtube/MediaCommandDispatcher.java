/*
 * Every media command funnels through dispatchMediaCommand. It logs the command, reads the static
 * onMediaCommand handler at call time and drops the command when no handler is set.
 */
package online.dortevex.sixtube;

import android.util.Log;

import kotlin.jvm.functions.Function2;

/**
 * Companion of MediaPlaybackService that hands media commands to the
 * registered `onMediaCommand` handler.
 */
public final class MediaCommandDispatcher {

    public static void dispatchMediaCommand(String command, Long arg) {
        Log.d("SixTubeMediaService", "Dispatching media command: " + command + " (arg=" + arg + ")");
        try {
            Function2 cb = MediaPlaybackService.onMediaCommand;
            if (cb != null) cb.invoke(command, arg);
        } catch (Throwable ignored) {
            // A throwing handler is ignored, so the caller never sees its error.
        }
    }

    /**
     * Commands sent this way always carry a null argument.
     */
    public static void sendMediaCommand(String command) {
        dispatchMediaCommand(command, null);
    }
}
