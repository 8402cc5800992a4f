package org.velredex.mcu.assist;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download {

	/**
	 * Opens the image at the url; an answer other than 200 throws.
	 */
	public static InputStream getImageStream(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
		}
		return conn.getInputStream();
	}

	/**
	 * Saves the bitmap as a JPEG of that name in the device's pictures folder.
	 */
	public static void saveFile(Bitmap bm, String fileName) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, fileName);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}
}
