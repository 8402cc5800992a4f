/*
 * Stand-in for the VLC app's player screen, org.videolan.vlc.gui.video.VideoPlayerActivity, which
 * no registry serves. The player is not rebuilt: the screen shows the title and the stream URL it
 * was started with.
 */
package org.videolan.vlc.gui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class VideoPlayerActivity extends Activity {
	public static final String EXTRA_TITLE = "title";

	public static void start(Context context, Uri location, String title) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.setData(location);
		intent.putExtra(EXTRA_TITLE, title);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		setTitle(title);
		TextView view = new TextView(this);
		view.setText(title + "\n" + getIntent().getData());
		setContentView(view);
	}
}
