/*
 * Stand-in for the VLC app's org.videolan.vlc.VLCApplication, which no registry serves: the
 * application object, the storage permission request and the app's storage folders.
 */
package org.videolan.vlc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class VLCApplication extends Application {
	private static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final int REQUEST_EXTERNAL_STORAGE = 1;

	private static VLCApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** Asks for storage permission when it is not granted yet. */
	public static void verifyStoragePermissions(Activity activity) {
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}

	/** The folder of that name in the app's storage, made when missing. */
	public static String getPath(String name) {
		File dir = new File(instance.getFilesDir(), name);
		dir.mkdirs();
		return dir.getPath();
	}
}
