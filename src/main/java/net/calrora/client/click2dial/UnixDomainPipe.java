package net.calrora.client.click2dial;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.calrora.client.connector.ClientSingleton;

public class UnixDomainPipe {

    /** Also the name of the Windows named pipe (Kernel32NamedPipe). */
    static final String PIPE_NAME = "UC_RINGOTEL_PIPE";
    private final int  MAX_BUFFER_SIZE = 1024;
    private final String TAG = this.getClass().getSimpleName();

    private volatile boolean down = false;
    private ServerSocketChannel server = null;

    private UnixDomainPipe () {}
    public static UnixDomainPipe getInstance () {
        return new UnixDomainPipe ();
    }

    private static Path getCurrentPipePath() {
        // Prefer XDG_RUNTIME_DIR; fall back to java.io.tmpdir, then to /tmp.
        String dir = System.getenv("XDG_RUNTIME_DIR");
        if (dir == null || dir.isBlank()) {
            dir = System.getProperty("java.io.tmpdir", "/tmp");
        }
        return Path.of(dir, PIPE_NAME);
    }

    private ServerSocketChannel createServer () {
        Path path = getCurrentPipePath();
        try {
            Files.deleteIfExists(path); // remove a stale socket file
            ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            ch.bind(UnixDomainSocketAddress.of(path));
            ClientSingleton.toLog(TAG, "UnixDomainPipe listening on " + path);
            return ch;
        } catch (IOException e) {
            ClientSingleton.toLog(TAG, "UnixDomainPipe bind failed on " + path + " : " + e);
            return null;
        }
    }

    public UnixDomainPipe startPipeServer () {
        ClientSingleton.toLog(TAG,"startPipeServer");
        Thread pipeServerThread = new Thread(() -> {
            synchronized (this) { if (!down && server == null) server = createServer (); }
            if (server == null) return;

            while (!down) {
                try (SocketChannel client = server.accept()) {
                    StringBuilder sb = new StringBuilder();
                    ByteBuffer buf = ByteBuffer.allocate(MAX_BUFFER_SIZE);
                    int n;
                    while ((n = client.read(buf)) > 0) {
                        buf.flip();
                        sb.append(StandardCharsets.UTF_8.decode(buf));
                        buf.clear();
                    }
                    String number = sb.toString().replaceAll("\u0000", "").trim();
                    if (number.isEmpty()) continue;
                    if (!handle(TAG, number)) break;
                } catch (IOException e) {
                    if (!down) ClientSingleton.toLog(TAG, "accept error: " + e);
                }
            }
            // after "Close"; a shut-down server is closed already, and its path may belong to a new server by now
            if (!down) closeServer();
        }, "pipe-server");
        pipeServerThread.setDaemon(true);
        pipeServerThread.start();

        return this;
    }

    /** Acts on one message of the pipe, logged under tag: TO_FRONT, Close (false: the server stops) or a number to dial. */
    static boolean handle(String tag, String number) {
        String loggedText = number;
        if (number.contains("password"))
            loggedText = number.substring(0, number.indexOf("password")) + "password:[...]";
        ClientSingleton.toLog(tag, "Data received from client : " + loggedText);
        if ("TO_FRONT".equals(number)) {
            ClientSingleton.getInstance().showWindow();
        } else if ("Close".equals(number)) {
            return false;
        } else {
            Click2Dial.makeCall(number);
        }
        return true;
    }

    /** Writes text to the pipe of a running server; false when none listens there. */
    static boolean send(String text) {
        try (SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            client.connect(UnixDomainSocketAddress.of(getCurrentPipePath()));
            client.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void shutDownPipeServer () {
        ClientSingleton.toLog(TAG,"shutDownPipeServer");
        synchronized (this) {
            down = true;
            closeServer();
        }
    }

    private void closeServer() {
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        try { Files.deleteIfExists(getCurrentPipePath()); } catch (IOException ignored) {}
    }
}
