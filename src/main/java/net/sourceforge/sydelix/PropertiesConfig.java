/*
 * Config backed by a properties file: the constructor loads it once, getters read from the
 * in-memory map, setters change that map, and only save writes it back to the same path. Load and
 * save errors go to the logger and are not thrown, so a missing file gives an empty config.
 * Address and proxy values are stored as text and parsed again on every read.
 */
package net.sourceforge.sydelix;

import java.io.*;
import java.net.InetAddress;
import java.util.Properties;

import net.sourceforge.sydelix.media.MediaMode;
import net.sourceforge.sydelix.sip.syntaxencoding.SipURI;

/**
 * Each getter reads the key named after it, each setter writes it; absent reads as null, 0 or false.
 */
public class PropertiesConfig extends Properties implements Config {

	/**
	 * Path used both for the initial load and for save.
	 */
	private String fileName;
	private Logger logger;

	public PropertiesConfig(String fileName, Logger logger) {
		this.fileName = fileName;
		this.logger = logger;
		// A missing or unreadable file is logged and leaves the map empty, so every getter returns
		// its absent value.
		try (FileInputStream in = new FileInputStream(fileName)) {
			load(in);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void save() {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			store(out, null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * An absent key gives 0; a non-numeric value throws NumberFormatException to the caller.
	 */
	private int getInt(String key) {
		return Integer.parseInt(getProperty(key, "0"));
	}

	private void set(String key, Object value) {
		if (value == null) {
			remove(key);
		} else {
			setProperty(key, value instanceof InetAddress ? ((InetAddress) value).getHostAddress()
					: value.toString());
		}
	}

	/**
	 * Keys ending in Proxy become a SipURI and the rest an InetAddress, which may need a name
	 * lookup for a host name; a value that fails is logged and read as null.
	 */
	private Object parse(String key) {
		try {
			String value = getProperty(key);
			return value == null ? null : key.endsWith("Proxy") ? new SipURI(value) : InetAddress.getByName(value);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public InetAddress getLocalInetAddress() {
		return (InetAddress) parse("localInetAddress");
	}

	public InetAddress getPublicInetAddress() {
		return (InetAddress) parse("publicInetAddress");
	}

	public String getUserPart() {
		return getProperty("userPart");
	}

	public String getDomain() {
		return getProperty("domain");
	}

	public String getPassword() {
		return getProperty("password");
	}

	public SipURI getOutboundProxy() {
		return (SipURI) parse("outboundProxy");
	}

	public int getSipPort() {
		return getInt("sipPort");
	}

	public MediaMode getMediaMode() {
		// valueOf needs the exact constant name, so mediaMode=File throws
		// IllegalArgumentException.
		return getProperty("mediaMode") == null ? null : MediaMode.valueOf(getProperty("mediaMode"));
	}

	public boolean isMediaDebug() {
		// Only the text true, in any letter case, gives true; an absent key or any other text
		// gives false.
		return Boolean.parseBoolean(getProperty("mediaDebug"));
	}

	public String getMediaFile() {
		return getProperty("mediaFile");
	}

	public int getRtpPort() {
		return getInt("rtpPort");
	}

	public String getAuthorizationUsername() {
		return getProperty("authorizationUsername");
	}

	public String getCallEndApiUrl() {
		return getProperty("callEndApiUrl");
	}

	public boolean isRegistrationRequired() {
		return Boolean.parseBoolean(getProperty("registrationRequired"));
	}

	public void setLocalInetAddress(InetAddress localInetAddress) {
		set("localInetAddress", localInetAddress);
	}

	public void setPublicInetAddress(InetAddress publicInetAddress) {
		set("publicInetAddress", publicInetAddress);
	}

	public void setUserPart(String userPart) {
		set("userPart", userPart);
	}

	public void setDomain(String domain) {
		set("domain", domain);
	}

	public void setPassword(String password) {
		set("password", password);
	}

	public void setOutboundProxy(SipURI outboundProxy) {
		set("outboundProxy", outboundProxy);
	}

	public void setSipPort(int sipPort) {
		set("sipPort", sipPort);
	}

	public void setMediaMode(MediaMode mediaMode) {
		set("mediaMode", mediaMode);
	}

	public void setMediaDebug(boolean mediaDebug) {
		set("mediaDebug", mediaDebug);
	}

	public void setMediaFile(String mediaFile) {
		set("mediaFile", mediaFile);
	}

	public void setRtpPort(int rtpPort) {
		set("rtpPort", rtpPort);
	}

	public void setAuthorizationUsername(String authorizationUsername) {
		set("authorizationUsername", authorizationUsername);
	}

}
