/*
 * Shows a group's members and lets the group's maker remove the others. onCreate reads the group
 * index, the group type and the maker index from the intent, then starts TaskCaozuo with no item
 * to load the list. The same task class, given a row's item, removes that member instead. Both
 * kinds of task fill their request parameters on the UI thread and post them in the background. On
 * success they rewrite arrItems, the title count and the list through the shared adapter; a
 * removal also sets RESULT_OK for the caller.
 */
package com.elvorio.sqms.qun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.GlobalConst;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.GroupMemberItem;
import com.elvorio.sqms.wode.WodeInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;

// Full member list of a group (getGroupMember); the group owner can remove members.
public class QunMemberActivity extends MyBaseActivity2 {

	/**
	 * -1 means the intent carried no type; onCreate closes the screen in that case, as it does for
	 * a zero group index.
	 */
	private int m_nGroupType = -1;
	private long m_lIdx = 0;
	/**
	 * Index of the group's maker, from IT_KEY_1; it decides who sees the remove buttons.
	 */
	private long m_lMakerIdx = 0;
	private ArrayList<GroupMemberItem> arrItems = new ArrayList<GroupMemberItem>();
	private MemberAdapter adapter = new MemberAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_member);

		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_lMakerIdx = getIntent().getLongExtra("IT_KEY_1", 0);
		// Without a group index and type no request can be built, so the screen closes before any
		// view is wired up.
		if (m_lIdx == 0 || m_nGroupType == -1) {
			finish();
			return;
		}
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		setTitleView();

		ListView lvList = (ListView) findViewById(R.id.lvList);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				long lUserIdx = arrItems.get(pos).userIdx;
				Intent it;
				// Tapping your own row opens your own profile screen with no index; any other row
				// opens a profile screen chosen by group type (1 or not), given the tapped user's
				// index.
				if (lUserIdx == myglobal.user.getUserIdx()) {
					it = new Intent(mContext, WodeInfoActivity.class);
				} else {
					it = new Intent(mContext, m_nGroupType == 1 ? YonghuZhiliaoActivity.class : TuanduiYonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", lUserIdx);
				}
				startActivity(it);
			}
		});

		new TaskCaozuo(null).execute();
	}

	/**
	 * The count comes from arrItems, so it reads (0) until the load task finishes, and it is
	 * called again after every change.
	 */
	private void setTitleView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan) + "(" + arrItems.size() + ")");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			finish();
		}
	}

	private class MemberAdapter extends BaseAdapter {
		public int getCount() {
			return arrItems.size();
		}

		public Object getItem(int position) {
			return arrItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.list_item_qun_member, null);
			}
			final GroupMemberItem item = arrItems.get(position);
			showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), (ImageView) v.findViewById(R.id.ivItemIcon), optionsPortrait, 0);
			((TextView) v.findViewById(R.id.tvName)).setText(item.userName);
			((TextView) v.findViewById(R.id.tvItemAddress)).setText(item.userAddress);
			View tvRemove = v.findViewById(R.id.tvRemove);
			// Remove shows only to the maker and never on the maker's own row. E.g. with maker 7,
			// user 7 sees it on every row but row 7, and user 9 sees none. Visibility is set on
			// every call because rows are recycled.
			boolean canRemove = m_lMakerIdx == myglobal.user.getUserIdx() && item.userIdx != m_lMakerIdx;
			tvRemove.setVisibility(canRemove ? View.VISIBLE : View.GONE);
			tvRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.grp_msg_yichu_chengyuan),
							getString(R.string.label_queding), getString(R.string.label_quxiao),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The row's own item object is passed, so after success
									// arrItems.remove finds this entry.
									new TaskCaozuo(item).execute();
								}
							}, null);
				}
			});
			return v;
		}
	}

	// delItem == null: load the member list; otherwise remove that member
	private class TaskCaozuo extends AsyncTask<Void, Void, String> {
		GroupMemberItem delItem;
		List<NameValuePair> m_paramList = new ArrayList<NameValuePair>();

		TaskCaozuo(GroupMemberItem item) {
			delItem = item;
		}

		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			// Parameters are built here on the UI thread before doInBackground reads them. A load
			// carries chatType; a removal carries the member index in idxList with delFlag 1.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx + ""));
			if (delItem == null) {
				m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType + ""));
			} else {
				m_paramList.add(new BasicNameValuePair("idxList", delItem.userIdx + ""));
				m_paramList.add(new BasicNameValuePair("delFlag", "1"));
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Loading always uses the list endpoint; a removal picks one of two endpoints by group
			// type, 0 versus any other value.
			String strUrl = delItem == null ? GlobalConst.API_QUN_CHENGYUAN_LIEBIAO
					: m_nGroupType == 0 ? GlobalConst.API_QUN_TUANDUI_CHENGYUAN_TIANJIA : GlobalConst.API_QUN_HAOYOU_CHENGYUAN_TIANJIA;
			try {
				return Utils.postHttpSSL(mContext, strUrl, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				// null signals a failed request, which onPostExecute reports as a network error.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String rep) {
			// The progress dialog from onPreExecute is hidden first, so every outcome below closes
			// it.
			hideProgDlg();
			if (rep == null) {
				shortToast(mContext, getString(R.string.result_error_network));
				return;
			}
			try {
				JSONObject jsonParam = JSON.parseObject(rep);
				String result = jsonParam.getString("result");
				// Only result "1" counts as success. A load replaces arrItems entirely, and a
				// missing list leaves it empty.
				if ("1".equals(result)) {
					if (delItem == null) {
						arrItems.clear();
						JSONArray jsonArr = jsonParam.getJSONArray("list");
						for (int i = 0; jsonArr != null && i < jsonArr.size(); i++) {
							GroupMemberItem item = new GroupMemberItem();
							item.setPropertys(jsonArr.getJSONObject(i));
							arrItems.add(item);
						}
					} else {
						// RESULT_OK tells the caller that membership changed.
						arrItems.remove(delItem);
						shortToast(mContext, getString(R.string.grp_msg_yichu_chenggong));
						setResult(RESULT_OK);
					}
					setTitleView();
					adapter.notifyDataSetChanged();
				} else if (!MyUtil.processErrorResult(mContext, result, jsonParam.getString("msg"))) {
					shortToast(mContext, getString(R.string.result_error_server));
				}
			} catch (Exception e) {
				shortToast(mContext, getString(R.string.result_error_server));
				e.printStackTrace();
			}
		}
	}
}
