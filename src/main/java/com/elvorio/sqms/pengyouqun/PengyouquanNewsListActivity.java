/*
 * Shows a paged list of records from the server, where each row holds a user, a like mark or a
 * text, a date and an image or text preview. Pulling down reloads page 1, and scrolling near the
 * end fetches the next page. Tapping a row opens the detail screen for that record's actionIdx,
 * and the right title-bar option posts a request to clear the list. TaskGetInfo and the scroll and
 * refresh listeners share pageNo, isMore and isGetting. MyListAdapter reads arrItems directly, so
 * every change to that list must be followed by setAdapter().
 */
package com.elvorio.sqms.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.util.SmileUtils;

public class PengyouquanNewsListActivity extends MyBaseActivity {

	private PullToRefreshListView lvList;
	private ListView actualListView;
	private MyListAdapter adapter = null;
	/**
	 * Rows shown by the adapter; only changed on the UI thread, in onPostExecute of either task.
	 */
	private ArrayList<ListInfo> arrItems = new ArrayList<ListInfo>(); 
	/**
	 * One-based page sent as pageNum: refresh resets it to 1 and load-more increments it before
	 * the task reads it.
	 */
	private int pageNo = 1;
	/**
	 * isMore turns false once a page returns fewer than 10 entries or the request fails; isGetting
	 * is true from a task's onPreExecute to its onPostExecute so scrolling cannot start
	 * overlapping loads.
	 */
	private boolean isMore = true,isGetting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouqun_pinglun_jilu);		
		
		initView();
		initListViewListener();
		// First load, page 1, with the progress dialog.
		new TaskGetInfo(true).execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_pinglun));
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
		// The right option shows a text label instead of an icon.
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_qingkong));
		
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pull indicator is also completed again in onPostExecute when the load ends.
				MyUtil.postRefreshComplete(lvList);
				// Page 1 makes onPostExecute clear arrItems before adding, so the reload replaces
				// the list.
				pageNo = 1;
				new TaskGetInfo(true).execute();
			}
		});
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more when fewer than three rows remain past the visible ones; e.g. total
				// 20, first 12, visible 6 gives 21 > 20 and triggers.
				if(totalItemCount>0 && (firstVisibleItem+visibleItemCount+3)>totalItemCount){
					// onScroll fires many times while scrolling; isGetting keeps it to one request
					// at a time.
					if(isMore && !isGetting){
						pageNo++;
						new TaskGetInfo(true).execute();
					}
				}
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// List positions run one ahead of arrItems indexes; the bounds check ignores taps
				// on rows that hold no data, such as position 0.
				int nPos = pos-1;
				if(nPos>=0 && nPos<arrItems.size()){
					ListInfo item = arrItems.get(nPos);
					
					Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
					it.putExtra("IT_KEY_IDX", item.actionIdx);
					startActivity(it);
				}
			}
		});	
		
		// First call, so this creates and attaches the adapter.
		setAdapter();
	}

	/**
	 * Attaches the adapter once, then only notifies it; call after any change to arrItems.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new MyListAdapter(mContext);
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
	       	 // The clear request is only sent when there is something listed.
	       	 if(arrItems.size() > 0)
	       		 new TaskProcess().execute();
			
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Caches a row's child views on the row via setTag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		ImageView ivZan,ivImg;
		RoundedImageView ivUser;
		LinearLayout liFrame;
		LinearLayout liImgTextFrame;
		TextView tvName;
		TextView tvContent;
		TextView tvDate;
		TextView tvTongtai;
		View vLine;
	}

	public class MyListAdapter extends BaseAdapter {
		Context mContext;
		/**
		 * Pixel sizes worked out once from dp: a 75x75 box when a row shows an image, 130x65 when
		 * it shows text.
		 */
		int m_nImgWH = 0,m_nTextW = 0,m_nTextH = 0;
		
		public MyListAdapter(Context context) {
			mContext = context;	
			m_nImgWH = Utils.convertDipToPixels(mContext, 75);
			m_nTextW = Utils.convertDipToPixels(mContext, 130);
			m_nTextH = Utils.convertDipToPixels(mContext, 65);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;
			// Inflate only when the list has no recycled row to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_pinglun_jilu, null);
				viewHolder = new ViewHolder();
				
				viewHolder.liFrame = (LinearLayout) v.findViewById(R.id.liFrame);
				viewHolder.liImgTextFrame = (LinearLayout) v.findViewById(R.id.liImgTextFrame);
				viewHolder.vLine = (View) v.findViewById(R.id.vLine);
				viewHolder.ivUser = (RoundedImageView) v.findViewById(R.id.ivUser);
				viewHolder.ivZan = (ImageView) v.findViewById(R.id.ivZan);
				viewHolder.ivImg = (ImageView) v.findViewById(R.id.ivImg);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.tvContent = (TextView) v.findViewById(R.id.tvContent);
				viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
				viewHolder.tvTongtai = (TextView) v.findViewById(R.id.tvTongtai);
				
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			
			ListInfo item = (ListInfo) arrItems.get(position);
			if (item != null) {
				showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivUser, optionsPortrait, 0);
				viewHolder.tvName.setText(item.userName);
				
				// Type 1 rows show the like icon and hide the text; all others show content with
				// emoticon spans.
				if(item.type == 1){
					viewHolder.ivZan.setVisibility(View.VISIBLE);
					viewHolder.tvContent.setVisibility(View.GONE);
				}else{
					viewHolder.ivZan.setVisibility(View.GONE);
					viewHolder.tvContent.setVisibility(View.VISIBLE);
					viewHolder.tvContent.setText(SmileUtils.getSmiledText(mContext, item.content, viewHolder.tvContent.getTextSize()), TextView.BufferType.SPANNABLE);
				}
				
				viewHolder.tvDate.setText(Utils.getPengyouquanDate(mContext, item.logDate));
				
				// With no image the preview is actionContent text in the 130x65 box; otherwise the
				// first image is requested cropped to 150x150 and shown in the 75x75 box.
				// Visibility and size are set on both branches because recycled rows keep the
				// previous row's state.
				if(item.arrImg == null || item.arrImg.size()<1){
					viewHolder.ivImg.setVisibility(View.GONE);
					viewHolder.tvTongtai.setVisibility(View.VISIBLE);
					
					viewHolder.tvTongtai.setText(item.actionContent);
					
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.liImgTextFrame.getLayoutParams();  
					param.width = m_nTextW;
					param.height = m_nTextH;
					viewHolder.liImgTextFrame.setLayoutParams(param);
				}else{
					viewHolder.ivImg.setVisibility(View.VISIBLE);
					viewHolder.tvTongtai.setVisibility(View.GONE);
	
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(item.arrImg.get(0)), 150, 150) , viewHolder.ivImg, optionsFile, 0);
					
					LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.liImgTextFrame.getLayoutParams();  
					param.width = m_nImgWH;
					param.height = m_nImgWH;
					viewHolder.liImgTextFrame.setLayoutParams(param);
				}
			}

			return v;
		}
	}
	
	/**
	 * Built from one JSON list entry; if any read throws, isOk becomes false and onPostExecute
	 * skips the entry.
	 */
	class ListInfo {
		public long logIdx;
		public long actionIdx;	
		public String actionImage = "";
		public String actionContent = "";
		public long logDate;
		public int type;
		public long userIdx;
		public String userName = "";
		public String content = "";
		public ArrayList<String> arrImg = new ArrayList<String>();
		public boolean isOk = true;
		
		public ListInfo (JSONObject jObj) {
			try {
				logIdx = jObj.getLongValue("logIdx");
				actionIdx = jObj.getLongValue("actionIdx");
				actionImage = jObj.getString("actionImage");
				actionContent = jObj.getString("actionContent");
				logDate = jObj.getLongValue("logDate");
				type = jObj.getIntValue("type");
				userIdx = jObj.getLongValue("userIdx");
				userName = jObj.getString("userName");
				content = jObj.getString("content");

				// Overwrites the default empty list with the images parsed from actionImage;
				// getView still checks for null.
				arrImg = Utils.getStringArrayFromStr(actionImage);
			} catch (Exception e) {
				isOk = false;
			}
		}
	}
	
	// --------------------------------- Network ------------------------------//
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		/**
		 * Controls whether the progress dialog is shown and hidden; every caller here passes true.
		 */
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) 
				showProgDlg(false);
			
			// Set on the UI thread before the background step, so a scroll event arriving
			// meanwhile sees the load in progress.
			isGetting = true;
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// pageNo is read here on the UI thread, so the value at launch is what gets sent.
			m_paramList.add(new BasicNameValuePair("pageNum", pageNo + ""));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {			
			try {				
				// Only the network call runs off the UI thread; any exception just marks failure
				// and parsing waits for onPostExecute.
				m_strRep = Utils.postHttpSSL(mContext, "http://www.server.example:8080/YAChatManage/clientAPI/getCommentList", m_paramList);				
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (m_bShow) 
				hideProgDlg();
			
			isGetting = false;
			MyUtil.postRefreshComplete(lvList);
			
			if (m_bIsFailed) {
				// A failed load stops load-more until a later successful load recomputes isMore.
				isMore = false;
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				// Page 1 clears the list before the reply is checked, so any reply for page 1
				// starts from an empty list.
				if(pageNo==1)
					arrItems.clear();
				
				int nAddCount = 0;
				try {
					JSONObject jsonParam = JSON.parseObject( m_strRep ) ;
					
					if (jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						// Counts raw entries, including ones later dropped for !isOk, so isMore
						// follows the server's page size rather than rows kept.
						nAddCount = jsonArr.size();
						
						for (int i = 0; i < jsonArr.size(); i++) {
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
							ListInfo item = new ListInfo(jsMyItemObj);
							if(item.isOk)
								arrItems.add(item);
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
						// Returning here skips the isMore update and the adapter refresh below.
						return;
					} else if (jsonParam.getString("result").equals("-102")) { // 冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
						return;
					} else if (jsonParam.getString("result").equals("-104")) { // 在其他设备登录
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
						return;
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				// Ten is the page size: e.g. 7 entries means the last page and isMore becomes
				// false. A non-"1" result or a parse error leaves nAddCount at 0, which also ends
				// load-more.
				isMore = nAddCount<10?false:true;
				setAdapter();
			}
		}
	}
	
	// --------------------------------- Network ------------------------------//
	private class TaskProcess extends AsyncTask<Void, Void, Void> {

		/**
		 * Sends only the user token and install id, with no page and no item ids.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {			
			try {				
				// As in TaskGetInfo, only the request runs in the background; the reply is handled
				// on the UI thread.
				m_strRep = Utils.postHttpSSL(mContext, "http://www.server.example:8080/YAChatManage/clientAPI/deleteActionTemp", m_paramList);				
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
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						// On success the local list is emptied and redrawn without asking the
						// server for page 1 again.
						arrItems.clear();
						setAdapter();
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 在其他设备登录
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					// A reply that cannot be parsed or has no result field ends up here and leaves
					// the list unchanged.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
}
