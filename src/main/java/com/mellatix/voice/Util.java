/*
 * Static helpers for the program: a digits-only check, and the last step, which reports a call's
 * duration and start time over HTTP, closes the user agent and exits.
 */
package com.mellatix.voice;

import java.net.*;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.sydelix.Logger;
import net.sourceforge.sydelix.sip.core.useragent.UserAgent;

public class Util {

	public static boolean isNumeric(String text) {
		// Matches one or more ASCII digits, so an empty string or -5 gives false.
		return text.matches("\\d+");
	}

	/**
	 * Reports the call to the call-end API of the user agent's config, closes it and exits.
	 */
	public static void callApiAndExit(UserAgent userAgent, int callDuration, Date calledTimeStamp, Logger logger) {
		if (userAgent == null) {
			System.out.println("No user agent, so no call end report is sent");
		} else {
			try {
				URL url = new URL(userAgent.getConfig().getCallEndApiUrl() + "?uniqueId="
						+ URLEncoder.encode(Container.mellatixConfig.getUniqueId(), "UTF-8") + "&callDuration="
						+ callDuration + "&calledTime=" + new SimpleDateFormat("yyyyMMddHHmmss").format(calledTimeStamp));
				// Reading the response code sends the GET; any failure is logged and the agent is
				// still closed before exit.
				System.out.println("Call end API answered " + ((HttpURLConnection) url.openConnection()).getResponseCode());
			} catch (Exception e) {
				logger.error("Call end API failed", e);
			}
			userAgent.close();
		}
		System.exit(0);
	}

}
