/*
 * Stand-in for the MjSip stack's org.zoolu.sip.header.ExpiresHeader, which no registry serves.
 */
package org.zoolu.sip.header;

public class ExpiresHeader extends Header {
	public ExpiresHeader(String seconds) {
		super("Expires", seconds);
	}
}
