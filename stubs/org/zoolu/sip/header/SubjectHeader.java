/*
 * Stand-in for the MjSip stack's org.zoolu.sip.header.SubjectHeader, which no registry serves.
 */
package org.zoolu.sip.header;

public class SubjectHeader extends Header {
	public SubjectHeader(String subject) {
		super("Subject", subject);
	}
}
