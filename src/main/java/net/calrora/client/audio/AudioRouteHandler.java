package net.calrora.client.audio;

import java.util.Enumeration;

import javafx.application.Platform;

import net.calrora.client.connector.ClientSingleton;

import smile.cti.client.ClientConnector;
import smile.cti.phone.PhoneDevice;

/**
 * Logs device connect/disconnect transitions reported by the
 * AudioRouteManager. Registered as a RouteListener via {@link #install()}.
 *
 * Behavior:
 *  • A device connects that resolves to the current speaker/microphone
 *    selection → logged; the guard handles it.
 *  • A DIFFERENT device connects → notify only; the guard does the routing.
 *  • A device disconnects → nothing here; the guard handles the fallback.
 */
public final class AudioRouteHandler implements AudioRouteManager.RouteListener {

    private static final String TAG = "AudioRouteHandler";

    private static boolean installed = false;

    /** Wire up logger + listener. Safe to call more than once (idempotent). */
    public static synchronized void install() {
        // The flag is what blocks a second registration: each call would build a new handler, and
        // addIfAbsent would accept it.
        if (installed) return;
        installed = true;
        AudioRouteManager.setLogger(m -> ClientSingleton.toLog(TAG, m));
        AudioRouteManager.getInstance().addListener(new AudioRouteHandler());
    }

    private AudioRouteHandler() {}

    @Override
    public void onDeviceConnected(final String identity, final String name) {
        // Called on the manager's debounce thread. The lookup is queued onto the JavaFX thread, so
        // flush never waits on it.
        Platform.runLater(() -> handleConnected(identity, name));
    }

    @Override
    public void onDeviceDisconnected(final String identity, final String name) {
        // Disconnect only ever falls back — the guard handles it.
        ClientSingleton.toLog(TAG,
                "disconnected id='" + identity + "' name='" + name + "' (guard handles fallback)");
    }

    private void handleConnected(String identity, String name) {
        try {
            ClientConnector cc = ClientSingleton.getInstance().getClientConnector().get();
            PhoneDevice dev = cc.getPhoneDevice();

            String spkLine = findLineByIdentity(dev.getAudioSourceLines(), identity);
            String micLine = findLineByIdentity(dev.getAudioTargetLines(), identity);
            if (spkLine == null && micLine == null) return;          // not audio

            String spk = str(cc.getProperty("Speaker device"));
            String mic = str(cc.getProperty("Microphone device"));
            // Compared by identity, so a localized or variant name of the selected device still
            // counts as the selection.
            boolean isPreferred = identity.equals(AudioRouteManager.identity(spk))
                    || identity.equals(AudioRouteManager.identity(mic));

            if (isPreferred) {
                // The device the selection points at became available; the guard applies it.
                ClientSingleton.toLog(TAG, "connected '" + name + "' = current selection -> guard handles");
                return;
            }
            // A DIFFERENT device connected → only report it; the guard routes.
            ClientSingleton.toLog(TAG, "new device '" + name + "' connected (spk='" + spkLine + "' mic='" + micLine
                    + "') -> notify only (guard routes)");
        } catch (Throwable t) {
            // Any failure in the lookups is only logged and never propagates on the JavaFX thread.
            ClientSingleton.toLog(TAG, "handleConnected error: " + t);
        }
    }

    private static String findLineByIdentity(Enumeration en, String id) {
        if (en == null || id == null || id.isEmpty()) return null;
        while (en.hasMoreElements()) {
            String line = String.valueOf(en.nextElement());
            // Lines starting with "Port " are skipped, the same as in the manager's own
            // present-check.
            if (line.startsWith("Port ")) continue;
            if (id.equals(AudioRouteManager.identity(line))) return line;
        }
        return null;
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }
}
