// Stand-in for the PBX vendor's client library smile.cti.client (not served): call control by line name, for the
// system call bridge. It hands on to a ClientConnector.
package smile.cti.client;

public class ServiceManager {
    private final ClientConnector connector;
    private final String applicationName;

    public ServiceManager(ClientConnector connector, String applicationName) {
        this.connector = connector;
        this.applicationName = applicationName;
    }

    private LineInfo line(String name) {
        for (LineInfo l : connector.getLines()) if (l.getName().equals(name)) return l;
        return null;
    }

    public String getApplicationName() { return applicationName; }
    public void answerCall(String lineName, boolean video) { LineInfo l = line(lineName); if (l != null) connector.answerCall(l, video); }
    public void dropCall(LineInfo lineInfo) { connector.dropCall(lineInfo); }
    public void rejectCall(LineInfo lineInfo) { connector.dropCall(lineInfo); }
    public boolean getMute() { return connector.getMute(); }
    public void setMute(boolean mute) { connector.setMute(mute); }
    public String getTrunkName(String number, boolean full) { return connector.getTrunkName(number, full); }
    public void holdCall(String lineName) { LineInfo l = line(lineName); if (l != null && l.getState() != 4) connector.holdCall(l); }
    public void resumeCall(String lineName) { LineInfo l = line(lineName); if (l != null && l.getState() == 4) connector.holdCall(l); }
    public void setActiveLine(String lineName) { connector.setActiveLine(line(lineName)); }
    public void processActionKey(char key) { connector.sendDigit(key); }

    /** A call made or taken on the mobile network, kept in the call history. */
    public void logGSMCall(String number, int duration) {
        System.err.println("ServiceManager.logGSMCall " + number + " " + duration + "s");
    }

    public void setAudioSessionState(boolean active) { connector.setMute(!active); }

    /** Answers the line as soon as it rings. */
    public void setAutoconnect(LineInfo lineInfo) {
        lineInfo.addLineEventListener(new LineEventListener() {
            @Override
            public void stateChanged(LineInfo l) {
                if (l.getState() == 2) {
                    l.removeLineEventListener(this);
                    connector.answerCall(l, false);
                }
            }

            @Override
            public void setRecording(LineInfo l, boolean recording) {
            }
        });
        if (lineInfo.getState() == 2) connector.answerCall(lineInfo, false);
    }
}
