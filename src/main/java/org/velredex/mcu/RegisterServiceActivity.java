/*
 * Drives registration with the communication server through RegisterService. initData packs the
 * intent extras into an argument array for the client. initListener connects and registers a
 * high-priority receiver, and onStop and onRestart disconnect and reconnect. Helper wraps a
 * RegisterService.Client, keeps the bound service and forwards connect and disconnect events to
 * the activity. The receiver turns timeout and failure broadcasts into toasts and clears the
 * keep-screen-on flag for every action it gets.
 */
package org.velredex.mcu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.annotation.MainThread;
import android.view.WindowManager;

import org.velredex.mcu.service.RegisterService;
import org.videolan.libvlc.util.AndroidUtil;

public class RegisterServiceActivity extends BaseActivity implements RegisterService.Callback,RegisterService.Client.Callback{
	public static final String TAG = "MSP/RegisterServiceActivity";

	
	public static class Helper{  
		
		protected RegisterService mService;
        private Context mContext;
        private RegisterService.Client mClient;
        private final RegisterService.Client.Callback mActivityCallback;

        public Helper(Context context, RegisterService.Client.Callback callback) {
        	mContext = context;
        	mClient = new RegisterService.Client(mContext, mClientCallback);
            mActivityCallback = callback;
        }
        
    	private final RegisterService.Client.Callback mClientCallback = new RegisterService.Client.Callback() {
    		
    		@Override
            public void onConnected(RegisterService service) {
    			mService = service;
    			mActivityCallback.onConnected(service);
            }

            @Override
            public void onDisconnected() {
                mService = null;
                mActivityCallback.onDisconnected();
            }
    	};
    	
        @MainThread
        public void setArgs(String[] args) {
        	this.mClient.setArgs(args);
        }
    	
        @MainThread
        public void onStart() {
        	this.mClient.connect();
        }
        
        @MainThread
        public void onStop() {
        	// Runs the client callback directly, so mService is cleared and the activity is told
        	// at once, then unbinds.
        	mClientCallback.onDisconnected();
        	this.mClient.disconnect();
        }
        
        /**
         * Stores the new args for later connects and asks RegisterService.Client to restart the
         * service with them. It does not call onStart itself.
         */
        @MainThread
        public void restart(String[] args) {
            setArgs(args);
            RegisterService.Client.restartService(mContext, args);
        }
	}
	
	protected static final String ACTION_REGISTER_TIMEOUT = "register.timeout";
    protected static final String ACTION_REGISTER_FAILURE = "register.failure";
    protected static final String ACTION_REGISTER_SUCCESS = "register.success";
    
	private final Helper mHelper = new Helper(this, this);
	protected RegisterService mService;

    public Helper getHelper() {
    	return this.mHelper;
    }
    
	@Override
	protected void initView() {

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mHelper.onStop();
	}
	
	/**
	 * Coming back after onStop connects again, which restarts the registration with the same args.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mHelper.onStart();
	}
	
	@Override
	protected void initData() {
		
		String session = getIntent().getStringExtra("session");
		String ccsIp = getIntent().getStringExtra("ccsIp");
		String ccsPort = getIntent().getStringExtra("ccsPort");
		String userSn = getIntent().getStringExtra("userSn");
		
		// The order is fixed: session, ccsIp, ccsPort, userSn. A missing extra leaves a null slot.
		String[] args = new String[] {session,ccsIp,ccsPort,userSn};
		
		// BaseActivity calls initData before initListener, so the args are in place before the
		// first connect.
		mHelper.setArgs(args);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
		
			// Any action other than timeout and failure, including success, headset and
			// noisy-audio ones, only clears the keep-screen-on flag.
			if (action.equalsIgnoreCase(ACTION_REGISTER_TIMEOUT)) {
				showInfo("注册通信服务器超时!");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				if(action.equalsIgnoreCase(ACTION_REGISTER_FAILURE)){
					String code = intent.getStringExtra("code");
					String msg = intent.getStringExtra("msg");
					
					// Missing code or msg extras print as the text null, through Java string
					// concatenation.
					showInfo("注册通信服务器失败:" + code + "," + msg );
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}

		}
	};

	/**
	 * True only when AndroidUtil reports a release older than Froyo, so the call actions are added
	 * only on such devices.
	 */
	private static boolean readPhoneState() {
		return !AndroidUtil.isFroyoOrLater();
	}
	
	@Override
	protected void initListener() {
		
		// Connects before the receiver is registered; onRestart connects again after onStop.
		mHelper.onStart();
		
		IntentFilter filter = new IntentFilter();

        // The highest priority puts this receiver first among the receivers of an ordered
        // broadcast for these actions.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(ACTION_REGISTER_TIMEOUT);
        filter.addAction(ACTION_REGISTER_FAILURE);
        filter.addAction(ACTION_REGISTER_SUCCESS);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction("org.videolan.vlc.SleepIntent");
        if (readPhoneState()) {
            filter.addAction("org.videolan.vlc.IncomingCallIntent");
            filter.addAction("org.videolan.vlc.CallEndedIntent");
        }

        registerReceiver(mReceiver, filter);
	}

	@Override
	public void onConnected(RegisterService service) {
		mService = service;
	}

	@Override
	public void onDisconnected() {
		mService = null;
	}

	@Override
	public void update() {
		
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mHelper.onStop();
		
		unregisterReceiver(mReceiver);
	}
}
