/*
 * Plays one video full screen. onCreate closes at once when the url extra is missing or empty, or
 * when Wi-Fi-only video is set and Wi-Fi is down. Otherwise it builds a black frame with a centred
 * VideoView and media controls and starts streaming.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;

/** Full-screen player for the video at extra "url"; over mobile data only when "videos only on Wi-Fi" is off. */
public class shipinActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String url = getIntent().getStringExtra("url");
		if (url == null || url.length() == 0)
		{
			finish();
			return;
		}
		if (MyUtil.getBooleanPreferences(this, "vidMode3G") && !MyGlobal.wifiConnected())	// "videos only on Wi-Fi", as pictures
		{
			Toast.makeText(this, R.string.me_shipin_wifi, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		VideoView videoView = new VideoView(this);
		// WRAP_CONTENT with CENTER keeps the video at its own aspect ratio, letterboxed on black.
		root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);

		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		// Any playback error shows a toast and closes the screen; returning true stops VideoView
		// from showing its own error dialog.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Toast.makeText(shipinActivity.this, R.string.chatvid_play_failed, Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(url));
		// start can be called right after setVideoURI, because VideoView begins playback once the
		// stream is prepared.
		videoView.start();
	}
}
