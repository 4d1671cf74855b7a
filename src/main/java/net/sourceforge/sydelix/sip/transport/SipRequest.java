/*
 * Request whose start line is METHOD uri SIP/2.0; the method and URI are read back by splitting on
 * spaces.
 */
package net.sourceforge.sydelix.sip.transport;

public class SipRequest extends SipMessage {

	public SipRequest(String method, String requestUri) {
		super(method + " " + requestUri + " SIP/2.0");
	}

	public String getMethod() {
		return getStartLine().split(" ")[0];
	}

	public String getRequestUri() {
		return getStartLine().split(" ")[1];
	}

}
