/*
 * Robolectric tests of start-up, each on a fresh Host, which closes the services of the test
 * before. They check the page, the SIP provider and its rebuild on a new port, the network service
 * started without a bind, and the toast that follows each change of connectivity.
 */
package org.velredex.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velredex.mcu.service.NetworkService;
import org.velredex.mcu.sip.MjSipProvider;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startOpensThePageCreatesTheSipProviderBindsTheNetworkServiceAndAsksForStorage() throws Exception {
		Host host = new Host();
		MainActivity main = host.start();
		host.run(100);

		assertEquals("https://localhost/index.html", shadowOf(Host.webView(main.getWindow().getDecorView())).getLastLoadedUrl());
		assertNotNull(MjSipProvider.sip_provider);
		assertNotNull(main.mService);
		// Only index 1 of the last permission request is checked, so storage must stay second in
		// the requested list.
		assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void theSipProviderIsBuiltAgainForANewPort() throws Exception {
		new Host().start();
		int port;
		// Port 0 lets the system pick a free UDP port; the socket closes before reInstance uses
		// it.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		MjSipProvider.reInstance("127.0.0.1", port);
		try {
			assertEquals(port, MjSipProvider.sip_provider.getPort());
		} finally {
			// Runs in finally, so the static provider is rebuilt even when the assert fails.
			MjSipProvider.reInstance(null, 0);
		}
	}

	@Test
	public void theNetworkServiceStopsWhenItWasStartedButNeverBound() {
		// Passes when destroy after a start with no bind does not throw.
		Robolectric.buildService(NetworkService.class).create().startCommand(0, 1).destroy();
	}

	@Test
	public void eachChangeOfNetworkShowsItsToast() throws Exception {
		Host host = new Host();
		host.start();
		Host.setNetwork("offline");
		// host.toast runs the app for up to 15 s until this exact text shows.
		assertEquals("当前无网络连接!", host.toast("当前无网络连接!"));
		Host.setNetwork("mobile");
		assertEquals("当前是运营商网络!", host.toast("当前是运营商网络!"));
		Host.setNetwork("wifi");
		assertEquals("当前是WIFI网络!", host.toast("当前是WIFI网络!"));
	}
}
