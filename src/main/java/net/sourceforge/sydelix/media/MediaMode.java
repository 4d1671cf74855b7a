package net.sourceforge.sydelix.media;

/**
 * none sends no media; file plays Config.getMediaFile() into the call.
 */
public enum MediaMode {
	none, file
}
