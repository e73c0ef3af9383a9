/*
 * Static helpers for player state. createIdleState builds a new JSON object describing a stopped,
 * empty player on every call, and trackLabel maps a track's role flags to a label.
 */
package online.dortevex.sixtube;

import androidx.media3.common.C;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the idle player state JSON and resolves track labels.
 */
public final class PlayerStateFactory {

    public static final JSONObject createIdleState() {
        try {
            JSONObject o = new JSONObject();
            o.put("event", "idle");
            o.put("active", false);
            o.put("currentTime", 0.0d);
            // JSONObject.NULL keeps the duration key present with a JSON null, whereas putting a
            // Java null would remove the key.
            o.put("duration", JSONObject.NULL);
            o.put("bufferedEnd", 0.0d);
            o.put("bufferedAhead", 0.0d);
            o.put("paused", true);
            o.put("playing", false);
            o.put("ended", false);
            o.put("seeking", false);
            o.put("readyState", 0);
            o.put("playbackRate", 1.0d);
            o.put("volume", 1.0d);
            o.put("videoWidth", 0);
            o.put("videoHeight", 0);
            o.put("renderedFirstFrame", false);
            o.put("decodedFrames", 0);
            o.put("droppedFrames", 0);
            o.put("fullscreen", false);
            return o;
        } catch (JSONException e) {
            // sneakyThrow never returns; it rethrows the checked JSONException unchanged, and the
            // throw here only ends the branch.
            throw sneakyThrow(e);
        }
    }

    /** Role label resolver — given a track's role flags,
     *  returns its label. */
    public static final String trackLabel(int roleFlags) {
        // Flags are tested in a fixed priority: main, dub, describes-video, then alternate. For
        // example, dub with alternate yields "dub" and main with alternate yields "main", and a
        // value with none of these flags, including 0, gives "".
        if ((roleFlags & C.ROLE_FLAG_MAIN) != 0) return "main";
        if ((roleFlags & C.ROLE_FLAG_DUB) != 0) return "dub";
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) return "description";
        if ((roleFlags & C.ROLE_FLAG_ALTERNATE) != 0) return "alternate";
        return "";
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates as is without
        // a throws clause on callers.
        throw (T) thrown;
    }
}
