package net.calrora.client.click2dial;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import net.calrora.client.connector.ClientSingleton;

/**
 * The Windows twin of {@link UnixDomainPipe}: a named pipe with the same name, API and protocol.
 * A client connects, writes "TO_FRONT", "Close" or a number to dial, and disconnects.
 */
public class Kernel32NamedPipe {

    private final int MAX_BUFFER_SIZE = 1024;
    private final String TAG = this.getClass().getSimpleName();

    private volatile boolean down = false;

    private Kernel32NamedPipe() {}
    public static Kernel32NamedPipe getInstance() {
        return new Kernel32NamedPipe();
    }

    private static String getCurrentPipeName() {
        return "\\\\.\\pipe\\" + UnixDomainPipe.PIPE_NAME;
    }

    public Kernel32NamedPipe startPipeServer() {
        ClientSingleton.toLog(TAG, "startPipeServer");
        Thread pipeServerThread = new Thread(() -> {
            String name = getCurrentPipeName();
            while (!down) {
                // One pipe instance per client: created, connected, read to the end, then closed.
                WinNT.HANDLE pipe = Kernel32.INSTANCE.CreateNamedPipe(name, WinBase.PIPE_ACCESS_INBOUND,
                        WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_READMODE_BYTE | WinBase.PIPE_WAIT | WinBase.PIPE_REJECT_REMOTE_CLIENTS,
                        1, MAX_BUFFER_SIZE, MAX_BUFFER_SIZE, 0, null);
                if (WinBase.INVALID_HANDLE_VALUE.equals(pipe)) {
                    ClientSingleton.toLog(TAG, "CreateNamedPipe failed on " + name + " : " + Native.getLastError());
                    return;
                }
                try {
                    // A shutdown that came before the pipe existed could not wake it; stop here.
                    if (down) break;
                    // ERROR_PIPE_CONNECTED: the client connected between create and connect.
                    if (!Kernel32.INSTANCE.ConnectNamedPipe(pipe, null) && Native.getLastError() != WinError.ERROR_PIPE_CONNECTED) {
                        if (!down) ClientSingleton.toLog(TAG, "ConnectNamedPipe error: " + Native.getLastError());
                        continue;
                    }
                    if (down) break;
                    String number = read(pipe).replaceAll("\u0000", "").trim();
                    if (number.isEmpty()) continue;
                    if (!UnixDomainPipe.handle(TAG, number)) break;
                } finally {
                    Kernel32.INSTANCE.DisconnectNamedPipe(pipe);
                    Kernel32.INSTANCE.CloseHandle(pipe);
                }
            }
        }, "pipe-server");
        pipeServerThread.setDaemon(true);
        pipeServerThread.start();

        return this;
    }

    /** Reads until the client closes its end. */
    private String read(WinNT.HANDLE pipe) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[MAX_BUFFER_SIZE];
        IntByReference n = new IntByReference();
        while (Kernel32.INSTANCE.ReadFile(pipe, buf, buf.length, n, null) && n.getValue() > 0) {
            out.write(buf, 0, n.getValue());
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Writes text to the pipe of a running server; false when none listens there. */
    static boolean send(String text) {
        WinNT.HANDLE pipe = Kernel32.INSTANCE.CreateFile(getCurrentPipeName(), WinNT.GENERIC_WRITE, 0, null,
                WinNT.OPEN_EXISTING, 0, null);
        if (WinBase.INVALID_HANDLE_VALUE.equals(pipe)) {
            return false;
        }
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            return Kernel32.INSTANCE.WriteFile(pipe, data, data.length, new IntByReference(), null);
        } finally {
            Kernel32.INSTANCE.CloseHandle(pipe);
        }
    }

    public void shutDownPipeServer() {
        ClientSingleton.toLog(TAG, "shutDownPipeServer");
        down = true;
        // Connect once so a server waiting in ConnectNamedPipe wakes up and sees down.
        WinNT.HANDLE client = Kernel32.INSTANCE.CreateFile(getCurrentPipeName(), WinNT.GENERIC_WRITE, 0, null,
                WinNT.OPEN_EXISTING, 0, null);
        if (!WinBase.INVALID_HANDLE_VALUE.equals(client)) {
            Kernel32.INSTANCE.CloseHandle(client);
        }
    }
}
