/*
 * Shows the signed-in user's name, phone and portrait from myglobal.user and routes taps to three
 * actions: closing the screen, opening the password screen, or showing a confirm dialog that logs
 * out. Logout sets the shared thread flag and posts request 51 with the token and install id. The
 * handler then clears the flag, hides the wait view and runs MyUtil.processLogout.
 */
package com.elvorio.sqms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

// the signed-in account: change password (setPassActivity), log out (logoutUser)
public class accountActivity extends MyBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.me_zhanghao_guanli);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnLogout).setOnClickListener(this);
		findViewById(R.id.llSetPass).setOnClickListener(this);
		((TextView) findViewById(R.id.tvName)).setText(myglobal.user.getUserName());
		((TextView) findViewById(R.id.tvPhone)).setText(myglobal.user.getSecurity() == 1 ? MyUtil.getEncriptPhone(myglobal.user.getUserPhone()) : myglobal.user.getUserPhone());
		// The portrait is requested square, size by size, from the same dimension used for the
		// rounded image view.
		int size = (int) getResources().getDimension(R.dimen.potraitSize);
		showImageByLoader(MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0, true, size, size),
				(RoundedImageView) findViewById(R.id.iv_photo), optionsPortrait, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.llSetPass:
			startActivity(new Intent(mContext, setPassActivity.class));
			break;
		case R.id.btnLogout:
			MyUtil.showQuestionView(mContext, getString(R.string.me_tuichu_denglu), getString(R.string.me_queding_tuichu),
					getString(R.string.label_queding), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					}, null);
			break;
		}
	}

	void logout() {
		// The thread flag makes a second confirm while a request is in flight do nothing; the
		// handler clears it when the reply arrives.
		if (getThread_flag())
			return;
		setThread_flag(true);
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		showWaitingView();
		new MyHttpConnection().post(mContext, 51, params, handler);
	}

	// the local session ends whatever the server answers
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// When mContext is null the reply leaves the UI and the thread flag untouched.
			if (mContext == null)
				return;
			setThread_flag(false);
			hideWaitingView();
			MyUtil.processLogout(mContext);
		}
	};
}
