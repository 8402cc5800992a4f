/*
 * Stand-in for the MjSip stack's org.zoolu.sip.address.NameAddress, which no registry serves.
 */
package org.zoolu.sip.address;

public class NameAddress {
	private final SipURL url;

	public NameAddress(SipURL url) {
		this.url = url;
	}

	public SipURL getAddress() {
		return url;
	}

	@Override
	public String toString() {
		return "<" + url + ">";
	}
}
