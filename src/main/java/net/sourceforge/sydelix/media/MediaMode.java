package net.sourceforge.sydelix.media;

/**
 * file plays Config.getMediaFile() into the call.
 */
public enum MediaMode {
	/**
	 * Any value but file, or no value at all, sends no RTP.
	 */
	none, file
}
