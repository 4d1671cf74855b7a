package com.mellatix.voice;

public class Main {

	/**
	 * Main program, creates a MellatixVoice with the parameters read from the
	 * command line.
	 *
	 * @param args user input
	 */
	public static void main(String[] args) {
		System.out.println("Main Called");
		// Any setup exception is printed, and the process exits with status 0.
		try {
			new MellatixVoice(args);
		} catch(Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
	}
}
