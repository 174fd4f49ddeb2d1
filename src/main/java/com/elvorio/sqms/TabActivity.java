package com.elvorio.sqms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.selrivo.MD5Util;
import org.selrivo.MyUtil;

public class TabActivity  extends MyBaseTabActivity  
{
	
	private TabHost tabHost; 
	
	
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	private DisplayImageOptions optionsPortrait = null;
	
	private int m_nTabId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
			
		setContentView(R.layout.activity_main);
		
		Intent intent = getIntent();
		m_nTabId = intent.getIntExtra("IT_KEY_1", 0);
				 
		optionsPortrait = new DisplayImageOptions.Builder()
		  .showImageOnLoading(R.drawable.default_icon)
		  .showImageForEmptyUri(R.drawable.default_icon)
		  .showImageOnFail(R.drawable.default_icon)
		  .cacheInMemory(true)
		  .cacheOnDisc(true)
		  .considerExifParams(true)
		  .build();
		
		InitView();
	}
	
	 
	
	private ArrayList<TabInfo> arrTab = new ArrayList<TabInfo>();
	public class TabInfo
	{
		public String title = "";
		public String content = "";
		public int linkFlag;
		public String linkPath = "";
		
		
		public long menuIdx ;
		public String extra = "";
		
		public boolean isOk = true;
		
		public TabInfo() {}
		
		public TabInfo(JSONObject jObj)
		{
			try
			{
				title =jObj.getString("title");
				content =jObj.getString("content");
				linkFlag =jObj.getIntValue("linkFlag");
				linkPath =jObj.getString("linkPath");
			 
				menuIdx =jObj.getLongValue("menuIdx");
				extra =jObj.getString("extra");
			 
			} catch(Exception e)
			{
				e.printStackTrace();				
				isOk = false;
			}
		}
	}
	
	private void InitView()
	{
				tabHost =getTabHost();			
				
				for (int i=0;i<arrTab.size();i++)
				{
					TabInfo info = arrTab.get(i);
					if (info.menuIdx!=0)
					{
						addTab(info, WebviewTabPageActivity.class);
					} else
					{
						addTab(info, BlankActivity.class);
					}
				}
			 
				
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
				{
					
					@Override
					public void onTabChanged(String tabId)
					{
						int id = getTabHost().getCurrentTab();
						if (id==arrTab.size()-1)
						{ 
							Intent it = new Intent("com.elvorio.sqms.action.ShowTabbar"); 
							mContext.sendBroadcast(it);		

							tabHost.setCurrentTab(0); 
						}
					}
				});
								
				if (m_nTabId>=0 && m_nTabId<arrTab.size())
				{
					tabHost.setCurrentTab(m_nTabId); 
				}
 			
	}
	
	private void addTab(TabInfo info, Class<?> classId)
	{  
		Intent intent = new Intent(this, classId);						 
		TabHost.TabSpec spec = tabHost.newTabSpec(UtilsMe.getLanguage(mContext).equals("")? info.title : info.extra );				
		
		
		View tabIndicator = LayoutInflater.from(getBaseContext()).inflate(R.layout.tab_indicator_web, null	);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.ivTabIcon);			
		if ( info.menuIdx!=0 )
		{
			imageLoader.displayImage(UtilsMe.getImgUrl(info.content), icon, optionsPortrait, null);						
			intent.putExtra("IT_KEY_1", UtilsMe.getLanguage(mContext).equals("")? info.title : info.extra  );
			 
			
			String linkPath = info.linkPath;
			
//			customer_id, user_id, openid, fromuser, password (MD5)
			String para = "customer_id=" + MyUtil.passport_encrypt("".toString() )+ "&user_id=" + MyUtil.passport_encrypt( String.valueOf(myglobal.user.getThird_userIdx() )) 
					+ "&openid=" + myglobal.user.getThird_weixin_openid() + "&fromuser=" + myglobal.user.getThird_weixin_openid()+ "&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase();
			
			if (linkPath.contains("?"))
			{
				linkPath += "&" + para;
			} else
			{
				linkPath += "?" + para;
			}
			
			intent.putExtra("IT_KEY_2", linkPath	 );
			intent.putExtra("IT_KEY_3", false	 );
		}			
		else
		{
			icon.setImageResource(R.drawable.tab_icon5_web);
		}
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.ivTabTitle);
		title.setText(UtilsMe.getLanguage(mContext).equals("")? info.title : info.extra );
						
		spec.setIndicator(tabIndicator);		 
		spec.setContent(intent);
		tabHost.addTab(spec);
	}
	
	
	@Override
	protected void onDestroy() 
	{
 
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK ))
		{
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
}
