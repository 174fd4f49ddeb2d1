/*
 * Routes a tapped notification carrying a NewsItem. By pushType it opens the chat screen, sends
 * broadcasts, or opens a list or profile screen, then finishes itself. When myglobal.mainActivity
 * is null the target is not opened directly. Instead splashActivity is started, with the item
 * stored in myglobal.splash_item and splash_force set, so the item is handled after start-up. A
 * missing item or an unmatched type simply finishes.
 */
package com.elvorio.sqms;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.elvorio.sqms.haoyou.HaoyouShenqingListActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.wode.WodeSpListActivity;

import java.util.List;

import org.selrivo.MyUtil;

public class notifyActionActivity extends MyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NewsItem item = getIntent().getParcelableExtra("item");
		if(item!=null)
		{
			// Types 100, 101 and 105 all open chattingActivity, with the item passed as sel_item.
			if(item.pushType==100 ||
				item.pushType==101 ||
				item.pushType==105)
			{
				if(myglobal.mainActivity!=null)
				{
					// If a chat window is already open, message 502 is first sent to its handler.
					// The new chat opens 500 ms later, and this activity then finishes.
					if(myglobal.chatWindow!=null && myglobal.chat_item!=null)
					{
						MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
						
						new Handler().postDelayed(new Runnable()
						{
					        public void run() 
					        {
					        	Intent it = new Intent(mContext, chattingActivity.class);
					        	it.putExtra("sel_item", item);
								startActivity(it);   
								
								notifyActionActivity.this.finish();
							}
						}, 500);
						
						// Returning skips the finish() at the end; the delayed runnable performs
						// it instead.
						return;
					}
					
					Intent it = new Intent(mContext, chattingActivity.class);
					it.putExtra("sel_item", item);
					startActivity(it);   
				}
				else
				{
					Intent it = new Intent(this, splashActivity.class);
					myglobal.splash_force = true;
					myglobal.splash_item = item;
					startActivity(it);
				}
			}
			else if(item.pushType==102)
			{
				if(myglobal.mainActivity!=null)
				{
					// Type 102 sends a local FinishActivity broadcast and then a system-wide
					// ShowPingtai broadcast. No screen is started from here.
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.sqms.action.FinishActivity"));

					Intent it = new  Intent("com.elvorio.sqms.action.ShowPingtai");
					mContext.sendBroadcast(it);
				}
				else
				{
					Intent it = new Intent(this, splashActivity.class);
					myglobal.splash_force = true;
					myglobal.splash_item = item;
					startActivity(it);
				}
			}
			else if(item.pushType==108)
			{
				if(myglobal.mainActivity!=null)
				{
					Intent it = new Intent(mContext, WodeSpListActivity.class);
					startActivity(it);
				}
				else
				{
					Intent it = new Intent(this, splashActivity.class);
					myglobal.splash_force = true;
					myglobal.splash_item = item;
					startActivity(it);
				}
			}
			else if(item.pushType==109) //好友审核
			{
				if(myglobal.mainActivity!=null)
				{
					Intent it = new Intent(mContext, HaoyouShenqingListActivity.class);
					startActivity(it);
				}
				else
				{
					Intent it = new Intent(this, splashActivity.class);
					myglobal.splash_force = true;
					myglobal.splash_item = item;
					startActivity(it);
				}
			}
			else if(item.pushType==110)
			{
				if(myglobal.mainActivity!=null)
				{
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					// The target's idx is passed as IT_KEY_IDX.
					it.putExtra("IT_KEY_IDX", item.targetIdx);
					startActivity(it);   
				}
				else
				{
					Intent it = new Intent(this, splashActivity.class);
					myglobal.splash_force = true;
					myglobal.splash_item = item;
					startActivity(it);
				}
			}
		}
		
		finish();
	}
	
	/**
	 * Brings to front each running task whose base activity's short name contains this package's
	 * name. Below HONEYCOMB it does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void moveToFront() 
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    {
		    ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		    List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(Integer.MAX_VALUE);
		
		    for (int i = 0; i < list.size(); ++i) 
		    {
		        if (list.get(i).baseActivity.toShortString().indexOf(mContext.getPackageName()) > -1) 
		        {
		            manager.moveTaskToFront(list.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
		        }
		    }
	    }
	}
}
