package net.sourceforge.sydelix.sip.syntaxencoding;

import java.util.regex.*;

/**
 * A SIP URI of the form sip:[user@]host[:port].
 */
public class SipURI {

	private static final Pattern SIP_URI = Pattern.compile("sip:(?:[^@:;]+@)?([^@:;]+)(?::(\\d+))?");

	private String uri;
	private String host;
	private int port;

	public SipURI(String sipUri) throws SipUriSyntaxException {
		Matcher matcher = SIP_URI.matcher(sipUri);
		if (!matcher.matches()) {
			throw new SipUriSyntaxException("Invalid SIP URI: " + sipUri);
		}
		uri = sipUri;
		host = matcher.group(1);
		port = matcher.group(2) == null ? 5060 : Integer.parseInt(matcher.group(2));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return uri;
	}

}
