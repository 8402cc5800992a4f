package org.velredex.mcu.constant;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, stored under the package name.
 */
public class AppPreference {

	private final SharedPreferences mPreferences;

	public AppPreference(Context context) {
		mPreferences = context.getSharedPreferences(Constant.APP_PACKAGE, Context.MODE_PRIVATE);
	}
}
