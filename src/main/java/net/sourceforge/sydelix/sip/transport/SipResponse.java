/*
 * Response whose start line is SIP/2.0 code reason; the status code is parsed from the second
 * word.
 */
package net.sourceforge.sydelix.sip.transport;

public class SipResponse extends SipMessage {

	public SipResponse(int statusCode, String reasonPhrase) {
		super("SIP/2.0 " + statusCode + " " + reasonPhrase);
	}

	public int getStatusCode() {
		return Integer.parseInt(getStartLine().split(" ")[1]);
	}

}
