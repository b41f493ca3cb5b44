package net.calrora.client.jxbrowser;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.mainview.MainViewSceneController;

/**
 * Probes whether the optional JxBrowser dependency ({@code bin/jxbrowser.jar})
 * is present on disk and exposes the result to {@link MainViewSceneController}.
 *
 * <p>This class references no {@code com.teamdev.jxbrowser.*} types, so it can
 * be loaded and run even when the jar is absent.</p>
 */
public final class JXBrowserAvailability {

    private JXBrowserAvailability() {
    }

    /**
     * Probe the jar at {@code ${user.dir}/bin/jxbrowser.jar} and store the
     * result via {@link MainViewSceneController#setIsJXBrowserExists(boolean)}.
     */
    public static void check() {
        // The path is resolved against the process working directory. Launching from another
        // directory therefore looks for the jar somewhere else.
        String jarPath = System.getProperty("user.dir")
                + File.separator + "bin" + File.separator + "jxbrowser.jar";
        ClientSingleton.toLog("JXBrowserAvailability", "check jarPath = " + jarPath);
        try (JarFile jarFile = new JarFile(jarPath)) {
            // Opening the jar succeeded, so it is present and readable.
            MainViewSceneController.setIsJXBrowserExists(true);
            ClientSingleton.toLog("JXBrowserAvailability", "jxbrowser.jar present");
        } catch (IOException e) {
            // A missing or unreadable jar records false, so the flag is set on both paths rather
            // than only on success.
            MainViewSceneController.setIsJXBrowserExists(false);
            ClientSingleton.toLog("JXBrowserAvailability",
                    "jxbrowser.jar missing/unreadable: " + e.getMessage());
        }
    }
}
