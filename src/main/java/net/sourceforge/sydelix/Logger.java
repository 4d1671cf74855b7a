/*
 * Two-level logging contract: plain messages, and errors with an optional exception.
 */
package net.sourceforge.sydelix;

public interface Logger {

	public void info(String message);

	public void error(String message, Exception exception);

}
