/*
 * Random identifiers for SIP messages, all drawn from one shared Random: a hex Call-ID suffixed
 * with an address, hex tags, and branches with the z9hG4bK prefix.
 */
package net.sourceforge.sydelix.sip;

import java.net.InetAddress;
import java.util.Random;

/**
 * Random Call-IDs, tags and branches.
 */
public class Utils {

	private static final Random RANDOM = new Random();

	public static String generateCallID(InetAddress inetAddress) {
		return Long.toHexString(RANDOM.nextLong()) + "@" + inetAddress.getHostAddress();
	}

	public static String generateTag() {
		return Integer.toHexString(RANDOM.nextInt());
	}

	public static String generateBranchId() {
		return "z9hG4bK" + Long.toHexString(RANDOM.nextLong());
	}

}
