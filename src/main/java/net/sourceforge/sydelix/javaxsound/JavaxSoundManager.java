package net.sourceforge.sydelix.javaxsound;

import net.sourceforge.sydelix.Logger;
import net.sourceforge.sydelix.media.AbstractSoundManager;

/**
 * Sound card manager; a call that plays a file never opens it.
 */
public class JavaxSoundManager extends AbstractSoundManager {

	/**
	 * Takes no action, because playing a file needs no sound card.
	 */
	public JavaxSoundManager(boolean mediaDebug, Logger logger, String peersHome) {
	}

}
