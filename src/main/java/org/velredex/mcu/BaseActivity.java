/*
 * Base for the app's plain activities. onCreate builds the shared preference wrapper, a reusable
 * launch Intent and a self reference, then calls the three init hooks in a fixed order. Subclasses
 * fill in those hooks. The helpers below show a centred short toast and start other activities
 * through the one shared Intent.
 */
package org.velredex.mcu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import org.velredex.mcu.constant.AppPreference;

public abstract class BaseActivity extends Activity {
	
	protected static final int SHOW = 1;
	protected static final int HIDE = 0;
    protected AppPreference mPref;
    protected Activity activity;
    protected Toast mToast;
    /**
     * One Intent is reused by every launch helper. putExtras merges into it, so extras from an
     * earlier bundle stay on later launches unless they are overwritten.
     */
    protected Intent startIntent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPref = new AppPreference(this);
        startIntent = new Intent();
        activity = this;
        
        // The hooks run after the fields above are set, so subclasses may use mPref, activity and
        // startIntent inside them. Views made in initView exist before initData and initListener
        // run.
        initView();
        initData();
        initListener();
    }

    protected abstract void initView();
    protected abstract void initData();
    protected abstract void initListener();
    

    protected void showInfo(String text) {
        // One Toast is kept and reused, so a second call changes the text of the same toast
        // instead of building another. Gravity is set only when the toast is first made.
        if (mToast == null) {
            mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
        	mToast.setText(text);
        	mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    protected void showInfo(int text) {
        if (mToast == null) {
            mToast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
        	mToast.setText(text);
        	mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    public void startActivity(Class<?> cls) {
    	startIntent.setClass(activity, cls);
    	startActivity(startIntent);
    }
    
    public void startActivity(Class<?> cls, boolean isClose) {
    	startIntent.setClass(activity, cls);
    	startActivity(startIntent);
    	// Finishing after the launch takes this activity off the back stack.
    	if(isClose){
    		activity.finish();
    	}
    }
    
    /**
     * Launches whatever class and extras the shared Intent last held. Without an earlier setClass,
     * the Intent names no component.
     */
    public void startActivityForResult(int requestCode) {
    	super.startActivityForResult(startIntent, requestCode);
    }

    public void startActivityForResult(int requestCode,Class<?> cls) {
    	startIntent.setClass(activity, cls);
    	super.startActivityForResult(startIntent, requestCode);
    }

    public void startActivityForResult(int requestCode,Class<?> cls, boolean isClose) {
    	startIntent.setClass(activity, cls);
    	super.startActivityForResult(startIntent, requestCode);
    	if(isClose){
    		activity.finish();
    	}
    }

    public void startActivityForResult(int requestCode,Class<?> cls, Bundle bundle) {
    	startIntent.setClass(activity, cls);
    	startIntent.putExtras(bundle);
    	super.startActivityForResult(startIntent, requestCode);
    }
    
    public void startActivity(Class<?> cls, Bundle bundle , boolean isClose) {
    	startIntent.setClass(activity, cls);
    	startIntent.putExtras(bundle);
    	startActivity(startIntent);
    	if(isClose){
    		activity.finish();
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
}
