package net.sourceforge.sydelix.sip.transport;

public class SipResponse extends SipMessage {

	private int statusCode;
	private String reasonPhrase;

	public SipResponse(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	protected String getStartLine() {
		return "SIP/2.0 " + statusCode + " " + reasonPhrase;
	}

}
