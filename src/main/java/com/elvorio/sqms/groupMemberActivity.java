/*
 * Lists a group's members in a ListView backed by arrItems and marks the row whose userIdx equals
 * makerIdx. On create it posts request 29 with the token, install id and groupIdx. The handler
 * ignores messages of any other type, checks the reply and rebuilds arrItems from its "list"
 * array. Tapping a row opens YonghuZhiliaoActivity with that member's userIdx as IT_KEY_IDX.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.GroupMemberItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

/**
 * Member list of a group ("groupIdx") from the chat settings, read with getGroupMember; the
 * maker ("makerIdx") is marked. Tapping a member opens the profile.
 */
public class groupMemberActivity extends MyBaseActivity {
	long makerIdx, groupIdx;
	ArrayList<GroupMemberItem> arrItems = new ArrayList<GroupMemberItem>();
	MemberAdapter adapter = new MemberAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);

		// Both extras default to 0 when missing; with a makerIdx of 0, only a member whose userIdx
		// is 0 would be marked.
		makerIdx = getIntent().getLongExtra("makerIdx", 0);
		groupIdx = getIntent().getLongExtra("groupIdx", 0);

		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_qunchengyuan);
		findViewById(R.id.btnBack).setOnClickListener(this);
		ListView lvList = (ListView) findViewById(R.id.lvList);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
				// The position indexes arrItems directly, which holds because the adapter maps
				// positions one to one.
				it.putExtra("IT_KEY_IDX", arrItems.get(position).userIdx);
				startActivity(it);
			}
		});

		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("groupIdx", "" + groupIdx);
		new MyHttpConnection().post(mContext, 29, params, handler);
		showWaitingView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack)
			finish();
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			// The type is checked before the wait view is hidden, so a reply of another type
			// leaves the wait view showing.
			if (mContext == null || msg.getData().getInt("type") != 29) return;
			hideWaitingView();
			JSONObject jsContentObj = null;
			if (state != 1) {
				try {
					jsContentObj = JSON.parseObject(msg.getData().getString("content"));
					// A null parse result and an exception both become state 2, so only state 0
					// reaches the success branch, and always with a non-null object.
					state = jsContentObj != null ? 0 : 2;
				} catch (Exception e) {
					state = 2;
				}
			}
			if (state == 1) {
				Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
			} else if (state == 2) {
				Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
			} else {
				String result = jsContentObj.getString("result");
				String msgText = jsContentObj.getString("msg");
				if (MyUtil.processErrorResult(mContext, result, msgText)) return;
				// On failure the current list is kept, because arrItems is cleared only after this
				// check passes.
				if (result == null || !result.equals("1")) {
					Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
					return;
				}
				arrItems.clear();
				JSONArray list = jsContentObj.getJSONArray("list");
				// A missing list gives an empty member list, since arrItems has already been
				// cleared; items are added in reply order.
				for (int i = 0; list != null && i < list.size(); i++) {
					GroupMemberItem item = new GroupMemberItem();
					item.setPropertys(list.getJSONObject(i));
					arrItems.add(item);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	class MemberAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_chat_member, parent, false);
			GroupMemberItem item = arrItems.get(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(item.userName);
			// Row views are recycled, so the maker badge is set to visible or gone on every bind
			// rather than only when shown.
			convertView.findViewById(R.id.tvMaker).setVisibility(item.userIdx == makerIdx ? View.VISIBLE : View.GONE);
			// Width and height 0 are passed here, unlike the sized portrait requests on the other
			// screens.
			showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, 0, 0), (RoundedImageView) convertView.findViewById(R.id.iv_photo), optionsPortrait, 0);
			return convertView;
		}
	}
}
