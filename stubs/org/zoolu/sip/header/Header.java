/*
 * Stand-in for the MjSip stack's org.zoolu.sip.header.Header, which no registry serves: one
 * "Name: value" line of a SIP message.
 */
package org.zoolu.sip.header;

public class Header {
	protected final String name;
	protected final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
