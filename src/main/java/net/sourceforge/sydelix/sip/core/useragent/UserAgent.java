/*
 * A minimal SIP client over UDP. The constructor loads the properties under the given home, binds
 * the SIP socket and starts a receive thread; register and invite build and send requests, and the
 * receive thread passes responses to handleResponse and answers a matching BYE. Each request
 * carries the same From tag and goes to the outbound proxy or to the Request-URI host. A 401 or
 * 407 on CSeq 1 is answered once with digest credentials, and every other outcome goes to the
 * listener. The first 2xx to INVITE is stored as the answer, which terminate and target need, and
 * it may start media playback.
 */
package net.sourceforge.sydelix.sip.core.useragent;

import java.net.*;
import java.util.regex.*;

import net.sourceforge.sydelix.*;
import net.sourceforge.sydelix.media.*;
import net.sourceforge.sydelix.rtp.*;
import net.sourceforge.sydelix.sip.Utils;
import net.sourceforge.sydelix.sip.syntaxencoding.*;
import net.sourceforge.sydelix.sip.transport.*;

/**
 * Registers and places one call over UDP; a thread hands the listener what comes back.
 */
public class UserAgent {

	private SipListener listener;
	private Logger logger;
	private Config config;
	private MediaManager mediaManager;
	private DatagramSocket socket;
	/**
	 * Kept so that a REGISTER challenge can be retried by changing and resending the same object.
	 */
	private SipRequest registerRequest;
	/**
	 * The current INVITE; retry changes it in place, and BYE matching and ACKs read its Call-ID.
	 */
	private SipRequest inviteRequest;
	/**
	 * Null until a 2xx to INVITE arrives, then replaced by each later one; terminate and target
	 * dereference it.
	 */
	private SipResponse answer;
	/**
	 * Host written into Via, Contact and the SDP: the public address if one is configured, else
	 * the local one.
	 */
	private String address;
	private String addressOfRecord;
	/**
	 * One tag for every request this agent sends, so all of them share the same From.
	 */
	private String tag = Utils.generateTag();

	public UserAgent(SipListener sipListener, String peersHome, Logger logger,
			AbstractSoundManager soundManager) throws SocketException {
		listener = sipListener;
		this.logger = logger;
		config = new PropertiesConfig(peersHome + "/conf/sydelix.properties", logger);
		mediaManager = new MediaManager(config, logger);
		// Throws SocketException if the port is taken; a null local address binds to the wildcard
		// address.
		socket = new DatagramSocket(config.getSipPort(), config.getLocalInetAddress());
		address = (config.getPublicInetAddress() != null ? config.getPublicInetAddress()
				: config.getLocalInetAddress()).getHostAddress();
		addressOfRecord = "<sip:" + config.getUserPart() + "@" + config.getDomain() + ">";
		// Started last so that the receive thread sees all the fields above already set.
		new Thread(this::receive).start();
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Request-URI sip:domain, To equal to From, a fresh Call-ID and CSeq 1, so a challenge to it
	 * qualifies for one retry.
	 */
	public void register() throws SipUriSyntaxException {
		registerRequest = request("REGISTER", "sip:" + config.getDomain(), addressOfRecord,
				Utils.generateCallID(config.getLocalInetAddress()), 1);
		registerRequest.addHeader("Expires", "3600");
		listener.registering(registerRequest);
		send(registerRequest);
	}

	public SipRequest invite(String requestUri, String callId) throws SipUriSyntaxException {
		// Built only so that a malformed Request-URI throws SipUriSyntaxException before anything
		// is sent.
		new SipURI(requestUri);
		inviteRequest = request("INVITE", requestUri, "<" + requestUri + ">", callId, 1);
		inviteRequest.addHeader("Content-Type", "application/sdp");
		// SDP offer: %1$s reuses the address for c=, and %5$s repeats the telephone-event payload
		// type on the rtpmap line, offering PCMU, PCMA and telephone-event on the configured RTP
		// port.
		inviteRequest.setBody(String.format("v=0\r\no=- 1 1 IN IP4 %s\r\ns=-\r\nc=IN IP4 %1$s\r\nt=0 0\r\n"
				+ "m=audio %s RTP/AVP %s %s %s\r\na=rtpmap:%5$s %s/8000\r\n", address, config.getRtpPort(),
				RFC3551.PAYLOAD_TYPE_PCMU, RFC3551.PAYLOAD_TYPE_PCMA, RFC4733.PAYLOAD_TYPE_TELEPHONE_EVENT,
				RFC4733.TELEPHONE_EVENT));
		send(inviteRequest);
		return inviteRequest;
	}

	public void terminate(SipRequest sipRequest) {
		// Media stops first. The BYE goes to the callee's Contact with the answer's To, which
		// carries the callee tag, and CSeq one above the given request; a 2xx answer must already
		// exist.
		mediaManager.stop();
		try {
			send(request("BYE", target(), answer.getHeader("To"), sipRequest.getHeader("Call-ID"),
					cseq(sipRequest) + 1));
		} catch (SipUriSyntaxException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Closing the socket also ends the receive loop.
	 */
	public void close() {
		mediaManager.stop();
		socket.close();
	}

	private void receive() {
		// 65536 bytes covers any UDP payload; the buffer is reused, and only getLength bytes are
		// parsed.
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				// A malformed datagram throws here, is logged by the catch, and the loop goes on.
				SipMessage message = SipMessage.parse(new String(buffer, 0, packet.getLength()));
				logger.info("received from " + packet.getSocketAddress() + "\n" + message);
				if (message instanceof SipResponse) {
					handleResponse((SipResponse) message);
				} else if (((SipRequest) message).getMethod().equals("BYE") && inviteRequest != null
						&& inviteRequest.getHeader("Call-ID").equals(message.getHeader("Call-ID"))) {
					// Reached only for a BYE whose Call-ID matches the current INVITE; other
					// requests get no reply. The 200 OK copies every Via, From, To, Call-ID and
					// CSeq value in order, so the peer can match it to its transaction.
					SipResponse ok = new SipResponse(200, "OK");
					for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" }) {
						for (String value : message.getHeaders(name)) {
							ok.addHeader(name, value);
						}
					}
					// The reply goes back to the datagram's source, not through the outbound
					// proxy.
					send(ok, packet.getSocketAddress());
					mediaManager.stop();
					listener.remoteHangup((SipRequest) message);
				}
			} catch (Exception e) {
				// Exceptions after close are the expected end of the loop and are not logged.
				if (!socket.isClosed()) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Dispatches on the CSeq method. Final REGISTER responses go to retry or to the listener,
	 * while provisional REGISTER responses and other methods are dropped. INVITE responses are
	 * treated as ringing, answered or failed.
	 */
	private void handleResponse(SipResponse response) throws Exception {
		int code = response.getStatusCode();
		// Only the first request, of CSeq 1, is answered with credentials.
		boolean challenge = (code == 401 || code == 407) && cseq(response) == 1;
		// The method is the second word of CSeq, so 2 INVITE gives INVITE.
		String method = response.getHeader("CSeq").split(" ")[1];
		if (method.equals("REGISTER") && code >= 200) {
			if (challenge) {
				retry(registerRequest, response);
			} else if (code < 300) {
				listener.registerSuccessful(response);
			} else {
				listener.registerFailed(response);
			}
		} else if (!method.equals("INVITE")) {
			return;
		} else if (code == 180 || code == 183) {
			listener.ringing(response);
		} else if (code >= 200 && code < 300) {
			// A repeated 2xx still gets an ACK, but the pickup event and media start happen only
			// for the first.
			boolean first = answer == null;
			answer = response;
			// The ACK for a 2xx goes to the answer's Contact as a new transaction with the
			// answer's CSeq number.
			send(ack(target(), response));
			if (first) {
				listener.calleePickup(response);
				Matcher sdp = Pattern.compile("(?s)c=IN IP4 (\\S+).*m=audio (\\d+) \\S+ (\\d+)").matcher(response.getBody());
				if (config.getMediaMode() == MediaMode.file && sdp.find()) {
					mediaManager.start(InetAddress.getByName(sdp.group(1)), Integer.parseInt(sdp.group(2)),
							Integer.parseInt(sdp.group(3)));
				}
			}
		} else if (code >= 300) {
			// The ACK for a failure goes to the INVITE's Request-URI and reuses its Via, so the
			// branch matches the INVITE transaction, while To comes from the response with the
			// peer's tag.
			SipRequest ack = ack(inviteRequest.getRequestUri(), response);
			ack.setHeader("Via", inviteRequest.getHeader("Via"));
			send(ack);
			// Only a challenge on CSeq 1 is retried; a second 401 or 407 goes to the listener like
			// any other failure.
			if (challenge) {
				retry(inviteRequest, response);
			} else {
				listener.error(response);
			}
		}
	}

	/**
	 * Sends the request again with the next CSeq, a new branch and digest credentials.
	 */
	private void retry(SipRequest request, SipResponse challenge) throws Exception {
		boolean proxy = challenge.getStatusCode() == 407;
		String header = challenge.getHeader(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
		// Falls back to the user part when no authorization username is set.
		String username = config.getAuthorizationUsername() != null ? config.getAuthorizationUsername()
				: config.getUserPart();
		String realm = param(header, "realm");
		String nonce = param(header, "nonce");
		String opaque = param(header, "opaque");
		String uri = request.getRequestUri();
		String cnonce = Utils.generateTag();
		// With qop the hashed text is HA1:nonce:nc:cnonce:auth:HA2, with nc fixed at 00000001;
		// without it, HA1:nonce:HA2.
		String qop = param(header, "qop") == null ? "" : "00000001:" + cnonce + ":auth:";
		// For user 1000, realm test and password secret, HA1 is md5 of 1000:test:secret, and HA2
		// is md5 of the method, a colon and the Request-URI.
		String response = md5(md5(username + ":" + realm + ":" + config.getPassword())
				+ ":" + nonce + ":" + qop + md5(request.getMethod() + ":" + uri));
		String credentials = "Digest username=\"" + username + "\", realm=\"" + realm
				+ "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5, response=\"" + response + "\""
				+ (qop.isEmpty() ? "" : ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"");
		// setHeader replaces any credentials of the same name from an earlier attempt.
		request.setHeader(proxy ? "Proxy-Authorization" : "Authorization", credentials
				+ (opaque == null ? "" : ", opaque=\"" + opaque + "\""));
		// The new branch makes the resend a new transaction; everything after branch= in Via is
		// replaced.
		request.setHeader("Via", request.getHeader("Via").replaceFirst("branch=.*", "branch="
				+ Utils.generateBranchId()));
		// 1 REGISTER becomes 2 REGISTER, so a further challenge no longer has CSeq 1 and is not
		// retried.
		request.setHeader("CSeq", (cseq(request) + 1) + " " + request.getMethod());
		send(request);
	}

	private String target() {
		String contact = answer.getHeader("Contact");
		return contact == null ? inviteRequest.getRequestUri() : contact.replaceAll(".*<|>.*", "");
	}

	private static String param(String header, String name) {
		// The first name=value with optional quotes, ending at a quote or comma; nonce="n1" gives
		// n1, and \b keeps nonce from matching inside cnonce. Null when the parameter is absent.
		Matcher matcher = Pattern.compile("\\b" + name + "=\"?([^\",]*)").matcher(header);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String md5(String text) throws Exception {
		// Lowercase hex, with %032x restoring the leading zeros that BigInteger drops; the text is
		// encoded in the platform default charset.
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
				.digest(text.getBytes())));
	}

	private static int cseq(SipMessage message) {
		// The number before the space in CSeq, so 2 INVITE gives 2.
		return Integer.parseInt(message.getHeader("CSeq").split(" ")[0]);
	}

	private SipRequest ack(String requestUri, SipResponse response) {
		// Uses the response's CSeq number and To with the peer's tag, plus the INVITE's Call-ID;
		// its Via is new unless the caller replaces it.
		return request("ACK", requestUri, response.getHeader("To"), inviteRequest.getHeader("Call-ID"),
				cseq(response));
	}

	/**
	 * Adds the headers every request shares: a fresh Via branch, this agent's From tag, and a
	 * Contact at its own address and SIP port.
	 */
	private SipRequest request(String method, String requestUri, String to, String callId, int cseq) {
		SipRequest request = new SipRequest(method, requestUri);
		String hostPort = address + ":" + config.getSipPort();
		request.addHeader("Via", "SIP/2.0/UDP " + hostPort + ";branch=" + Utils.generateBranchId());
		request.addHeader("Max-Forwards", "70");
		request.addHeader("From", addressOfRecord + ";tag=" + tag);
		request.addHeader("To", to);
		request.addHeader("Call-ID", callId);
		request.addHeader("CSeq", cseq + " " + method);
		request.addHeader("Contact", "<sip:" + config.getUserPart() + "@" + hostPort + ">");
		return request;
	}

	/**
	 * To the outbound proxy when set, else to the Request-URI.
	 */
	private void send(SipRequest request) throws SipUriSyntaxException {
		SipURI destination = config.getOutboundProxy() != null ? config.getOutboundProxy()
				: new SipURI(request.getRequestUri().replaceFirst(";.*", ""));
		send(request, new InetSocketAddress(destination.getHost(), destination.getPort()));
	}

	/**
	 * Each message is one datagram; send failures are logged and not thrown.
	 */
	private void send(SipMessage message, SocketAddress destination) {
		byte[] data = message.toString().getBytes();
		try {
			logger.info("sent to " + destination + "\n" + message);
			socket.send(new DatagramPacket(data, data.length, destination));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
