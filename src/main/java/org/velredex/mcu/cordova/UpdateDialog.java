/*
 * The download thread never touches a view: it posts progress, completion or failure to a Handler
 * on the main looper, which moves the bar, dismisses the dialog, then opens the installer or shows
 * a toast. Cancel only raises a volatile flag that the copy loop checks before each read. The APK
 * path is fixed once in the constructor, so the writer and the installer always use the same file.
 */
package org.velredex.mcu.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks whether to update; on yes it downloads the APK into the app's storage with a progress bar,
 * then opens the package installer for it.
 */
public class UpdateDialog {

	/**
	 * Codes the download thread sends to mHandler; DOWN_ERROR, like any other code, falls to the
	 * default branch.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private final Activity mContext;
	private final String apkUrl;
	private final File apkFile;
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	/** Set when the download dialog is cancelled; the download then stops. */
	private volatile boolean interceptFlag = false;

	public UpdateDialog(Activity context, String apkUrl) {
		this.mContext = context;
		this.apkUrl = apkUrl;
		// The thread writes this same file and installApk shares it through the FileProvider; its
		// folder is only created just before writing.
		this.apkFile = new File(new File(context.getExternalFilesDir(null), "download"), "update.apk");
	}

	/**
	 * Bound to the main looper, so the bar and dialogs are changed on the UI thread whatever
	 * thread sends the message.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// arg1 is the percent the download loop worked out.
				mProgress.setProgress(msg.arg1);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			default:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请稍后再试.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle("软件版本更新")
				.setMessage("有最新的软件包，是否更新?")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private void showDownloadDialog() {
		// mProgress and downloadDialog are set before the thread starts, so the handler never
		// finds them null.
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		downloadDialog = new AlertDialog.Builder(mContext)
				.setTitle("软件版本更新")
				.setView(mProgress)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only raises the flag; the dialog closes itself and the thread stops
						// before its next read, leaving a partial file.
						interceptFlag = true;
					}
				})
				.show();
		new Thread(downApkRunnable).start();
	}

	private final Runnable downApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				// The length is -1 when the server sends none; the progress updates are then
				// skipped but the copy still runs.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				apkFile.getParentFile().mkdirs();
				OutputStream fos = new FileOutputStream(apkFile);
				try {
					int count = 0;
					byte[] buf = new byte[8192];
					// The flag is read before each read, so a cancel takes effect after the
					// current buffer; the loop also ends when read gives -1 at end of stream.
					for (int numread; !interceptFlag && (numread = is.read(buf)) > 0; ) {
						fos.write(buf, 0, numread);
						count += numread;
						// Example: 4096 bytes read of 8192 gives 4096 * 100 / 8192 = 50.
						if (length > 0) mHandler.obtainMessage(DOWN_UPDATE, count * 100 / length, 0).sendToTarget();
					}
				} finally {
					fos.close();
					is.close();
				}
				// A cancelled copy sends nothing, so neither the installer nor a toast follows a
				// cancel.
				if (!interceptFlag) mHandler.sendEmptyMessage(DOWN_OVER);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, for example getInputStream throwing on an error answer, reaches
				// the handler as an error.
				mHandler.sendEmptyMessage(DOWN_ERROR);
			}
		}
	};

	/** The installer gets a content URI from the app's FileProvider, as Android 7 and later require. */
	private void installApk() {
		// The authority must match a provider declared as the package name plus ".fileprovider",
		// or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI; the new-task flag lets it start
		// as its own task.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
