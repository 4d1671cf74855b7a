/*
 * Keeps the logger it is given at construction in a private field.
 */
package com.mellatix.voice;

import net.sourceforge.sydelix.Logger;

public class Registration {

	private Logger logger;

	public Registration(Logger logger) {
		this.logger = logger;
	}

}
