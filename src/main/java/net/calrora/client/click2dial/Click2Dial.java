package net.calrora.client.click2dial;

import net.calrora.client.connector.utils.AudioCaller;

/**
 * Click-to-dial entry points: the number or init string the app was started with (command line or
 * URI handler), read once the client is up, and numbers that reach a running app through the pipe.
 */
public class Click2Dial {

    private static volatile String initCallNumber = "";

    public static String getInitCallNumber() {
        return initCallNumber;
    }

    public static void setInitCallNumber(String number) {
        initCallNumber = number;
    }

    /**
     * The sending side of the pipe: hands a number, "TO_FRONT" or "Close" to a program already
     * running (the pipe its startPipeServer opened). False when none listens.
     */
    public static boolean sendToRunningApp(String text) {
        return System.getProperty("os.name").toLowerCase().startsWith("windows")
                ? Kernel32NamedPipe.send(text)
                : UnixDomainPipe.send(text);
    }

    /** Dials a number received while the app runs. */
    public static void makeCall(String number) {
        AudioCaller.makeCall(number);
    }
}
