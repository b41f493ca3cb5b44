package net.calrora.client.audio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a JNI wrapper around the dsp native library, which is loaded once in the static block
 * below. Each instance owns one native handle. Instance wrappers synchronize on the instance, so
 * native calls on one handle are serialized.
 */
public class MySignalProcessor {
    public static final int AGC_ANALOG = 1, AGC_DIGITAL = 2, AGC_FIXED = 3;
    /** AGC2 adaptive mode. */
    public static final int AGC_ADAPTIVE2 = 4;

    /** Device profile IDs passed to setDeviceProfile(). */
    public static final int DEVICE_PHONE   = 0;
    public static final int DEVICE_HEADSET = 1;
    public static final int DEVICE_LAPTOP  = 2;
    public static final int DEVICE_BT      = 3;

    /** Windows device profiles, dispatched by setDeviceProfile(). */
    public static final int WIN_DEVICE_HEADSET  = 10;
    public static final int WIN_DEVICE_SPEAKER  = 11;
    public static final int WIN_DEVICE_BT       = 12;
    public static final int WIN_DEVICE_USB_MIC  = 13;
    public static final int WIN_DEVICE_LAPTOP   = 14;

    /** macOS device profiles. */
    public static final int MAC_DEVICE_SPEAKER  = 20;
    public static final int MAC_DEVICE_HEADSET  = 21;
    public static final int MAC_DEVICE_BT       = 22;

    public static  String nativeLibraryPathPrefix;
    public static  String nativeLibrarySuffix;
    public static boolean isPresent;
    public static boolean dspHasProfiles;
    static {
        nativeLibraryPathPrefix = System.getProperty("user.dir") + File.separator + "bin" + File.separator;
        String os = System.getProperty("os.name").toLowerCase();
        System.out.println("Library os: "+os);
        // The library file name depends on the OS: Windows uses no prefix, while macOS and Linux
        // use a "lib" prefix.
        if (os.startsWith("windows")) { // Check for windows first to avoid confusion
            nativeLibrarySuffix = ".dll";
        } else if (os.startsWith("mac")) {
            // On macOS and Linux the file is user.dir/bin/libdsp.dylib or .so; on Windows it is
            // user.dir/bin/dsp.dll. On any other OS the suffix stays null, so this path cannot
            // match a real library and only the loadLibrary fallback can succeed.
            nativeLibraryPathPrefix += "lib";
            nativeLibrarySuffix = ".dylib";
            System.out.println("Library nativeLibraryPathPrefix: "+nativeLibraryPathPrefix);
        } else if (os.startsWith("linux")) {
            nativeLibraryPathPrefix += "lib";
            nativeLibrarySuffix = ".so";
        }
        
        try {
            System.load(nativeLibraryPathPrefix + "dsp" + nativeLibrarySuffix);
            System.out.println("Library loaded: "+nativeLibraryPathPrefix + "dsp" + nativeLibrarySuffix);
            isPresent = true;
        } catch (Throwable e) {
        	System.out.println(e);
            try {
                // This searches java.library.path using the platform's own file naming for "dsp".
                System.loadLibrary("dsp");
                isPresent = true;
            } catch (Throwable e2) {
            	System.out.println(e2);
            }
        }
        // Probe for device-profile support; an older dsp.dll without it
        // throws UnsatisfiedLinkError on the first touch.
        if (isPresent) {
            try {
                // The returned ID is discarded. Only whether the symbol links matters here.
                detectDeviceProfileNative();
                dspHasProfiles = true;
                System.out.println("[DSP] device-profile API present");
            } catch (UnsatisfiedLinkError e) {
                System.out.println("[DSP] device-profile API not present in this dsp.dll — running in legacy (no-profile) mode");
            }
        }
    }

    /** Enable/disable DSP diag logging (no-op on stale dsp.dll). */
    public static void setLogEnabled(boolean enabled) {
        // Without the library, this returns silently instead of attempting a native call.
        if (!isPresent) return;
        try {
            setLogEnabledNative(enabled);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] setLogEnabled not supported by this dsp.dll");
        }
    }

    /** Override DSP log directory (no-op on stale dsp.dll). */
    public static void setLogPath(String path) {
        // A null path is ignored and never reaches native code.
        if (!isPresent || path == null) return;
        try {
            setLogPathNative(path);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] setLogPath not supported by this dsp.dll");
        }
    }
    /** Native DSP handle; negative when init failed or after destroy(). */
    private int  handle;
    // --- Call-level stats (accumulated across process() calls) ---
    private long callStartTimeMs = 0;
    private int  totalFrames     = 0;
    private int  vadActiveFrames = 0;
    private int  clippingFrames  = 0;
    /** How many periodic getAudioQualityStats() snapshots were taken (every 100 frames). */
    private int  statsSnapshots  = 0;
    private double sumErl = 0, sumErle = 0, sumResidualEcho = 0, sumNoiseLevel = 0,
                   sumSpeechLevel = 0, sumSpeechOut = 0, sumSnr = 0, sumQuality = 0,
                   sumDelay = 0;
    /**
     * These are sentinels meaning "no sample yet". maxSnr starts at -Float.MAX_VALUE because
     * Float.MIN_VALUE is positive. getCallStats reports any sentinel still in place as 0.
     */
    private float minQuality = Float.MAX_VALUE;
    private float maxSnr = -Float.MAX_VALUE;
    private float minSnr = Float.MAX_VALUE;
    /**
     * This interval also sets the documented 100-frame snapshot period in getCallStats.
     */
    private static final int STATS_SAMPLE_INTERVAL = 100; // frames between stat reads

    // Start accumulating stats for a new call. Call this at the start
    // of each call/session.
    public synchronized void startCallStats() {
        callStartTimeMs   = System.currentTimeMillis();
        // Chained assignment sets all three counters to 0.
        totalFrames       = vadActiveFrames = clippingFrames = 0;
        statsSnapshots    = 0;
        sumResidualEcho   = sumErle = sumErl = sumDelay = 0;
        sumQuality        = sumSnr  = sumSpeechOut = sumSpeechLevel = sumNoiseLevel = 0;
        minQuality        = Float.MAX_VALUE;
        maxSnr            = -Float.MAX_VALUE;
        minSnr            = Float.MAX_VALUE;
    }

    /** Called internally after every process() call to accumulate stats. */
    private void accumulateStats(int vadState) {
        totalFrames++;
        // Only a VAD result of exactly 1 counts as speech.
        if (vadState == 1) vadActiveFrames++;
        // Native metrics are read only on every 100th frame (frames 100, 200, ...). A call shorter
        // than 100 frames therefore has no snapshots, and clippingFrames counts only snapshots
        // that reported clipping, not every clipped frame.
        if (totalFrames % STATS_SAMPLE_INTERVAL == 0) {
            // A null result, from a stale dsp library or a short native array, skips the snapshot.
            // If every read is null, all averages stay 0.
            AudioQualityStats s = getAudioQualityStats();
            if (s != null) {
                statsSnapshots++;
                sumErl         += s.echoReturnLoss;
                sumErle        += s.echoReturnLossEnhancement;
                sumResidualEcho+= s.residualEchoLikelihood;
                sumNoiseLevel  += s.noiseLevelDbfs;
                sumSpeechLevel += s.speechLevelDbfs;
                sumSpeechOut   += s.speechOutLevelDbfs;
                sumSnr         += s.snrDb;
                sumQuality     += s.qualityScore;
                // This sum is in blocks, not milliseconds; getCallStats applies the 4 ms factor.
                sumDelay       += s.filterLengthBlocks;
                if (s.qualityScore < minQuality) minQuality = s.qualityScore;
                if (s.snrDb> maxSnr) maxSnr = s.snrDb;
                if (s.snrDb< minSnr) minSnr = s.snrDb;
                if (s.clippingDetected) clippingFrames++;
            }
        }
    }

    /**
     * Returns accumulated call statistics since the last {@link #startCallStats()}.
     * Averages are computed from periodic snapshot stats (every 100 frames).
     */
    public synchronized Map<String, Object> getCallStats() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // The constructor always calls startCallStats, so this is normally positive. The 0 branch
        // only covers an unset start time.
        long durationMs = callStartTimeMs > 0
            ? System.currentTimeMillis() - callStartTimeMs : 0;
        m.put("duration_ms",       durationMs);
        // For example, 90,500 ms becomes 90.5.
        m.put("duration_sec",      durationMs / 1000.0f);
        m.put("total_frames",      totalFrames);
        m.put("vad_active_frames", vadActiveFrames);
        // The guard avoids dividing by zero before any frame is processed. For example, 300 active
        // out of 1,200 frames gives 25.0.
        m.put("vad_activity_pct",  totalFrames  > 0 ? vadActiveFrames * 100.0f / totalFrames : 0);
        m.put("clipping_frames",   clippingFrames);
        m.put("stats_snapshots",   statsSnapshots);
        if (statsSnapshots > 0) {
            // Averages divide by the number of snapshots, not by totalFrames. For example, 1,250
            // frames give 12 snapshots.
            final double ersl = statsSnapshots;
            m.put("avg_erl_db",            (float)(sumErl         / ersl));
            m.put("avg_erle_db",           (float)(sumErle        / ersl));
            m.put("avg_residual_echo",     (float)(sumResidualEcho / ersl));
            m.put("avg_noise_dbfs",        (float)(sumNoiseLevel  / ersl));
            m.put("avg_speech_dbfs",       (float)(sumSpeechLevel / ersl));
            m.put("avg_speech_out_dbfs",   (float)(sumSpeechOut    / ersl));
            m.put("avg_snr_db",            (float)(sumSnr          / ersl));
            m.put("avg_quality",           (float)(sumQuality      / ersl));
            m.put("avg_tail_blocks",       (float)(sumDelay        / ersl));
            // The tail is averaged in 4 ms blocks and converted afterwards. For example, snapshots
            // of 48 and 52 blocks give avg_tail_blocks 50 and avg_tail_ms 200.
            m.put("avg_tail_ms",           (float)(sumDelay        / ersl) * 4.0f);
            m.put("min_quality",           minQuality  == Float.MAX_VALUE ? 0f : minQuality);
            m.put("min_snr_db",            minSnr == Float.MAX_VALUE? 0f: minSnr);
            m.put("max_snr_db",            maxSnr == -Float.MAX_VALUE? 0f: maxSnr);
        } else {
            // No snapshots captured yet
            for (String k : new String[]{"avg_erl_db","avg_erle_db","avg_residual_echo",
                    "avg_noise_dbfs","avg_speech_dbfs","avg_speech_out_dbfs",
                    "avg_snr_db", "min_snr_db", "max_snr_db", "avg_quality", "min_quality",
                    "avg_tail_blocks","avg_tail_ms"}) {
                // All keys are zero-filled so callers always find the same key set, whether or not
                // snapshots exist.
                m.put(k, 0f);
            }
        }
        return m;
    }

    /**
     * Each call returns a new instance with its own native handle. Synchronization is on the class
     * and does not make this a singleton.
     */
    public synchronized static MySignalProcessor getInstance(int frameSize, int samplingRate, int scSamplingRate) {
        return new MySignalProcessor(frameSize, samplingRate, scSamplingRate);
    }

    public MySignalProcessor(int frameSize, int samplingRate, int scSamplingRate) {
        // A failed init yields a negative handle instead of an exception. Callers must check
        // isInitialized() before processing.
        handle = init(frameSize, samplingRate, scSamplingRate);
        System.out.println("[DSP] MySignalProcessor init: frameSize=" + frameSize
            + " rate=" + samplingRate + " sc=" + scSamplingRate
            + " handle=" + handle + (handle < 0 ? " <<FAILED>>" : " OK"));
        // Call duration is measured from construction until startCallStats is called again.
        startCallStats();
    }

    /**
     * True iff the native DSP initialized and we hold a usable (>=0) handle.
     */
    public boolean isInitialized() {
        return handle >= 0;
    }
    
    public synchronized void destroy() {
        destroy(this.handle);
        // After this, every wrapper passes -1 to native code, including a second destroy().
        handle = -1;
    }

    public synchronized void reset() {
        this.reset(this.handle);
    }

    public synchronized void setFilter() {
        this.setFilter(this.handle);
    }

    public synchronized void setVAD(int mode) {
        this.setVAD(this.handle, mode);
    }
    public synchronized void setAGC(int mode) {
        this.setAGC(this.handle, mode);
    }
    public synchronized void setAGCLevel(int level) {
        this.setAGCLevel(this.handle, level);
    }
    public synchronized void setAGCCompressionGain(int level) {
        this.setAGCCompressionGain(this.handle, level);
    }
    public synchronized void setNoiseSuppression(int mode) {
        this.setDenoise(this.handle, mode);
    }
    public synchronized void setEchoCancellation(int delay) {
        this.setEchoCancellation(this.handle, delay);
    }
    // Tell the DSP the render-to-capture delay in milliseconds.
    public synchronized void setStreamDelay(int delayMs) {
        this.setStreamDelay(this.handle, delayMs);
    }
    public synchronized void setSoundCaptureLevel(int level) {
        this.setSoundCaptureLevel(this.handle, level);
    }
    public synchronized int getSoundCaptureLevel() {
        return this.getSoundCaptureLevel(this.handle);
    }

    public synchronized int process(byte[] frame) {
        int vad = this.process(this.handle,frame);
        // Stats update inside the same lock as the native call, so getCallStats never sees a
        // processed frame whose stats are missing. The nested synchronized call to
        // getAudioQualityStats re-enters the same monitor.
        accumulateStats(vad);
        return vad;
    }

    public synchronized void render(byte[] frame) {
        this.render(this.handle,frame);
    }

    public synchronized void cancelEcho(byte[] captureFrame, byte[] echoFrame) {
        this.cancelEcho(this.handle,captureFrame, echoFrame);
    }

    public synchronized int processFrame(short[] frame) {
        final int vad = this.processFrame(this.handle, frame);
        accumulateStats(vad);
        return vad;
    }

    public synchronized void processFarEndFrame(short[] frame) {
        this.processFarEndFrame(this.handle, frame);
    }
    
    public synchronized int setResampler(int inrate, int outrate){
        return this.setResampler(this.handle, inrate, outrate);
    }
    public synchronized void resample(byte[] input, byte[] output){
        this.resample(this.handle,input, output);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Optional DSP features. Each wrapper catches UnsatisfiedLinkError when
    // dsp.dll lacks the symbol and prints a notice instead.
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Apply a device profile before processing starts.
     * One of the DEVICE_*, WIN_DEVICE_* or MAC_DEVICE_* constants.
     *
     * No-op if dsp.dll lacks the profile API (UnsatisfiedLinkError caught).
     */
    public synchronized void setDeviceProfile(int profile) {
        // These optional wrappers do not check isPresent. A missing library also surfaces as
        // UnsatisfiedLinkError and is caught the same way.
        try { this.setDeviceProfile(this.handle, profile); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] setDeviceProfile not supported by this dsp.dll");
        }
    }

    // Override AEC tail-blocks at runtime.
    // No-op / returns false if dsp.dll lacks this symbol.
    public synchronized boolean setAecTailBlocks(int blocks) {
        // true means only that the symbol linked and the call returned. Native code reports no
        // acceptance or rejection of the value.
        try { this.setAecTailBlocks(this.handle, blocks); return true; }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] setAecTailBlocks not supported by this dsp.dll");
            return false;
        }
    }

    // Set AGC2 fixed gain at runtime (dB).
    // No-op / returns false if dsp.dll lacks this symbol.
    public synchronized boolean setAgc2FixedGain(float db) {
        try { this.setAgc2FixedGain(this.handle, db); return true; }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] setAgc2FixedGain not supported by this dsp.dll");
            return false;
        }
    }

    /**
     * Enable adaptive AEC tail length.
     *
     * Stale dsp.dll: no-op.
     */
    public synchronized void enableAutoTail() {
        try { this.enableAutoTail(this.handle); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] enableAutoTail not supported by this dsp.dll");
        }
    }

    /**
     * Disable adaptive AEC tail length.
     * Safe no-op on stale dsp.dll.
     */
    public synchronized void disableAutoTail() {
        try { this.disableAutoTail(this.handle); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] disableAutoTail not supported by this dsp.dll");
        }
    }

    /**
     * Reset the AEC adaptive echo-cancellation filter.
     *
     * Stale dsp.dll: no-op.
     */
    public synchronized void resetAecFilter() {
        try { this.resetAecFilter(this.handle); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] resetAecFilter not supported by this dsp.dll");
        }
    }

    /**
     * Detect the platform-appropriate device profile ID via dsp.dll.
     * Falls back to DEVICE_PHONE if the native call is unavailable.
     *
     * @return profile ID from MySignalProcessor.DEVICE_* constants
     */
    public static int detectDeviceProfile() {
        // This also returns 0 when the dsp library failed to load at all, since that raises the
        // same error.
        try { return detectDeviceProfileNative(); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] detectDeviceProfile not supported by this dsp.dll — using DEVICE_PHONE");
            // This literal must stay equal to DEVICE_PHONE.
            return 0; // DEVICE_PHONE — conservative default
        }
    }
    // ── Comfort Noise Generation ─────────────────────────────────────────────

    /**
     * Enable Comfort Noise Generation.
     *
     * @param level comfort noise level
     * Stale dsp.dll: ignored.
     */
    public synchronized void enableCNG(float level) {
        try { this.enableCNG(this.handle, level); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] enableCNG not supported by this dsp.dll");
        }
    }

    /**
     * Disable Comfort Noise Generation.
     * Stale dsp.dll: ignored.
     */
    public synchronized void disableCNG() {
        try { this.disableCNG(this.handle); }
        catch (UnsatisfiedLinkError e) {
            System.out.println("[DSP] disableCNG not supported by this dsp.dll");
        }
    }

    // ── Audio Quality Metrics ─────────────────────────────────────────────────

    /**
     * Point-in-time audio quality metric snapshot.
     */
    public static final class AudioQualityStats {
        /** Echo Return Loss. */
        public final float echoReturnLoss;
        /** Echo Return Loss Enhancement. */
        public final float echoReturnLossEnhancement;
        /** Residual echo likelihood. */
        public final float residualEchoLikelihood;
        /** Divergent filter fraction. */
        public final float divergentFilterFraction;
        /** AEC filter tail in 4ms blocks. */
        public final int filterLengthBlocks;
        /** Noise level, in dBFS. */
        public final float noiseLevelDbfs;
        /** Speech level, in dBFS. */
        public final float speechLevelDbfs;
        /** Speech level at the output, in dBFS. */
        public final float speechOutLevelDbfs;
        /** Speech-to-noise ratio in dB. */
        public final float snrDb;
        /** True if clipping was detected. */
        public final boolean clippingDetected;
        /** True if VAD detected active speech. */
        public final boolean voiceDetected;
        /** Composite quality score. */
        public final float qualityScore;

        /** Delay/tail length in milliseconds (4ms per block). */
        public int filterLengthMs() { return filterLengthBlocks * 4; }

        /**
         * The native array order differs from the field declaration order: index 5 is speech-out
         * level, 6 is noise and 7 is speech. Index 4 is truncated toward zero by the int cast.
         * Indices 9 and 10 are true for any non-zero value.
         */
        private AudioQualityStats(float[] raw /* 12 elements */) {
            echoReturnLoss             = raw[0];
            echoReturnLossEnhancement  = raw[1];
            residualEchoLikelihood     = raw[2];
            divergentFilterFraction    = raw[3];
            filterLengthBlocks         = (int) raw[4];
            speechOutLevelDbfs         = raw[5];
            noiseLevelDbfs             = raw[6];
            speechLevelDbfs            = raw[7];
            snrDb                      = raw[8];
            clippingDetected           = raw[9]  != 0.0f;
            voiceDetected              = raw[10] != 0.0f;
            qualityScore               = raw[11];
        }

        @Override
        public String toString() {
            return "AudioQualityStats{ERL=" + echoReturnLoss
                + " ERLE=" + echoReturnLossEnhancement
                + " residualEcho=" + residualEchoLikelihood
                + " tail=" + filterLengthBlocks + "blocks/" + filterLengthMs() + "ms"
                + " noise=" + noiseLevelDbfs + "dBFS"
                + " speech=" + speechLevelDbfs + "dBFS"
                + " speechOut=" + speechOutLevelDbfs + "dBFS"
                + " SNR=" + snrDb + "dB"
                + " quality=" + qualityScore + "}";
        }
    }

    /**
     * Fetch a point-in-time audio quality snapshot.
     *
     * @return AudioQualityStats instance, or null if:
     *         - dsp.dll is a stale build without this symbol
     *         - The native call returns fewer than 12 values
     */
    public synchronized AudioQualityStats getAudioQualityStats() {
        try {
            final float[] raw = this.getAudioQualityStatsNative(this.handle);
            // Fewer than 12 values yields null. Extra values beyond index 11 are ignored.
            if (raw == null || raw.length < 12) return null;
            return new AudioQualityStats(raw);
        } catch (UnsatisfiedLinkError e) {
            // No message is printed here, so the read every 100 frames stays quiet on a stale
            // library.
            return null;
        }
    }

    /**
     * Save the current DSP configuration to disk as a named profile.
     *
     * @param profileDir Directory to receive the profile
     * @param profileName profile name
     * @return true on success
     */
    public synchronized boolean saveProfile(String profileDir, String profileName) {
        return this.saveProfile(this.handle, profileDir, profileName);
    }

    /**
     * Load a named profile from disk and apply it to the current handle.
     *
     * @param profileDir Directory containing profile files
     * @param profileName profile name
     * @return true on success
     */
    public synchronized boolean loadProfile(String profileDir, String profileName) {
        return this.loadProfile(this.handle, profileDir, profileName);
    }

    /**
     * Returns a list of available profiles in profileDir.
     */
    public static String listProfiles(String profileDir) {
        // Unlike the optional wrappers, this static call does not catch UnsatisfiedLinkError.
        return listProfilesNative(profileDir);
    }

    /**
     * Return a suggested profile for this platform.
     */
    public synchronized String suggestProfile(String profileDir) {
        return this.suggestProfile(this.handle, profileDir);
    }

    /**
     * Write the built-in default profiles to profileDir.
     *
     * @param profileDir Target directory
     * @return number of files written
     */
    public static int writeDefaultProfiles(String profileDir) {
        return writeDefaultProfilesNative(profileDir);
    }

    public synchronized byte[] getSmallArrayReference(int size) {
        return this.getSmallArrayReference(this.handle, size);
    }

    public synchronized byte[] getBigArrayReference(int size) {
        return this.getBigArrayReference(this.handle, size);
    }

    public synchronized byte[] getRendererArrayReference(int size) {
        return this.getRendererArrayReference(this.handle, size);
    }

    public synchronized void removeGlobalReferences() {
        this.removeGlobalReferences(this.handle);
    }

    public synchronized int myProcess() {
        // Frames processed this way count toward call stats just like process() and
        // processFrame().
        final int vad = this.MyProcess(this.handle);
        accumulateStats(vad);
        return vad;
    }

    public synchronized void myRender() {
        this.MyRender(this.handle);
    }

    public synchronized void myPlayerResample() {
        this.MyPlayerResample(this.handle);
    }

    public synchronized void myRecorderResample() {
        this.MyRecorderResample(this.handle);
    }

    private native int init(int frameSize, int samplingRate, int scSamplingRate);
    private native void destroy(int handle);
    private native void reset(int handle);
    private native void setFilter(int handle);
    private native void setVAD(int handle, int mode);
    private native void setAGC(int handle, int mode);
    private native void setAGCLevel(int handle, int level);
    private native void setAGCCompressionGain(int handle, int level);
    private native void setDenoise(int handle, int mode);
    private native void setEchoCancellation(int handle, int streamDelay);
    
    private native void setStreamDelay(int handle, int delayMs);
    private native void setSoundCaptureLevel(int handle, int level);
    private native int getSoundCaptureLevel(int handle);
    private native int process(int handle, byte[] frame);
    private native void render(int handle, byte[] frame);
    private native void cancelEcho(int handle, byte[] captureFrame, byte[] echoFrame);
    private native int setResampler(int handle, int inrate, int outrate);
    private native void resample(int handle, byte[] input, byte[] output);
    /**
     * These natives take a long handle while the field is an int. Java widens the value, so -1
     * after destroy() reaches native code as -1.
     */
    private native byte[] getSmallArrayReference(long handle, int length);
    private native byte[] getBigArrayReference(long handle, int length);
    private native byte[] getRendererArrayReference(long handle, int length);
    private native void removeGlobalReferences(long handle);
    private native int MyProcess(long handle);
    private native void MyRender(long handle);
    private native void MyPlayerResample(long handle);
    private native void MyRecorderResample(long handle);

    // Optional DSP features — JNI native method declarations
    private native void setDeviceProfile(long handle, int profileId);
    private native void setAecTailBlocks(long handle, int blocks);
    private native void setAgc2FixedGain(long handle, float db);
    private native void enableAutoTail(long handle);
    private native void disableAutoTail(long handle);
    private native void resetAecFilter(long handle);
    // CNG (Comfort Noise Generation)
    private native void enableCNG(long handle, float level);
    private native void disableCNG(long handle);

    // Per-call audio quality metrics
    private native float[] getAudioQualityStatsNative(long handle);
    private native int processFrame(long handle, short[] pcm);
    private native void processFarEndFrame(long handle, short[] pcm);

    // Device profiles
    private native boolean saveProfile(long handle, String profileDir, String profileName);
    private native boolean loadProfile(long handle, String profileDir, String profileName);
    private native String  suggestProfile(long handle, String profileDir);
    private static native int  detectDeviceProfileNative();
    private static native String listProfilesNative(String profileDir);
    private static native int writeDefaultProfilesNative(String profileDir);

    // DSP logging control
    private static native void setLogEnabledNative(boolean enabled);
    private static native void setLogPathNative(String path);

}
