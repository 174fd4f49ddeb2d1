/*
 * Adds three things to UIBaseActivity: a reload of the user info when the global user has no phone
 * number, a shared DBAdapter that is opened lazily, and a local receiver that finishes the
 * activity on Macro.FinishActivity. The receiver is registered in onCreate and removed in
 * onDestroy, so every subclass must call through to both.
 */
package com.elvorio.sqms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.elvorio.sqms.items.Macro;

import org.selrivo.MyUtil;
import org.selrivo.db.DBAdapter;

public abstract class MyBaseActivity extends UIBaseActivity
{
	FinishBroadcastReceiver mFinishBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A null user, a null phone or an empty phone triggers the reload. isCrashedDating is set
		// afterwards whatever the load's outcome.
		if (myglobal.user==null || myglobal.user.getUserPhone()==null || myglobal.user.getUserPhone().length()<1)
		{
			MyUtil.loadUserInfo(mContext); 
			myglobal.isCrashedDating = true;
		}

		//notifyActionActivity closes the screens above the main one before it shows the platform page
		mFinishBroadcastReceiver = new FinishBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mFinishBroadcastReceiver, new IntentFilter(Macro.FinishActivity));
	}

	// The DB is opened here, not in onCreate, so that splashActivity copies its asset DB first.
	@Override
	protected void onResume() 
	{
		super.onResume();

		// Only the first resume across the app creates and opens the adapter; later screens reuse
		// it through myglobal, and nothing here closes it.
		if (myglobal.dbAdp==null)
		{
			myglobal.dbAdp = new DBAdapter(mContext);
			myglobal.dbAdp.open();
		}
	}

	@Override
	protected void onDestroy() 
	{
		if (mFinishBroadcastReceiver!=null)
		{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mFinishBroadcastReceiver);
		}
		super.onDestroy();
	}

	public class FinishBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast with any other action is ignored.
			if (intent!=null && Macro.FinishActivity.equals(intent.getAction()))
			{
				finish();
			}
		}
	}
}
