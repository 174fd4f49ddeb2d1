/*
 * Base activity that, on creation and on every resume, reloads user info into the shared
 * application object when the phone is missing and opens a shared database adapter if none exists.
 * It also keeps a message-count receiver registered for the activity's lifetime. Subclasses get a
 * portrait, no-title window setup and private string preferences kept in one fixed preferences
 * file.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;

public abstract class MyBaseActivity2 extends UIBaseActivity
{

	/**
	 * The checks run after super.onCreate, so the inherited myglobal and mContext must be set by
	 * then; setBroadcast runs once here and is undone in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (myglobal.user==null || myglobal.user.getUserPhone()==null || myglobal.user.getUserPhone().length()<1)
		{
			MyUtil.loadUserInfo(mContext); 
			myglobal.isCrashedDating = true;
		}
		if (myglobal.dbAdp==null)
		{
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}		
		setBroadcast();
	}
		
	
	
	/**
	 * requestWindowFeature only works before content is set, so this has to run before
	 * setContentView.
	 */
	protected void initMyWindow()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	/**
	 * Repeats the onCreate checks on every resume, so a user or adapter cleared on the shared
	 * application object after creation is restored before the activity shows.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if (myglobal.user==null || myglobal.user.getUserPhone()==null || myglobal.user.getUserPhone().length()<1)
		{
			MyUtil.loadUserInfo(mContext); 
			myglobal.isCrashedDating = true;
		}
		if (myglobal.dbAdp==null)
		{
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
	}

 
	
	/**
	 * A blank key such as "  " trims to "" and is ignored, as is null data, but an empty data
	 * string is still stored; commit writes synchronously.
	 */
	protected void savePrefer(String key,String data)
	{
	
		if (key==null || key.trim().equals("") || data==null)
		{
			return;
		}
		
		int mode = Activity.MODE_PRIVATE;
	 
		SharedPreferences mySharedPreferences = getSharedPreferences("wsyPreferences", mode); 
		if (mySharedPreferences!=null)
		{
			SharedPreferences.Editor editor = mySharedPreferences.edit(); 
			editor.putString(key, data);									
			editor.commit();
		}
	
	}
	
	/**
	 * Returns "" both when the key is absent and when "" was stored, so callers cannot tell the
	 * two apart.
	 */
	protected String readPrefer(String key)
	{
		String ret = "";
		int mode = Activity.MODE_PRIVATE; 
		 
		SharedPreferences mySharedPreferences = getSharedPreferences("wsyPreferences", mode);
		
		if (mySharedPreferences!=null)
		{
			ret = mySharedPreferences.getString(key, "");
		}
		
		return ret;
	}
	
	
	
 

	MyMsgBroadcastReceiver mMsgBroadcastReceiver;
	
	
	/**
	 * Unregisters through the Context, matching how setBroadcast registered this receiver.
	 */
	protected void onDestroy() 
	{
		super.onDestroy();
		
 
		if (mMsgBroadcastReceiver!=null)
		{
			unregisterReceiver(mMsgBroadcastReceiver);
		}
		
	}

	
	 
	
	
	private void setBroadcast()
	{
		LocalBroadcastManager mLocalBroadcastManager=LocalBroadcastManager.getInstance(mContext); 
		

		//收到消息数量
		mMsgBroadcastReceiver = new MyMsgBroadcastReceiver();
		IntentFilter mMsgfilter = new IntentFilter();
		mMsgfilter.addAction("com.elvorio.sqms.action.RedrawMessageCount");
		registerReceiver(mMsgBroadcastReceiver, mMsgfilter);	
		
	}
	
	/**
	 * Ignores intents with no action and forwards only the message-count action.
	 */
	public class MyMsgBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((intent!=null) && (intent.getAction()!=null) && (mContext!=null) )
			{
				if (intent.getAction().equals("com.elvorio.sqms.action.RedrawMessageCount"))
				{
					redrawMessageCount();
				}
			}
		}
		
	}
	
	
	
	
	private void redrawMessageCount()
	{
	}
	
	
	
 
}
