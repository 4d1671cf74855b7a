package net.sourceforge.sydelix;

import java.net.InetAddress;

import net.sourceforge.sydelix.media.MediaMode;
import net.sourceforge.sydelix.sip.syntaxencoding.SipURI;

/**
 * The configuration used by Peers is basically a set of properties plus
 * additional methods:
 * <ul>
 * <li>getLocalInetAddress() and setLocalInetAddress() to handle "localInetAddress"
 * property as an InetAddress object.</li>
 * <li>getOutboundProxy() and setOutboundProxy to handle "outboundProxy"
 * property as an SipURI object.</li>
 * <li>getMediaMode() and setMediaMode() to handle "mediaMode"
 * property as a MediaMode enumeration.</li>
 * </ul>
 */
public interface Config {

	public void save();
	
	/**
	 * EventManager passes this to Utils.generateCallID when building the call ID.
	 */
	public InetAddress getLocalInetAddress();
	
	public InetAddress getPublicInetAddress();
	
	public String getUserPart();
	
	/**
	 * EventManager uses this as the host part of the called URI, sip:number@domain.
	 */
	public String getDomain();
	
	/**
	 * When this is null, EventManager.register sends no REGISTER.
	 */
	public String getPassword();
	
	public SipURI getOutboundProxy();
	
	public int getSipPort();

	public MediaMode getMediaMode();
	
	public boolean isMediaDebug();
	
	public String getMediaFile();
	
	public int getRtpPort();
	
	public String getAuthorizationUsername();

	public String getCallEndApiUrl();
	
	/**
	 * When false, EventManager skips registration and places the call at once.
	 */
	public boolean isRegistrationRequired();
	
	public void setLocalInetAddress(InetAddress localInetAddress);

	public void setPublicInetAddress(InetAddress publicInetAddress);
	
	public void setUserPart(String userPart);
	
	public void setDomain(String domain);
	
	public void setPassword(String password);
	
	public void setOutboundProxy(SipURI outboundProxy);
	
	public void setSipPort(int sipPort);

	public void setMediaMode(MediaMode mediaMode);
	
	public void setMediaDebug(boolean mediaDebug);
	
	/**
	 * EventManager sets this to the audio path from the command line before calling.
	 */
	public void setMediaFile(String mediaFile);
	
	public void setRtpPort(int rtpPort);
	
	public void setAuthorizationUsername(String authorizationUsername);

}
