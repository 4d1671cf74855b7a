package net.sourceforge.sydelix.sip.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Start line, ordered headers (several of one name allowed, looked up without regard to case) and
 * body.
 */
public abstract class SipMessage {

	private List<String[]> headers = new ArrayList<String[]>();
	private String body = "";

	protected abstract String getStartLine();

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void setHeader(String name, String value) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				header[1] = value;
				return;
			}
		}
		addHeader(name, value);
	}

	public List<String> getHeaders(String name) {
		List<String> values = new ArrayList<String>();
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				values.add(header[1]);
			}
		}
		return values;
	}

	public String getHeader(String name) {
		List<String> values = getHeaders(name);
		return values.isEmpty() ? null : values.get(0);
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(getStartLine()).append("\r\n");
		for (String[] header : headers) {
			text.append(header[0]).append(": ").append(header[1]).append("\r\n");
		}
		return text.append("Content-Length: ").append(body.getBytes().length).append("\r\n\r\n")
				.append(body).toString();
	}

	/**
	 * Turns a received datagram into a SipRequest or a SipResponse, leaving out the Content-Length
	 * that toString() writes anew.
	 */
	public static SipMessage parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
		String[] start = lines[0].split(" ", 3);
		SipMessage message = start[0].equals("SIP/2.0")
				? new SipResponse(Integer.parseInt(start[1]), start.length > 2 ? start[2] : "")
				: new SipRequest(start[0], start[1]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			String name = lines[i].substring(0, colon).trim();
			if (!name.equalsIgnoreCase("Content-Length")) {
				message.addHeader(name, lines[i].substring(colon + 1).trim());
			}
		}
		message.setBody(end < 0 ? "" : text.substring(end + 4));
		return message;
	}

}
