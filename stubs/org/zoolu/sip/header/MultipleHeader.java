/*
 * Stand-in for the MjSip stack's org.zoolu.sip.header.MultipleHeader, which no registry serves:
 * the values of every header of one name.
 */
package org.zoolu.sip.header;

import java.util.Vector;

public class MultipleHeader {
	private final Vector<String> values;

	public MultipleHeader(Vector<String> values) {
		this.values = values;
	}

	public Vector<String> getValues() {
		return values;
	}
}
