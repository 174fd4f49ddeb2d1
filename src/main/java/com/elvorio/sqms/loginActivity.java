/*
 * Signs a user in by phone number and password, then loads tab menu info before opening the main
 * screen. The login button checks the input, then either posts the credentials through
 * MyHttpConnection, whose reply arrives in handler, or, with no connection, matches them against
 * the local user database in gotoDBLogin. Both success paths store the user in myglobal, send a
 * local LoginSuccess broadcast and run TaskGetTabInfo. That task opens MainActivity only when the
 * stored tab info is longer than ten characters, and otherwise finishes. A drop-down list of
 * accounts saved in the database lets the user fill the fields from an account or delete one.
 */
package com.elvorio.sqms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.UserItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class loginActivity extends UIBaseActivity {

	TextView tvForgetPass;
	EditText etUser, etPass;
	RoundedImageView iv_photo;
	ImageView ivCheck;

	/**
	 * Whether the password is kept after login. It starts true, matching the checked icon set in
	 * initView, and either ivCheck or tvSaveAccount flips it.
	 */
	boolean save_flag = true;

	/**
	 * Set by the first back press and cleared 3000 ms later; a second back press while it is true
	 * finishes the activity.
	 */
	boolean isFinish = false;

	/**
	 * Kept so that onDestroy can unregister the same instance that initReceiver registered.
	 */
	MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initView must run before initData, because initData uses lvList and ivAccountLog, which
		// initView looks up.
		initView();
		initReceiver();
		initData();
	}

	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_denglu));

		tvForgetPass = (TextView) findViewById(R.id.tvForgetPass);
		tvForgetPass.setOnClickListener(this);
		((TextView) findViewById(R.id.tvSaveAccount)).setOnClickListener(this);
		((Button) findViewById(R.id.btnLogin)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		ivCheck = (ImageView) findViewById(R.id.ivCheck);
		ivCheck.setOnClickListener(this);
		iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
		etUser = (EditText) findViewById(R.id.etPhone);
		etPass = (EditText) findViewById(R.id.etPass);

		// The check icon starts on to match save_flag, and both fields are prefilled from the user
		// currently held in myglobal.
		ivCheck.setImageResource(R.drawable.icon_check3_on);
		etUser.setText(myglobal.user.getUserPhone());
		etPass.setText(myglobal.user.getUserPassword());

		// The progress overlay is raised above the other views and stays hidden until a login
		// request is in flight.
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		ivAccountLog = (ImageView) findViewById(R.id.ivAccountLog);
		ivAccountLog.setOnClickListener(this);
		lvList = (ListView) findViewById(R.id.lvList);

		// A tap anywhere in the main area collapses the saved-account list (see the llMainArea
		// case in onClick).
		findViewById(R.id.llMainArea).setOnClickListener(this);
	}

	void initReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.elvorio.sqms.action.LoginSuccess");
		myReceiver = new MyBroadcastReceiver();
		// Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
		// inside this app reach it.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	void initData() {
		// A null result is replaced by an empty list, so getCount and the size checks in onClick
		// never see null.
		arrUsers = DBUtil.readUserList(mContext);
		if (arrUsers == null)
			arrUsers = new ArrayList<UserItem>();
		adapter = new MyListAdapter(this);
		lvList.setAdapter(adapter);

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position < arrUsers.size()) {
					UserItem item = arrUsers.get(position);
					etUser.setText(item.getUserPhone());
					etPass.setText(item.getUserPassword());
					showAccountLog = false;
					ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
					lvList.setVisibility(View.GONE);
				}
			}
		});
		// Sizes the drop-down once: full screen width and 55 dp per account, capped at screen
		// height minus 107 dp minus 20 px. Example at density 2 with 3 accounts: 3 × 110 = 330 px;
		// with SCR_HEIGHT 1280 the cap is 1280 − 214 − 20 = 1046, so 330 is kept.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lvList.getLayoutParams();
		if (lp != null) {
			lp.width = myglobal.SCR_WIDTH;
			int contentHeight = MyUtil.convertDipToPixels(mContext, 55.0F) * arrUsers.size();
			int maxHeight = myglobal.SCR_HEIGHT - MyUtil.convertDipToPixels(mContext, 107.0F) - 20;
			if (contentHeight > maxHeight)
				contentHeight = maxHeight;
			lp.height = contentHeight;
			lvList.setLayoutParams(lp);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAccountLog:
			// With no saved accounts the arrow does nothing, so the list can't be opened empty.
			if (arrUsers.size() == 0)
				return;
			else {
				showAccountLog = !showAccountLog;
				if (showAccountLog) {
					ivAccountLog.setImageResource(R.drawable.icon_arrow_up);
					lvList.setVisibility(View.VISIBLE);
				} else {
					ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
					lvList.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.llMainArea:
			showAccountLog = false;
			ivAccountLog.setImageResource(R.drawable.icon_arrow_down);
			lvList.setVisibility(View.GONE);
			break;
		case R.id.btnLogin:
			// The checks run in order (phone not empty, phone accepted by MyUtil.isMobile,
			// password not empty), and only the first failure is shown.
			if (MyUtil.isEmpty(etUser.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_shoujihaoma), Toast.LENGTH_SHORT).show();
			} else if (!MyUtil.isMobile(etUser.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_shoujihaoma_buzhengque), Toast.LENGTH_SHORT).show();
			} else if (MyUtil.isEmpty(etPass.getText().toString().trim())) {
				Toast.makeText(mContext, getString(R.string.msg_qingshuru_mima), Toast.LENGTH_SHORT).show();
			} else {
				if (MyUtil.canConnect(mContext, false)) {
					MyHttpConnection con = new MyHttpConnection();
					RequestParams params = new RequestParams();
					params.put("phone", etUser.getText().toString().trim());
					params.put("pass", etPass.getText().toString().trim());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("platformId", "41");
					Log.e("loginlink1", "phone=" + etUser.getText().toString().trim());
					// The request type 1 given here is the type the handler switches on when the
					// reply arrives; the overlay shown next is hidden there.
					con.post(this, 1, params, handler);

					if (waitingBox != null)
						waitingBox.setVisibility(View.VISIBLE);
				} else {
					// 无网络时使用本地保存的账号登录
					gotoDBLogin();
				}
			}
			break;
		case R.id.ivCheck:
		case R.id.tvSaveAccount:
			save_flag = !save_flag;
			if (save_flag) {
				ivCheck.setImageResource(R.drawable.icon_check3_on);
			} else {
				ivCheck.setImageResource(R.drawable.icon_check3_off);
			}
			break;
		case R.id.tvForgetPass:
			Intent it = new Intent(mContext, findPassActivity.class);
			it.putExtra("pwd", 1);
			startActivity(it);
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) { // Refresh UI
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if (mContext == null)
				return;
			JSONObject jsContentObj = null;
			// State 1 is kept as a network failure. Any other state becomes 0 if the content
			// parses to a JSON object, or 2 if parsing throws or yields null.
			if (state != 1) {
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null) {
						state = 0;
					} else
						state = 2;
				} catch (Exception e) {
					state = 2;
				}
			}
			switch (type) {
			case 1:
				setThread_flag(false);
				if (waitingBox != null)
					waitingBox.setVisibility(View.GONE);
				if (state == 1) {
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					// A network failure falls back to the same local credential check used when no
					// connection is available.
					gotoDBLogin();
				} else if (state == 2) {
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				} else if (state == 0) {
					String result = jsContentObj.getString("result");
					// Any result other than the string "1" is a refusal: the server's msg is shown
					// and nothing is stored.
					if (result == null || !result.equals("1")) {
						String message = jsContentObj.getString("msg");
						Toast.makeText(mContext, message,  Toast.LENGTH_SHORT).show();
						return;
					}
					myglobal.user.setPropertys(jsContentObj.getJSONObject("userInfo"));
					// The typed password is set after setPropertys, so saveUserInfo stores it. If
					// save_flag is off, the saved password is then cleared, and DBUtil.updateUser
					// also receives the flag.
					myglobal.user.setUserPassword(etPass.getText().toString().trim());
					MyUtil.saveUserInfo(mContext);
					if (!save_flag) {
						MyUtil.clearUserPassword(mContext);
					}
					DBUtil.updateUser(mContext, myglobal.user, save_flag);
					// This activity's own receiver also catches this broadcast and finishes the
					// activity, while TaskGetTabInfo goes on to decide the next screen.
					Intent theIntent = new Intent("com.elvorio.sqms.action.LoginSuccess");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
					Utils.hideKeyboard(mContext, etUser);
					Utils.hideKeyboard(mContext, etPass);

					new TaskGetTabInfo().execute();
				}
				break;
			}
		}
	};

	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals("com.elvorio.sqms.action.LoginSuccess")) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with initReceiver; without it the manager would keep holding the receiver, and
		// through it this activity.
		if (myReceiver != null)
			if (myReceiver != null)
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	void gotoDBLogin() {
		// Looks up a stored account matching the trimmed phone and password; on no match nothing
		// happens and no message is shown.
		UserItem userItem = DBUtil.getUserInfo(mContext, etUser.getText().toString().trim(), etPass.getText().toString().trim());
		if (userItem != null) {
			// Unlike the online path, the whole global user is replaced by the stored one and
			// DBUtil.updateUser is not called.
			myglobal.user = userItem;
			MyUtil.saveUserInfo(mContext);
			if (!save_flag) {
				MyUtil.clearUserPassword(mContext);
			}
			Intent theIntent = new Intent("com.elvorio.sqms.action.LoginSuccess");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

			new TaskGetTabInfo().execute();
		}
	}

	void goMainActivity() {
		Intent it = new Intent(this, MainActivity.class);
		startActivity(it);
		// Finishing after starting MainActivity means back from there won't return to the login
		// screen.
		finish();
	}

	/**
	 * Posts the user token, install id and platform id in the background. On result "1" it stores
	 * menuInfo through UtilsMe, then decides where to go from what UtilsMe holds.
	 */
	private class TaskGetTabInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {

			m_paramList = new ArrayList<NameValuePair>();
			// Built on the main thread in onPreExecute, after login has set myglobal.user, so the
			// token belongs to the account just signed in.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://app-server.example:8080/YAChatManage/clientAPI/getTabMenuInfo", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception marks the request as failed and leaves m_strRep empty.
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// An empty or malformed reply ends in an exception caught below, leaving the
				// stored tab info as it was.
				JSONObject jsonParam = JSON.parseObject(m_strRep);
				if (jsonParam.getString("result").equals("1")) {
					JSONObject jObj = (JSONObject) jsonParam.get("menuInfo");
					UtilsMe.setTabInfoJObj(mContext2, jObj.toString());
				} else if (jsonParam.getString("result").equals("-1") || jsonParam.getString("result").equals("-103") || jsonParam.getString("result").equals("-102")) {
				} else if (jsonParam.getString("result").equals("-104")) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The choice rests on the stored value, not on this reply alone: tab info saved by an
			// earlier login also opens MainActivity. Otherwise the toast reports a network error
			// if the request threw, or a server error if it did not.
			if (UtilsMe.getTabInfoJObj(mContext).length() > 10) {
				goMainActivity();

			} else {
				if (m_bIsFailed)
					shortToast(mContext, getResources().getString(R.string.result_error_network));
				else
					shortToast(mContext, getResources().getString(R.string.result_error_server));
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) { // 按下的是返回键
			if (isFinish == true) { // 如果已经点击过一次  
				finish(); // 关闭当前页面  
			} else {
				Toast.makeText(mContext, getString(R.string.msg_zaian_tuichu), Toast.LENGTH_SHORT).show();
				isFinish = true; // 标记状态为已点击过一次	  
				// 超过点击间隔后重置点击状态  
				new Handler().postDelayed(new Runnable() {
					public void run() {
						isFinish = false; // 标记状态为未点击过退出  
					}
				}, 3000); // 定义点击间隔  
				return false;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Shared by the adapter, the item click, the arrow toggle and the delete dialog; filled once
	 * in initData.
	 */
	ArrayList<UserItem> arrUsers;
	MyListAdapter adapter = null;
	ListView lvList = null;
	ImageView ivAccountLog;
	/**
	 * Whether the drop-down is open; it is kept in step with the arrow icon and the visibility of
	 * lvList.
	 */
	boolean showAccountLog = false;
	

	public class MyListAdapter extends BaseAdapter {
		public MyListAdapter(Context context) {
			// The adapter declares no mContext, so this assigns the activity's own field, here
			// with the activity itself.
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return arrUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position beyond the list returns convertView unchanged, which may be null.
			if (position < arrUsers.size()) {
				ViewHolder viewHolder = null;

				if (convertView == null) {
					LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(R.layout.account_login_item, null);
					viewHolder = new ViewHolder();

					viewHolder.ivItemIcon = (RoundedImageView) convertView.findViewById(R.id.ivItemIcon);
					viewHolder.tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
					viewHolder.ivItemDelete = (ImageView) convertView.findViewById(R.id.ivItemDelete);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				final UserItem item = arrUsers.get(position);
				if (item != null) {
					viewHolder.tvItemName.setText(item.getUserPhone());
					String url = MyHttpConnection.getPortraitURL(item.getUserIdx(), 0, true, (int) getResources().getDimension(R.dimen.memberIconSize),
							(int) getResources().getDimension(R.dimen.memberIconSize));
					showImageByLoader(url, viewHolder.ivItemIcon, optionsPortrait, 0);
					// The row's item is stored as the delete button's tag, so the listener reads
					// the item the row shows now, even after the view is recycled.
					viewHolder.ivItemDelete.setTag(item);
					viewHolder.ivItemDelete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final UserItem item = (UserItem) v.getTag();
							MyUtil.showQuestionView(mContext, getString(R.string.label_shanchu_zhanghao), getString(R.string.msg_ni_queding_shangchu_zhanghao) + item.getUserPhone()
									+ "？", getString(R.string.label_shanchu), getString(R.string.label_quxiao), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									DBUtil.deleteUser(mContext, item);
									arrUsers.remove(item);
									adapter.notifyDataSetChanged();
									if (arrUsers.size() == 0) {
										showAccountLog = false;
										ivAccountLog.setImageResource(R.drawable.icon_login_opt);
										lvList.setVisibility(View.GONE);
									}
								}
							}, null);
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
		ImageView ivItemDelete = null;
	}
}
