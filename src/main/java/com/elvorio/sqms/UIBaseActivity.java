/*
 * Common base for screens. In onCreate it keeps the MyGlobal application object and this context,
 * and prebuilds the image-loader option sets the subclasses use. It also offers a single progress
 * dialog, a waiting overlay that is found lazily in the layout, and a thread flag guarded by a
 * lock. Subclasses must call super.onCreate before they touch myglobal or any options. onDestroy
 * dismisses a dialog that is still open.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.selrivo.MyGlobal;

public abstract class UIBaseActivity extends Activity implements View.OnClickListener
{
	protected MyGlobal myglobal;
	protected Context mContext;
	protected Context mContext2;

	protected RelativeLayout waitingBox;
	private ProgressDialog prog = null;

	public ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions optionsPortrait, optionsBanner, optionsIcon, optionsFile, optionsNoCache,
			optionsRoundPortrait, optionsRound200Portrait, optionsPengyouquanBanner;
	public DisplayImageOptions optionsNone;

	/**
	 * Read and written only under lock_thread_flag, so the UI thread and background threads see
	 * the latest value.
	 */
	private boolean thread_flag = false;
	private final Object lock_thread_flag = new Object();

	protected void setThread_flag(boolean value)
	{
		synchronized (lock_thread_flag)
		{
			this.thread_flag = value;
		}
	}
	protected boolean getThread_flag()
	{
		synchronized (lock_thread_flag)
		{
			return this.thread_flag;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myglobal = (MyGlobal)getApplicationContext();
		mContext = this;
		mContext2 = this;

		// Corner radius of 5 dp in pixels; at density 2.0 that is 10 px, while the 200 below is in
		// raw pixels.
		int round = (int) (5 * getResources().getDisplayMetrics().density);
		optionsPortrait = buildOptions(R.drawable.default_icon, true, null);
		optionsRoundPortrait = buildOptions(R.drawable.default_icon, true, new RoundedBitmapDisplayer(round));
		optionsRound200Portrait = buildOptions(R.drawable.default_icon, true, new RoundedBitmapDisplayer(200));
		optionsIcon = buildOptions(R.drawable.default_icon, true, null);
		// An icon of 0 means no placeholder image for loading, empty or failed loads.
		optionsBanner = buildOptions(0, true, null);
		optionsFile = buildOptions(0, true, null);
		optionsPengyouquanBanner = buildOptions(0, true, null);
		optionsNone = buildOptions(0, true, null);
		// This is the only set that skips both the memory cache and the disc cache.
		optionsNoCache = buildOptions(0, false, null);
	}

	private DisplayImageOptions buildOptions(int icon, boolean cache, BitmapDisplayer displayer)
	{
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
			.cacheInMemory(cache)
			.cacheOnDisc(cache)
			.considerExifParams(true);
		if (icon != 0)
		{
			b.showImageOnLoading(icon).showImageForEmptyUri(icon).showImageOnFail(icon);
		}
		if (displayer != null)
		{
			b.displayer(displayer);
		}
		return b.build();
	}

	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions opt, int mode)
	{
		showImageByLoader(url, iv, opt, mode, null);
	}

	// mode 0 (lists) obeys the Wi-Fi-only picture setting and then shows only cached images; mode 1 always loads.
	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions opt, int mode, ImageLoadingListener listener)
	{
		// Trace: in mode 0, with the Wi-Fi-only setting on and no Wi-Fi, a URL that is not in the
		// disc cache becomes null, so the loader shows the empty-URI image of opt, for example
		// default_icon with optionsPortrait. Images already cached still appear.
		if (mode == 0 && MyGlobal.picOnlyOnWifi() && !MyGlobal.wifiConnected() && url != null && !imageLoader.getDiscCache().get(url).exists())
		{
			url = null;
		}
		imageLoader.displayImage(url, iv, opt, listener);
	}

	protected void shortToast(Context ctx, String msg)
	{
		// A null ctx falls back to this activity.
		Toast.makeText(ctx != null ? ctx : this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showProgDlg(boolean cancelable)
	{
		// Does nothing if the activity is finishing or a dialog is already showing, so calls never
		// stack dialogs.
		if (isFinishing() || (prog != null && prog.isShowing()))
		{
			return;
		}
		prog = ProgressDialog.show(this, null, getString(R.string.msg_base_wait), true, cancelable);
	}

	protected void hideProgDlg()
	{
		// Dismiss errors are swallowed, and prog is cleared anyway, so the next showProgDlg
		// creates a new dialog.
		try
		{
			if (prog != null && prog.isShowing())
			{
				prog.dismiss();
			}
		} catch (Exception e)
		{
		}
		prog = null;
	}

	protected void showWaitingView()
	{
		if (findWaitingBox())
		{
			waitingBox.bringToFront();
			waitingBox.setVisibility(View.VISIBLE);
		}
	}

	protected void hideWaitingView()
	{
		if (findWaitingBox())
		{
			waitingBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the view up until it is found and then keeps it. If the layout has no
	 * section_progress, or that view is not a RelativeLayout, this returns false and show/hide do
	 * nothing.
	 */
	private boolean findWaitingBox()
	{
		if (waitingBox == null)
		{
			View v = findViewById(R.id.section_progress);
			if (v instanceof RelativeLayout)
			{
				waitingBox = (RelativeLayout) v;
			}
		}
		return waitingBox != null;
	}

	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed before super.onDestroy, while its window still exists.
		hideProgDlg();
		super.onDestroy();
	}
}
