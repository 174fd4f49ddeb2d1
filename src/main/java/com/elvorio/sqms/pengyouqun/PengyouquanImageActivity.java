/*
 * Shows the images of one feed item in a swipeable gallery, with its text, a like toggle, a link
 * to the detail screen and saving the shown image to a local file. The item comes in through the
 * launching intent; image URLs are built from it once and passed to the gallery adapter. Gallery
 * selection updates the title and m_nSelPos, which the save action then reads. A like request runs
 * in TaskProcess, and a successful reply sets m_bChanged. On leaving, returnResult reads
 * m_bChanged to decide whether to broadcast refreshes and set RESULT_OK.
 */
package com.elvorio.sqms.pengyouqun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.PengyouqunInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.gallery.ScalableGallery;
import org.selrivo.gallery.ScalableGalleryItemAdapter;

public class PengyouquanImageActivity extends MyBaseActivity2 {

	private ScalableGallery gallery;
	private ImageView ivZan;
	private ScalableGalleryItemAdapter mAdapter;
	/**
	 * Deserialized from the "IT_KEY_ITEM" extra; its isLike field is updated in place after a
	 * successful like request.
	 */
	private PengyouqunInfo info = null;
	/**
	 * Full image URLs, one for each entry of info.arrImg and in the same order, so a gallery
	 * position indexes both lists.
	 */
	private ArrayList<String> arrImg = new ArrayList<String>();
	
	/**
	 * Index of the image the gallery currently shows; baocunDaoBendi reads it to choose which URL
	 * to save.
	 */
	private int m_nSelPos = 0;
	/**
	 * Becomes true only after the server answers "1" to a TaskProcess request, and is never reset.
	 */
	private boolean m_bChanged = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pengyouquan_gallery);

		info = (PengyouqunInfo)getIntent().getSerializableExtra("IT_KEY_ITEM");
		// Without an item there is nothing to show, so the screen closes at once.
		if(info != null)
		{
			for(int i=0; i<info.arrImg.size(); i++)
				arrImg.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
			
			// initView must run before setAdapter, because setAdapter uses the gallery field that
			// initView looks up.
			initView();
			setContent();
			
			setAdapter();
		}
		else
			finish();
	}

	private void initView()
	{
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});

		((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.ivIconRight)).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_baocun_tupian));

		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baocunDaoBendi();
			}
		});

		gallery = (ScalableGallery)findViewById(R.id.gallery);
		gallery.parentActivity=this;

		ivZan = (ImageView)findViewById(R.id.ivZan);
		ivZan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The request's "type" is computed from info.isLike only when the task starts, so
				// the icon and the stored state change only after the server confirms.
				new TaskProcess(TaskProcess.TYPE_ZAN, ""+info.actionIdx).execute();
			}
		});
		
		// Sets the first icon from the state passed in; onPostExecute refreshes it after each
		// confirmed toggle.
		if(info.isLike==1)
			ivZan.setImageResource(R.drawable.icon_like_yes);
		else
			ivZan.setImageResource(R.drawable.icon_like_no_2);
		
		findViewById(R.id.tvXiangqing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
				it.putExtra("IT_KEY_IDX", info.actionIdx);
				startActivity(it);
				
				// The detail screen is started first, and then this screen finishes, sending
				// refresh broadcasts if anything changed.
				returnResult();
			}
		});
	}
	
	/**
	 * nTotal is passed to the format before nPos; for example, position 2 of 5 images calls
	 * setTitle(3, 5), which formats with 5 and then 3.
	 */
	private void setTitle(int nPos, int nTotal)
	{
		String strTitle = String.format(getString(R.string.text_xxx_zhong_xxx), nTotal, nPos);
		((TextView)findViewById(R.id.tvTitle)).setText(strTitle);
	}
	
	private void setContent()
	{
		((TextView)findViewById(R.id.tvContent)).setText(info.content);
	}
	
	/**
	 * When a request succeeded, both list screens are told through local broadcasts to reload, and
	 * the caller gets RESULT_OK. Otherwise the activity just finishes, and the caller gets the
	 * default canceled result.
	 */
	private void returnResult()
	{
		if(m_bChanged)
		{
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.sqms.broadcast.pengyouquan_liebiao_refresh"));
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.elvorio.sqms.broadcast.pengyouquan_geren_liebiao_refresh"));
			
			setResult(RESULT_OK);
			finish();
		}
		else
			finish();
	}
	
	@Override
	public void onBackPressed() {
		returnResult();
	}
	
	private void setAdapter()
	{
		// The adapter's activity reference is a static field, so it is set before the adapter is
		// built.
		ScalableGalleryItemAdapter.parentActivity=this;
		mAdapter = new ScalableGalleryItemAdapter(this, "pengyouquan", arrImg);
		gallery.setAdapter(mAdapter);
		gallery.setSelection(0);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) 
			{
				m_nSelPos = pos;
				// Converts the zero-based gallery position to a one-based number for the title.
				setTitle(pos+1, info.arrImg.size());
			}
		});

		// Sets the first image's title now, so the title is filled in even before the selection
		// listener fires.
		m_nSelPos = 0;
		setTitle(1, info.arrImg.size());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// The event is not handled; returning false leaves it unconsumed.
		event.getAction();
		return false;
	}

	@Override
	public void onClick(View arg0)
	{
		
	}

	private void baocunDaoBendi()
	{
		try
		{
			// The target path is chosen before the image is loaded, so one save always writes to
			// the same path even if the selection changes meanwhile.
			final String strFilePath = Utils.getOutputMediaFile(myglobal.user.getUserIdx(), 0);

			final String strImgUrl = arrImg.get(m_nSelPos);
			// Loading runs asynchronously, so this try block only covers building the path and
			// starting the load; errors in the callbacks are handled inside them.
			imageLoader.loadImage(strImgUrl, optionsBanner, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					Toast.makeText(mContext, getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// The saved copy is taken from the loader's disc cache, not from the decoded
					// bitmap; if no cache file exists, the network error message is shown.
					File file = imageLoader.getDiscCache().get(strImgUrl);
					if(!file.exists()){
						Toast.makeText(mContext, getString(R.string.error_msg_network), Toast.LENGTH_SHORT).show();
					}else{
						try
						{
							MyUtil.copy(file.getAbsolutePath(), strFilePath);
							Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao)+strFilePath, Toast.LENGTH_LONG).show();
							String _folder [] = {Utils.getFolderPathFromFile(strFilePath)};//多媒体存储将会启动服务更新相册，在增加新项目时
							// Scans the folder that holds the new file rather than the file
							// itself.
							MediaScannerConnection.scanFile(mContext, _folder, null, null);
						}
						catch(IOException e)
						{
							e.printStackTrace();
							Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private class TaskImgDownload extends AsyncTask<Void, Void, Void>
	{
		String m_strImgUrl = "";
		String m_strFilePath = "";
		boolean m_bIsFailed = false;

		/**
		 * Keeps the URL and path for doInBackground, which downloads to that path and reports the
		 * result as a toast.
		 */
		public TaskImgDownload(String strImgUrl, String strFilePath)
		{
			m_strImgUrl = strImgUrl;
			m_strFilePath = strFilePath;
		}

		@Override
		protected void onPreExecute() 
		{
			showProgDlg(false);
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				Utils.downloadImage_with_Get_Force(m_strImgUrl, m_strFilePath);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// The flag is read in onPostExecute on the UI thread to choose between the failure
				// toast and the toast showing the path.
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			hideProgDlg();
			if(m_bIsFailed)
				shortToast(mContext, getResources().getString(R.string.msg_baocun_shibai));
			else
				shortToast(mContext, getResources().getString(R.string.msg_tupian_yibaocundao)+m_strFilePath);
		}
	}
	
	/**
	 * One request type per instance: for the delete and like types strContent is the action index,
	 * and for the comment type it is the comment text.
	 */
	private class TaskProcess extends AsyncTask<Void, Void, Void>
	{
		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";
		int m_nType = TYPE_SHANCHU;
		
		public TaskProcess(int nType, String strContent)
		{
			m_nType = nType;
			m_strContent = strContent;
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Parameters are built here on the UI thread, so info is read before the background
			// work starts.
			m_paramList = new ArrayList<NameValuePair>();
			//请求参数
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if(m_nType == TYPE_SHANCHU){
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			}else if(m_nType == TYPE_ZAN){
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
				// Asks for the opposite of the current state: isLike 0 sends type 1, and isLike 1
				// sends type 0.
				m_paramList.add(new BasicNameValuePair("type", String.valueOf(1-info.isLike)));
			}else if(m_nType == TYPE_PINGLUN){
				// The comment type takes the action and target user from info instead of from
				// strContent.
				m_paramList.add(new BasicNameValuePair("actionIdx", ""+info.actionIdx));
				m_paramList.add(new BasicNameValuePair("toUserIdx", ""+info.userIdx));
				m_paramList.add(new BasicNameValuePair("content",    m_strContent));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				// Each type posts to its own endpoint; any exception, including a network failure,
				// only sets m_bIsFailed.
				if(m_nType == TYPE_SHANCHU){
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/removeAction", m_paramList);
				}else if(m_nType == TYPE_ZAN){
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/setActionLike", m_paramList);
				}else if(m_nType == TYPE_PINGLUN){
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/setActionComment", m_paramList);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			if(m_bIsFailed)
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			else
			{
		    	try{
			    	// A reply that does not parse, or that has no "result" field, throws here and
			    	// ends up in the server error toast below.
			    	JSONObject jsonParam = (JSONObject)JSONObject.parse(m_strRep);
			    	if(jsonParam.getString("result").equals("1"))
			    	{
			    		if(m_nType == TYPE_ZAN){
					    	// Flips the local state to match what the server accepted, then
					    	// updates the icon to show it.
					    	info.isLike = 1-info.isLike;
							if(info.isLike==1)
								ivZan.setImageResource(R.drawable.icon_like_yes);
							else
								ivZan.setImageResource(R.drawable.icon_like_no_2);
						}
			    		
			    		m_bChanged = true;
					}
			    	else if(jsonParam.getString("result").equals("-2"))
			    	{
			    		// The "-2" and "-3" codes show a message only for deletion; for other
			    		// types they pass silently.
			    		if(m_nType == TYPE_SHANCHU){
				    		shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
			    		}
					}
			    	else if(jsonParam.getString("result").equals("-3"))
			    	{
			    		if(m_nType == TYPE_SHANCHU){
				    		shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
			    		}
					}
			    	else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));			
					}
			    	else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						// These three codes show a message and then call MyUtil.processLogout.
						MyUtil.processLogout(mContext);
					}
			    	else if(jsonParam.getString("result").equals("-102"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					}
			    	else if(jsonParam.getString("result").equals("-104"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
		    	}
			    catch(Exception e){
			    	shortToast(mContext, getResources().getString(R.string.result_error_server));
			    	e.printStackTrace();
			    }
			}
		}
	}
}
