/*
 * Shows a searchable list of users that the server returns for one of three list kinds, and lets
 * each user be removed with a swipe action. onCreate reads the list kind from the intent and wires
 * the search box and swipe menu. It then runs TaskGetInfo, which posts to the endpoint for that
 * kind and fills both arrAllList (every user returned) and arrList (the rows shown). Typing or
 * pressing search rebuilds arrList from arrAllList, and the adapter reads only arrList. A swipe
 * removal stores the row position in m_nSelPos and runs TaskSetValue, which on success drops that
 * user from both lists.
 */
package com.elvorio.sqms.wode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView;
import cn.swu.pulltorefresh.PullToRefreshSwipeMenuListView.OnMenuItemClickListener;
import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.widget.CustEditTextWithDelete;

public class WodeBlackFriendActivity extends MyBaseActivity2 {
	/**
	 * Values of the IT_KEY_FROME_TYPE intent extra; each one selects the load endpoint, the
	 * removal endpoint and the flag name that TaskSetValue sends.
	 */
	public static final int FROM_TYPE_HAOYOU = 0;
	public static final int FROM_TYPE_TUANDUI = 1;
	public static final int FROM_TYPE_PENGYOUQUAN = 2;
	private PullToRefreshSwipeMenuListView lvList;
	private RelativeLayout reSearchCapsule, reSearchFrame;
	private ListAdapter listAdapter;
	private CustEditTextWithDelete etKeyword;

	/**
	 * Rows currently displayed; it holds the same friendInfo objects as arrAllList, narrowed by
	 * the keyword.
	 */
	private ArrayList<friendInfo> arrList = new ArrayList<friendInfo>();
	/**
	 * Every user from the last successful load; performFilter and the empty-search case copy from
	 * it.
	 */
	private ArrayList<friendInfo> arrAllList = new ArrayList<friendInfo>();
	private Handler mHandler = new Handler();

	private int m_nFromeType = FROM_TYPE_HAOYOU;
	/**
	 * Row position of the pending removal, read back in TaskSetValue.onPostExecute to drop that
	 * row.
	 */
	private int m_nSelPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_black_friend);
		// A missing extra falls back to FROM_TYPE_HAOYOU.
		m_nFromeType = getIntent().getIntExtra("IT_KEY_FROME_TYPE",
				FROM_TYPE_HAOYOU);

		initView();
		initListViewListener();
		// true shows the progress dialog while the list loads.
		new TaskGetInfo(true).execute();
	}

	@Override
	protected void onPause() {
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.label_yipinbi_haoyou);

		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH); // 全部显示为搜索按钮
		etKeyword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A non-empty trimmed keyword filters the list; a blank one restores the full
				// list. Returning false also leaves the action to the default editor handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (etKeyword.getText().toString().trim().length() > 0) {
						performFilter(etKeyword.getText().toString().trim());
					} else {
						// 显示所有.
						arrList.clear();
						arrList.addAll(arrAllList);
						listAdapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});
		// Losing focus collapses the search box back to the capsule only when no keyword is typed;
		// see setSearchFrameVisible.
		etKeyword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean bFocus) {
				if (bFocus) {
					setSearchFrameVisible(true);
				} else {
					setSearchFrameVisible(false);
				}
			}
		});
		// Filters on every edit, so the list follows the keyword as it is typed. Clearing the text
		// gives the key "", which every name contains, so all rows come back.
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 按关键字过滤列表.
				performFilter(etKeyword.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		reSearchFrame = (RelativeLayout) findViewById(R.id.reSearchFrame);
		reSearchCapsule = (RelativeLayout) findViewById(R.id.reSearchCapsule);
		reSearchCapsule.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSearchFrameVisible(true);
				// Focus and the soft keyboard are requested 500 ms later, after the search frame
				// has been made visible. Returning false leaves the touch unconsumed.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						etKeyword.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
					}
				}, 500);
				return false;
			}
		});
		lvList = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvList);
	}

	void initListViewListener() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// BaseAdapter reports view type 0 for every row unless it is overridden, so every
				// row gets the remove menu.
				switch (menu.getViewType()) {
				case 0:
					createMenu(menu);
					break;
				default:
					break;
				}
			}
		};
		// set creator
		lvList.setMenuCreator(creator);
		// set OnMenuItemClickListener
		lvList.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the only item that createMenu adds. The bounds check ignores
				// positions past the displayed rows, and the position is kept so the reply handler
				// knows which row to drop.
				switch (index) {
				case 0:// 移除
					if (position < arrList.size()) {
						m_nSelPos = position;
						new TaskSetValue(arrList.get(position).userIdx)
								.execute();
					}
					break;
				default:
					break;
				}
			}
		});
		// others
		lvList.setPullRefreshEnable(false);
		// Pull-to-refresh and load-more are both off, so the list is loaded only once, from
		// onCreate.
		lvList.setPullLoadEnable(false);
		setAdapter();
	}

	private void createMenu(SwipeMenu menu) {
		// Del
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
		// The 95 dp width is converted to pixels for the screen density.
		deleteItem.setWidth(MyUtil.convertDipToPixels(mContext, 95));
		deleteItem.setTitle(getString(R.string.label_yichu));
		deleteItem.setTitleSize(15);
		deleteItem.setTitleColor(Color.WHITE);
		menu.addMenuItem(deleteItem);
	}

	/**
	 * true always swaps the capsule for the full search frame. false swaps back only when the
	 * trimmed keyword is empty, so a typed filter stays visible after focus leaves.
	 */
	private void setSearchFrameVisible(boolean bFlag) {
		if (bFlag) {
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame.setVisibility(View.VISIBLE);
		} else {
			if (etKeyword.getText().toString().trim().length() <= 0) {
				reSearchCapsule.setVisibility(View.VISIBLE);
				reSearchFrame.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps the names that contain strKey, case-sensitively and in arrAllList order. For example,
	 * the key "an" keeps "Dan" but not "Ann".
	 */
	private void performFilter(String strKey) {
		arrList.clear();
		for (int i = 0; i < arrAllList.size(); i++) {
			if (arrAllList.get(i).userName.indexOf(strKey) >= 0) {
				arrList.add(arrAllList.get(i));
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Creates and attaches the adapter the first time it is called; later calls only refresh it,
	 * because the adapter reads arrList directly.
	 */
	private void setAdapter() {
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		default:
			break;
		}
	}

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row and its ViewHolder tag when the list passes one in;
			// otherwise it inflates a row and tags it. btnOut is always hidden, because removal
			// goes through the swipe menu.
			ViewHolder bh = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_black_friend, null);
				bh = new ViewHolder();
				bh.tvName = (TextView) convertView.findViewById(R.id.tvName);
				bh.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
				bh.btnOut = (Button) convertView.findViewById(R.id.btnOut);
				convertView.setTag(bh);
			} else {
				bh = (ViewHolder) convertView.getTag();
			}
			friendInfo info = arrList.get(position);
			bh.tvName.setText(info.userName);
			showImageByLoader(UtilsMe.getUserImg(info.userIdx, false),
					bh.ivPhoto, optionsPortrait, 0);
			bh.btnOut.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Loads the list for m_nFromeType. Parameters are built on the UI thread in onPreExecute, the
	 * post runs in the background, and parsing and list updates happen back on the UI thread.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showProgDlg(false);
			}
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil
					.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// A kind outside the three constants sends no request and leaves m_strRep empty.
				if (m_nFromeType == FROM_TYPE_HAOYOU) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app-server.example:8080/YAChatManage/clientAPI/getMsgFriendBlackList",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app-server.example:8080/YAChatManage/clientAPI/getFriendBlockList",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app-server.example:8080/YAChatManage/clientAPI/getMyActionBlackList",
									m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A transport exception skips parsing, and onPostExecute shows a network error
				// instead.
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (m_bShow) {
				hideProgDlg();
			}
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(
						R.string.result_error_network));
			} else {
				// Both lists are emptied before parsing, so an error result code or an exception
				// while reading the reply leaves the list empty.
				arrList.clear();
				arrAllList.clear();
				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);
					// Result "1" refills both lists with the returned entries, sharing each
					// friendInfo between them. The other codes show a message, and -103, -102 and
					// -104 also log the user out.
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsList = jsonParam.getJSONArray("list");
						arrList.clear();
						arrAllList.clear();
						friendInfo tmp;
						for (int i = 0; i < jsList.size(); i++) {
							tmp = new friendInfo((JSONObject) jsList.get(i));
							arrList.add(tmp);
							arrAllList.add(tmp);
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					// Any exception while reading the reply, such as a missing result key, ends
					// here with a server error message.
					shortToast(mContext, getResources().getString(
							R.string.result_error_server));
					e.printStackTrace();
				}
				// Runs for every non-network outcome, so the list always shows the cleared or
				// refilled data.
				setAdapter();
			}
		}
	}

	/**
	 * Removes one user, given by userIdx, from the server-side list for m_nFromeType, then updates
	 * the local lists.
	 */
	private class TaskSetValue extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";
		long m_lIdx;

		public TaskSetValue(long lIdx) {
			m_lIdx = lIdx;
		}

		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil
					.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("friendIdx", "" + m_lIdx));
			// Each kind sends its own flag name, always with the value 0, matching the endpoint
			// chosen in doInBackground.
			if (m_nFromeType == FROM_TYPE_HAOYOU) {
				m_paramList.add(new BasicNameValuePair("isBlack", "0"));
			} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
				m_paramList.add(new BasicNameValuePair("state", "0"));
			} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
				m_paramList.add(new BasicNameValuePair("isShowMe", "0"));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (m_nFromeType == FROM_TYPE_HAOYOU) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app-server.example:8080/YAChatManage/clientAPI/setMsgFriendBlack",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_TUANDUI) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app-server.example:8080/YAChatManage/clientAPI/setBlockFriend",
									m_paramList);
				} else if (m_nFromeType == FROM_TYPE_PENGYOUQUAN) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://app-server.example:8080/YAChatManage/clientAPI/setShowMeAction",
									m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(
						R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);
					// On success the user is read from the displayed row at m_nSelPos and removed
					// from arrAllList by userIdx (first match only). Then the row is removed from
					// arrList by position.
					if (jsonParam.getString("result").equals("1")) {
						// 从列表移除当前项目.

						friendInfo info = arrList.get(m_nSelPos);
						for (int i = 0; i < arrAllList.size(); i++) {
							if (arrAllList.get(i).userIdx == info.userIdx) {
								arrAllList.remove(i);
								break;
							}
						}
						arrList.remove(m_nSelPos);
						setAdapter();
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_bucunzai));
					} else if (jsonParam.getString("result").equals("-102")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_dongjie));
					} else if (jsonParam.getString("result").equals("-104")) {
						shortToast(mContext, getResources().getString(
								R.string.result_error_other));
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(
							R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One listed user, read from the userIdx and userName fields of a list entry.
	 */
	public class friendInfo {
		public long userIdx = 0;
		public String userName = "";

		friendInfo(JSONObject obj) {
			userIdx = obj.getLong("userIdx");
			userName = obj.getString("userName");
		}
	}

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	class ViewHolder {
		TextView tvName;
		ImageView ivPhoto;
		Button btnOut;
	}
}
