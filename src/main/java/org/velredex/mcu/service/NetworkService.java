/*
 * Checks connectivity on a daemon timer that starts when the service is bound. Each check
 * classifies the network as offline, Wi-Fi or mobile, and a broadcast intent goes out through a
 * main-thread Handler only when that class changes. The last status is kept in a static field, so
 * all instances of the service share it. The nested Client starts and binds the service and hands
 * the instance to its Callback once the connection is made.
 */
package org.velredex.mcu.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.MainThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.velredex.mcu.assist.AndroidUtils;

/**
 * 网络监视Service服务
 *
 */
public class NetworkService extends Service {
    private static final String TAG = "MSP/NetworkService";
	private static final int NET_OFLINE = -1;
	private static final int NET_ONLINE = 1;
	private static final int NET_3G = 2;
	private static final int NET_WIFI = 3;
	/**
	 * Starts at 0, which matches none of the codes, so the first check in a process always counts
	 * as a change and always broadcasts.
	 */
	private static int CURRENT_STATUS = 0;
	protected static final String ACTION_SHOW_NETWORK_OFFLINE = "org.velredex.mcu.gui.NETWORK.OFFLINE";
	protected static final String ACTION_SHOW_NETWORK_ONLINE = "org.velredex.mcu.gui.NETWORK.ONLINE";
	protected static final String ACTION_SHOW_NETWORK_3G = "org.velredex.mcu.gui.NETWORK.3G";
	protected static final String ACTION_SHOW_NETWORK_WIFI = "org.velredex.mcu.gui.NETWORK.WIFI";
	private ServiceBinder serviceBinder = new ServiceBinder();
	/**
	 * The Handler is built on the thread that creates the service, so the broadcasts run on that
	 * looper rather than on the timer thread.
	 */
	private final Handler myHandler = new MHandler(this);
	private Timer timer;
	private MyTimerTask timerTask;
	/**
	 * This is in seconds; onBind multiplies it by 1000, which gives a period of 10000 ms.
	 */
	private static final int LOOP_TIME = 10;

	public NetworkService() {
	}

	/**
	 * The cast only works for the binder returned by this service's onBind within the same
	 * process; any other binder throws ClassCastException.
	 */
	public static NetworkService getService(IBinder binder) {
		NetworkService.ServiceBinder serviceBinder = (NetworkService.ServiceBinder) binder;
		return serviceBinder.getService();
	}

	/**
	 * Maps msg.what to a broadcast action. NET_ONLINE and unknown codes fall to default and send
	 * nothing.
	 */
	private static class MHandler extends Handler {
		public Context context;

		public MHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent;
			switch (msg.what) {
			case NET_OFLINE:
				intent = new Intent(ACTION_SHOW_NETWORK_OFFLINE);
				this.context.sendBroadcast(intent);
				break;
			case NET_3G:
				intent = new Intent(ACTION_SHOW_NETWORK_3G);
				this.context.sendBroadcast(intent);
				break;
			case NET_WIFI:
				intent = new Intent(ACTION_SHOW_NETWORK_WIFI);
				this.context.sendBroadcast(intent);
				break;
			default:
				break;
			}
		}
	}

	private void changeStatus(int flag) {
		CURRENT_STATUS = flag;
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				boolean flag_netConn = AndroidUtils
						.is_Network_Available(NetworkService.this);
				boolean flag_Wifi = AndroidUtils
						.is_Wifi(NetworkService.this);
				// The old value is read before it is overwritten so that a transition can be seen.
				// For example, WIFI (3) followed by a lost network gives NET_OFLINE (-1), which
				// differs, so the offline broadcast goes out. A second Wi-Fi check in a row sends
				// nothing.
				int currentStatus = CURRENT_STATUS;
				if (flag_netConn) {
					// NET_ONLINE is only an intermediate value: it is replaced before the
					// comparison, so it is never broadcast.
					changeStatus(NET_ONLINE);
					if (flag_Wifi) {
						changeStatus(NET_WIFI);
					} else {
						changeStatus(NET_3G);
					}
				} else {
					changeStatus(NET_OFLINE);
				}
				if (currentStatus != CURRENT_STATUS) {
					NetworkService.this.sendMessage(CURRENT_STATUS, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// CURRENT_STATUS is left unchanged here, so the next successful check is compared
				// against the status from before the failure.
				sendMessage(NET_OFLINE, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
	}

	/**
	 * Polling starts here: the first run is immediate (delay 0), and after that it runs every
	 * LOOP_TIME seconds. Timer(true) makes the thread a daemon.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind()");
		timerTask = new MyTimerTask();
		timer = new Timer(true);
		timer.schedule(timerTask, 0, LOOP_TIME * 1000);
		return serviceBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// No timer when the service was only started, never bound
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timerTask = null;
	}

	/**
	 * getService hands back the service object itself, which is usable only by clients bound in
	 * the same process.
	 */
	public class ServiceBinder extends Binder {
		NetworkService getService() {
			return NetworkService.this;
		}
	}

	/**
	 * MHandler reads only msg.what; the code and text in the bundle are attached but it does not
	 * use them.
	 */
	private void sendMessage(int code, String message) {
		final Message msg = new Message();
		final Bundle mBundle = new Bundle();
		msg.what = code;
		mBundle.putString("code", String.valueOf(code));
		mBundle.putString("msg", message);
		msg.setData(mBundle);
		myHandler.sendMessage(msg);
	}

	/**
	 * Wraps starting and binding the service. Call connect before disconnect; the callbacks arrive
	 * on the main thread.
	 */
	public static class Client {
		public static final String TAG = "NetWorkService.Client";
		private final Context mContext;
		private final Callback mCallback;
		private boolean mBound = false;
		private final ServiceConnection mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				Log.d(TAG, "Service Connected");
				// A connection that arrives after disconnect() has cleared mBound is ignored.
				if (mBound) {
					NetworkService networkService = NetworkService
							.getService(service);
					if (networkService != null) {
						mCallback.onConnected(networkService);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.d(TAG, "Service Disconnected");
				// mBound stays true here, so disconnect() will still unbind afterwards.
				mCallback.onDisconnected();
			}
		};

		private static Intent getServiceIntent(Context context) {
			return new Intent(context, NetworkService.class);
		}

		private static void startService(Context context) {
			context.startService(getServiceIntent(context));
		}

		private static void stopService(Context context) {
			context.stopService(getServiceIntent(context));
		}

		public Client(Context context, Callback callback) {
			if (context == null || callback == null) {
				throw new IllegalArgumentException(
						"Context and callback can't be null");
			}
			mContext = context;
			mCallback = callback;
		}

		@MainThread
		public interface Callback {
			void onConnected(NetworkService networkService);

			void onDisconnected();
		}

		/**
		 * The service is started as well as bound, so it keeps running after unbind until it is
		 * stopped. mBound holds what bindService returned, so a failed bind leaves it false and
		 * connect can be tried again.
		 */
		@MainThread
		public void connect() {
			if (mBound) {
				throw new IllegalStateException("already connected");
			}
			startService(mContext);
			mBound = mContext.bindService(
					getServiceIntent(mContext),
					mServiceConnection, BIND_AUTO_CREATE);
		}

		@MainThread
		public void disconnect() {
			if (mBound) {
				// The flag is cleared before unbinding so that a late onServiceConnected is
				// ignored; calling this again does nothing.
				mBound = false;
				mContext.unbindService(mServiceConnection);
			}
		}

		/**
		 * While a client is still bound with BIND_AUTO_CREATE, the stop does not destroy the
		 * service.
		 */
		public static void restartService(Context context) {
			stopService(context);
			startService(context);
		}
	}

}
