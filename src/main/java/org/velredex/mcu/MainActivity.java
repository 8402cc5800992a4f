/*
 * Hosts the Cordova web UI. onCreate loads the launch URL, touches the SIP provider singleton,
 * binds to the network service through Helper and asks for storage permission. Helper wraps a
 * NetworkService.Client, keeps the bound service and forwards connect and disconnect events to the
 * activity, which keeps its own reference. While resumed, a receiver listens for the app's
 * network-state broadcasts and shows a centred toast for each. onDestroy stops the helper and
 * unregisters the receiver.
 */
package org.velredex.mcu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import org.apache.cordova.CordovaActivity;
import org.velredex.mcu.service.NetworkService;
import org.velredex.mcu.sip.MjSipProvider;
import org.videolan.vlc.VLCApplication;

public class MainActivity extends CordovaActivity implements NetworkService.Client.Callback {

	private final static String TAG = "MSP/MainActivity";

	private Toast mToast;
	/**
	 * Built during field initialisation, with this activity as both Context and callback, before
	 * onCreate runs. Here it only creates the client; connecting happens in onStart.
	 */
	private final Helper mHelper = new Helper(this, this);
	protected NetworkService mService;
	
	public static class Helper {
        protected NetworkService mService;
        
        private NetworkService.Client mClient;
        private final NetworkService.Client.Callback mActivityCallback;
        
        private Helper(Context context, NetworkService.Client.Callback callback) {

        	 // Java runs every field initialiser before a constructor body, so mClientCallback
        	 // below is already set when it is handed to the client.
        	 mClient = new NetworkService.Client(context, mClientCallback);
             mActivityCallback = callback;
        }
        
    	private final NetworkService.Client.Callback mClientCallback = new NetworkService.Client.Callback() {

    		@Override
            public void onConnected(NetworkService service) {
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
        public void onStart() {
        	this.mClient.connect();
        }
        
        @MainThread
        public void onStop() {
        	// Calling the callback directly clears mService and notifies the activity at once,
        	// without waiting for the client to report the disconnect.
        	mClientCallback.onDisconnected();
        	this.mClient.disconnect();
        }
	}
	
    protected static final String ACTION_SHOW_NETWORK_3G = "org.velredex.mcu.gui.NETWORK.3G";
    protected static final String ACTION_SHOW_NETWORK_WIFI = "org.velredex.mcu.gui.NETWORK.WIFI";
    protected static final String ACTION_SHOW_NETWORK_OFFLINE = "org.velredex.mcu.gui.NETWORK.OFFLINE";

	private final BroadcastReceiver netReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			// The offline and Wi-Fi actions are matched by name, ignoring case. Any other action
			// the filter admits, which here is only the 3G one, falls to the carrier-network
			// branch. Each branch also clears the keep-screen-on flag.
			if (action.equalsIgnoreCase(ACTION_SHOW_NETWORK_OFFLINE)) {
				showInfo("当前无网络连接!");
				// disable when network offline
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				if(action.equalsIgnoreCase(ACTION_SHOW_NETWORK_WIFI)){
					showInfo("当前是WIFI网络!");
					//when network online
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					showInfo("当前是运营商网络!");
					//when network online
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}

		}

	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        super.loadUrl(launchUrl);
        MjSipProvider.getInstance(null, 0);

		mHelper.onStart();
        VLCApplication.verifyStoragePermissions(this);
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        // Registered on every resume. The filter takes only the three network actions declared
        // above.
        registerReceiver();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        JPushInterface.onPause(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
		mHelper.onStop();
        unregisterReceiver(netReceiver); 
    }
    
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SHOW_NETWORK_3G);
        filter.addAction(ACTION_SHOW_NETWORK_WIFI);
        filter.addAction(ACTION_SHOW_NETWORK_OFFLINE);
        registerReceiver(netReceiver, filter);
    }

	@Override
	public void onConnected(NetworkService service) {
		mService = service;
	}

	@Override
	public void onDisconnected() {
		mService = null;
	}
	
	protected void showInfo(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
        	mToast.setText(text);
        	mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
}
