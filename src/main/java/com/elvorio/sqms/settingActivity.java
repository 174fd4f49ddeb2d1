/*
 * Settings screen. initData fills in the phone number (masked when the security flag is 1), a
 * fixed version label, the image cache size in MB, the portrait and two on/off switches read from
 * boolean preferences. It runs in onCreate and again in every onResume, so changes made on
 * sub-screens show up on return. Taps open sub-screens, flip and save a switch, clear the image
 * caches, or post an update check as request type 47. If the reply offers a newer version and the
 * user accepts, upgradeNewVersion builds a progress dialog and runs DownloadFile. DownloadFile
 * saves the package under MyGlobal.cache_path and opens it with the installer.
 */
package com.elvorio.sqms;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class settingActivity extends MyBaseActivity{

	RoundedImageView iv_photo;
	TextView tvPhone,tvCapacity,tvVersion;
	BroadcastReceiver installReceiver = null;
	boolean picMode3G=false,voiceMode=false;
	ImageView ivPicMode,ivVoiceMode;
	/**
	 * Set by upgradeNewVersion before the download task starts. doInBackground and onPostExecute
	 * both read it to name the file.
	 */
	String fileName;
	/**
	 * Created in upgradeNewVersion. The DownloadFile callbacks use it without a null check, so the
	 * task must only be started from there.
	 */
	ProgressDialog mProgressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		initView();
		initData();
	}
	
	void initView() {
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvTitle)).setText("设置");
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		findViewById(R.id.llAccount).setOnClickListener(this);
		findViewById(R.id.llPhone).setOnClickListener(this);
		findViewById(R.id.llMessageSetting).setOnClickListener(this);
		findViewById(R.id.llClearCache).setOnClickListener(this);
		findViewById(R.id.llModifyPass).setOnClickListener(this);
		findViewById(R.id.llUpdate).setOnClickListener(this);
		findViewById(R.id.llHelp).setOnClickListener(this);
		findViewById(R.id.ivPicMode).setOnClickListener(this);
		findViewById(R.id.ivVoiceMode).setOnClickListener(this);
		
		iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvCapacity = (TextView) findViewById(R.id.tvCapacity);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		ivPicMode = (ImageView) findViewById(R.id.ivPicMode);
		ivVoiceMode= (ImageView) findViewById(R.id.ivVoiceMode);
	}
	
	void initData() {
		if(mContext!=null){
			// getEncriptPhone is applied only when getSecurity() is 1. Any other value shows the
			// number as stored.
			tvPhone.setText(myglobal.user.getSecurity()==1?MyUtil.getEncriptPhone(myglobal.user.getUserPhone()):myglobal.user.getUserPhone());
			tvVersion.setText("当前版本2.0");
			
			// Bytes are divided by 1048576 (1024 × 1024) to give MB. For example, 3145728 bytes
			// gives 3.0 before getString formats it with 2.
			tvCapacity.setText(new StringBuilder(String.valueOf(MyUtil.getString(calcCacheCapacity(null) / 1048576.0,2))).append("MB").toString());
			
			showImageByLoader(MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(),
					0,true,(int)getResources().getDimension(R.dimen.potraitSize),(int)getResources().getDimension(R.dimen.potraitSize)), iv_photo,
					optionsPortrait, 0);
			
			// Reading both switches from preferences on every initData call keeps the icons in
			// line with the stored values after onResume.
			picMode3G = MyUtil.getBooleanPreferences(mContext, "picMode3G");
			if(picMode3G){
				ivPicMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivPicMode.setImageResource(R.drawable.icon_switch_off);
			}
			
			voiceMode = MyUtil.getBooleanPreferences(mContext, "voiceMode");
			if(voiceMode){
				ivVoiceMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivVoiceMode.setImageResource(R.drawable.icon_switch_off);
			}
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}
	
	/**
	 * Sums file sizes recursively, starting at the image loader's cache directory when path is
	 * null. If listFiles returns null, reading files.length throws, the catch swallows it and the
	 * sum so far is returned (0 for an empty or unreadable directory). Each recursive call catches
	 * its own failure, so a bad subfolder adds only what it managed to count.
	 */
	private long calcCacheCapacity(File path) {
		long capacity = 0;
		File file = path == null ? StorageUtils.getCacheDirectory(mContext) : path;
		File[] files = file.listFiles();
		try {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					capacity = (capacity + calcCacheCapacity(files[i]));
				} else {
					capacity = (capacity + files[i].length());
				}
			}
		} catch (Exception localException) {
		}

		return capacity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.llAccount:{
			Intent it = new Intent(mContext,accountActivity.class);
			startActivity(it);
		}break;
		case  R.id.llPhone:{
			Intent it = new Intent(mContext,phoneActivity.class);
			startActivity(it);
		}break;
		case  R.id.llMessageSetting:{
			Intent it = new Intent(mContext,messageSettingActivity.class);
			startActivity(it);
		}break;
		case R.id.ivPicMode:{
			// The new state is saved to preferences at once, so initData reads it back on the next
			// resume.
			picMode3G=!picMode3G;
			MyUtil.putBooleanPreferences(mContext, "picMode3G", picMode3G);
			if(picMode3G){
				ivPicMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivPicMode.setImageResource(R.drawable.icon_switch_off);
			}
		}break;
		case R.id.ivVoiceMode:{
			voiceMode=!voiceMode;
			MyUtil.putBooleanPreferences(mContext, "voiceMode", voiceMode);
			if(voiceMode){
				ivVoiceMode.setImageResource(R.drawable.icon_switch_on);
			}else{
				ivVoiceMode.setImageResource(R.drawable.icon_switch_off);
			}
		}break;
		case  R.id.llClearCache:{
			// Both the memory and the disk image caches are cleared before the size is measured
			// again.
			imageLoader.clearMemoryCache();
			imageLoader.clearDiscCache();
			// The size is measured again and the toast shown one second later, on the main thread,
			// through a new Handler.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					tvCapacity.setText(new StringBuilder(String.valueOf(MyUtil.getString(calcCacheCapacity(null) / 1048576.0,2))).append("MB").toString());
					Toast.makeText(settingActivity.this, "清除图片储存成功！", Toast.LENGTH_SHORT).show();
				}
			}, 1000);
		}break;
		case  R.id.llModifyPass:{
			Intent it = new Intent(mContext,findPassActivity.class);
			it.putExtra("pwd", 2);
			startActivity(it);
		}break;
		case  R.id.llUpdate:{
			MyHttpConnection con = new MyHttpConnection();
			// The update check sends the same token and install id as other requests, and the
			// reply is handled under type 47.
			RequestParams params = new RequestParams();
			params.put("userToken",myglobal.user.getUserToken());
			params.put("installId",MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("platformId","41");
			params.put("iosFlag","0");
			con.post(mContext, 47, params, handler);
			showWaitingView();
		}break;
		case  R.id.llHelp:{
			Intent it = new Intent(mContext,helpActivity.class);
			startActivity(it);
		}break;
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered only when one was assigned.
		if (installReceiver != null)
			this.unregisterReceiver(installReceiver);
		super.onDestroy();
	}
	
	/**
	 * Downloads one URL into MyGlobal.cache_path + fileName and publishes a percentage after each
	 * read of up to 1024 bytes. doInBackground returns null on success or the exception text on
	 * any failure, and onPostExecute treats any non-null value as a network error.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		long g_total=0;
		int g_length=0;
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				// This first connection is used only to learn the content length. The data is read
				// through a second connection opened by url.openStream().
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				g_length=fileLength;
				// With no reported length, the percentage is worked out against 5 × 1024 × 1024 =
				// 5242880 bytes. For example, 2621440 bytes read gives 50. g_length stays -1, so
				// the message shows only the KB read so far.
				if(fileLength==-1)fileLength=5*1024*1024;//5MB
				
				
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(MyGlobal.cache_path + fileName);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				int chunkCount=0;
				while ((count = input.read(data)) != -1) {
					total += count;
					g_total=total;
					// publishing the progress....
					chunkCount++;
					
					 // total is a long, so total × 100 does not overflow int on large files. For
					 // example, 512000 of 1024000 bytes gives 50.
					 publishProgress((int) (total * 100 / fileLength));
					// writing data to file
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// Any failure returns its text instead of throwing, and onPostExecute only tests
				// it for null.
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
			// g_total and g_length are written on the worker thread and read here to build the
			// message. For example, g_total 204800 shows 200KB.
			if(g_length==-1){
				mProgressDialog.setMessage("下载中！(" + Integer.toString((int) (g_total / 1024)) + "KB)");
			}else{
				mProgressDialog.setMessage("下载中！(" + Integer.toString((int) (g_total / 1024)) + "KB/"+Integer.toString((int)(g_length / 1024))+"KB)");
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.hide();
			if (result != null) {
				Toast.makeText(settingActivity.this, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				// The thread flag is cleared on both the failure and the success path.
				settingActivity.this.setThread_flag(false);
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The Android package MIME type makes ACTION_VIEW open the downloaded file in the
			// package installer.
			intent.setDataAndType(Uri.fromFile(new File(MyGlobal.cache_path, fileName)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			settingActivity.this.startActivity(intent);
			settingActivity.this.setThread_flag(false);
		}
	}

	void upgradeNewVersion(String url) {

		// fileName is the text after the last '/'. For example, ".../dl/app.apk" gives "app.apk".
		// With no '/', lastIndexOf returns -1 and the whole URL is used.
		fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("下载中！");
		mProgressDialog.setIndeterminate(false);
		// Cancelling is turned off both by outside touches and by back, so the dialog stays up
		// until onPostExecute hides it.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		// Max 100 matches the percentage that doInBackground publishes.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		DownloadFile downloadFile = new DownloadFile();
		// The dialog must be built before execute, because onPreExecute shows it on the main
		// thread.
		downloadFile.execute(url);
	}
	
	public Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {

			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");
			if(mContext == null) return;
			JSONObject jsContentObj=null;
			// state 1: network error, 2: bad content, 0: parsed response
			if(state!=1){
				try{
					jsContentObj = JSON.parseObject(response);
					state = jsContentObj !=null?0:2;
				}catch(Exception e){
					state = 2;
				}
			}
			
			switch (type) {
			case 47:{
				setThread_flag(false);
				hideWaitingView();
				if(state==1){
					Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
				}else if(state==2){
					Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
				}else if(state==0){
					String result = jsContentObj.getString("result");
					String message = jsContentObj.getString("msg");
					if(!MyUtil.processErrorResult(mContext,result,message)  ) {
						if(result!=null && result.equals("1")) {
							JSONObject obj = jsContentObj.getJSONObject("versionInfo");
							if(obj!=null){
								String content=MyUtil.getStringFromObj(obj.get("content"));
								MyUtil.getIntFromObj(obj.get("idx"));
								String path=MyUtil.getStringFromObj(obj.get("path"));
								MyUtil.getIntFromObj(obj.get("platformIdx"));
								String version=MyUtil.getStringFromObj(obj.get("version"));
								MyUtil.getIntFromObj(obj.get("versionKind"));
								
								if(MyUtil.compareVersion("2.0", version)>=0){
									Toast.makeText(mContext, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
								}else{
									String text=new StringBuilder("最新版本：").append(version).append("\n").append(content).toString();
									MyUtil.showQuestionView(mContext, "发现新版本", text, "马上更新", "稍后再说",
											new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// path is captured from the reply, and accepting
											// starts the download from it.
											upgradeNewVersion(path);
										}
											
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Choosing "later" closes the whole settings screen,
											// not only the dialog.
											finish();
										}
									});
								}
									
							}else{
								Toast.makeText(mContext, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
							}
						}else{
							// A result other than "1" that processErrorResult did not handle shows
							// the server's msg as it came.
							Toast.makeText(mContext,message, Toast.LENGTH_SHORT).show();
						}
					}
				}
				}break;
			}
		}

	};
	
}
