/*
 * Requests a live video stream for one device over SIP and hands its URL to the player.
 * super.onCreate shows the layout and starts the spinner through the BaseActivity hooks. Then the
 * session, server and device extras are read and a SipInvite is sent. The invite's callbacks
 * update the status text. An accepted call whose body parses to CMS_OK opens VideoPlayerActivity
 * and finishes; refusal, timeout or any other code shows the error and finishes after two seconds
 * through mHandler and goTo.
 */
package org.velredex.mcu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import org.velredex.mcu.constant.MessageCode;
import org.velredex.mcu.listener.SipInviteListener;
import org.velredex.mcu.response.RealPlayResponse;
import org.velredex.mcu.sip.SipInvite;
import org.velredex.mcu.transformer.DeviceTransformer;
import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.zoolu.sip.message.Message;

public class TransferActivity extends BaseActivity implements SipInviteListener{
	
	private static final String TAG = "MSP/TransferActivity";
	
	private String session;
	private String ccsIp;
	private String ccsPort;
	private String userSn;
	private String devSn;
	private String devName;
	
	private ImageView transferImg;
	private TextView transferTxt;
	
	/**
	 * The stream code passed to every invite; this class never changes it.
	 */
	private String streamCode = "1";
	
	@Override
	protected void initView() {
		setContentView(R.layout.transfer);
		
		transferImg = findViewById(R.id.transfer_overlay_loading);
		transferTxt = findViewById(R.id.transfer_overlay_info);
	}

	@Override
	protected void initData() {
		startLoading();
	}

	@Override
	protected void initListener() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs initView and initData first, so the spinner and text views exist before any
		// printMsg call.
		super.onCreate(savedInstanceState);
		
		session = getIntent().getStringExtra("session");
		ccsIp = getIntent().getStringExtra("ccsIp");
		ccsPort = getIntent().getStringExtra("ccsPort");
		userSn = getIntent().getStringExtra("userSn");
		devSn = getIntent().getStringExtra("devSn");
		devName = getIntent().getStringExtra("devName");
		
		try
        {
			printMsg("视频请求发送中...");
			
			// Integer.valueOf throws NumberFormatException for a null or non-numeric port. That
			// lands in the catch, which ends the screen after 2000 ms.
			int destPort = Integer.valueOf(ccsPort);
			
			SipInvite call = new SipInvite(session, userSn, devSn, ccsIp, destPort, streamCode, this);
			
			call.invite();
			
        } catch (Exception e)
        {
        	e.printStackTrace();
        	
			Log.i(TAG, "Exception");

			printMsg("视频请求发送失败");
			mHandler.postDelayed(goTo, 2000);
        }        
	}
	
	@Override
	public void onCallProgress(SipInvite call, Message resp) {
		
		Log.i(TAG, "onCallProgress");
		printMsg("设备连接中，请稍候...");
	}

	@Override
	public void onCallRinging(SipInvite call, Message resp) {
		
		Log.i(TAG, "onCallRinging");
		printMsg("设备连接中，请稍候...");
	}

	@Override
	public void onCallRedirected(SipInvite call, String newdest,
			Vector<?> contact_list, Message resp) {
		Log.i(TAG, "onCallRedirected");
		printMsg("设备连接中，请稍候...");
	}

	@Override
	public void onCallAccepted(SipInvite call, String sdp, Message resp) {
		
		Log.i(TAG, "onCallAccepted");
		
		// The response body is parsed into a code and a URL. Only a code equal to
		// MessageCode.CMS_OK starts playback.
		RealPlayResponse result =  DeviceTransformer.getRealPlayInfo(resp.getBody());
		
		if(result.getCode().equals(MessageCode.CMS_OK)){
			VideoPlayerActivity.start(this, Uri.parse(result.getUrl()), devName);
        	finish();
		} else {
			printMsg("视频请求失败(err:[" + result.getCode() + "])");
			// mHandler is null after onDestroy, so a SIP callback that arrives later posts
			// nothing.
			if (mHandler != null) mHandler.postDelayed(goTo, 2000);
		}
	}

	@Override
	public void onCallRefused(SipInvite call, String reason, Message resp) {
		
		Log.i(TAG, "onCallRefused");
		
		// The status code comes from the SIP response's status line and is shown with the reason
		// text.
		int code = resp.getStatusLine().getCode();
		
		if (mHandler != null) mHandler.postDelayed(goTo, 2000);
		printMsg("视频请求失败" + "(err:[" + code + "],msg:[" + reason + "])");
		Log.i(TAG, String.valueOf(this.mHandler==null));
		
	}

	@Override
	public void onCallConfirmed(SipInvite call, String sdp, Message ack) {
		
		Log.i(TAG, "onCallConfirmed");
	}

	@Override
	public void onCallTimeout(SipInvite call) {
		
		Log.i(TAG, "onCallConfirmed");
		
		printMsg("视频请求响应超时");
		if (mHandler != null) mHandler.postDelayed(goTo, 2000);
	}
	
	private void startLoading(){
    		transferImg.setVisibility(View.VISIBLE);
            AnimationSet anim = new AnimationSet(true);
            
            // A pivot at half the view's own width and height spins the image about its centre.
            // Each turn takes 800 ms, slows toward its end and repeats until cleared.
            RotateAnimation rotate = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                    .5f);
            rotate.setDuration(800);
            rotate.setInterpolator(new DecelerateInterpolator());
            rotate.setRepeatCount(RotateAnimation.INFINITE);
            anim.addAnimation(rotate);

            transferImg.startAnimation(anim);
	}
	
	private void stopLoading(){
			transferImg.setVisibility(View.INVISIBLE); // or GONE
			transferImg.clearAnimation();
	}
	
	private void printMsg(final String msg){
		// SIP callbacks arrive on the stack's thread; the view is touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				transferTxt.setText(msg);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending goTo keeps a delayed finish from running after destroy.
		mHandler.removeCallbacks(goTo);
		mHandler = null;
	}
	
	/**
	 * Created during construction on the main thread, so posted runnables run on the main thread's
	 * looper.
	 */
	Handler mHandler = new Handler();

	Runnable goTo = new Runnable()
    {

		@Override
		public void run() {
			Log.i(TAG, "finish");
			
			finish();
		}
    };
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		  new AlertDialog.Builder(this)
		  	.setTitle("温馨提示")
		  	.setMessage("视频正在连接中，确定中止请求么?")
		  	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
		  		@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming stops the spinner and finishes after 300 ms. Cancelling only
					// closes the dialog.
					stopLoading();
					mHandler.postDelayed(goTo, 300);
				}
			})
			.setNegativeButton("取消", null)
		  	.show();
	  }
	  return false;
	}

}
