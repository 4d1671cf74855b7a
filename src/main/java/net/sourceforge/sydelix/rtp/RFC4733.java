/*
 * Encoding name and payload type number for telephone-event payloads.
 */
package net.sourceforge.sydelix.rtp;

public class RFC4733 {

	public final static String TELEPHONE_EVENT = "telephone-event";
	public final static int PAYLOAD_TYPE_TELEPHONE_EVENT = 101;
	
}
