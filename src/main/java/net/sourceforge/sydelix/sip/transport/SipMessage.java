/*
 * Shared model of SIP requests and responses. Headers are kept as name and value pairs in
 * insertion order, and toString writes the start line, the headers, a computed Content-Length and
 * the body with CRLF line ends. parse builds a request or a response back from that text.
 */
package net.sourceforge.sydelix.sip.transport;

import java.util.*;
import java.util.stream.Collectors;

/**
 * Start line, headers (several of one name allowed, looked up ignoring case) and body.
 */
public abstract class SipMessage {

	private String startLine;
	private List<String[]> headers = new ArrayList<>();
	private String body = "";

	protected SipMessage(String startLine) {
		this.startLine = startLine;
	}

	protected String getStartLine() {
		return startLine;
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void setHeader(String name, String value) {
		// Removes every header of that name in any letter case and then appends one, so it moves
		// to the end.
		headers.removeIf(header -> header[0].equalsIgnoreCase(name));
		addHeader(name, value);
	}

	public List<String> getHeaders(String name) {
		return headers.stream().filter(header -> header[0].equalsIgnoreCase(name)).map(header -> header[1])
				.collect(Collectors.toList());
	}

	public String getHeader(String name) {
		return getHeaders(name).stream().findFirst().orElse(null);
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		String text = startLine + "\r\n";
		for (String[] header : headers) {
			text += header[0] + ": " + header[1] + "\r\n";
		}
		// The length counts bytes in the default charset, not characters.
		return text + "Content-Length: " + body.getBytes().length + "\r\n\r\n" + body;
	}

	/**
	 * Turns a datagram into a SipRequest or a SipResponse; toString() writes Content-Length anew.
	 */
	public static SipMessage parse(String text) {
		// The body is everything after the first blank line, and is empty when there is none.
		String[] parts = text.split("\r\n\r\n", 2);
		String[] lines = parts[0].split("\r\n");
		String[] start = lines[0].split(" ", 3);
		// A first word of SIP/2.0 makes a response with the status from the second word; otherwise
		// the words are the method and Request-URI. A status line without a reason phrase throws.
		SipMessage message = start[0].equals("SIP/2.0") ? new SipResponse(Integer.parseInt(start[1]), start[2])
				: new SipRequest(start[0], start[1]);
		for (int i = 1; i < lines.length; i++) {
			// Splits at the first colon and its surrounding spaces; a line with no colon throws
			// ArrayIndexOutOfBoundsException.
			String[] header = lines[i].split("\\s*:\\s*", 2);
			if (!header[0].equalsIgnoreCase("Content-Length")) {
				message.addHeader(header[0], header[1]);
			}
		}
		message.setBody(parts.length > 1 ? parts[1] : "");
		return message;
	}

}
