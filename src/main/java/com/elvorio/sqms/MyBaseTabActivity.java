/*
 * Base tab activity that uses the application object as shared MyGlobal state, restores user info
 * and the database adapter on create and resume, and closes itself when a local logout broadcast
 * arrives. onCreate registers two receivers, one through LocalBroadcastManager and one through the
 * Context, and onDestroy must unregister each through the same mechanism. A lock-guarded flag lets
 * subclasses share a boolean across threads.
 */
package com.elvorio.sqms;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;

public abstract class MyBaseTabActivity extends android.app.TabActivity
{

	protected MyGlobal myglobal;
	protected Context mContext; 

	
	public ProgressDialog prog = null;
	
	/**
	 * Read and written only inside the synchronized accessors below, so a value set on one thread
	 * is seen by another.
	 */
	private boolean thread_flag = false;
	private final Object lock_thread_flag = new Object();
	
	protected void setThread_flag(boolean value)
	{
		synchronized (lock_thread_flag)
		{		
			this.thread_flag = value;
		}
	}
	protected boolean getThread_flag()
	{
		synchronized (lock_thread_flag)
		{		
			return this.thread_flag;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the application class is MyGlobal.
		myglobal = (MyGlobal)getApplicationContext();
		mContext = this;
		// Example: a phone of "" has length 0, so user info is reloaded and isCrashedDating is set
		// to true.
		if (myglobal.user==null || myglobal.user.getUserPhone()==null || String.valueOf(myglobal.user.getUserPhone()).length()<1)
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
	 * Unlike onCreate, the checks run before super.onResume, and myglobal is fetched again if it
	 * is null.
	 */
	@Override
	protected void onResume()
	{
		if (myglobal==null)
		{
			myglobal = (MyGlobal)getApplicationContext();
		}
		if (myglobal.user==null || myglobal.user.getUserPhone()==null || String.valueOf(myglobal.user.getUserPhone()).length()<1)
		{
			MyUtil.loadUserInfo(mContext); 
			myglobal.isCrashedDating = true;
		}
		
		if (myglobal.dbAdp==null)
		{
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
		
		super.onResume();
	}

	/**
	 * Because super is not called, the framework's default state restore for this activity and its
	 * views does not run.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// Saved instance state is deliberately not restored.
	}
	
	
	/**
	 * Both receivers are created in setBroadcast; the null checks skip unregistering when that
	 * never ran.
	 */
	protected void onDestroy() 
	{
		super.onDestroy();
		
		if (mLogoutBroadcastReceiver!=null)
		{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLogoutBroadcastReceiver);
		}
		
		if (mMsgBroadcastReceiver!=null)
		{
			unregisterReceiver(mMsgBroadcastReceiver);
		}
		
	}

	
	MyLogoutBroadcastReceiver mLogoutBroadcastReceiver;
	
	MyMsgBroadcastReceiver mMsgBroadcastReceiver;
	
	
	private void setBroadcast()
	{
		LocalBroadcastManager mLocalBroadcastManager=LocalBroadcastManager.getInstance(mContext); 
		
		//退出登录
		mLogoutBroadcastReceiver = new MyLogoutBroadcastReceiver();
		IntentFilter ALogoutfilter = new IntentFilter();
		ALogoutfilter.addAction("com.elvorio.sqms.action.account.logout");
		mLocalBroadcastManager.registerReceiver(mLogoutBroadcastReceiver, ALogoutfilter);		

		//收到消息数量
		mMsgBroadcastReceiver = new MyMsgBroadcastReceiver();
		IntentFilter mMsgfilter = new IntentFilter();
		mMsgfilter.addAction("com.elvorio.sqms.action.RedrawMessageCount");
		registerReceiver(mMsgBroadcastReceiver, mMsgfilter);	
		
	}
	
	/**
	 * Calls finish only for the logout action; any exception thrown there is caught and ignored.
	 */
	public class MyLogoutBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			if ((intent!=null) && (intent.getAction()!=null) && (mContext!=null) )
			{
				try
				{
					if (intent.getAction().equals("com.elvorio.sqms.action.account.logout"))
					{
						finish();
					}
				} catch(Exception e)
				{
					
				}
			}
		}
		
	}
	
	/**
	 * Filters like the logout receiver and forwards the message-count action to
	 * redrawMessageCount.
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
