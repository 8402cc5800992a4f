/*
 * Keeps a SIP registration going. The start intent supplies the session, server IP, port and user
 * serial, and a timer builds a new SipRegister and calls register() two seconds later and then
 * every two minutes. The service is its own SipRegisterListener: each response or timeout becomes
 * a Handler message, and the Handler broadcasts a success, timeout or failure intent with the code
 * and status line. The nested Client passes the four arguments when it starts and binds the
 * service. Unbinding or destroying the service cancels the timer.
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

import org.velredex.mcu.constant.MessageCode;
import org.velredex.mcu.listener.SipRegisterListener;
import org.velredex.mcu.sip.SipRegister;

/**
 * 注册Service服务
 *
 */
public class RegisterService extends Service  implements SipRegisterListener {
	private static final String TAG = "MSP/RegisterService";
	private LocalBinder serviceBinder = new LocalBinder();
	private Timer timer;
	private TimerTask task;
	protected static final String ACTION_REGISTER_SUCCESS = "register.success";
	protected static final String ACTION_REGISTER_FAILURE = "register.failure";
	protected static final String ACTION_REGISTER_TIMEOUT = "register.timeout";
	/**
	 * startRegister sets these four fields; the timer task reads session, userSn and ccsIp again
	 * on every run.
	 */
	private String session;
	private String ccsIp;
	private String ccsPort;
	private String userSn;
	public RegisterService() { }

	public static RegisterService getService(IBinder binder) {
		RegisterService.LocalBinder serviceBinder = (RegisterService.LocalBinder) binder;
		return serviceBinder.getService();
	}

	/**
	 * Dispatches on msg.what. Any code other than the success and timeout cases, including ERR_500
	 * from a failed register(), goes to the failure broadcast.
	 */
	private static class MessageHandler extends Handler {
		public Context context;
		public MessageHandler(Context context) {
			this.context = context;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle mBundle;
			Intent intent;
			switch (msg.what) {
			case MessageCode.SIP_200:
				intent = new Intent(ACTION_REGISTER_SUCCESS);
				mBundle = msg.getData();
				intent.putExtra("code", MessageCode.SIP_200);
				intent.putExtra("msg", mBundle.getString("msg"));
				this.context.sendBroadcast(intent);
				break;
			case MessageCode.ERR_504:
				intent = new Intent(ACTION_REGISTER_TIMEOUT);
				mBundle = msg.getData();
				intent.putExtra("code", MessageCode.ERR_504);
				intent.putExtra("msg", mBundle.getString("msg"));
				this.context.sendBroadcast(intent);
				break;
			default:
				intent = new Intent(ACTION_REGISTER_FAILURE);
				mBundle = msg.getData();
				// The code extra is a String here but an int in the two cases above, so a receiver
				// has to read it with the matching type. For ERR_500 the bundle is empty, so both
				// code and msg are null.
				intent.putExtra("code", mBundle.getString("code"));
				intent.putExtra("msg",mBundle.getString("msg"));
				this.context.sendBroadcast(intent);
				break;
			}
		}
	}

	private final Handler mHandler = new MessageHandler(this);

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// onUnbind may already have released the timer
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		// A sticky restart after the process was killed delivers no intent, and so no args.
		if (intent != null) startRegister(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The previous schedule is cancelled first so that repeated start commands do not stack
	 * timers.
	 */
	private void releaseTask() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (task != null) {
				task = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startRegister(Intent intent) {
		session = intent.getStringExtra("session");
		ccsIp = intent.getStringExtra("ccsIp");
		ccsPort = intent.getStringExtra("ccsPort");
		userSn = intent.getStringExtra("userSn");
		final RegisterService inst = this;
		// A missing or non-numeric ccsPort throws NumberFormatException here, after the other
		// fields have been replaced. A task that is already running then uses the new values
		// together with the port it captured earlier.
		final int destPort = Integer.valueOf(ccsPort);
		releaseTask();
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// A new SipRegister is built on every run; the result comes back through this
				// service's listener methods.
				SipRegister sr = new SipRegister(session, userSn, ccsIp, destPort,
						inst);
				try {
					sr.register();
				} catch (Exception e) {
					e.printStackTrace();
					final Message msg = new Message();
					// No bundle is attached, so the handler's default case broadcasts a null code
					// string and a null msg.
					msg.what = MessageCode.ERR_500;
					mHandler.sendMessage(msg);
				}
			}
		};
		// The first attempt runs after 2000 ms, then again every 120000 ms with fixed delay, on a
		// non-daemon timer thread.
		timer.schedule(task, 2000L, 120000L);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind()");
		return serviceBinder;
	}

	/**
	 * Cancelling here stops re-registration when clients unbind, even though the started service
	 * itself keeps running.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind()");
		timer.cancel();
		timer = null;
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		RegisterService getService() {
			return RegisterService.this;
		}
	}

	/**
	 * The status code becomes msg.what, so for example a 403 falls to the default case and is
	 * broadcast as a failure with code "403". A null resp broadcasts nothing.
	 */
	@Override
	public void onRegistrationFailureResponse(SipRegister sr, org.zoolu.sip.message.Message resp) {
		Log.i(TAG, "onRegistrationFailureResponse()");
		if (resp != null) {
			int code = resp.getStatusLine().getCode();
			Log.i(TAG, String.valueOf(code));
			Log.i(TAG, resp.getFirstLine());
			sendMessage(code, resp.getFirstLine());
		}
	}

	@Override
	public void onRegistrationProvisionalResponse(SipRegister sr, org.zoolu.sip.message.Message resp) {
		Log.i(TAG, "onRegistrationProvisionalResponse()");
		if (resp != null) {
			Log.i(TAG, resp.getStatusLine().getCode() + "");
			Log.i(TAG, resp.getFirstLine());
		}
	}

	/**
	 * Unless the code equals MessageCode.SIP_200, a success response falls to the handler's
	 * default case and is broadcast as a failure.
	 */
	@Override
	public void onRegistrationSuccessResponse(SipRegister sr, org.zoolu.sip.message.Message resp) {
		Log.i(TAG, "onRegistrationSuccessResponse()");
		if (resp != null) {
			int code = resp.getStatusLine().getCode();
			Log.i(TAG, String.valueOf(code));
			Log.i(TAG, resp.getFirstLine());
			sendMessage(code, resp.getFirstLine());
		}
	}

	@Override
	public void onRegistrationTimeout(SipRegister sr) {
		Log.i(TAG, "onRegistrationTimeout()");
		// This reaches the ERR_504 case, which broadcasts the timeout action with a null msg.
		sendMessage(MessageCode.ERR_504, null);
	}

	/**
	 * The code is copied into the bundle as text because the handler's default case reads it from
	 * there.
	 */
	private void sendMessage(int code, String message) {
		final Message msg = new Message();
		final Bundle mBundle = new Bundle();
		msg.what = code;
		mBundle.putString("code", String.valueOf(code));
		mBundle.putString("msg", message);
		msg.setData(mBundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * setArgs must be called before connect with four entries in this order: session, ccsIp,
	 * ccsPort, userSn. A null array throws NullPointerException and a shorter one throws
	 * ArrayIndexOutOfBoundsException in getServiceIntent.
	 */
	public static class Client {
		public static final String TAG = "Register.Client";
		private final Context mContext;
		private final Callback mCallback;
		private String[] mArgs;
		private boolean mBound = false;
		private final ServiceConnection mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// A connection that arrives after disconnect() has cleared mBound is ignored.
				if (mBound) {
					RegisterService registerService = RegisterService.getService(service);
					if (registerService != null) {
						mCallback.onConnected(registerService);
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				mCallback.onDisconnected();
			}
		};

		private static Intent getServiceIntent(Context context, String[] args) {
			Intent service = new Intent(context, RegisterService.class);
			service.putExtra("session", args[0]);
			service.putExtra("ccsIp", args[1]);
			service.putExtra("ccsPort", args[2]);
			service.putExtra("userSn", args[3]);
			return service;
		}

		private static void startService(Context context, String[] args) {
			context.startService(getServiceIntent(context, args));
		}

		private static void stopService(Context context, String[] args) {
			context.stopService(getServiceIntent(context, args));
		}

		public Client(Context context, Callback callback) {
			if (context == null || callback == null) {
				throw new IllegalArgumentException("Context and callback can't be null");
			}
			mContext = context;
			mCallback = callback;
		}

		@MainThread public interface Callback {
			void onConnected(RegisterService regService);
			void onDisconnected();
		}

		@MainThread
		public void setArgs(String[] args) {
			mArgs = args;
		}

		/**
		 * The start command delivers the arguments and begins registration; the bind intent
		 * carries them too, but onBind does not read them.
		 */
		@MainThread public void connect() {
			if (mBound) {
				throw new IllegalStateException("already connected");
			}
			startService(mContext, mArgs);
			mBound = mContext.bindService(getServiceIntent(mContext, mArgs), mServiceConnection, BIND_AUTO_CREATE);
		}

		@MainThread public void disconnect() {
			if (mBound) {
				// When the last client unbinds, onUnbind runs and cancels the registration timer.
				mBound = false;
				mContext.unbindService(mServiceConnection);
			}
		}

		/**
		 * If no client is bound, the stop destroys the service and the new start registers again
		 * with the given arguments.
		 */
		public static void restartService(Context context, String[] args) {
			stopService(context, args);
			startService(context, args);
		}
	}

	public interface Callback {
		void stop();

		void update();
	}

}
