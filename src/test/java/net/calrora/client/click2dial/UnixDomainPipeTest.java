package net.calrora.client.click2dial;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.calrora.client.HeadlessFx;
import net.calrora.client.connector.ClientSingleton;

/**
 * The click-to-dial pipe as the client starts it: another process writes a number, "TO_FRONT" or
 * "Close" to the socket.
 */
class UnixDomainPipeTest {

    private static Stage stage;

    @BeforeAll
    static void mainWindow() throws Exception {
        HeadlessFx.start();
        stage = HeadlessFx.call(() -> {
            Stage s = new Stage();
            ClientSingleton.getInstance().initMainController(s);
            return s;
        });
    }

    @Test
    void servesNumbersAndToFrontUntilClose() throws Exception {
        // Start-up services on a machine without a headset: the pipe server still starts.
        ClientSingleton.getInstance().startServices();
        String dir = System.getenv("XDG_RUNTIME_DIR");
        Path socket = Path.of(dir == null || dir.isBlank() ? System.getProperty("java.io.tmpdir") : dir,
                UnixDomainPipe.PIPE_NAME);
        await(() -> Files.exists(socket));

        // Without a PBX session a number is not dialled, and the server goes on serving.
        send(socket, "0123456789");
        send(socket, "TO_FRONT");
        await(() -> stage.isShowing());

        send(socket, "Close");
        await(() -> !Files.exists(socket));
    }

    private static void send(Path socket, String text) throws Exception {
        try (SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            client.connect(UnixDomainSocketAddress.of(socket));
            client.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
