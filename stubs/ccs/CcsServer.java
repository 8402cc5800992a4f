/*
 * Stand-in for the central control server (CCS), which can't be had. It takes SIP over TCP on a
 * loopback address and answers from what it receives and what it was told: the sessions and
 * devices it knows and the media server it hands out.
 *
 *   java -cp target/classes ccs.CcsServer <port> <session,...> <device,...> <mssSn@ip:port>
 *
 * REGISTER: 200 for a known session (in Subject "name=user;session=..."), else 452.
 * INVITE with a Real_Request body: 452 for an unknown session; else 200 carrying a Response whose
 * Code is 200 with the stream's Info for a known device, 404 for an unknown one.
 * MESSAGE with a Ptz_Control body: 200 for a known session and device, else 452 or 404.
 * ACK is taken without an answer, BYE with 200.
 */
package ccs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.message.Message;

public class CcsServer {
	private final ServerSocket server;
	private final Set<String> sessions;
	private final Set<String> devices;
	private final String mssSn;
	private final String mediaIp;
	private final String mediaPort;
	/** Every request received, in order. */
	public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

	/** Listens on 127.0.0.1:port (0 picks a free port); media is "mssSn@ip:port". */
	public CcsServer(int port, Set<String> sessions, Set<String> devices, String media) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.sessions = sessions;
		this.devices = devices;
		this.mssSn = media.substring(0, media.indexOf('@'));
		this.mediaIp = media.substring(media.indexOf('@') + 1, media.lastIndexOf(':'));
		this.mediaPort = media.substring(media.lastIndexOf(':') + 1);
		Thread acceptor = new Thread("CCS-accept") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						if (!server.isClosed()) e.printStackTrace();
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(final Socket socket) {
		Thread reader = new Thread("CCS-" + socket.getRemoteSocketAddress()) {
			@Override
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					for (Message request; (request = Message.read(in)) != null; ) {
						received.add(request);
						Message answer = answer(request);
						System.out.println("CCS: " + request.getFirstLine() + " -> " + (answer != null ? answer.getFirstLine() : "(no answer)"));
						if (answer != null) {
							out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
					}
				} catch (IOException e) {
					System.out.println("CCS: connection ended: " + e);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	Message answer(Message request) {
		String method = request.getMethod();
		if (method.equals("ACK")) return null;
		if (method.equals("BYE")) return response(request, 200, "OK");
		String body = request.getBody() != null ? request.getBody() : "";
		if (!sessions.contains(param(request.getHeader("Subject"), "session"))) {
			return response(request, 452, "Session Expired");
		}
		String device = element(body, "StandardNumber");
		if (method.equals("REGISTER")) {
			Message ok = response(request, 200, "OK");
			ok.setHeader("Expires", request.getHeader("Expires"));
			return ok;
		}
		if (method.equals("INVITE") && "Real_Request".equals(attribute(body, "Method"))) {
			Message ok = response(request, 200, "OK");
			ok.setHeader("Contact", "<sip:ccs@127.0.0.1:" + getPort() + ">");
			ok.setBody("application/xml", realPlay(body, devices.contains(device)));
			return ok;
		}
		if (method.equals("MESSAGE") && "Ptz_Control".equals(attribute(body, "Method"))) {
			return devices.contains(device) ? response(request, 200, "OK") : response(request, 404, "Device Not Found");
		}
		return response(request, 501, "Not Implemented");
	}

	private String realPlay(String request, boolean known) {
		String head = "<Response Method=\"Real_Request\" Cmd=\"" + attribute(request, "Cmd") + "\"";
		if (!known) return head + " Code=\"404\" Message=\"device not found\"/>";
		return head + " Code=\"200\" Message=\"OK\">"
				+ "<StandardNumber>" + element(request, "StandardNumber") + "</StandardNumber>"
				+ "<LinkMode>" + element(request, "LinkMode") + "</LinkMode>"
				+ "<Info MssStandardNumber=\"" + mssSn + "\" IP=\"" + mediaIp + "\" Port=\"" + mediaPort
				+ "\" Key=\"" + UUID.randomUUID().toString().replace("-", "") + "\" Protocol=\"RTSP\" DecoderTag=\"h264\"/>"
				+ "</Response>";
	}

	private static Message response(Message request, int code, String reason) {
		Message resp = new Message("SIP/2.0 " + code + " " + reason);
		resp.setHeader("Via", request.getHeader("Via"));
		String to = request.getHeader("To");
		resp.setHeader("From", request.getHeader("From"));
		resp.setHeader("To", to.contains(";tag=") ? to : to + ";tag=" + Integer.toHexString(request.getHeader("Call-ID").hashCode()));
		resp.setHeader("Call-ID", request.getHeader("Call-ID"));
		resp.setHeader("CSeq", request.getHeader("CSeq"));
		return resp;
	}

	private static String param(String header, String name) {
		if (header != null) {
			for (String p : header.split(";")) {
				if (p.trim().startsWith(name + "=")) return p.trim().substring(name.length() + 1);
			}
		}
		return null;
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static String attribute(String xml, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: CcsServer <port> <session,...> <device,...> <mssSn@ip:port>");
			System.exit(2);
		}
		CcsServer ccs = new CcsServer(Integer.parseInt(args[0]), new HashSet<String>(Arrays.asList(args[1].split(","))),
				new HashSet<String>(Arrays.asList(args[2].split(","))), args[3]);
		System.out.println("CCS stand-in listening on 127.0.0.1:" + ccs.getPort());
		Thread.currentThread().join();
	}
}
