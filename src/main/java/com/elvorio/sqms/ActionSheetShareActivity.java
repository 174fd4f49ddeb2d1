/*
 * Wires eight fixed buttons from the layout by pairing ITEM_IDS with ITEM_ACTIONS index for index.
 * Each action constant is stored as the view's Integer tag, so onClick returns that tag as
 * "selected". The untagged root and Cancel cancel instead. Only the refresh button depends on the
 * caller, through "IT_KEY_FROME_TYPE".
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

// Bottom share sheet: returns RESULT_OK with int "selected" = one of the action constants.
public class ActionSheetShareActivity extends Activity implements View.OnClickListener {

	public static final int WECHAT = 1;
	public static final int WECHAT_MOMENT = 2;
	public static final int SINA = 3;
	public static final int QQ = 4;
	public static final int QZONE = 5;
	public static final int BROWSER = 6;
	public static final int COPYLINK = 7;
	public static final int REFRESH = 8;

	public static final int FROM_TYPE_WEBVIEW = 1;
	public static final int FROM_TYPE_QRCORD = 2;

	/**
	 * Both arrays must keep the same length and order: the view ITEM_IDS[i] gets ITEM_ACTIONS[i]
	 * as its tag, so tvShareQq at index 3 answers QQ = 4.
	 */
	private static final int[] ITEM_IDS = { R.id.tvShareWechat, R.id.tvShareMoments, R.id.tvShareSina, R.id.tvShareQq,
			R.id.tvShareQzone, R.id.tvShareBrowser, R.id.tvShareCopyLink, R.id.tvShareRefresh };
	private static final int[] ITEM_ACTIONS = { WECHAT, WECHAT_MOMENT, SINA, QQ, QZONE, BROWSER, COPYLINK, REFRESH };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_sheet_share);

		for (int i = 0; i < ITEM_IDS.length; i++) {
			View v = findViewById(ITEM_IDS[i]);
			v.setTag(ITEM_ACTIONS[i]);
			v.setOnClickListener(this);
		}
		// A caller that sends no type counts as FROM_TYPE_WEBVIEW, so the refresh button stays
		// visible; only FROM_TYPE_QRCORD removes it.
		if (getIntent().getIntExtra("IT_KEY_FROME_TYPE", FROM_TYPE_WEBVIEW) == FROM_TYPE_QRCORD) {
			findViewById(R.id.tvShareRefresh).setVisibility(View.GONE);
		}
		findViewById(R.id.reShareRoot).setOnClickListener(this);
		findViewById(R.id.tvShareCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// setTag boxes each int into an Integer, so only the eight share views pass this test.
		if (v.getTag() instanceof Integer) {
			Intent data = new Intent();
			data.putExtra("selected", (Integer) v.getTag());
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
