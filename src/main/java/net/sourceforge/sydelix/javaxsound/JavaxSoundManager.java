package net.sourceforge.sydelix.javaxsound;

import net.sourceforge.sydelix.Logger;
import net.sourceforge.sydelix.media.AbstractSoundManager;

/**
 * Sound card manager. A call that plays a file never opens the sound card.
 */
public class JavaxSoundManager extends AbstractSoundManager {

	public JavaxSoundManager(boolean mediaDebug, Logger logger, String peersHome) {
	}

}
