// Stand-in for the phone media engine's com.smile.telephony.PipeOutputStream (maker's, not served): the realtime pipe
// that carries captured microphone audio to the network.
package com.smile.telephony;

import java.io.PipedOutputStream;

public class PipeOutputStream extends PipedOutputStream {
}
