/*
 * Lets the user pick one entry from a server-supplied list of industries or star signs and returns
 * its index and name to the caller. onCreate reads the list type and the currently chosen index
 * from the intent. Each onResume posts request 301 through getData, and the handler parses the
 * JSON reply into arrList and shows it. A tap on a row stores that entry and result() finishes
 * with RESULT_OK and both values as extras.
 */
package com.elvorio.sqms.wode;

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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeSelIndustryActivity extends MyBaseActivity2
{
	private ListView lvList;
	
	/**
	 * 0 means the caller passed no SEL_TYPE; onCreate then finishes.
	 */
	int selType = 0;
	/**
	 * Marks the checked row. If the extra is absent this is null, and no row shows the check
	 * because String.equals(null) is false.
	 */
	String curIdx = "";
	String seledIdx = "";
	String seledName = "";

	private ListAdapter listAdapter;
	
	private ArrayList<industryInfo> arrList = new ArrayList<industryInfo>();

	/**
	 * Passed by callers as the SEL_TYPE value to choose which list to load.
	 */
	public static final int SEL_INDUSTRY = 501;		//选择行业
	public static final int SEL_STAR = 502;			//选择星座
	public static final String SEL_TYPE = "sel_type";
	public static final String SELED_IDX = "selected_idx";
	public static final String SELED_NAME = "selected_name";
	public static final String CUR_IDX = "cur_idx";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_sel_industry);
		
		selType = this.getIntent().getIntExtra(SEL_TYPE, 0);
		curIdx = this.getIntent().getStringExtra(CUR_IDX);
		if(selType == 0){
			// finish() only schedules closing, so initView still runs after it.
			finish();
		}

		initView();
	}

	private void initView()
	{
		findViewById(R.id.btnBack).setOnClickListener(this);
		
		if(selType == SEL_INDUSTRY)
		{
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_hangye);
		}
		else if(selType == SEL_STAR)
		{
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xingzuo);
		}
		
		lvList = (ListView) findViewById(R.id.lvList);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// The tap position indexes arrList directly, which matches the adapter's rows
				// since both use the same list.
				seledIdx = arrList.get(pos).constantIdx;
				seledName = arrList.get(pos).constantName;
				
				result();
			}
		});
	}

	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			if (mContext != null)
			{
				JSONObject jsContentObj = null;

				// state: 0=success 1=connection failed 2=content error
				if (state != 1)
				{
					state = 2;
					try
					{
						jsContentObj = JSON.parseObject(response);
						if (jsContentObj != null)
						{
							state = 0;
						}
						else
						{
							state = 2;
						}
					}
					catch(Exception e)
					{
						// unparsable response stays a content error
					}
				}

				switch (type)
				{
				// 301 is the request code getData posts with.
				case 301:
					// The busy state is cleared before any return below, including the
					// processErrorResult exit.
					setThread_flag(false);
					hideWaitingView();

					if (state == 1)
					{
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}
					else if (state == 2)
					{
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}
					else if (state == 0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						// 如果处理返回错误码
						if (MyUtil.processErrorResult(mContext, result,message))
							return;
						if ((result != null) && result.equals("1"))
						{
							JSONArray jsList = jsContentObj.getJSONArray("list");
							// Clears and refills the same list object the adapter wraps, so
							// notifyDataSetChanged shows the new rows.
							arrList.clear();
							for (int i = 0; i < jsList.size(); i++)
							{
								industryInfo tmp = new industryInfo((JSONObject) jsList.get(i));
								arrList.add(tmp);
							}
							setAdapter();
						}
						else
						{
							Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
						}
					}
					break;
					
				default:
					break;
				}
			}
		}
	};

	/**
	 * Posts the user token and a type of "0" for industries or "1" for star signs. The reply
	 * arrives in handler as type 301.
	 */
	private void getData()
	{	
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		if(selType == SEL_INDUSTRY)
		{
			params.put("type", "0");		//类型：0=行业 1=星座
		}
		else if(selType == SEL_STAR)
		{
			params.put("type", "1");		//类型：0=行业 1=星座
		}
		con.post(mContext, 301, params, handler);
		showWaitingView();
	}
	
	private void setAdapter()
	{
		if (listAdapter == null)
		{
			listAdapter = new ListAdapter(arrList);
			lvList.setAdapter(listAdapter);
		}
		else
		{
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so the list is fetched again each time the screen returns to the
		// front.
		getData();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	private class ListAdapter extends BaseAdapter
	{
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		/**
		 * This initial list is replaced by the constructor argument, so the adapter shares the
		 * activity's arrList.
		 */
		ArrayList<industryInfo> arrList = new ArrayList<industryInfo>();
		
		public ListAdapter(ArrayList<industryInfo> arr)
		{
			arrList = arr;
		}

		@Override
		public int getCount()
		{
			return arrList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.list_item_industry, null);
				holder = new ViewHolder();

				holder.tvItemName = (TextView) convertView.findViewById(R.id.tvItemName);
				holder.ivItemCheck = (ImageView) convertView.findViewById(R.id.ivItemCheck);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			industryInfo info = arrList.get(position);

			holder.tvItemName.setText(info.constantName);
			// Shows the check only on the row whose index matches the caller's current choice.
			if(info.constantIdx.equals(curIdx))
			{
				holder.ivItemCheck.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps each row's layout the same width.
				holder.ivItemCheck.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}

	class ViewHolder
	{
		TextView tvItemName;
		ImageView ivItemCheck;
	}
	
	/**
	 * Returns the tapped entry's index and name under SELED_IDX and SELED_NAME.
	 */
	private void result()
	{
		Intent it = new Intent();
		it.putExtra(SELED_IDX, seledIdx);
		it.putExtra(SELED_NAME, seledName);
		setResult(RESULT_OK, it);
		finish();
	}
	
	/**
	 * One list entry, built from the constantIdx and constantName fields of a JSON item.
	 */
	public class industryInfo
	{
		public String constantIdx = "";
		public String constantName = "";
		
		industryInfo(JSONObject obj)
		{
			constantIdx = obj.getString("constantIdx");
			constantName = obj.getString("constantName");
		}
	}
}
