package net.calrora.client.jxbrowser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import net.calrora.client.connector.ClientSingleton;

class JXBrowserHelperTest {

    @Test
    void engineRefusingTheLicenceKeyFailsInitSoCallersFallBackAndMayRetry() {
        // The program's own defaults carry the placeholder licence key.
        ClientSingleton.getInstance().initValues();
        JXBrowserHelper helper = JXBrowserHelper.getInstance();
        AtomicBoolean initiated = new AtomicBoolean();

        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> helper.initJXBrowser(() -> initiated.set(true), null));

        // The engine's licence refusal is what the callers' fallback (WebView / system browser) catches.
        assertInstanceOf(IllegalStateException.class, failure.getCause());
        assertTrue(failure.getCause().getMessage().contains("licence"));
        assertFalse(initiated.get());
        assertFalse(helper.isBrowseInitiated());
        assertFalse(helper.isProcessing());
        assertNull(helper.getEngine());
    }
}
