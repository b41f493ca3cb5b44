package net.calrora.client.utils.usb.planctronics_hub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.calrora.client.connector.ClientSingleton;

/**
 * HTTP GET helper for the local Plantronics hub REST service, and the table of its call-state
 * action codes.
 */
class RESTConvenienceClass {

    /** Action codes of the hub's call events, as they appear after "Action": in its replies. */
    static final Map<String, String> eCallState = new HashMap<>();
    static {
        String[] names = {
                "CALL_STATE_UNKNOWN", "CALL_STATE_ACCEPT_CALL", "CALL_STATE_TERMINATE_CALL",
                "CALL_STATE_HOLD_CALL", "CALL_STATE_RESUME_CALL", "CALL_STATE_FLASH",
                "CALL_STATE_CALL_IN_PROGRESS", "CALL_STATE_CALL_RINGING", "CALL_STATE_CALL_ENDED",
                "CALL_STATE_TRANSFER_TO_HEADSET", "CALL_STATE_TRANSFER_TO_SPEAKER", "CALL_STATE_MUTEON",
                "CALL_STATE_MUTEOFF", "CALL_STATE_MOBILE_CALL_RINGING", "CALL_STATE_MOBILE_CALL_IN_PROGRESS",
                "CALL_STATE_MOBILE_CALL_ENDED", "CALL_STATE_DON", "CALL_STATE_DOFF", "CALL_STATE_CALL_IDLE",
                "CALL_STATE_PLAY", "CALL_STATE_PAUSE", "CALL_STATE_STOP", "CALL_STATE_DTMF_KEY",
                "CALL_STATE_REJECT_CALL"
        };
        for (int i = 0; i < names.length; i++) {
            eCallState.put(String.valueOf(i), names[i]);
        }
    }

    private static final int TIMEOUT_MS = 3000;

    private RESTConvenienceClass() {}

    /** Sends a GET and returns the reply body, or "" when the service can't be reached. */
    static String sendRESTCommand(String url) {
        String result = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    result = out.toString(StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            ClientSingleton.toLog(PlantronicsREST.TAG, "REST " + url + " failed: " + e);
        }
        if (PlantronicsREST.DEBUG) {
            ClientSingleton.toLog(PlantronicsREST.TAG, "REST " + url + " -> " + result);
        }
        return result;
    }

    static String sendRESTCommandWithDebugPrompt(String url, String prompt) {
        if (PlantronicsREST.DEBUG) {
            ClientSingleton.toLog(PlantronicsREST.TAG, "-- " + prompt + " --");
        }
        return sendRESTCommand(url);
    }
}
