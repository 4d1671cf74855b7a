package com.mellatix.voice;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.sydelix.Logger;
import net.sourceforge.sydelix.sip.core.useragent.UserAgent;

public class Util {

	public static boolean isNumeric(String text) {
		return text.matches("\\d+");
	}

	/**
	 * Reports the call to the call-end API, closes the user agent and exits. Without a user agent
	 * there is no config to take the URL from.
	 */
	public static void callApiAndExit(UserAgent userAgent, int callDuration, Date calledTimeStamp, Logger logger) {
		if (userAgent == null) {
			System.out.println("No user agent, so no call end report is sent");
		} else {
			String url = userAgent.getConfig().getCallEndApiUrl()
					+ "?uniqueId=" + URLEncoder.encode(Container.mellatixConfig.getUniqueId(), StandardCharsets.UTF_8)
					+ "&callDuration=" + callDuration
					+ "&calledTime=" + new SimpleDateFormat("yyyyMMddHHmmss").format(calledTimeStamp);
			try {
				System.out.println("Call end API answered " + ((HttpURLConnection) new URL(url).openConnection())
						.getResponseCode());
			} catch (Exception e) {
				logger.error("Call end API failed: " + url, e);
			}
			userAgent.close();
		}
		System.exit(0);
	}

}
