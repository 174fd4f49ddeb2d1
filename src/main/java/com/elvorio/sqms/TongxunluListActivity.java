/*
 * Shows which of the phone's address-book numbers belong to registered members of the service, and
 * lets the user open a member's profile or send a friend request. getContactList reads the device
 * contacts into arrContact once in onCreate. Each TaskGetInfo run then serialises the valid mobile
 * numbers to JSON, posts them with the user's token, and rebuilds arrItems from the server's
 * reply. MyListAdapter renders arrItems directly, so every change to that list is followed by
 * setAdapter to refresh the ListView. The m_bIsGetting flag keeps onResume from starting a second
 * request while one is running.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.haoyou.HaoyouTianjiaActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class TongxunluListActivity extends MyBaseActivity {
	
	private PullToRefreshListView lvList;
	private ListView actualListView;
	private ArrayList<ListInfo> arrItems = new ArrayList<ListInfo>();//页面信息
	/**
	 * Device contacts, one entry per phone row returned by the contacts provider; filled once in
	 * onCreate and only read afterwards, when each request is built.
	 */
	private ArrayList<ContactInfo> arrContact = new ArrayList<ContactInfo>(); 
	private MyListAdapter adapter = null;
	
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so it is true
	 * exactly while a TaskGetInfo is running.
	 */
	private boolean m_bIsGetting = false;
	// characters stripped from contact names and numbers before upload
	private String[] strSymbol = {"(", ")", "[", "]", "（", "）", "【", "】", "+", "-"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tongxunlu_list);
		
		initView();
		initListViewListener();
		
		// Contacts must be loaded before the first task, because the request body is built from
		// arrContact in onPreExecute.
		getContactList();
		
		// execute runs onPreExecute synchronously, so m_bIsGetting is already true when onResume
		// follows and no duplicate request starts; with no contacts only the toast shows here and
		// onResume still sends one request, without a progress dialog.
		if(arrContact.size() > 0)
			new TaskGetInfo(true).execute(new Void[]{});
		else
			Toast.makeText(mContext, getString(R.string.msg_tongxunlu_meiyou), Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	protected void onResume() {
		// Refreshes silently, without a dialog, each time the screen returns to the foreground,
		// for example after HaoyouTianjiaActivity closes.
		if(!m_bIsGetting)
			new TaskGetInfo(false).execute(new Void[]{});
		
		super.onResume();
	}
	
	void initView()
	{
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.label_shouji_tongxunlu));
		
		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Lets the list scroll while a pull-to-refresh request is still running.
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		RelativeLayout loOption = (RelativeLayout)findViewById(R.id.loOption);
		loOption.setVisibility(View.INVISIBLE);
	}
	
	void initListViewListener()
	{
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				MyUtil.postRefreshComplete(lvList);
				// A manual pull shows the progress dialog; onPostExecute completes the refresh
				// state again once the reply arrives.
				new TaskGetInfo(true).execute(new Void[]{});
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// first row is the pull-to-refresh header
				int nPos = pos-1;
				// The bounds check also drops taps on footer rows or taps that arrive after
				// arrItems was cleared.
				if((nPos >= 0) && (nPos < arrItems.size()))
				{
					ListInfo item = arrItems.get(nPos);
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", item.userIdx);
					startActivity(it);
				}
		}});
		
		// Creates the adapter on the first call; later calls only notify it of changes.
		setAdapter();
	}
	
	private void setAdapter()
	{
		if(adapter == null)
		{
			adapter = new MyListAdapter(mContext);
			actualListView.setAdapter(adapter);
		}
		else
			adapter.notifyDataSetChanged();
	}
	
	private void getContactList()
	{
		arrContact.clear();
		
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;  
	    String[] projection = {  
	            ContactsContract.CommonDataKinds.Phone.NUMBER,  
	            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
	            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,  
	        };  
	    String selection = null;  
	    String[] selectionArgs = null;  
	    String sortOrder = "display_name COLLATE LOCALIZED ASC";  
	    // managedQuery ties the cursor to the activity lifecycle. The Phone table returns one row
	    // per number, so a contact with two numbers produces two ContactInfo entries, sorted by
	    // display name.
	    Cursor contactCursor = managedQuery(uri, projection, selection, selectionArgs, sortOrder);  
	    
	    if (contactCursor != null && contactCursor.moveToFirst()) 
	    {  
	        do
	        {  
	            ContactInfo pi = new ContactInfo();  
	            // Column indexes follow the projection order: 0 is the number, 1 the name, 2 the
	            // thumbnail URI.
	            pi.setUserName(contactCursor.getString(1));  
	            pi.setUserPhone(contactCursor.getString(0)); 
	            pi.setPhoto(contactCursor.getString(2));
	            arrContact.add(pi);  
	        } while (contactCursor.moveToNext());
	    }
	}
	
	private String getContactJsonStr()
	{
		JSONArray jArr = new JSONArray();
		try {
			for(int i=0;i<arrContact.size();i++)
			{
				ContactInfo info = arrContact.get(i);
				// Only numbers that pass MyUtil.checkMobileNO are sent, and the check sees the
				// number before symbol stripping.
				if(MyUtil.checkMobileNO(info.phone))
				{
					String strName = info.name.trim();
					// Each symbol is escaped with a backslash so replaceAll treats it literally;
					// for example, "138-0000-0000" becomes "13800000000", and a trimmed name "Ann
					// (Work)" becomes "Ann Work".
					for(int j=0;j<strSymbol.length;j++) {
						if(strName.contains(strSymbol[j]))
							strName = strName.replaceAll("\\"+strSymbol[j], "");
					}
					
					String strPhone = info.phone.trim();
					for(int j=0;j<strSymbol.length;j++) {
						if(strPhone.contains(strSymbol[j]))
							strPhone = strPhone.replaceAll("\\"+strSymbol[j], "");
					}
					
					JSONObject jObj = new JSONObject();
					jObj.put("phoneName", strName);
					jObj.put("phoneNum", strPhone);
					jArr.add(jObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If an entry throws, the loop stops and the array holds only the entries added before it;
		// with no valid numbers the result is "[]".
		return jArr.toJSONString();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnBack:
			this.finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * One request-and-reload cycle. bShow chooses whether a progress dialog covers it.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void>
	{
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		/**
		 * Raw response body; it stays "" if the post throws, and onPostExecute then takes the
		 * failure branch.
		 */
		String m_strRep = "";
		
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute() {
			if(m_bShow)
				showProgDlg(false);
			
			m_bIsGetting = true;
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// Built here on the UI thread, so arrContact is read on the same thread that wrote it.
			m_paramList.add(new BasicNameValuePair("phoneNums", getContactJsonStr()));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://server.example:8080/YAChatManage/clientAPI/getMemberFromPhoneNums", m_paramList);
				
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(m_bShow)
				hideProgDlg();
			
			m_bIsGetting = false;
			MyUtil.postRefreshComplete(lvList);

			// The old rows are cleared and shown as empty before parsing, so any failure or
			// unknown result code leaves an empty list.
			arrItems.clear();
			setAdapter();
			if(m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					
					// A reply with no "result" makes getString return null, and the equals call
					// throws; the catch then shows the server-error toast.
					if(jsonParam.getString("result").equals("1"))
					{
						JSONArray jsonArr = (JSONArray)jsonParam.get("list");
						for (int i = 0; i < jsonArr.size(); i++)
						{
							JSONObject jsMyItemObj = (JSONObject)jsonArr.get(i);
							ListInfo item = new ListInfo(jsMyItemObj);
							// Rows whose fields could not be read are skipped rather than failing
							// the whole list.
							if(item.isOk)
								arrItems.add(item);
						}
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
						// The three account-error codes log the user out and return early,
						// skipping the final setAdapter.
						return;
					}
					else if(jsonParam.getString("result").equals("-102"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
						return;
					}
					else if(jsonParam.getString("result").equals("-104"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
						return;
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				setAdapter();
			}
		}
	}
	
	class ContactInfo
	{
		public String name = "";
		public String phone = "";
		public String photo = "";
		public boolean isOk = true;
		
		public void setUserName(String strVal)
		{
			// Null values from the cursor are ignored, so fields keep their "" defaults and the
			// later trim calls never see null.
			if(strVal != null)
			{
				name = strVal;
			}
		}
		public void setUserPhone(String strVal)
		{
			if(strVal != null)
			{
				// Internal spaces are removed as well, so "138 0000 0000" is stored as
				// "13800000000".
				phone = strVal.replace(" ", "").trim();
			}
		}
		public void setPhoto(String strVal)
		{
			if(strVal != null)
			{
				photo = strVal;
			}
		}
	}
	
	public class ListInfo
	{
		public long userIdx;
		public String userName = "";
		public String phoneName = "";
		public String phoneNum = "";
		public int status = 0;
		public boolean isOk = true;
		
		public ListInfo(JSONObject jObj)
		{
			try {
				// getLong returns an object; a missing userIdx unboxes null and throws, which
				// marks the row as not ok.
				userIdx = jObj.getLong("userIdx");
				userName = jObj.getString("userName");
				phoneName = jObj.getString("phoneName");
				phoneNum = jObj.getString("phoneNum");
				status = jObj.getIntValue("status");
			} catch (Exception e) {
				isOk = false;
			}
		}
	}
	
	public class MyListAdapter extends BaseAdapter
	{
		Context mContext;
		
		public MyListAdapter(Context context)
		{
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public ListInfo getItem(int position) {
			return arrItems.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are positions, because the list has no stable key of its own.
			return position;
		}

		/**
		 * Shared by all rows and reassigned on every getView call; it only holds the holder of the
		 * row currently being bound.
		 */
		ViewHolder viewHolder;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled view already carries its ViewHolder in its tag, so findViewById runs once
			// per inflated row.
			if(v == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				v = inflater.inflate(R.layout.list_item_member, null);
				
				viewHolder = new ViewHolder();
				viewHolder.liFrame = (LinearLayout)v.findViewById(R.id.liFrame);
				viewHolder.vLine = (View)v.findViewById(R.id.vLine);
				viewHolder.ivImg = (RoundedImageView)v.findViewById(R.id.ivImg);
				viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
				viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
				viewHolder.tvTongyi = (TextView)v.findViewById(R.id.tvTongyi);
				viewHolder.tvYiTongyi = (TextView)v.findViewById(R.id.tvYiTongyi);
				
				v.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder)v.getTag();
			
			ListInfo item = arrItems.get(position);
			
			if(item != null)
			{
				showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivImg, optionsPortrait, 0);
				viewHolder.tvName.setText(item.userName);
				
				viewHolder.tvParent.setText(item.phoneNum);
				
				// Status picks the trailing control: 1 shows the "added" label, 3 shows the add
				// button, 0 shows the "pending" label, and any other value hides both. Every
				// branch sets both visibilities, because recycled rows keep the previous row's
				// state.
				if(item.status == 1)
				{
					viewHolder.tvTongyi.setVisibility(View.GONE);
					viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
					viewHolder.tvYiTongyi.setText(getString(R.string.label_yitianjia));
				}
				else if(item.status == 3)
				{
					viewHolder.tvTongyi.setVisibility(View.VISIBLE);
					viewHolder.tvTongyi.setText(getString(R.string.label_tianjia));
					// The row's ListInfo travels on the button's tag, so the shared click handler
					// reads the correct userIdx even after the view is recycled.
					viewHolder.tvTongyi.setTag(item);
					viewHolder.tvTongyi.setTag(R.string.key_1, ""+position);
					viewHolder.tvTongyi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								ListInfo info = (ListInfo)v.getTag();
								Intent it = new Intent(mContext, HaoyouTianjiaActivity.class);
								it.putExtra("IT_KEY_IDX", info.userIdx);
								startActivity(it);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					viewHolder.tvYiTongyi.setVisibility(View.GONE);
				}
				else if(item.status == 0)
				{
					viewHolder.tvTongyi.setVisibility(View.GONE);
					viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
					viewHolder.tvYiTongyi.setText(getString(R.string.label_shenqingzhong));
				}
				else
				{
					viewHolder.tvTongyi.setVisibility(View.GONE);
					viewHolder.tvYiTongyi.setVisibility(View.GONE);
				}
				
				// The divider is hidden only under the last row; for a list of 5, position 4 hides
				// it.
				if(position == (getCount()-1))
					viewHolder.vLine.setVisibility(View.GONE);
				else
					viewHolder.vLine.setVisibility(View.VISIBLE);
			}
			
			return v;
		}
	}
	
	/**
	 * Holds a row's child views, cached in the row's tag so they are looked up only once.
	 */
	public class ViewHolder
	{
		LinearLayout liFrame;
		View vLine;
		RoundedImageView ivImg;
		TextView tvName;
		TextView tvParent;
		TextView tvTongyi;
		TextView tvYiTongyi;
	}
}
