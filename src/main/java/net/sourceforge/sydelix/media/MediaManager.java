/*
 * Sends an audio file to one remote RTP endpoint. start binds a UDP socket on the configured RTP
 * port and launches a sender thread, and stop closes that socket, which ends the sender. The file
 * is converted to 8 kHz 16-bit mono and then to G.711, and is cut into 160-byte frames.
 */
package net.sourceforge.sydelix.media;

import java.io.File;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.sound.sampled.*;

import net.sourceforge.sydelix.*;
import net.sourceforge.sydelix.rtp.RFC3551;

/**
 * Plays Config.getMediaFile() over RTP as u-law for payload type 0, else A-law.
 */
public class MediaManager {

	private Config config;
	private Logger logger;
	private DatagramSocket socket;

	public MediaManager(Config config, Logger logger) {
		this.config = config;
		this.logger = logger;
	}

	public synchronized void start(InetAddress remoteAddress, int remotePort, int payloadType) {
		AudioFormat g711 = new AudioFormat(payloadType == RFC3551.PAYLOAD_TYPE_PCMU ? AudioFormat.Encoding.ULAW
				: AudioFormat.Encoding.ALAW, 8000, 8, 1, 1, 8000, false);
		try {
			socket = new DatagramSocket(config.getRtpPort(), config.getLocalInetAddress());
			new Thread(() -> {
				// The first 12 bytes are the RTP header: the version byte, the payload type and a
				// random SSRC at offset 8 are set once.
				byte[] packet = new byte[172];
				ByteBuffer header = ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) payloadType)
						.putInt(8, new Random().nextInt());
				try {
					AudioInputStream in = AudioSystem.getAudioInputStream(g711, AudioSystem.getAudioInputStream(
							new AudioFormat(8000, 16, 1, true, false), AudioSystem.getAudioInputStream(new File(config.getMediaFile()))));
					long start = System.nanoTime();
					// A short read ends playback and drops any partial last frame. After packet n
					// the thread sleeps until start + (n+1)×20 ms, so packet 2 goes out at 40 ms.
					for (int n = 0; in.readNBytes(packet, 12, 160) == 160; n++) {
						header.putShort(2, (short) n).putInt(4, n * 160);
						socket.send(new DatagramPacket(packet, packet.length, remoteAddress, remotePort));
						Thread.sleep(Math.max(0, (start + (n + 1) * 20000000L - System.nanoTime()) / 1000000));
					}
				} catch (Exception e) {
					// Errors caused by stop closing the socket are not logged.
					if (!socket.isClosed()) {
						logger.error(e.getMessage(), e);
					}
				}
			}).start();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public synchronized void stop() {
		if (socket != null) {
			socket.close();
		}
	}

}
