/*
 * Stand-in for the MjSip stack's org.zoolu.net.IpAddress, which no registry serves. Only what
 * this project calls: the local host address.
 */
package org.zoolu.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class IpAddress {
	private final InetAddress address;

	public IpAddress(InetAddress address) {
		this.address = address;
	}

	/** The first IPv4 address of an interface that is up and not loopback, else the host's own. */
	public static IpAddress getLocalHostAddress() throws SocketException, UnknownHostException {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!nif.isUp() || nif.isLoopback()) continue;
			for (InetAddress a : Collections.list(nif.getInetAddresses())) {
				if (a instanceof Inet4Address) return new IpAddress(a);
			}
		}
		return new IpAddress(InetAddress.getLocalHost());
	}

	@Override
	public String toString() {
		return address.getHostAddress();
	}
}
