/*
 * Turns the engine's /api/aether status JSON into an AetherStatus; moved here from
 * app.compat.TypefaceCompat, where it sat among unrelated helpers.
 */
package online.dortevex.sixtube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AetherStatusParser {

    private AetherStatusParser() {}

    public static online.dortevex.sixtube.AetherStatus parseStatus(JSONObject json) {
        // Every key is optional and falls back to its default, so an empty object yields a status
        // made entirely of defaults.
        List<String> list;
        JSONArray logArray = json.optJSONArray("logs");
        if (logArray != null) {
            int length = logArray.length();
            ArrayList list2 = new ArrayList(length);
            // Entries are read with an empty-string default, and the filter below drops empty
            // strings, so the built log list never holds one.
            for (int i4 = 0; i4 < length; i4++) {
                list2.add(logArray.optString(i4, ""));
            }
            ArrayList<String> logLines = new ArrayList<>();
            for (Object obj : list2) {
                String str = (String) obj;
                if (str.length() > 0) {
                    logLines.add(str);
                }
            }
            list = logLines;
        } else {
            list = Collections.emptyList();
        }
        // An explicit JSON null and an empty string both end up as a null error.
        String error = json.isNull("error") ? null : json.optString("error", "");
        if (error != null && error.length() <= 0) {
            error = null;
        }
        String stateValue = json.optString("state", "off");
        String trimmedState;
        String stateKey;
        // The value is trimmed and lowercased with Locale.ROOT, so matching ignores
        // the device locale. "CONNECTED" maps to CONNECTED, and unrecognised values fall back to
        // OFF, the same as a missing key.
        if (stateValue != null && (trimmedState = stateValue.trim()) != null) {
            stateKey = trimmedState.toLowerCase(Locale.ROOT);
        } else {
            stateKey = null;
        }
        online.dortevex.sixtube.ConnectionState state;
        if ("starting".equals(stateKey)) {
            state = online.dortevex.sixtube.ConnectionState.STARTING;
        } else if ("error".equals(stateKey)) {
            state = online.dortevex.sixtube.ConnectionState.ERROR;
        } else if ("connected".equals(stateKey)) {
            state = online.dortevex.sixtube.ConnectionState.CONNECTED;
        } else {
            state = online.dortevex.sixtube.ConnectionState.OFF;
        }
        String modeValue = json.optString("mode", "masque");
        online.dortevex.sixtube.TransportMode mode = null;
        // Picks the first TransportMode whose wire name equals the processed value, ignoring case, and
        // defaults to MASQUE when none matches. The scan mode below follows the same pattern with
        // TURBO as its default.
        for (online.dortevex.sixtube.TransportMode candidate : online.dortevex.sixtube.TransportMode.values()) {
            if (candidate.wireName.equalsIgnoreCase(modeValue != null ? modeValue.trim() : null)) {
                mode = candidate;
                break;
            }
        }
        if (mode == null) {
            mode = online.dortevex.sixtube.TransportMode.MASQUE;
        }
        String scanValue = json.optString("scan", "turbo");
        online.dortevex.sixtube.ScanMode scan = null;
        for (online.dortevex.sixtube.ScanMode candidate : online.dortevex.sixtube.ScanMode.values()) {
            if (candidate.wireName.equalsIgnoreCase(scanValue != null ? scanValue.trim() : null)) {
                scan = candidate;
                break;
            }
        }
        if (scan == null) {
            scan = online.dortevex.sixtube.ScanMode.TURBO;
        }
        return new online.dortevex.sixtube.AetherStatus(
            json.optBoolean("enabled", false),
            json.optBoolean("active", false),
            state,
            mode,
            scan,
            json.optString("fingerprint", "chrome"),
            json.optString("ip", "v4"),
            json.optString("fragment", "auto"),
            json.optString("nat64", "auto"),
            json.optString("exit_loc", ""),
            json.optString("sni", ""),
            json.optString("active_sni", ""),
            json.optBoolean("installed", false),
            json.optString("socks_addr", "127.0.0.1:18190"),
            json.optString("http_addr", "127.0.0.1:18191"),
            error,
            list,
            json.optInt("stage_index", 0),
            json.optInt("stage_total", 0),
            json.optString("stage_label", "")
        );
    }
}
