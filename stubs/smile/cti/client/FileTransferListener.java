// Stand-in for the PBX vendor's client library smile.cti.client (not served); talks to the stand-in server smile.cti.server.
package smile.cti.client;

/** Progress of a file download or upload. */
public interface FileTransferListener {
    void transferStarted(FileInfo fileInfo);

    void transferProgress(FileInfo fileInfo);

    void transferEnded(FileInfo fileInfo);
}
