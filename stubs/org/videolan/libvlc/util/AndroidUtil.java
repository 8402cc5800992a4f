/*
 * Stand-in for libvlc's org.videolan.libvlc.util.AndroidUtil: the served libvlc has no
 * isFroyoOrLater().
 */
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {
	public static boolean isFroyoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
