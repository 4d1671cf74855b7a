/*
 * Checked exception carrying the message for a SIP URI that fails validation.
 */
package net.sourceforge.sydelix.sip.syntaxencoding;

public class SipUriSyntaxException extends Exception {

	public SipUriSyntaxException(String message) {
		super(message);
	}

}
