/*
 * Shows the user's delivery addresses in a pull-to-refresh list. RefreshData posts request 42, and
 * the handler parses the reply into arrItems, which the inner adapter reads directly. Tapping a
 * row or the plus option opens addDeliveryAddressActivity with request code 421. onActivityResult
 * then patches arrItems in place by the returned type instead of reloading. The base class thread
 * flag blocks overlapping loads, and sel_position ties a tapped row to the result that comes back
 * for it.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.AddressItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class deliveryAddressActivity  extends MyBaseActivity{
	
	ListView actualListView;
	PullToRefreshListView lvList;
	public ArrayList<AddressItem> arrItems = new ArrayList<AddressItem>();
	MyListAdapter adapter = null;
	/**
	 * Index in arrItems of the last row opened for editing. Result types 1, 2 and 3 apply to this
	 * index. Opening the add screen from the plus option leaves it at its previous value.
	 */
	int sel_position = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_address);
		initView();
		// This must run before RefreshData, because it creates the adapter that RefreshData
		// notifies at once.
		initListViewListener();
		RefreshData();
	}
	
	void initView(){
		waitingBox = (RelativeLayout)findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTitle)).setText("收货地址");
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivIconRight)).setImageResource(R.drawable.icon_plus);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	
	void initListViewListener(){
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// A load is already in flight, so only the refresh animation is ended and no
				// second request is posted.
				if (getThread_flag()) {
					MyUtil.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Position 0 of the refreshable list is its header, so rows are shifted by one:
				// tapping pos 3 opens arrItems index 2. Header taps give -1 and are ignored.
				int i = pos - 1;
				if (i >= 0 && i < arrItems.size()) {
					AddressItem item = arrItems.get(i);
					sel_position = i;
					Intent it = new Intent(mContext,addDeliveryAddressActivity.class);
					it.putExtra("sel_item", item);
					startActivityForResult(it, 421);
				}
			}
		});
		
		adapter = new MyListAdapter(mContext);
		actualListView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btnBack:
			finish();
			break;
			
		case R.id.loOption:{
			Intent it = new Intent(mContext,addDeliveryAddressActivity.class);
			startActivityForResult(it, 421);
		}
			break;
		}
	}
	
	void RefreshData(){
		// The list is emptied and redrawn before the request, so the handler can append the reply
		// to an empty list.
		arrItems.clear();
		adapter.notifyDataSetChanged();
		
		if (!getThread_flag()) {
			// The flag is set before posting and is cleared only in the handler's case 42.
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken",myglobal.user.getUserToken());
			params.put("installId", org.selrivo.MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			// 42 tags this request, and the handler reads it back from the message as "type".
			con.post(mContext, 42, params, handler);
			showWaitingView();
		}
	}
	
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int type = b.getInt("type");
			int state = b.getInt("state");
			String response = b.getString("content");

			if (mContext != null) {
				JSONObject jsContentObj;
				// A state of 1 from the connection marks a network failure. Otherwise the body is
				// parsed: a JSON object gives 0, while a null result or a parse exception gives 2.
				if (state == 1) {
					jsContentObj = null;
				} else {
					try {
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null) {
							state = 0;
						} else {
							state = 2;
						}
					}
					catch(Exception e) {
						jsContentObj = null;
						state = 2;
					}
				}
				
				switch (type) {
				case 42:
					// The flag is cleared, the spinner hidden and the refresh ended on every
					// outcome, so a later pull can load again.
					setThread_flag(false);
					hideWaitingView();
					lvList.onRefreshComplete();
					if (state == 1) {
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					} else if (state == 2) {
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					} else if (state == 0) {
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						// When processErrorResult returns true, nothing more is done here, and the
						// list stays as RefreshData cleared it.
						if (!MyUtil.processErrorResult(mContext, result, message)) {
							// Only a result of "1" reads addressList. Any other result shows msg
							// as a toast. The adapter is redrawn in both cases.
							if (result != null && result.equals("1")) {
								JSONArray jsMyItemArray = (JSONArray)jsContentObj.get("addressList");
								
								if (jsMyItemArray != null) {
									// Each array element becomes an AddressItem through
									// setPropertys and is appended in server order.
									for (int i = 0; i < jsMyItemArray.size(); i ++) {
										JSONObject jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
										AddressItem item = new AddressItem();
										item.setPropertys(jsMyItemObj);
										arrItems.add(item);
									}
								}
							} else {
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
							adapter.notifyDataSetChanged();
						}			
					}
					
					break;
				}
			}
		}
	};
	
	/**
	 * Caches a row's text views in the row's tag, so recycled rows skip repeated findViewById
	 * lookups.
	 */
	public class ViewHolder {
		TextView tvItemName = null;
		TextView tvItemPhone = null;
		TextView tvItemDefault = null;
		TextView tvItemAddress = null;
		TextView tvItemDetailAddress = null;
	}
	
	public class MyListAdapter extends BaseAdapter {
		Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public AddressItem getItem(int position) {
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
			// A new row is inflated only when the list offers no recycled view to reuse.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.list_item_delivery_address,
						null);

				viewHolder = new ViewHolder();
				viewHolder.tvItemName = (TextView) v.findViewById(R.id.tvItemName);
				viewHolder.tvItemPhone = (TextView) v.findViewById(R.id.tvItemPhone);
				viewHolder.tvItemDefault = (TextView) v.findViewById(R.id.tvItemDefault);
				viewHolder.tvItemAddress = (TextView) v.findViewById(R.id.tvItemAddress);
				viewHolder.tvItemDetailAddress = (TextView) v.findViewById(R.id.tvItemDetailAddress);
				v.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			AddressItem item = arrItems.get(position);

			if (item != null) {
				viewHolder.tvItemName.setText(item.userName);
				// The phone number is passed through MyUtil.getEncriptPhone before it is shown.
				viewHolder.tvItemPhone.setText(MyUtil.getEncriptPhone(item.userPhone));
				// The badge is shown only for defaultFlag 1. It is explicitly hidden otherwise,
				// because a recycled row may still show it from an earlier item.
				if(item.defaultFlag == 1){
					viewHolder.tvItemDefault.setVisibility(View.VISIBLE);
				}else{
					viewHolder.tvItemDefault.setVisibility(View.GONE);
				}
				viewHolder.tvItemAddress.setText(item.userAddress);
				viewHolder.tvItemDetailAddress.setText(item.detailAddress+"（"+item.userEmail+"）");
			}

			return v;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data); 
        
        // Only RESULT_OK is handled, so backing out of the edit screen leaves the list unchanged.
        if (resultCode == RESULT_OK && mContext != null) {
        	switch (requestCode){
        	case 421:
        		// A missing type counts as 0. Type 0 appends a new item, 1 replaces the row at
        		// sel_position, 2 clears every default flag and then replaces that row, and 3
        		// removes that row.
        		int type = data.getIntExtra("type", 0);
        		if(type == 0){
        			AddressItem item = data.getParcelableExtra("item");
        			if(item != null){
        				arrItems.add(item);
        				adapter.notifyDataSetChanged();
        			}
        		}else if(type == 1){
        			AddressItem item = data.getParcelableExtra("item");
        			// The bound check stops a stale sel_position from indexing past a list that
        			// has shrunk since the row was tapped.
        			if(sel_position < arrItems.size() && item != null){
        				arrItems.set(sel_position, item);
        				adapter.notifyDataSetChanged();
        			}
        		}else if(type == 2){//设置为默认后，默认全变成0
        			// The previous default is not known here, so every flag is zeroed, leaving the
        			// returned item as the only one that can carry 1.
        			for(int i = 0;i < arrItems.size();i++){
        				arrItems.get(i).defaultFlag = 0;
        			}
        			AddressItem item = data.getParcelableExtra("item");
        			if(sel_position < arrItems.size() && item != null){
        				arrItems.set(sel_position, item);
        				adapter.notifyDataSetChanged();
        			}
        		}else if(type == 3){
        			if(sel_position < arrItems.size()){
        				// Removing the row shifts every later row up by one index.
        				arrItems.remove(sel_position);
        				adapter.notifyDataSetChanged();
        			}
        		}
        		
        		break;
        	}
        }
    }
}
