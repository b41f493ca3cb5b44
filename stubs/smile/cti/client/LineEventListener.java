// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

/** Changes of one phone line. */
public interface LineEventListener {
    void stateChanged(LineInfo lineInfo);

    void setRecording(LineInfo lineInfo, boolean recording);

    default void identityChanged(LineInfo lineInfo) {
    }

    default void setTranscriptionState(LineInfo lineInfo, boolean on) {
    }
}
