package org.velredex.mcu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's and the page's part for the app under Robolectric, nothing of the app's: it creates,
 * starts and binds the app's services, launches the app's activities that are started, sends the
 * page's cordova.exec through Cordova's bridge, and writes down what the app shows.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/** What the app showed and started, in order: "toast: ...", "dialog: ...", "started: ...". */
	public final List<String> shown = new ArrayList<String>();
	/** Every activity intent the app started, its own and others. */
	public final List<Intent> started = new ArrayList<Intent>();
	/** When set, each dialog that shows is answered with this button (DialogInterface.BUTTON_*). */
	public Integer answer;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/** The host of the test before, in this sandbox; its services are closed. */
	private static Host current;
	private int toasts;
	private Dialog dialog;
	private int startId;
	private Intent lastStart;
	private List<ServiceConnection> bound = new ArrayList<ServiceConnection>();
	private int binds;
	private final Map<Activity, String> screens = new HashMap<Activity, String>();
	private String secret;

	/**
	 * Gives the device its ANDROID_ID, creates each declared service and hands its binder to
	 * whoever binds it.
	 */
	public Host() throws Exception {
		if (current != null) current.close();
		current = this;
		// Frames come every 16 ms of the looper's clock, as the display's do, so an endless
		// animation runs frame by frame.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(InetAddress.getLocalHost().getHostName().hashCode() & 0xffffffffL));
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
			Intent intent = new Intent(app, type);
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
			services.put(info.name, service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.get().onBind(intent));
		}
	}

	/** Opens the launcher activity, as tapping the app's icon does. */
	public MainActivity start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		MainActivity main = (MainActivity) launch(intent);
		// The web view's part: the page loads at once.
		WebView webView = webView(main.getWindow().getDecorView());
		String url = shadowOf(webView).getLastLoadedUrl();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		return main;
	}

	public Activity launch(Intent intent) {
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		controllers.add(controller);
		return controller.get();
	}

	/** The app's screens the host launched, in order. */
	public List<Activity> activities() {
		List<Activity> activities = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> controller : controllers) activities.add(controller.get());
		return activities;
	}

	/** Destroys the services, whose timers would otherwise run on into the next test. */
	public void close() {
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
	}

	public static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** What the page's cordova.exec does: the bridge's answer holds the results ready so far. */
	public String exec(MainActivity main, String action, String args) {
		WebView webView = webView(main.getWindow().getDecorView());
		if (secret == null) secret = prompt(webView, "", "gap_init:0");
		String callbackId = "CallActivityPlugin" + SystemClock.uptimeMillis();
		String result = prompt(webView, args, "gap:" + new JSONArray().put(Integer.parseInt(secret)).put("CallActivityPlugin").put(action).put(callbackId));
		step();
		return result;
	}

	/** What the page's poll for later plugin results gets. */
	public String poll(MainActivity main) {
		if (secret == null) return null;
		return prompt(webView(main.getWindow().getDecorView()), "", "gap_poll:" + secret);
	}

	/** The page's web view, found in the screen's views. */
	public static WebView webView(View screen) {
		return views(screen, WebView.class).get(0);
	}

	/** The views of that type in a tree of views, in order. */
	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	private static String prompt(WebView webView, String message, String value) {
		final String[] answer = new String[1];
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				answer[0] = ((JsPromptResult) result).getStringResult();
			}
		});
		shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), message, value, result);
		return answer[0];
	}

	/** Sets the network as Android's connectivity reports it: "wifi", "mobile" or "offline". */
	public static void setNetwork(String kind) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
		int type = "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		shadowOf(cm).setActiveNetworkInfo("offline".equals(kind) ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Lets the app run for that many milliseconds of real time, the main looper's clock kept with
	 * it, doing Android's part as it goes.
	 */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			long before = System.currentTimeMillis();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until done holds, for 15 s at most. */
	public void runUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) run(50);
	}

	/** Runs the app until a toast shows the expected text; gives that text, else the latest toast's. */
	public String toast(final String expected) throws InterruptedException {
		runUntil(() -> ShadowToast.showedToast(expected));
		return ShadowToast.showedToast(expected) ? expected : ShadowToast.getTextOfLatestToast();
	}

	private void step() {
		// Robolectric records each bind as a start too. The app's clients start a service, then bind
		// it with the same intent: while a new bind is not yet matched, an intent that repeats the
		// one before is that bind. A bind's connection shows before its intent, so the intents are
		// taken before the connections are counted.
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) intents.add(intent);
		List<ServiceConnection> connections = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		for (ServiceConnection connection : connections) if (!bound.contains(connection)) binds++;
		bound = connections;
		for (Intent intent : intents) {
			boolean bind = binds > 0 && lastStart != null && intent.filterEquals(lastStart);
			lastStart = intent;
			if (bind) binds--;
			else services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			started.add(intent);
			show("started: " + describe(intent));
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) launch(intent);
		}
		for (int i = 0; i < controllers.size(); i++) {
			Activity activity = controllers.get(i).get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				show("finished: " + activity.getClass().getName());
				controllers.get(i).pause().stop().destroy();
			}
		}
		for (ActivityController<? extends Activity> controller : controllers) {
			Activity activity = controller.get();
			if (activity.isDestroyed()) continue;
			String text = "";
			for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) text += " " + view.getText();
			if (!text.equals(screens.containsKey(activity) ? screens.get(activity) : "")) show("screen " + activity.getClass().getSimpleName() + ":" + text);
			screens.put(activity, text);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			show("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != dialog && latest != null && latest.isShowing()) {
			dialog = latest;
			showDialog();
		}
	}

	private void showDialog() {
		StringBuilder text = new StringBuilder("dialog: ").append(shadowOf(dialog).getTitle());
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			CharSequence message = shadowOf(alert).getMessage();
			if (message != null && message.length() > 0) text.append(" / ").append(message);
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == Button.VISIBLE) text.append(" [").append(button.getText()).append("]");
			}
			show(text.toString());
			Button button = answer != null ? alert.getButton(answer) : null;
			if (button != null && button.getVisibility() == Button.VISIBLE) {
				show("answered: " + button.getText());
				button.performClick();
			}
		} else {
			show(text.toString());
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder();
		text.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		if (intent.getData() != null) text.append(" ").append(intent.getData());
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				Object value = intent.getExtras().get(key);
				text.append(" ").append(key).append("=").append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
			}
		}
		return text.toString();
	}

	private void show(String text) {
		shown.add(text);
		System.out.println(text);
	}
}
