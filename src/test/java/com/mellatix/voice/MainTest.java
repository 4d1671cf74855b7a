package com.mellatix.voice;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program as a user does, against a fake SIP peer and a call-end API of the test's own.
 */
public class MainTest {

	private String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	private DatagramSocket sip;
	private DatagramSocket rtp;
	private SocketAddress program;
	private HttpServer api;
	private File home;
	private Process process;

	@Before
	public void setUp() throws Exception {
		sip = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		sip.setSoTimeout(10000);
		rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		rtp.setReceiveBufferSize(1 << 20);
		api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		api.createContext("/", exchange -> {
			reports.add(exchange.getRequestURI().getQuery());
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
		rtp.close();
		api.stop(0);
	}

	@Test
	public void answeredCallPlaysTheFileAndHangsUpAfterTheDuration() throws Exception {
		call("", "2");
		answer(receive("INVITE"));
		receive("BYE");
		rtp.setSoTimeout(200);
		int packets = 0;
		try {
			for (DatagramPacket packet = new DatagramPacket(new byte[500], 500);; packets++) {
				rtp.receive(packet);
				assertEquals(172, packet.getLength());
				assertEquals(0, packet.getData()[1]);
			}
		} catch (SocketTimeoutException e) {
			assertTrue("packets: " + packets, packets >= 90 && packets <= 105);
		}
		assertReport("2&calledTime=" + today);
	}

	@Test
	public void registersAndCallsWithDigestCredentials() throws Exception {
		call("registrationRequired=true\npassword=secret\n", "1");
		reply(receive("REGISTER"), "401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"test\", nonce=\"n1\", qop=auth", "");
		reply(assertDigest(receive("REGISTER"), "Authorization", "n1"), "200 OK", "");
		reply(receive("INVITE"), "407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"test\", nonce=\"n2\"", "");
		receive("ACK");
		answer(assertDigest(receive("INVITE"), "Proxy-Authorization", "n2"));
		receive("BYE");
		assertReport("1&calledTime=" + today);
	}

	@Test
	public void refusedRegistrationReportsZeroWithoutCalling() throws Exception {
		call("registrationRequired=true\npassword=secret\n", "1");
		reply(receive("REGISTER"), "403 Forbidden", "");
		assertReport("0&calledTime=19000101000000");
		assertNothingReceived();
	}

	@Test
	public void calleeHangsUpFirst() throws Exception {
		call("", "5");
		String invite = receive("INVITE");
		answer(invite);
		Thread.sleep(1300);
		send("BYE sip:1000@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bKbye\r\nFrom: "
				+ header(invite, "To") + ";tag=peer\r\nTo: " + header(invite, "From") + "\r\nCall-ID: "
				+ header(invite, "Call-ID") + "\r\nCSeq: 1 BYE\r\n\r\n");
		assertEquals("1 BYE", header(receive("SIP/2.0 200 OK"), "CSeq"));
		assertReport("1&calledTime=" + today);
		assertNothingReceived();
	}

	@Test
	public void refusedCallIsAckedAndReportsZero() throws Exception {
		call("", "5");
		String invite = receive("INVITE");
		Thread.sleep(500);
		reply(invite, "486 Busy Here", "");
		String ack = receive("ACK");
		assertEquals(header(invite, "Via"), header(ack, "Via"));
		assertTrue(header(ack, "To").endsWith(";tag=peer"));
		assertReport("0&calledTime=" + today);
	}

	@Test
	public void startUpRefusalsPrintAndExitWithoutReport() throws Exception {
		run("", "0", "1001");
		assertOutput("Invalid argument count");
		run("", "0", "1001", "stubs/hello.wav", "five", home.getPath(), "call-1");
		assertOutput("Invalid audio file duration");
		call("sipPort=" + sip.getLocalPort(), "1");
		assertOutput("sip port unavailable, about to leave");
		assertOutput("no call end report is sent");
		assertTrue(reports.isEmpty());
	}

	private void call(String settings, String duration) throws Exception {
		run(settings, "0", "1001", "stubs/hello.wav", duration, home.getPath(), "call-1");
	}

	/**
	 * Starts the program with settings that point it at the fake peer and API, then the given ones.
	 */
	private void run(String settings, String... args) throws Exception {
		new File(home, "conf").mkdir();
		Files.writeString(new File(home, "conf/sydelix.properties").toPath(), "localInetAddress=127.0.0.1\n"
				+ "userPart=1000\nmediaMode=file\ndomain=127.0.0.1:" + sip.getLocalPort() + "\nsipPort=" + freePort()
				+ "\nrtpPort=" + freePort() + "\ncallEndApiUrl=http://127.0.0.1:" + api.getAddress().getPort()
				+ "/end\n" + settings);
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", "target/classes",
				"com.mellatix.voice.Main"));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "out")).start();
	}

	private static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			return socket.getLocalPort();
		}
	}

	private String receive(String start) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[9999], 9999);
		sip.receive(packet);
		program = packet.getSocketAddress();
		String message = new String(packet.getData(), 0, packet.getLength());
		assertTrue(message, message.startsWith(start));
		return message;
	}

	private void send(String message) throws Exception {
		sip.send(new DatagramPacket(message.getBytes(), message.length(), program));
	}

	private static String header(String message, String name) {
		return find(message, "(?m)^" + name + ": ([^\r]*)");
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Answers with that status line and headers, copying the request's Via, From, To (given a tag),
	 * Call-ID and CSeq.
	 */
	private void reply(String request, String status, String body) throws Exception {
		String to = header(request, "To");
		send("SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
				+ "\r\nTo: " + to + (to.contains("tag=") ? "" : ";tag=peer") + "\r\nCall-ID: " + header(request, "Call-ID")
				+ "\r\nCSeq: " + header(request, "CSeq") + "\r\nContact: <sip:1001@127.0.0.1:" + sip.getLocalPort()
				+ ">\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	/**
	 * Answers the INVITE with 180, then 200 with PCMU at the fake peer's RTP port, and takes the ACK.
	 */
	private void answer(String invite) throws Exception {
		reply(invite, "180 Ringing", "");
		reply(invite, "200 OK\r\nContent-Type: application/sdp", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\n"
				+ "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\n");
		assertEquals(header(invite, "CSeq").replace("INVITE", "ACK"), header(receive("ACK"), "CSeq"));
	}

	/**
	 * Checks the digest response that user 1000, realm test and password secret give for the
	 * request line and the challenge's nonce.
	 */
	private static String assertDigest(String request, String name, String nonce) throws Exception {
		String credentials = header(request, name);
		String qop = credentials.contains("qop") ? find(credentials, "nc=(\\w+)") + ":"
				+ find(credentials, "cnonce=\"(\\w+)") + ":auth:" : "";
		String[] line = request.split(" ");
		assertEquals(md5(md5("1000:test:secret") + ":" + nonce + ":" + qop + md5(line[0] + ":" + line[1])),
				find(credentials, "response=\"(\\w+)"));
		return request;
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
				.digest(text.getBytes())));
	}

	private void assertReport(String callDuration) throws Exception {
		String report = reports.poll(10, TimeUnit.SECONDS);
		assertTrue(report, report.startsWith("uniqueId=call-1&callDuration=" + callDuration));
		assertEquals(0, process.waitFor());
	}

	private void assertNothingReceived() throws Exception {
		sip.setSoTimeout(300);
		try {
			fail(receive(""));
		} catch (SocketTimeoutException e) {
		}
	}

	private void assertOutput(String text) throws Exception {
		assertEquals(0, process.waitFor());
		String output = Files.readString(new File(home, "out").toPath());
		assertTrue(output, output.contains(text));
	}

}
