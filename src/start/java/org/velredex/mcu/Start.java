package org.velredex.mcu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, and prints what it shows:
 *
 *   mvn -q test -Dtest=Start [-Daction=checkVersion] [-Dargs='[...]'] [-Dseconds=5]
 *       [-Dnetwork=wifi,offline,mobile] [-Dlaunch=org.velredex.mcu.RegisterServiceActivity]
 *       [-Dextras='{"session":"..."}'] [-Danswer=positive|negative] [-Dback=true]
 *
 * MainActivity opens as the launcher opens it; then the named activity is started with the extras,
 * the plugin action is sent as the page's cordova.exec sends it, and back is pressed on the newest
 * screen. The first network state holds at the start, each further one from 5 s before the next
 * 10 s poll. Dialogs are answered with the named button.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		String[] network = System.getProperty("network", "wifi").split(",");
		Host.setNetwork(network[0]);
		long t0 = System.currentTimeMillis();
		Host host = new Host();
		String answer = System.getProperty("answer");
		if (answer != null) host.answer = answer.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;

		MainActivity main = host.start();
		System.out.println("page loaded: " + shadowOf(Host.webView(main.getWindow().getDecorView())).getLastLoadedUrl());
		if (System.getProperty("launch") != null) {
			Intent intent = new Intent().setClassName(main, System.getProperty("launch"));
			JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
			for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
				String key = keys.next();
				intent.putExtra(key, extras.getString(key));
			}
			host.launch(intent);
		}
		if (System.getProperty("action") != null) {
			print(host.exec(main, System.getProperty("action"), System.getProperty("args", "[]")));
		}
		host.run(200);
		if (Boolean.getBoolean("back")) {
			Activity top = host.activities().get(host.activities().size() - 1);
			System.out.println("back pressed on " + top.getClass().getName());
			Host.pressBack(top);
		}
		for (int i = 1; i < network.length; i++) {
			host.run(t0 + i * 10000L - 5000L - System.currentTimeMillis());
			System.out.println("network: " + network[i]);
			Host.setNetwork(network[i]);
		}
		long end = Math.max(t0 + Long.getLong("seconds", 5) * 1000L, t0 + (network.length - 1) * 10000L + 1000L);
		host.run(end - System.currentTimeMillis());
		print(host.poll(main));
	}

	private static void print(String result) {
		if (result != null && !result.isEmpty()) System.out.println("callback: " + result);
	}
}
