/*
 * End-to-end tests that launch the program in a separate JVM from target/classes, with a
 * properties file written into a temporary home. The test plays the SIP peer on a loopback UDP
 * socket while a local HTTP server records call-end reports. Each test sends and checks SIP
 * messages as text, counts the RTP packets that reach the same socket, and ends by checking the
 * report query and the exit status.
 */
package com.mellatix.voice;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.*;
import java.util.regex.*;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program against a fake SIP peer and call-end API.
 */
public class MainTest {

	/**
	 * Query strings of call-end requests, added by the HTTP server thread and polled by
	 * assertReport.
	 */
	private BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	private DatagramSocket sip;
	/**
	 * Count of 172-byte PCMU packets, kept by receive as it skips RTP.
	 */
	private int rtpPackets;
	/**
	 * Source of the last datagram received, which is the program's SIP socket and where send
	 * replies.
	 */
	private SocketAddress program;
	private HttpServer api;
	private File home;
	private Process process;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and the 10 s timeout makes a missing message fail with an
		// exception instead of hanging.
		sip = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		sip.setSoTimeout(10000);
		api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		api.createContext("/", exchange -> {
			reports.add(exchange.getRequestURI().getQuery());
			// Length -1 means the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		api.start();
		home = Files.createTempDirectory("home").toFile();
	}

	@After
	public void tearDown() {
		process.destroy();
		sip.close();
		api.stop(0);
	}

	@Test
	public void answeredCall() throws Exception {
		// Two-second call; the answer's SDP points RTP at the test's SIP socket, so receive counts
		// the packets until the BYE arrives.
		call("", "2");
		answer(receive("INVITE"));
		receive("BYE");
		// Two seconds at 20 ms per packet is 100, checked with a margin either side.
		assertTrue("RTP packets: " + rtpPackets, rtpPackets >= 90 && rtpPackets <= 105);
		assertReport("2");
	}

	@Test
	public void registersWithDigest() throws Exception {
		// The 401 carries qop, so the retry must include nc and cnonce; the 407 to INVITE has
		// none, which checks the plain digest form and the ACK for the failure.
		call("registrationRequired=true\npassword=secret", "1");
		reply(receive("REGISTER"), "401 No\r\nWWW-Authenticate: Digest realm=\"test\", nonce=\"n1\", qop=auth", "");
		// The leading newline anchors the header to a line start, so Proxy-Authorization cannot
		// match.
		reply(assertDigest(receive("REGISTER"), "\nAuthorization", "n1"), "200 OK", "");
		reply(receive("INVITE"), "407 No\r\nProxy-Authenticate: Digest realm=\"test\", nonce=\"n2\"", "");
		receive("ACK");
		answer(assertDigest(receive("INVITE"), "Proxy-Authorization", "n2"));
		receive("BYE");
		assertReport("1");
	}

	@Test
	public void refusedRegistration() throws Exception {
		// The test sends no SIP message and expects a report with zero duration and the fixed
		// calledTime.
		call("registrationRequired=true", "1");
		assertReport("0&calledTime=19000101000000");
		call("registrationRequired=true\npassword=secret", "1");
		// A 403 is a final refusal and must also give a zero-duration report.
		reply(receive("REGISTER"), "403 Forbidden", "");
		assertReport("0&calledTime=19000101000000");
	}

	@Test
	public void calleeHangsUpFirst() throws Exception {
		call("", "5");
		String invite = receive("INVITE");
		answer(invite);
		// The peer hangs up about 1.3 s after the answer, and the report must show duration 1
		// instead of the 5 requested.
		Thread.sleep(1300);
		// BYE built from the INVITE with From and To swapped and the same Call-ID, so the program
		// matches it to its call.
		send("BYE sip:1000@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\nFrom: "
				+ find(invite, "To: (.*)") + ";tag=peer\r\nTo: " + find(invite, "From: (.*)") + "\r\nCall-ID: "
				+ find(invite, "Call-ID: (.*)") + "\r\nCSeq: 1 BYE\r\n\r\n");
		// The 200 OK must echo the BYE's CSeq.
		assertEquals("1 BYE", find(receive("SIP/2.0 200 OK"), "CSeq: (.*)"));
		assertReport("1");
	}

	@Test
	public void refusedCall() throws Exception {
		call("", "5");
		String invite = receive("INVITE");
		// Refused after 0.5 s; the ACK must reuse the INVITE's Via and carry the peer's To tag,
		// and the report has zero duration and today's date.
		Thread.sleep(500);
		reply(invite, "486 Busy Here", "");
		String ack = receive("ACK");
		assertEquals(find(invite, "(Via: .*)"), find(ack, "(Via: .*)"));
		assertTrue(ack.contains(";tag=peer"));
		assertReport("0&calledTime=" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	@Test
	public void startUpRefusals() throws Exception {
		// A wrong argument count, a non-numeric duration, and a SIP port already held by the
		// test's socket each end with status 0 and a message; no report is recorded.
		run("", "0 1001");
		assertOutput("Invalid argument count");
		run("", "0 1001 stubs/hello.wav five " + home + " call-1");
		assertOutput("Invalid audio file duration");
		// This sipPort line comes after the default one, and when properties are loaded the later
		// value wins.
		call("sipPort=" + sip.getLocalPort(), "1");
		assertOutput("sip port unavailable, about to leave. Error\nNo user agent, so no call end report is sent");
		assertTrue(reports.isEmpty());
	}

	private void call(String settings, String duration) throws Exception {
		// The unique id call-1 is what every report query must start with.
		run(settings, "0 1001 stubs/hello.wav " + duration + " " + home + " call-1");
	}

	private void run(String settings, String args) throws Exception {
		new File(home, "conf").mkdir();
		// The address, domain and callEndApiUrl point at loopback and the test's sockets; settings
		// come last so they can override earlier keys.
		Files.writeString(new File(home, "conf/sydelix.properties").toPath(), "localInetAddress=127.0.0.1\n"
				+ "userPart=1000\nmediaMode=file\ndomain=127.0.0.1:" + sip.getLocalPort() + "\nsipPort=" + freePort()
				+ "\nrtpPort=" + freePort() + "\ncallEndApiUrl=http://127.0.0.1:" + api.getAddress().getPort()
				+ "/end\n" + settings);
		// Split on single spaces, so no argument may contain one; stdout and stderr both go to the
		// file out in home.
		process = new ProcessBuilder(("java -cp target/classes com.mellatix.voice.Main " + args).split(" "))
				.redirectErrorStream(true).redirectOutput(new File(home, "out")).start();
	}

	/**
	 * The port is free only when checked, and the socket is closed before the program binds it.
	 */
	private static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Receives the next SIP message, counting the PCMU RTP packets before it.
	 */
	private String receive(String start) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[9999], 9999);
		// Datagrams whose first byte is 0x80 are treated as RTP and skipped until a SIP message
		// arrives.
		for (sip.receive(packet); packet.getData()[0] == (byte) 0x80; sip.receive(packet)) {
			// Counts only 172-byte packets with payload type 0.
			rtpPackets += packet.getLength() == 172 && packet.getData()[1] == 0 ? 1 : 0;
		}
		program = packet.getSocketAddress();
		String message = new String(packet.getData(), 0, packet.getLength());
		assertTrue(message, message.startsWith(start));
		return message;
	}

	private void send(String message) throws Exception {
		// message.length() matches the byte count only for ASCII text.
		sip.send(new DatagramPacket(message.getBytes(), message.length(), program));
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	private void reply(String request, String status, String body) throws Exception {
		// Turns the request head into a response: the status line is replaced, the peer tag is
		// added to To, Contact points at the test socket, and Content-Length matches the body.
		send(request.split("\r\n\r\n")[0].replaceFirst("^[^\r]*", "SIP/2.0 " + status).replaceFirst("To: [^\r]*",
				"$0;tag=peer").replaceFirst("Contact: [^\r]*", "Contact: <sip:1001@127.0.0.1:" + sip.getLocalPort()
				+ ">").replaceFirst("Content-Length: \\d+", "Content-Length: " + body.length()) + "\r\n\r\n" + body);
	}

	private void answer(String invite) throws Exception {
		reply(invite, "180 Ringing", "");
		// The SDP gives the test's own socket as the RTP target with payload type 0, so RTP
		// arrives where receive reads.
		reply(invite, "200 OK", "c=IN IP4 127.0.0.1\r\nm=audio " + sip.getLocalPort() + " RTP/AVP 0\r\n");
		// The ACK for a 2xx must carry the INVITE's CSeq number.
		assertEquals(find(invite, "CSeq: (\\d+)"), find(receive("ACK"), "CSeq: (\\d+) ACK"));
	}

	private static String assertDigest(String request, String header, String nonce) throws Exception {
		// Rebuilds the expected digest from the sent request, putting nc:cnonce:auth: between
		// nonce and HA2 when qop was used; HA2 takes the method and URI from the request line.
		String qop = request.contains("qop=auth") ? find(request, "nc=(\\w+)") + ":" + find(request, "cnonce=\"(\\w+)")
				+ ":auth:" : "";
		String[] line = request.split(" ");
		assertEquals(md5(md5("1000:test:secret") + ":" + nonce + ":" + qop + md5(line[0] + ":" + line[1])),
				find(request, header + ": .*response=\"(\\w+)"));
		return request;
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
				.digest(text.getBytes())));
	}

	private void assertReport(String callDuration) throws Exception {
		// poll gives null after 10 s without a report, and startsWith then throws, failing the
		// test.
		String report = reports.poll(10, TimeUnit.SECONDS);
		assertTrue(report, report.startsWith("uniqueId=call-1&callDuration=" + callDuration));
		// The program must exit with status 0 after reporting.
		assertEquals(0, process.waitFor());
	}

	private void assertOutput(String text) throws Exception {
		// Waiting for exit first ensures the output file is complete before it is read.
		assertEquals(0, process.waitFor());
		String output = Files.readString(new File(home, "out").toPath());
		assertTrue(output, output.contains(text));
	}

}
