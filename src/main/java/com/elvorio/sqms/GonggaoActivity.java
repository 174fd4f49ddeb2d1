/*
 * A full-screen notice shown before the main screen. It loads an image from a local file and shows
 * a skip label that counts down from 5 seconds. When the count reaches zero, or when the user taps
 * skip or presses back, it goes to the main screen. Tapping the image opens a web page at the link
 * stored with the notice. A self-reposting Runnable on a Handler drives the countdown, and
 * onDestroy removes it.
 */
package com.elvorio.sqms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GonggaoActivity extends MyBaseActivity2 {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = null;
	private TextView tvTiaoguo;
	private String m_strLinkUrl = "";
	/**
	 * The number of seconds left. It drops by one on each tick of the runnable.
	 */
	private int nCount = 5;
	private Handler handler = new Handler();	//控制倒计时动作
	/**
	 * The runnable reposts itself every 1000 ms, so it keeps ticking until onDestroy removes it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			countTimer();
			handler.postDelayed(this, 1000);
		}
	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gonggao);

		// Memory and disc caching are off, so the image is decoded fresh from its file each time.
		// The EXIF setting turns rotated photos upright.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisc(false)
				.considerExifParams(true)
				.build();

		//UI
		initView();
		// This must come after initView, which assigns tvTiaoguo.
		setTimer();
		setImg();
		setLinkUrl();
		// The first tick is delayed by a full second, so the label shows the starting count for
		// one second.
		handler.postDelayed(runnable, 1000);
	}
	@Override
	protected void onDestroy() {
		try {
			// Without this call, the reposting runnable would keep firing after the activity is
			// gone.
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	//========================================基本动作

	private void initView() {
		tvTiaoguo = (TextView) findViewById(R.id.tvTiaoguo);
		tvTiaoguo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goMainActivity();
			}
		});
		findViewById(R.id.ivImg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goWebActivity();
			}
		});
		
	}

	//get LinkImg url
	private void setLinkUrl(){
		try {
			String strInfo = UtilsMe.getGonggaoInfoJArr(this);
			// If parsing fails, m_strLinkUrl stays empty and the web page is opened with an empty
			// URL.
			m_strLinkUrl = JSONObject.parseObject(strInfo).getString("linkPath");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {

	}
	
	@Override
	public void onBackPressed() {
		goMainActivity();
	}
	private void goMainActivity() {
		// A new MainActivity is started only when none exists. Otherwise finish() alone returns to
		// the one already running.
		if (myglobal.mainActivity == null) {
			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);
		}
		finish();
	}

	private void goWebActivity() {
		// The web page starts after the main screen, so it opens on top of it, and going back from
		// it lands on the main screen.
		goMainActivity();
		Intent it = new Intent(this, webviewActivity.class);
		it.putExtra("page_url", m_strLinkUrl);
		it.putExtra("hideFunc", true);
		startActivity(it);
	}

	private void setTimer() {
		// The label is the localized skip text followed by the count and an "s", so it goes from
		// 5s down to 1s.
		tvTiaoguo.setText(String.format("%s%ds",getString(R.string.label_tiaoguo), nCount));
	}

	private void setImg(){
		ImageView ivImg = (ImageView) findViewById(R.id.ivImg);
		imageLoader.displayImage("file://" + UtilsMe.getGonggaoFilePath(false), ivImg, options, null);
	}

	//管理timer
	@SuppressLint("NewApi")
	private void countTimer() {
		// Starting from 5, the fifth tick brings the count to 0, about five seconds after
		// onCreate, and goes to the main screen. isDestroyed needs a newer API level, which the
		// NewApi suppression silences. The check keeps a late tick from acting on a destroyed
		// activity.
		nCount--;
		if (nCount == 0) {
			if (!isDestroyed()) {
				goMainActivity();
			}
		} else {
			setTimer();
		}
	}
	
}
