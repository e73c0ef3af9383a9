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

    public static AetherStatus parseStatus(JSONObject json) {
        // Every key is optional and falls back to its default, so an empty object yields a status
        // made entirely of defaults.
        List<String> logs;
        JSONArray logArray = json.optJSONArray("logs");
        if (logArray != null) {
            int length = logArray.length();
            ArrayList<String> rawLines = new ArrayList<>(length);
            // Entries are read with an empty-string default, and the filter below drops empty
            // strings, so the built log list never holds one.
            for (int i = 0; i < length; i++) {
                rawLines.add(logArray.optString(i, ""));
            }
            ArrayList<String> logLines = new ArrayList<>();
            for (String line : rawLines) {
                if (line.length() > 0) {
                    logLines.add(line);
                }
            }
            logs = logLines;
        } else {
            logs = Collections.emptyList();
        }
        // An explicit JSON null and an empty string both end up as a null error.
        String error = json.isNull("error") ? null : json.optString("error", "");
        if (error != null && error.length() <= 0) {
            error = null;
        }
        String stateValue = json.optString("state", "off");
        String stateKey;
        // The value is trimmed and lowercased with Locale.ROOT, so matching ignores
        // the device locale. "CONNECTED" maps to CONNECTED, and unrecognised values fall back to
        // OFF, the same as a missing key.
        if (stateValue != null) {
            stateKey = stateValue.trim().toLowerCase(Locale.ROOT);
        } else {
            stateKey = null;
        }
        ConnectionState state;
        if ("starting".equals(stateKey)) {
            state = ConnectionState.STARTING;
        } else if ("error".equals(stateKey)) {
            state = ConnectionState.ERROR;
        } else if ("connected".equals(stateKey)) {
            state = ConnectionState.CONNECTED;
        } else {
            state = ConnectionState.OFF;
        }
        String modeValue = json.optString("mode", "masque");
        TransportMode mode = null;
        // Picks the first TransportMode whose wire name equals the processed value, ignoring case, and
        // defaults to MASQUE when none matches. The scan mode below follows the same pattern with
        // TURBO as its default.
        for (TransportMode candidate : TransportMode.values()) {
            if (candidate.wireName.equalsIgnoreCase(modeValue != null ? modeValue.trim() : null)) {
                mode = candidate;
                break;
            }
        }
        if (mode == null) {
            mode = TransportMode.MASQUE;
        }
        String scanValue = json.optString("scan", "turbo");
        ScanMode scan = null;
        for (ScanMode candidate : ScanMode.values()) {
            if (candidate.wireName.equalsIgnoreCase(scanValue != null ? scanValue.trim() : null)) {
                scan = candidate;
                break;
            }
        }
        if (scan == null) {
            scan = ScanMode.TURBO;
        }
        return new AetherStatus(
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
            logs,
            json.optInt("stage_index", 0),
            json.optInt("stage_total", 0),
            json.optString("stage_label", "")
        );
    }
}
