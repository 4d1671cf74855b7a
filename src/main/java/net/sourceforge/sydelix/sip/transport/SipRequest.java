package net.sourceforge.sydelix.sip.transport;

public class SipRequest extends SipMessage {

	private String method;
	private String requestUri;

	public SipRequest(String method, String requestUri) {
		this.method = method;
		this.requestUri = requestUri;
	}

	public String getMethod() {
		return method;
	}

	public String getRequestUri() {
		return requestUri;
	}

	@Override
	protected String getStartLine() {
		return method + " " + requestUri + " SIP/2.0";
	}

}
