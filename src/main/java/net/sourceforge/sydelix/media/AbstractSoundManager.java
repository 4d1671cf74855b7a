package net.sourceforge.sydelix.media;

/**
 * Base of the sound managers; playing a file needs none of its members.
 */
public abstract class AbstractSoundManager {

}
