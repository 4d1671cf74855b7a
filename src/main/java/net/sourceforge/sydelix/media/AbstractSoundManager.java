package net.sourceforge.sydelix.media;

/**
 * Base of the sound managers. A call that plays a file needs none of its members, so it has none.
 */
public abstract class AbstractSoundManager {

}
