// Stand-in for the phone media engine's com.smile.telephony.PipeInputStream (maker's, not served): the realtime pipe
// that carries received audio from the network to the speaker.
package com.smile.telephony;

import java.io.PipedInputStream;

public class PipeInputStream extends PipedInputStream {

    private final int minBufferSize;

    /**
     * @param minBufferSize bytes the pipe keeps buffered before the player may drop silent frames
     */
    public PipeInputStream(PipeOutputStream src, int minBufferSize) throws java.io.IOException {
        super(src, minBufferSize * 8);
        this.minBufferSize = minBufferSize;
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }
}
