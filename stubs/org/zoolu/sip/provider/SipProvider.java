/*
 * Stand-in for the MjSip stack's org.zoolu.sip.provider.SipProvider, which no registry serves.
 * It listens for UDP on its port, sends each request to its request URI's host and port over the
 * first of its transport protocols (a TCP connection is kept per destination and read for
 * answers), and hands each response to the transaction of its Via branch, on the thread that
 * received it.
 */
package org.zoolu.sip.provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.tools.Log;

public class SipProvider {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String via_addr;
	private final int host_port;
	private final String protocol;
	private final Log log;
	private final DatagramSocket udp;
	private final Map<String, Socket> connections = new HashMap<String, Socket>();
	private final Map<String, TransactionClient> transactions = new ConcurrentHashMap<String, TransactionClient>();

	public SipProvider(String via_addr, int host_port, String[] protocols, String ifaddr) {
		this.via_addr = via_addr;
		this.host_port = host_port;
		this.protocol = protocols[0];
		try {
			log = SipStack.log_path != null ? new Log(new File(SipStack.log_path, "sip_" + host_port + ".log").getPath(), SipStack.debug_level) : null;
			udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(ifaddr, host_port));
		} catch (IOException e) {
			throw new IllegalStateException("SipProvider can't use port " + host_port, e);
		}
		Thread receiver = new Thread("SipProvider-udp-" + host_port) {
			@Override
			public void run() {
				byte[] buffer = new byte[65535];
				while (!udp.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						udp.receive(packet);
						receive(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
					} catch (IOException e) {
						printLog("udp: " + e);
					}
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	public static String pickId() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	public String getViaAddress() {
		return via_addr;
	}

	public int getPort() {
		return host_port;
	}

	public Log getLog() {
		return log;
	}

	public String getViaHeader(String branch) {
		return "SIP/2.0/" + protocol.toUpperCase() + " " + via_addr + ":" + host_port
				+ (SipStack.use_rport ? ";rport" : "") + (branch != null ? ";branch=" + branch : "");
	}

	public void addTransaction(String branch, TransactionClient tc) {
		transactions.put(branch, tc);
	}

	public void removeTransaction(String branch) {
		transactions.remove(branch);
	}

	/** Sends a request to the host and port of its request URI (5060 where it names none). */
	public void send(Message msg) throws IOException {
		SipURL dest = msg.getRequestURI();
		int port = dest.getPort() > 0 ? dest.getPort() : 5060;
		byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
		printLog("sent to " + dest.getHost() + ":" + port + "/" + protocol + "\r\n" + msg);
		if ("udp".equalsIgnoreCase(protocol)) {
			udp.send(new DatagramPacket(data, data.length, new InetSocketAddress(dest.getHost(), port)));
		} else {
			OutputStream out = connect(dest.getHost(), port).getOutputStream();
			synchronized (out) {
				out.write(data);
				out.flush();
			}
		}
	}

	private synchronized Socket connect(String host, int port) throws IOException {
		final String key = host + ":" + port;
		Socket socket = connections.get(key);
		if (socket != null && !socket.isClosed()) return socket;
		final Socket s = new Socket();
		s.connect(new InetSocketAddress(host, port), (int) SipStack.transaction_timeout);
		connections.put(key, s);
		Thread reader = new Thread("SipProvider-tcp-" + key) {
			@Override
			public void run() {
				try {
					InputStream in = s.getInputStream();
					while (receive(in)) ;
				} catch (IOException e) {
					printLog("tcp " + key + ": " + e);
				}
				try {
					s.close();
				} catch (IOException ignored) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return s;
	}

	/** Reads one message and hands it on; false at the end of the stream. */
	private boolean receive(InputStream in) throws IOException {
		Message msg = Message.read(in);
		if (msg == null) return false;
		printLog("received\r\n" + msg);
		TransactionClient tc = msg.isRequest() ? null : transactions.get(String.valueOf(msg.getBranch()));
		if (tc != null) tc.receiveResponse(msg);
		return true;
	}

	private void printLog(String text) {
		if (log != null) log.println(text, 3);
	}
}
