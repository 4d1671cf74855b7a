/*
 * Static payload type numbers and encoding names for PCMU and PCMA audio.
 */
package net.sourceforge.sydelix.rtp;

public class RFC3551 {

	public final static int PAYLOAD_TYPE_PCMU = 0;
	public final static String PCMU = "PCMU";
	public final static int PAYLOAD_TYPE_PCMA = 8;
	public final static String PCMA = "PCMA";
	
}
