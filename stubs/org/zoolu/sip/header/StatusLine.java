/*
 * Stand-in for the MjSip stack's org.zoolu.sip.header.StatusLine, which no registry serves:
 * "SIP/2.0 code reason".
 */
package org.zoolu.sip.header;

public class StatusLine {
	private final int code;
	private final String reason;

	public StatusLine(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}
}
