package org.velredex.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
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
		assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void aChangeOfNetworkShowsItsToast() throws Exception {
		Host host = new Host();
		host.start();
		Host.setNetwork("offline");
		for (int i = 0; i < 60 && !"当前无网络连接!".equals(ShadowToast.getTextOfLatestToast()); i++) host.run(200);
		assertEquals("当前无网络连接!", ShadowToast.getTextOfLatestToast());

		Host.setNetwork("wifi");
		for (int i = 0; i < 60 && !"当前是WIFI网络!".equals(ShadowToast.getTextOfLatestToast()); i++) host.run(200);
		assertEquals("当前是WIFI网络!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCarrierNetworkBroadcastShowsItsToast() throws Exception {
		Host host = new Host();
		host.start();
		host.app.sendBroadcast(new Intent(MainActivity.ACTION_SHOW_NETWORK_3G));
		host.run(50);
		assertEquals("当前是运营商网络!", ShadowToast.getTextOfLatestToast());
	}
}
