/*
 * Stand-in for the MjSip stack's org.zoolu.sip.message.Message, which no registry serves: a SIP
 * request or response as text, with its first line, its headers in order and its body.
 */
package org.zoolu.sip.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.header.SubjectHeader;

public class Message {
	private final String first_line;
	private final List<Header> headers = new ArrayList<Header>();
	private String body;

	/**
	 * The string becomes only the first line, with no headers or body, unlike MjSip's
	 * Message(String), which parses a whole message from its text; here only read parses a full
	 * message.
	 */
	public Message(String first_line) {
		this.first_line = first_line;
	}

	/** Reads one message from a stream; null at the end of the stream. */
	public static Message read(InputStream in) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty()) line = readLine(in);
		if (line == null) return null;
		Message msg = new Message(line);
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) msg.headers.add(new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
		}
		String length = msg.getHeader("Content-Length");
		byte[] body = new byte[length != null ? Integer.parseInt(length) : 0];
		for (int n = 0; n < body.length; ) {
			int r = in.read(body, n, body.length - n);
			if (r < 0) throw new IOException("message cut short");
			n += r;
		}
		msg.removeHeader("Content-Length");
		if (body.length > 0) msg.body = new String(body, StandardCharsets.UTF_8);
		return msg;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) return line.size() > 0 ? line.toString("UTF-8") : null;
			if (b != '\r') line.write(b);
		}
		return line.toString("UTF-8");
	}

	public String getFirstLine() {
		return first_line;
	}

	public boolean isRequest() {
		return !first_line.startsWith("SIP/");
	}

	public String getMethod() {
		return isRequest() ? first_line.split(" ")[0] : getHeader("CSeq").split(" ")[1];
	}

	public SipURL getRequestURI() {
		return SipURL.parse(first_line.split(" ")[1]);
	}

	/** null for a request */
	public StatusLine getStatusLine() {
		if (isRequest()) return null;
		String[] parts = first_line.split(" ", 3);
		return new StatusLine(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
	}

	/** The branch parameter of the top Via header. */
	public String getBranch() {
		String via = getHeader("Via");
		if (via == null || via.indexOf("branch=") < 0) return null;
		return via.substring(via.indexOf("branch=") + 7).split(";")[0].trim();
	}

	public String getHeader(String name) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(name)) return h.getValue();
		}
		return null;
	}

	public Vector<String> getHeaders(String name) {
		Vector<String> values = new Vector<String>();
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(name)) values.add(h.getValue());
		}
		return values;
	}

	/** Replaces the first header of that name where it stands, or adds it at the end. */
	public void setHeader(String name, String value) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equalsIgnoreCase(name)) {
				headers.set(i, new Header(name, value));
				return;
			}
		}
		headers.add(new Header(name, value));
	}

	public void removeHeader(String name) {
		for (Iterator<Header> i = headers.iterator(); i.hasNext(); ) {
			if (i.next().getName().equalsIgnoreCase(name)) i.remove();
		}
	}

	public void setSubjectHeader(SubjectHeader h) {
		setHeader(h.getName(), h.getValue());
	}

	public void setExpiresHeader(ExpiresHeader h) {
		setHeader(h.getName(), h.getValue());
	}

	public void removeExpiresHeader() {
		removeHeader("Expires");
	}

	public void setBody(String content_type, String body) {
		setHeader("Content-Type", content_type);
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	/** The message as sent, with a Content-Length of the body's bytes. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(first_line).append("\r\n");
		for (Header h : headers) sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
		int length = body != null ? body.getBytes(StandardCharsets.UTF_8).length : 0;
		sb.append("Content-Length: ").append(length).append("\r\n\r\n");
		if (body != null) sb.append(body);
		return sb.toString();
	}
}
