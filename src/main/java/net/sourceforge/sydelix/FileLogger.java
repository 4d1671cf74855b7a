/*
 * Writes both log levels to one file; info passes to error with no exception, so both share one
 * line format and one lock.
 */
package net.sourceforge.sydelix;

import java.io.*;
import java.util.Date;

/**
 * Appends dated lines to logs/sydelix.log in the peers home.
 */
public class FileLogger implements Logger {

	private File file;

	public FileLogger(String peersHome) {
		file = new File(peersHome, "logs/sydelix.log");
		file.getParentFile().mkdirs();
	}

	public void info(String message) {
		error(message, null);
	}

	public synchronized void error(String message, Exception exception) {
		// The file is reopened in append mode for each message, and the lock keeps the lines of
		// concurrent callers whole.
		try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
			writer.println(new Date() + " " + message);
			if (exception != null) {
				exception.printStackTrace(writer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
