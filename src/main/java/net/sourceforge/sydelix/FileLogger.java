package net.sourceforge.sydelix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends dated lines to &lt;peers home&gt;/logs/sydelix.log, making logs/ when missing.
 */
public class FileLogger implements Logger {

	private File file;

	public FileLogger(String peersHome) {
		File logs = new File(peersHome, "logs");
		logs.mkdirs();
		file = new File(logs, "sydelix.log");
	}

	public void info(String message) {
		error(message, null);
	}

	public synchronized void error(String message, Exception exception) {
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
