/*
 * Static helpers that read device and app facts from Android and hold no state. Both version
 * methods share one PackageManager lookup of this app's own package. Both network checks share one
 * ConnectivityManager lookup of the active network.
 */
package org.velredex.mcu.assist;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class AndroidUtils {

	/**
	 * The device's ANDROID_ID, which stays the same for this device and app signer.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Maker, model and Android version, e.g. "Google Pixel 7, Android 14 (API 34)".
	 */
	public static String getDeviceInfo(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * Flags 0 asks for no extra package data; a NameNotFoundException passes on to the version
	 * methods' callers.
	 */
	private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * The version name with the version code in brackets, e.g. "1.7.4(33308)".
	 */
	public static String getVersionNameAndCode(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo info = getPackageInfo(context);
		return info.versionName + "(" + info.versionCode + ")";
	}

	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return getPackageInfo(context).versionCode;
	}

	public static boolean is_Network_Available(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A null active network counts as unavailable instead of throwing.
		return info != null && info.isConnected();
	}

	public static boolean is_Wifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the network type is checked, not whether it is connected, so a Wi-Fi network that
		// is still connecting gives true.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active; both callers test for that.
		return manager.getActiveNetworkInfo();
	}
}
