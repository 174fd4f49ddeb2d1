/*
 * Shows the user's group list fetched from the server, lets the user narrow it by a keyword, open
 * a group, create one, or delete one after confirming. TaskGetInfo posts the user token and
 * install id, rebuilds arrItems from the reply and then calls performFilter, which copies the
 * matching entries into arrFilteredItems. The adapter and the click handlers read only
 * arrFilteredItems, so every change to arrItems must be followed by performFilter before the list
 * shows it. A reload runs on create, on every resume, on pull-to-refresh and whenever the
 * group-list refresh broadcast arrives; deletion goes through TaskShanchu.
 */
package com.elvorio.sqms.qun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.GroupItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.widget.CustEditTextWithDelete;

public class TuanduiQunListActivity extends MyBaseActivity
{
	/**
	 * Created in initListViewListener, so performFilter must not run before that method; a text
	 * change or finished task before then would hit a null adapter.
	 */
	private MyListAdapter adapter = null;

	private CustEditTextWithDelete etKeyword;
	private PullToRefreshListView lvList;
	private ListView actualListView;
	/**
	 * Full list as last parsed from the server; only TaskGetInfo fills it and only a successful
	 * TaskShanchu removes from it.
	 */
	public ArrayList<GroupItem> arrItems = new ArrayList<GroupItem>();
	/**
	 * Subset of arrItems currently on screen, in the same order; list positions, minus one, index
	 * into this list.
	 */
	public ArrayList<GroupItem> arrFilteredItems = new ArrayList<GroupItem>();
	private String keyword = "";
	
	/**
	 * Filtered index of the row last long-pressed, read again both when the dialog is confirmed
	 * and when the delete reply arrives.
	 */
	private int sel_position = 0;
	private boolean m_bIsGetting = false;
	
	// 消息广播接收器
	private MyBroadcastReceiver refreshReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuandui_qun_list);

		initView();
		initReciever();
		initListViewListener();
		initEditTextListener();
		
		new TaskGetInfo(true).execute();
	}
	
	@Override
	protected void onResume() 
	{
		// Reload without the progress dialog whenever the screen comes back, so groups created or
		// removed elsewhere show up.
		if( !m_bIsGetting )
			new TaskGetInfo(false).execute();
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}
	
	void initView()
	{
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_tuandui_qun));
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		
		etKeyword = (CustEditTextWithDelete) findViewById(R.id.etKeyword);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = (ListView) lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
	}
	
	void initReciever()
	{
        IntentFilter myIntentFilter = new IntentFilter();
        // Must match the action string tested in MyBroadcastReceiver.onReceive, or the broadcast
        // is dropped there.
        myIntentFilter.addAction("com.elvorio.sqms.action.GroupListRefresh");
        refreshReceiver = new MyBroadcastReceiver();
        registerReceiver(refreshReceiver, myIntentFilter);
 	}
 
	void initListViewListener()
	{
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Ends the pull animation at once; the reload that follows shows its own progress
				// dialog instead.
				MyUtil.postRefreshComplete(lvList);
				new TaskGetInfo(true).execute();
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				// The code treats list position 1 as the first data row, so a tap on position 3
				// opens arrFilteredItems.get(2); position 0 and out-of-range positions do nothing.
				int i = pos - 1;
				if( i>=0 && i<arrFilteredItems.size() )
				{
					GroupItem item = arrFilteredItems.get(i);
					
					Intent it = new Intent(mContext, QunZhiliaoActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 0);
					it.putExtra("IT_KEY_IDX", item.groupIdx);
					it.putExtra("IT_KEY_PAGE_TYPE", false);
					startActivity(it);
				}
			}
		});
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) 
			{
				int i = pos - 1;
				if( i>=0 && i<arrFilteredItems.size() )
				{
					// Stored in a field because the dialog callback runs later and needs the row
					// index.
					sel_position = i;
					MyUtil.showQuestionView(mContext, getString(R.string.label_tishi), getString(R.string.msg_niyaoquedingshanchu_gaiqunma), 
							getString(R.string.label_queding), getString(R.string.label_quxiao), 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// Re-checked because the filtered list may have shrunk while
									// the dialog was open, such as after a background reload.
									if( sel_position < arrFilteredItems.size() )
									{
										GroupItem item = arrFilteredItems.get(sel_position);
										new TaskShanchu(item.groupIdx).execute();
									}
								}
								
							}, 
							null
							);
					// Returning true consumes the long press so the normal item click does not
					// also open the group.
					return true;
				}
				
				return false;
			}
		});
		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}
	
	void initEditTextListener()
	{
		etKeyword.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				performFilter(s);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Rebuilds arrFilteredItems from arrItems and refreshes the adapter. An empty keyword keeps
	 * every group; otherwise the match is a case-sensitive substring test on groupName, so keyword
	 * "ab" keeps "Cab" but not "AB".
	 */
	void performFilter(CharSequence s)
	{
		keyword = s.toString();
		
		arrFilteredItems.clear();
		for( int i=0; i<arrItems.size(); i++ )
		{
			if( keyword.length() == 0 ||
					arrItems.get(i).groupName.contains(keyword))
			{
				arrFilteredItems.add(arrItems.get(i));
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
		{
			Intent it = new Intent(mContext, CreateGroupActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", 0);
			startActivity(it);
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		if( refreshReceiver != null )
		{
			unregisterReceiver(refreshReceiver);
		}
		super.onDestroy();
	}
	
	/**
	 * Reacts only to the group-list refresh action, and reloads quietly without the progress
	 * dialog.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if( intent != null && intent.getAction() != null && mContext != null )
            {
                if( intent.getAction().equals("com.elvorio.sqms.action.GroupListRefresh") )
                {
                	new TaskGetInfo(false).execute();
                }
            }
        }
	}
	
	public class MyListAdapter extends BaseAdapter {
		Context mContext;
		public MyListAdapter(Context context) {
			super();
			this.mContext = context;
		}
		@Override
		public int getCount() {
			return arrFilteredItems.size();
		}
		@Override
		public GroupItem getItem(int position) {
			return arrFilteredItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change when the filter changes and do not identify a
			// group.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is given, storing its child views in a
			// ViewHolder tag so reused rows skip findViewById.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_group_list, null);

				viewHolder = new ViewHolder();
				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
				
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			GroupItem item = arrFilteredItems.get(position);
			if (item != null) {
				// Loads the group avatar for the group's groupIdx through the base activity's
				// image loader with the portrait options.
				showImageByLoader(UtilsMe.getGroupImg(item.groupIdx, 0, false),
						viewHolder.ivItemIcon, optionsPortrait, 0);
				viewHolder.tvItemName.setText(item.groupName);
			}

			return v;
		}
	}

	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		TextView tvItemName = null;
	}

	/**
	 * 获取相关信息
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Set only when the HTTP call throws; a reply that arrives but cannot be parsed is handled
		 * separately in onPostExecute.
		 */
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;
		/**
		 * True shows the blocking progress dialog (first load and pull-to-refresh); false reloads
		 * silently (resume and broadcast).
		 */
		boolean m_bShow = true;
		String m_strRep = "";
		
		public TaskGetInfo(boolean bShow) 
		{
			m_bShow = bShow;
		}
		@Override  
		protected void onPreExecute() 
		{
			if(m_bShow)
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			// Parameters are built on the UI thread before the background call; doInBackground
			// only sends them.
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_bIsFailed = false;
		}  
		@Override  
		protected Void doInBackground(Void... params) 
		{
			try {
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.app-server.example:8080/YAChatManage/clientAPI/getGroupContactList", m_paramList);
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
			
			// Always called so the pull-to-refresh header stops, whatever the outcome.
			lvList.onRefreshComplete();
			
			if( m_bIsFailed )
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				// On a network failure the old list is kept; once a reply arrives the list is
				// cleared first, so any result other than "1", or a parse error, leaves the screen
				// empty after the refilter below.
				arrItems.clear();
				
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					
					// Only "1" fills the list, one GroupItem per contactList entry; a missing
					// contactList gives an empty list. The other listed codes show a toast, and
					// three of them also log the user out.
					if( jsonParam.getString("result").equals("1") )
					{
						JSONArray jsonArr = (JSONArray) jsonParam.get("contactList");
						if( jsonArr != null )
						{
							for(int i = 0; i < jsonArr.size(); i++ ) 
							{
								JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
								
								GroupItem item = new GroupItem();
								item.setPropertys(jsMyItemObj);
								arrItems.add(item);
							}
						}
					}
					else if( jsonParam.getString("result").equals("-1") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if( jsonParam.getString("result").equals("-103") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					}
					else if( jsonParam.getString("result").equals("-102") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if( jsonParam.getString("result").equals("-104") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				// Reapplies the current search text so the fresh data is filtered the same way the
				// user sees it.
				performFilter(etKeyword.getText().toString().trim());
			}
			
		}
	}
	
	private class TaskShanchu extends AsyncTask<Void, Void, Void> 
	{
		boolean m_bIsFailed = false;
		List<NameValuePair> m_paramList;
		String m_strRep = "";
		long lQunIdx = 0;
		
		public TaskShanchu(long lIdx)
		{
			lQunIdx = lIdx;
		}
		@Override  
		protected void onPreExecute() 
		{
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// The group id is sent as its decimal text, e.g. 57 becomes "57".
			m_paramList.add(new BasicNameValuePair("groupIdx", "" + lQunIdx));
			m_bIsFailed = false;
		}  
		@Override  
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				m_strRep = Utils.postHttpSSL(mContext, 
						"http://www.app-server.example:8080/YAChatManage/clientAPI/deleteGroupContact", m_paramList);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		@Override  
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideProgDlg();
			
			if( m_bIsFailed )
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try 
				{
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

					if( jsonParam.getString("result").equals("1") )
					{
						shortToast(mContext, getString(R.string.msg_shanchu_chenggong));
						
						// The row is found again by the stored filtered index at reply time, then
						// removed from the full list so the refilter below drops it without
						// another server call.
						if( sel_position < arrFilteredItems.size() )
						{
							GroupItem item = arrFilteredItems.get(sel_position);
							arrItems.remove(item);
						}
						performFilter(etKeyword.getText().toString().trim());
					}
					else if( jsonParam.getString("result").equals("-1") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if( jsonParam.getString("result").equals("-103") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					}
					else if( jsonParam.getString("result").equals("-102") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
					else if( jsonParam.getString("result").equals("-104") )
					{
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} 
				catch (Exception e) 
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	} 
}
