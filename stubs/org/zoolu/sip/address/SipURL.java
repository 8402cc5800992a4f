/*
 * Stand-in for the MjSip stack's org.zoolu.sip.address.SipURL, which no registry serves:
 * sip:user@host:port.
 */
package org.zoolu.sip.address;

public class SipURL {
	private final String user;
	private final String host;
	private final int port;

	public SipURL(String user, String host, int port) {
		this.user = user;
		this.host = host;
		this.port = port;
	}

	/** Reads "sip:user@host:port;params" or the same inside angle brackets. */
	public static SipURL parse(String url) {
		String s = url.trim();
		if (s.indexOf('<') >= 0) s = s.substring(s.indexOf('<') + 1, s.indexOf('>'));
		if (s.startsWith("sip:")) s = s.substring(4);
		// Parameters after ';' are dropped here, while MjSip's SipURL keeps them and lets callers
		// read them.
		if (s.indexOf(';') >= 0) s = s.substring(0, s.indexOf(';'));
		String user = null;
		if (s.indexOf('@') >= 0) {
			user = s.substring(0, s.indexOf('@'));
			s = s.substring(s.indexOf('@') + 1);
		}
		int port = -1;
		if (s.indexOf(':') >= 0) {
			port = Integer.parseInt(s.substring(s.indexOf(':') + 1));
			s = s.substring(0, s.indexOf(':'));
		}
		return new SipURL(user, s, port);
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "sip:" + (user != null ? user + "@" : "") + host + (port > 0 ? ":" + port : "");
	}
}
