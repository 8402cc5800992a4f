/*
 * Stand-in for the push SDK's cn.jpush.android.api.JPushInterface, which no registry serves. The
 * push service is not rebuilt: the screen hooks only log that they ran.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPushInterface";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}
}
