/*
 * Shows the user's group chats in a list with a search box that filters the list by group name. A
 * background task posts the user token, install id and a chat type to the server. It parses the
 * JSON reply into arrAllList, then rebuilds the visible arrList through performFilter using
 * whatever keyword is typed at that moment. The adapter only ever reads arrList, so every filter
 * or reload simply refills that list and notifies the ListView. The fetch shows a progress dialog
 * on create and runs silently on resume, and m_bIsGetting stops a second fetch from starting while
 * one is still running.
 */
package com.elvorio.sqms.qun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.GroupItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.widget.CustEditTextWithDelete;

public class LiaotianshiMainActivity extends MyBaseActivity2 {
	
	private ListView lvList;
	private CustEditTextWithDelete etKeyword;
	private RelativeLayout reSearchCapsule;
	private RelativeLayout reSearchFrame;
	
	/**
	 * arrList is what the adapter renders, and arrAllList is the full server result, written only
	 * by TaskGetInfo. Filtering copies references across, so both lists share the same GroupItem
	 * objects.
	 */
	private ArrayList<GroupItem> arrList=new ArrayList<GroupItem>();
	private ArrayList<GroupItem> arrAllList=new ArrayList<GroupItem>();
	
	private ListAdapter listAdapter;
	private Handler mHandler=new Handler();
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so onResume can
	 * read it without locking.
	 */
	private boolean m_bIsGetting=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liaotianshi_main);
        
        initView();
        
        // The adapter has to be attached before any fetch completes, because onPostExecute reaches
        // setAdapter through performFilter. Here it is created over an empty list.
        setAdapter();
        
        // execute() runs onPreExecute synchronously, so m_bIsGetting is already true when the
        // first onResume follows, and that call skips its own fetch.
        new TaskGetInfo(true).execute();
    }
    
    @Override
    protected void onResume() {
    	if (!m_bIsGetting){
    		// On later returns to this screen, such as after creating a group, the list reloads
    		// without a progress dialog.
    		new TaskGetInfo(false).execute();
    	}
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	Utils.hideKeyboard(mContext, etKeyword);
    	super.onPause();
    }
    
	/*
	 * 事件处理
	 */
	private void initView(){
		View leftButton = findViewById(R.id.btnBack);
		leftButton.setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_liaotianshi);
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it=new Intent(mContext, CreateGroupActivity.class);
                it.putExtra("IT_KEY_FROME_TYPE", 1);
                startActivity(it);
            }
        });
		
		etKeyword=(CustEditTextWithDelete)findViewById(R.id.etKeyword);
		etKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		etKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// A non-empty keyword filters the list, and an empty one restores the full list
            	// directly. Returning false leaves the default editor handling in place.
            	if(actionId==EditorInfo.IME_ACTION_SEARCH){
            		if(etKeyword.getText().toString().trim().length()>0){
            			performFilter(etKeyword.getText().toString().trim());
            		}else{
        				arrList.clear();
        				arrList.addAll(arrAllList);
        				listAdapter.notifyDataSetChanged();
        			}
            	}
                return false;
            }
        });
		etKeyword.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			// The list is refiltered on every keystroke. A keyword that is empty after
    			// trimming keeps every group, because indexOf("") returns 0.
    			performFilter(etKeyword.getText().toString().trim());
    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
    		}

    		@Override
    		public void afterTextChanged(Editable s) {
    		}
    	});
		etKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean bFocus) {
            	// Losing focus collapses the frame only when the keyword is empty; see
            	// setSearchFrameVisible.
            	if(bFocus){
            		setSearchFrameVisible(true);
            	}else{
            		setSearchFrameVisible(false);
            	}
            }
        });
		
		reSearchFrame=(RelativeLayout)findViewById(R.id.reSearchFrame);
		reSearchCapsule=(RelativeLayout)findViewById(R.id.reSearchCapsule);
		reSearchCapsule.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	setSearchFrameVisible(true);
            	// The 500 ms delay lets the expanded frame become visible before focus and the
            	// soft keyboard are requested. The listener returns false, so the touch is not
            	// consumed.
            	mHandler.postDelayed(new Runnable() {
                    public void run() {
                    	etKeyword.requestFocus();
                		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                		imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 500);
            	
                return false;
            }
        });
		
		lvList=(ListView)findViewById(R.id.lvList);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				// This guards against a position outside the current filtered list.
				if(pos>=0&&pos<arrList.size()){
					GroupItem item = arrList.get(pos);
					// The screen opens with the tapped group's index, from type 1, and page type
					// false.
					Intent it=new Intent(mContext, QunZhiliaoActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 1);
					it.putExtra("IT_KEY_IDX", item.groupIdx);
					it.putExtra("IT_KEY_PAGE_TYPE", false);
					startActivity(it);
				}
			}
		});
	}
	
	/**
	 * true swaps the capsule for the full search frame. false restores the capsule only when the
	 * trimmed keyword is empty, so a search in progress stays visible after focus moves away.
	 */
	private void setSearchFrameVisible(boolean bFlag){
		if(bFlag){
			reSearchCapsule.setVisibility(View.GONE);
			reSearchFrame.setVisibility(View.VISIBLE);
		}else{
			if(etKeyword.getText().toString().trim().length()>0){
				return;
			}else{
				reSearchCapsule.setVisibility(View.VISIBLE);
				reSearchFrame.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * 过滤
	 */
	private void performFilter(String strKey){
		// The match is a case-sensitive substring test on groupName, and the order of arrAllList
		// is kept. For example, key "ab" keeps "Tab group" but drops "AB group".
		arrList.clear();
		for (int i=0;i<arrAllList.size();i++){
			if(arrAllList.get(i).groupName.indexOf(strKey)>=0){
				arrList.add(arrAllList.get(i));
			}
		}
		
		// After onCreate the adapter always exists, so this call only notifies the ListView.
		setAdapter();
	}
	
	private void setAdapter(){
		if (listAdapter == null){
			listAdapter=new ListAdapter();
			lvList.setAdapter(listAdapter);
		}else{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            default: break;
        }
	}
	
	// 群列表适配器
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public ListAdapter() {
		}
		@Override
		public int getCount() {
			// The count comes from the filtered list, so the positions passed to getView index
			// into arrList.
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
			ViewHolder holder=null;
			// The first inflation caches the child views in a ViewHolder stored as the tag, and
			// recycled rows fetch it back instead of calling findViewById again.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.list_item_group_list,null);

				holder=new ViewHolder();
				holder.tvItemName=(TextView)convertView.findViewById(R.id.tvItemName);
				holder.ivItemIcon=(ImageView)convertView.findViewById(R.id.ivItemIcon);
				holder.ivItemArrow=(ImageView)convertView.findViewById(R.id.ivItemArrow);

				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}

			GroupItem info =arrList.get(position);
			
			// 群名称
			holder.tvItemName.setText(info.groupName);
			// 设置icon
        	showImageByLoader(UtilsMe.getGroupImg(info.groupIdx, 1, false), holder.ivItemIcon, optionsPortrait, 0);
			
			// This is set on every bind, because recycled rows would otherwise keep whatever
			// visibility they had before.
			holder.ivItemArrow.setVisibility(View.INVISIBLE);
			
			return convertView;
		}
	}
	
	class ViewHolder{
		TextView tvItemName;
		ImageView ivItemIcon;
		ImageView ivItemArrow;
	}
    
    private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
    	List<NameValuePair> m_paramList;
    	boolean m_bIsFailed=false;
    	boolean m_bShow=true;
    	String m_strRep="";
        /**
         * bShow only controls whether the progress dialog is shown and hidden around the request.
         */
        public TaskGetInfo(boolean bShow){
        	m_bShow=bShow;
        }
        @Override
        protected void onPreExecute() {
        	if(m_bShow)showProgDlg(false);
        	
        	m_bIsGetting=true;
        	
        	// The parameters are built on the main thread before the background step: the token,
        	// an install id read from secure preferences, and chatType 1.
        	m_paramList=new ArrayList<NameValuePair>();
        	m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
        	m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
        	m_paramList.add(new BasicNameValuePair("chatType", "1"));
        	m_bIsFailed=false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
            	// Any exception from the post sets m_bIsFailed, and m_strRep then keeps its
            	// initial empty string.
            	m_strRep = Utils.postHttpSSL(mContext, "http://www.api.example:8080/YAChatManage/clientAPI/getGroupList", m_paramList);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		m_bIsFailed=true;
			}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(m_bShow)hideProgDlg();
            m_bIsGetting=false;
            
            // The full list is cleared before the reply is checked. After a network failure
            // arrList is not refiltered, so the rows already shown stay until the next filter,
            // while arrAllList is empty.
            arrAllList.clear();
            
            if(m_bIsFailed){
            	shortToast(mContext, getResources().getString(R.string.result_error_network));
            }else{
            	try{
            		JSONObject jsonParam =JSON.parseObject(m_strRep);
            		// Only "1" fills the list, one GroupItem per element of "list". "-1" shows a
            		// parameter error, and "-103", "-102" and "-104" show a message and log the
            		// user out. Any other code leaves the list empty. A reply that cannot be
            		// parsed, or that lacks "result", throws and is reported below as a server
            		// error.
            		if(jsonParam.getString("result").equals("1")){
            			JSONArray jsonArr=(JSONArray)jsonParam.get("list");
                    	for(int i=0;i<jsonArr.size();i++){
                    		JSONObject jsMyItemObj=(JSONObject)jsonArr.get(i);
                    		GroupItem item=new GroupItem();
        	        		item.setPropertys(jsMyItemObj);
                    		
                    		arrAllList.add(item);
                    	}
            		}else if(jsonParam.getString("result").equals("-1")){
            			shortToast(mContext, getResources().getString(R.string.result_error_param));
            		}else if(jsonParam.getString("result").equals("-103")){
            			shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
            			MyUtil.processLogout(mContext);
            		}else if(jsonParam.getString("result").equals("-102")){
            			shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
            			MyUtil.processLogout(mContext);
            		}else if(jsonParam.getString("result").equals("-104")){
            			shortToast(mContext, getResources().getString(R.string.result_error_other));
            			MyUtil.processLogout(mContext);
            		}
            	}catch(Exception e){
            		shortToast(mContext,getResources().getString(R.string.result_error_server));
            		e.printStackTrace();
            	}
            	
            	// Reapplying the current keyword keeps an active search filtered after a reload.
            	// This also runs after a parse error, and then it shows an empty list.
            	performFilter(etKeyword.getText().toString().trim());
            }
        }
    }
}
