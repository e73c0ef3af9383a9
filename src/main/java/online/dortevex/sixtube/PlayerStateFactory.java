/*
 * Static helpers for player state. createIdleState builds a new JSON object describing a stopped,
 * empty player on every call, and trackLabel maps track flag bits to a label. Neither reads self.
 */
package online.dortevex.sixtube;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the idle player state JSON and resolves track labels.
 */
public final class PlayerStateFactory {

    public static final JSONObject createIdleState(PlayerStateFactory self) {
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

    /** Track-type label resolver — given a `trackType` int flag,
     *  returns the track name. */
    public static final String trackLabel(PlayerStateFactory self, int trackType) {
        // Bits are tested in a fixed priority: 0x1, 0x10, 0x200, then 0x2. For example, 0x12
        // yields "dub" and 0x3 yields "main", and a value with none of these bits, including 0,
        // gives "".
        if ((trackType & 0x1) != 0) return "main";
        if ((trackType & 0x10) != 0) return "dub";
        if ((trackType & 0x200) != 0) return "description";
        if ((trackType & 0x2) != 0) return "alternate";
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
