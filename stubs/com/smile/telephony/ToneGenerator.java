// Stand-in for the phone media engine's com.smile.telephony.ToneGenerator (maker's, not served): generates DTMF
// digits and call-progress tones as PCM.
package com.smile.telephony;

public class ToneGenerator {

    private static final int RATE = 8000;

    private static final String DIGITS = "123A456B789C*0#D";
    private static final int[] ROWS = {697, 770, 852, 941};
    private static final int[] COLS = {1209, 1336, 1477, 1633};

    /**
     * Returns one cadence of the named tone as 16-bit signed little-endian 8000 Hz mono PCM: a DTMF digit
     * ("0"-"9", "*", "#", "A"-"D": 100 ms of its row and column frequencies, 50 ms pause), "dial" (350+440 Hz, 1 s),
     * "ringback" (440+480 Hz, 1 s on, 2 s off) or "busy" (480+620 Hz, 0.5 s on, 0.5 s off).
     *
     * @throws IllegalArgumentException for an unknown tone name
     */
    public static byte[] get(String toneName) {
        if (toneName != null && toneName.length() == 1 && DIGITS.indexOf(toneName.toUpperCase().charAt(0)) >= 0) {
            int i = DIGITS.indexOf(toneName.toUpperCase().charAt(0));
            return tone(ROWS[i / 4], COLS[i % 4], 100, 50);
        }
        if ("dial".equalsIgnoreCase(toneName)) return tone(350, 440, 1000, 0);
        if ("ringback".equalsIgnoreCase(toneName)) return tone(440, 480, 1000, 2000);
        if ("busy".equalsIgnoreCase(toneName)) return tone(480, 620, 500, 500);
        throw new IllegalArgumentException("unknown tone " + toneName);
    }

    private static byte[] tone(int f1, int f2, int onMs, int offMs) {
        int on = RATE * onMs / 1000;
        byte[] pcm = new byte[(on + RATE * offMs / 1000) * 2];
        for (int n = 0; n < on; n++) {
            // Each frequency at about -9 dBFS, so the sum never clips.
            double v = 0.35 * (Math.sin(2 * Math.PI * f1 * n / RATE) + Math.sin(2 * Math.PI * f2 * n / RATE));
            int s = (int) (v * Short.MAX_VALUE);
            pcm[2 * n] = (byte) s;
            pcm[2 * n + 1] = (byte) (s >> 8);
        }
        return pcm;
    }
}
