/*
 * Callbacks for registration progress and call events. EventManager implements them and passes
 * itself to UserAgent to drive one outbound call.
 */
package net.sourceforge.sydelix.sip.core.useragent;

import net.sourceforge.sydelix.sip.transport.SipRequest;
import net.sourceforge.sydelix.sip.transport.SipResponse;

public interface SipListener {

	public void incomingCall(SipRequest sipRequest, SipResponse provResponse);

	public void remoteHangup(SipRequest sipRequest);
	
	public void calleePickup(SipResponse response);
	
	public void error(SipResponse response);
	
	public void ringing(SipResponse response);
	
	public void registering(SipRequest sipRequest);
	
	public void registerFailed(SipResponse sipResponse);
	
	public void registerSuccessful(SipResponse sipResponse);
	
}
