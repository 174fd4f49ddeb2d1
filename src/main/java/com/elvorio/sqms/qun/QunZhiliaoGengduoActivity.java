/*
 * Settings screen for one group conversation, identified by the chat type, group index and maker
 * index passed in the launching Intent. onCreate reads those extras and initView wires the
 * buttons. The clear row opens ActionSheetActivity, and onActivityResult starts
 * TaskQingkongliaotian when that sheet returns its single item. The confirm button goes through
 * qunProc and a confirmation dialog to TaskQun, which on success runs clearChatLog, then
 * closeGroup, then returnResult to close the screen with a result. Both AsyncTasks build the same
 * form parameters, show and hide the shared progress dialog, and map the server's "result" code to
 * toasts, with some codes forcing logout.
 */
package com.elvorio.sqms.qun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ActionSheetActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.items.ActionItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.reportActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;

public class QunZhiliaoGengduoActivity extends MyBaseActivity2
{
	/**
	 * Defaults to -1 when the extra is absent; it is sent as chatType, forwarded to the report
	 * screen and used as the chat type in every DBUtil call here.
	 */
	private int			m_nGroupType;
	private long		m_lIdx = 0;
	/**
	 * Compared with the logged-in user's index both when labelling the confirm button and in
	 * qunProc, so the label and the request sent always agree.
	 */
	private long		m_lMakerIdx = 0;
	
	
	
	/**
	 * Values placed under IT_KEY_RETURN_RESULT_TYPE by returnResult so the caller can tell which
	 * group action succeeded.
	 */
	public static final int RETURN_QUN_JIESAN = 1;
	public static final int RETURN_QUN_TUICHU = 2;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_zhiliao_gengduo);
		
		// All three extras must be set by the caller; with the defaults the maker index 0 only
		// matches a user whose index is 0.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_lMakerIdx = getIntent().getLongExtra("IT_KEY_1", 0);
		
		
		initView();
	}
	
	private void initView()
	{
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_gengduo_shezhi));
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		findViewById(R.id.liQingkong).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
				// The id 1000 is what onActivityResult checks for in the "selected" extra to start
				// the clear task.
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
		
				it.putParcelableArrayListExtra("actionList", actionList); 
				
				it.putExtra("actionList", actionList);
				// Request code 421 must stay in step with the check in onActivityResult.
				startActivityForResult(it, 421);
			}
		});
		
		findViewById(R.id.liTousu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent(mContext, reportActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				startActivity(it);
			}
		});
		
		if(m_lMakerIdx == myglobal.user.getUserIdx())
		{
			((Button)findViewById(R.id.btnConfirm)).setText(getString(R.string.label_jiesanqun));
		}
		else
		{
			((Button)findViewById(R.id.btnConfirm)).setText(getString(R.string.label_tuichuqun));
		}
		
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// qunProc re-evaluates the maker check at click time, so it uses the same fields
				// the label was chosen from.
				qunProc();
			}
		});
		
	}
	
	private void qunProc()
	{
		if(m_lMakerIdx == myglobal.user.getUserIdx())
		{
			// The task starts only from the positive button; the maker gets TYPE_JIESAN and
			// everyone else TYPE_TUICHU.
			MyUtil.showQuestionView(mContext, 
					getString(R.string.label_tishi), 
					getString(R.string.msg_niyaoqueding_jiesan_gaiqun_ma), 
					getString(R.string.label_queding), 
					getString(R.string.label_quxiao), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							new TaskQun(TaskQun.TYPE_JIESAN).execute();
						}
					}, null);
		}
		else
		{
			MyUtil.showQuestionView(mContext, 
					getString(R.string.label_tishi), 
					getString(R.string.msg_niyaoqueding_tuichu_gaiqun_ma), 
					getString(R.string.label_queding), 
					getString(R.string.label_quxiao), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							new TaskQun(TaskQun.TYPE_TUICHU).execute();
						}
					}, null);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK)
		{
			// For example, if the sheet finishes with RESULT_OK and selected=1000, the clear task
			// runs; a cancelled sheet or any other selected value does nothing.
			if(requestCode == 421)
			{
				int nRetCode = data.getIntExtra("selected", 0);
				
				if(nRetCode == 1000)
				{
					new TaskQingkongliaotian().execute();
				}
			}
		}
	}
	
	/**
	 * Asks the server to clear the group's messages and, on success, clears the local copy and
	 * broadcasts redraw events.
	 */
	private class TaskQingkongliaotian extends AsyncTask<Void, Void, Void>
	{
		List<NameValuePair>		m_paramList;
		
		boolean					m_bIsFailed = false;
		
		String					m_strRep = "";
		
		@Override
		protected void onPreExecute()
		{
			// Paired with hideProgDlg in onPostExecute, which runs on every path, including
			// network failure.
			showProgDlg(false);
			
			// Built on the UI thread before doInBackground so the background thread only reads the
			// list.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			m_paramList.add(new BasicNameValuePair("chatType", "" + m_nGroupType));
			m_paramList.add(new BasicNameValuePair("groupIdx", "" + m_lIdx));
				
			m_bIsFailed = false;
			
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Any exception from the request sets m_bIsFailed, which onPostExecute checks
				// before parsing, so a failed call never reaches the JSON branch.
				m_strRep = Utils.postHttpSSL(mContext, "http://www.chat-server.example:8080/YAChatManage/clientAPI/setGroupChatNoAll", m_paramList);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			hideProgDlg();
			
			if (m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try
				{
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					// "1" means success; "-1" only shows a parameter-error toast; "-103", "-102"
					// and "-104" show a toast and then call MyUtil.processLogout; any other code
					// produces no feedback. A parse or lookup exception falls to the server-error
					// toast.
					if(jsonParam.getString("result").equals("1"))
					{
						shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));
						
						//未读消息数量为0
						DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, null, m_nGroupType);
						DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, m_nGroupType, true);
						
						Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
						
						// Identifies the conversation by group flag, target index and chat type so
						// the receiver of RedrawChatMessage can find it.
						NewsItem item = new NewsItem();
						item.isGroup = 1;
						item.targetIdx = m_lIdx;
						item.chatType = m_nGroupType;
						
						it = new Intent("com.elvorio.sqms.action.RedrawChatMessage");
						it.putExtra("newsItem", item);
						mContext.sendBroadcast(it);
					}
					else
					if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
						
					}
					else
					if(jsonParam.getString("result").equals("-103"))
					{
						//不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						
						//强制账号重新登录
						MyUtil.processLogout(mContext);
						
					}
					else
					if(jsonParam.getString("result").equals("-102"))
					{
						//冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						
						//强制账号重新登录
						MyUtil.processLogout(mContext);
						
					}
					else
					if(jsonParam.getString("result").equals("-104"))
					{
						//其它
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						
						//强制账号重新登录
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
	
	/**
	 * Sends one of two group requests chosen by m_nType and, on success, cleans up local state and
	 * returns a result to the caller.
	 */
	private class TaskQun extends AsyncTask<Void, Void, Void>
	{
		List<NameValuePair>		m_paramList;
		
		boolean					m_bIsFailed = false;
		
		String					m_strRep = "";
		int 					m_nType;
		
		/**
		 * These type codes differ from the RETURN constants: TYPE_TUICHU is 1 but reports
		 * RETURN_QUN_TUICHU, which is 2, and TYPE_JIESAN is 2 but reports RETURN_QUN_JIESAN, which
		 * is 1.
		 */
		public static final int TYPE_TUICHU = 1;
		public static final int TYPE_JIESAN = 2;
		
		
		
		public TaskQun(int nType)
		{
			m_nType = nType;
			
		}
		
		@Override
		protected void onPreExecute()
		{
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			m_paramList.add(new BasicNameValuePair("groupIdx", "" + m_lIdx));
			m_paramList.add(new BasicNameValuePair("chatType", "" + m_nGroupType));
				
			m_bIsFailed = false;
			
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The endpoint depends only on m_nType; the parameter list is identical for both
				// requests.
				if(m_nType == TYPE_JIESAN)
				{
					m_strRep = Utils.postHttpSSL(mContext, "http://www.chat-server.example:8080/YAChatManage/clientAPI/dissolveGroup", m_paramList);
				}
				else
				if(m_nType == TYPE_TUICHU)
				{
					m_strRep = Utils.postHttpSSL(mContext, "http://www.chat-server.example:8080/YAChatManage/clientAPI/outGroup", m_paramList);
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			hideProgDlg();
			
			if (m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try
				{
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					// The result codes are handled as in TaskQingkongliaotian, except that success
					// ends this activity.
					if(jsonParam.getString("result").equals("1"))
					{
						
						// The order matters: local history is cleared and any open chat window is
						// told to close before returnResult calls finish.
						if(m_nType == TYPE_JIESAN)
						{
							shortToast(mContext, getString(R.string.msg_jiesanqun_chenggong));
							
							clearChatLog();
							closeGroup();
							returnResult(RETURN_QUN_JIESAN);
						}
						else
						if(m_nType == TYPE_TUICHU)
						{
							shortToast(mContext, getString(R.string.msg_tuichuqun_chenggong));
							clearChatLog();
							closeGroup();
							returnResult(RETURN_QUN_TUICHU);
						}
					}
					else
					if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
						
					}
					else
					if(jsonParam.getString("result").equals("-103"))
					{
						//不存在
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						
						//强制账号重新登录
						MyUtil.processLogout(mContext);
						
					}
					else
					if(jsonParam.getString("result").equals("-102"))
					{
						//冻结
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						
						//强制账号重新登录
						MyUtil.processLogout(mContext);
						
					}
					else
					if(jsonParam.getString("result").equals("-104"))
					{
						//其它
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						
						//强制账号重新登录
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
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	//清空聊天记录
	void clearChatLog()
	{
		DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, null, m_nGroupType);
		DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, m_lIdx, m_nGroupType, true);
		
		Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
		mContext.sendBroadcast(it);
		
		it = new Intent("com.elvorio.sqms.action.GroupListRefresh");
		mContext.sendBroadcast(it);
	}
	
	
	//关闭群对话框
	void closeGroup()
	{
		// Acts only when a chat window is registered, its current item is a group, and that
		// group's targetIdx equals this screen's group; then message 502 is posted to that
		// window's handler.
		if(myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == 1)
		{
			if(myglobal.chat_item.targetIdx == m_lIdx)
			{
				MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
			}
		}
	}
	
	/**
	 * Sets RESULT_OK with the return type and finishes, so the caller's onActivityResult sees
	 * which action completed.
	 */
	private void returnResult(int nReturnType)
	{
		Intent it = new Intent();
		it.putExtra("IT_KEY_RETURN_RESULT_TYPE", nReturnType);
		setResult(RESULT_OK, it);
		
		finish();
	}
}
