package org.velredex.mcu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import ccs.CcsServer;
import org.junit.After;
import org.junit.Before;
import org.zoolu.sip.provider.SipStack;

/** The started app, the CCS stand-in (session s1, device D1) and a port that never answers. */
public abstract class WithCcs {
	protected CcsServer ccs;
	protected Host host;
	protected MainActivity main;
	/** Takes connections and never answers. */
	protected ServerSocket silent;

	@Before
	public void setUp() throws Exception {
		ccs = new CcsServer(0, Collections.singleton("s1"), Collections.singleton("D1"), "MSS01@127.0.0.1:8554");
		silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		host = new Host();
		main = host.start();
		SipStack.transaction_timeout = 1000;
	}

	@After
	public void tearDown() throws Exception {
		ccs.close();
		silent.close();
	}
}
