package net.sourceforge.sydelix;

/**
 * Where the caller and the SIP code write what they do.
 */
public interface Logger {

	public void info(String message);

	public void error(String message, Exception exception);

}
