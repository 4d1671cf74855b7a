/*
 * Checks a SIP URI on construction and reads its host and port from the text, with port 5060 when
 * none is given.
 */
package net.sourceforge.sydelix.sip.syntaxencoding;

/**
 * A SIP URI of the form sip:[user@]host[:port].
 */
public class SipURI {

	private String uri;

	public SipURI(String sipUri) throws SipUriSyntaxException {
		if (!sipUri.matches("sip:([^@:;]+@)?[^@:;]+(:\\d+)?")) {
			throw new SipUriSyntaxException("Invalid SIP URI: " + sipUri);
		}
		uri = sipUri;
	}

	public String getHost() {
		// Removes sip:, the user part and the port, so sip:1000@host:5070 gives host.
		return uri.replaceAll("sip:(.*@)?|:\\d+", "");
	}

	public int getPort() {
		return uri.matches(".*:\\d+") ? Integer.parseInt(uri.replaceAll(".*:", "")) : 5060;
	}

	@Override
	public String toString() {
		return uri;
	}

}
