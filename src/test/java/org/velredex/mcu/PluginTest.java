/*
 * Runs the plugin's actions through the started app the way the page sends them, an action name
 * plus a JSON array of string arguments. setUp starts the host and a local HTTP server on a free
 * loopback port, serving a fixed byte array as the APK and a small PNG. exec sends an action and
 * waits for its answer, and started waits for a recorded intent with a given action. Tests check
 * answers only by their tail, plus toasts, intents, saved files and the clipboard.
 */
package org.velredex.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 to 16: the plugin's own actions, sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private Host host;
	private MainActivity main;
	private HttpServer http;
	/**
	 * Not a real package: the update test only compares the downloaded file with these bytes.
	 */
	private final byte[] apk = "PK-an-apk".getBytes();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		main = host.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 image written as real PNG bytes, so downPicture gets an image and not
		// arbitrary data.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system choose a free port, which url reads back from the bound address.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/mcu.apk", apk);
		serve("/pic.png", png.toByteArray());
		http.start();
	}

	private void serve(String path, final byte[] body) {
		http.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	/** The plugin's answer as the page's bridge encodes it, once one came. */
	private String exec(String action, String args) throws InterruptedException {
		final StringBuilder result = new StringBuilder(host.exec(main, action, args));
		// The answer may come straight from exec or only later from poll; each check appends a
		// polled value, and the wait ends once anything has been gathered.
		host.runUntil(() -> result.append(host.poll(main)).length() > 0);
		return result.toString();
	}

	private Intent started(String action) throws InterruptedException {
		host.runUntil(() -> host.started.stream().anyMatch(i -> action.equals(i.getAction())));
		return host.started.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
	}

	private String clipboard() {
		return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void checkVersionAnswersTheVersionNameAndCode() throws Exception {
		assertTrue(exec("checkVersion", "[]").endsWith(" s1.7.4(33308)"));
	}

	/** checkUpdate for a newer version code, and the notice it shows. */
	private AlertDialog updateNotice() throws InterruptedException {
		// Version code 33309 is one above the 33308 that checkVersion reports, so the update
		// counts as newer; run(100) gives the notice time to show.
		exec("checkUpdate", "[\"33309\",\"" + url("/mcu.apk") + "\",\"0\"]");
		host.run(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkUpdateForANewerCodeDownloadsTheApkAndOpensTheInstaller() throws Exception {
		updateNotice().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent install = started(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content://org.velredex.mcu.fileprovider/download/update.apk", install.getData().toString());
		// The file must hold exactly the bytes served at /mcu.apk, under the app's external files
		// folder.
		assertArrayEquals(apk, Files.readAllBytes(new File(main.getExternalFilesDir(null), "download/update.apk").toPath()));
	}

	@Test
	public void checkUpdateCancelledOrNotNewerOrNotANumber() throws Exception {
		AlertDialog notice = updateNotice();
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.run(300);
		// After Cancel and 300 of running time, the notice is gone and no install screen was
		// started.
		assertTrue(!notice.isShowing() && host.started.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));

		// 33308 equals the current code, so there is no notice, only a toast saying the version is
		// already the latest.
		exec("checkUpdate", "[\"33308\",\"" + url("/mcu.apk") + "\",\"1\"]");
		assertEquals("当前已是最新版本", host.toast("当前已是最新版本"));
		// A code that is not a number makes the action answer a failure.
		assertTrue(exec("checkUpdate", "[\"new\",\"" + url("/mcu.apk") + "\",\"1\"]").endsWith(" scheckUpdate failure"));
	}

	@Test
	public void callOpensThePhoneScreenAndNeedsANumber() throws Exception {
		exec("call", "[\"10086\"]");
		Intent call = started(Intent.ACTION_CALL);
		assertEquals(Uri.parse("tel:10086"), call.getData());
		// With no number in the arguments the call action answers a failure instead.
		assertTrue(exec("call", "[]").endsWith(" sphone failure"));
	}

	@Test
	public void messageOpensTheSmsScreen() throws Exception {
		exec("message", "[\"10010\"]");
		Intent sms = started(Intent.ACTION_SENDTO);
		assertEquals(Uri.parse("smsto:10010"), sms.getData());
	}

	@Test
	public void downPictureSavesTheImageAsJpg() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		exec("downPicture", "[\"" + url("/pic.png") + "\"]");
		assertEquals("图片下载成功", host.toast("图片下载成功"));
		// The toast can show before the file is written, so this waits for a file with content.
		host.runUntil(() -> pictures.list() != null && pictures.list().length > 0 && pictures.listFiles()[0].length() > 0);
		String[] saved = pictures.list();
		// Exactly one file, named by thirteen digits and .jpg, with content.
		assertTrue(Arrays.toString(saved), saved.length == 1 && saved[0].matches("\\d{13}\\.jpg") && new File(pictures, saved[0]).length() > 0);

		// No context serves /none.png, so the server answers 404 and the action fails.
		assertTrue(exec("downPicture", "[\"" + url("/none.png") + "\"]").endsWith(" sdownPicture failure"));
		assertEquals("图片下载失败", host.toast("图片下载失败"));
		assertEquals(1, pictures.list().length);
	}

	@Test
	public void deviceInfoAndDeviceId() throws Exception {
		String info = exec("deviceInfo", "[]");
		assertTrue(info, info.contains(Build.MODEL) && info.contains("Android " + Build.VERSION.RELEASE));
		String id = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertTrue(exec("deviceId", "[]").endsWith(" s" + id));
		assertTrue(exec("deviceId", "[]").endsWith(" s" + id));
	}

	@Test
	public void copyPutsTheTextOnTheClipboardAndPasteReadsIt() throws Exception {
		assertTrue(exec("actionCopy", "[\"门禁 A\"]").endsWith(" s门禁 A"));
		assertEquals("已复制到粘贴板", host.toast("已复制到粘贴板"));
		assertEquals("门禁 A", clipboard());

		assertTrue(exec("actionPaste", "[]").endsWith(" s门禁 A"));
		assertEquals("门禁 A", clipboard());
	}
}
