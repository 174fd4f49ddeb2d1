/*
 * Shows a paged list of items fetched from the server with request type 305, each with a cover
 * image, title, date, description and a grid of images, and lets the user open, copy, save or
 * share one. onResume and a local broadcast both call RefreshData, which clears arrItems and asks
 * for page 1; scrolling near the end calls GetMoreData for the following page while isMore holds.
 * Both post to the same handler, which parses the JSON reply, appends spInfo records and tells
 * SpListAdapter to redraw. The thread flag is set before each request and cleared in the handler,
 * so requests never overlap. Sharing opens an action sheet whose result picks the target platform.
 */
package com.elvorio.sqms.wode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ActionSheetShareActivity;
import com.elvorio.sqms.ImageViewActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.webviewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.selrivo.MD5Util;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeSpListActivity extends MyBaseActivity2 
{
	PullToRefreshListView 	lvList;
	ListView 				actualListView;
	
	/**
	 * Page last requested: RefreshData resets it to 1 and GetMoreData raises it before posting, so
	 * it already holds the new page while that request is in flight.
	 */
	int pageNum = 1;
	/**
	 * Set only from the reply's "isMore" field, equal to "1"; while false, scrolling to the end
	 * loads nothing more.
	 */
	boolean isMore = false;

	/**
	 * Created lazily by setAdapter on its first call; after that only notified of changes.
	 */
	SpListAdapter adapter = null;
	/**
	 * One list row built from a JSON object of the page's "list" array; every field is copied as
	 * the string the object holds.
	 */
	public class spInfo
	{
		public String logIdx ="";
		public String adminIdx= "";
		public String title = "";
		public String descript = "";
		public String filePath = "";
		public String images = "";
		public String linkFlag = "";
		public String linkPath = "";
		public String makeDate = "";
		public String platformIdx = "";
		
		/**
		 * Non-empty entries of images, in order; the adapter and the save and viewer code index
		 * into this list, not into images.
		 */
		public ArrayList<String> ImageArr = new ArrayList<String>();
		
		spInfo(JSONObject obj)
		{
			logIdx = obj.getString("logIdx");
			adminIdx = obj.getString("adminIdx");
			title = obj.getString("title");
			descript = obj.getString("descript");
			filePath = obj.getString("filePath");
			images = obj.getString("images");
			linkFlag = obj.getString("linkFlag");
			linkPath = obj.getString("linkPath");
			makeDate = obj.getString("makeDate");
			platformIdx = obj.getString("platformIdx");
			
			// Splitting on commas and skipping empty pieces drops gaps, e.g. "a.jpg,,b.jpg" gives
			// [a.jpg, b.jpg] and "" gives an empty list.
			String[] strImages = images.split(",");
			for( int i =0 ;i < strImages.length; ++i)
			{
				if ( strImages[i]!= null && !strImages[i].equals("") )
				{
					ImageArr.add(strImages[i]);
				}
			}
		}
	}
	
	/**
	 * Rows shown by the adapter, in server order across all loaded pages; cleared only by
	 * RefreshData.
	 */
	ArrayList<spInfo>	arrItems = new ArrayList<spInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_sp_list);
		
		initView();
		initListViewListener();
		// Nothing is loaded here: the first page is requested from onResume, which runs right
		// after onCreate.
		initImagePath();
		
		IntentFilter it = new IntentFilter();
		it.addAction("com.elvorio.sqms.broadcast.sucai_refresh");
		// Must be unregistered with the same receiver instance, which onDestroy does.
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceive, it);
	}
	
	private void initView()
	{
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_shangpin_liebiao);
		
		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	void initListViewListener()
	{
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With a request already in flight, only the pull animation is ended, so a second
				// request is never posted.
				if( getThread_flag() == true){
					MyUtil.postRefreshComplete(lvList);
				}else
					RefreshData();
			}

		});
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
           
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) 
            {
				// load the next page when the list nears its end
				if(totalItemCount>0){
					// Loads three rows before the end, e.g. first 10, visible 8, total 20 gives 21
					// > 20, so the next page is asked for. Scroll events keep firing, so isMore
					// and the thread flag stop repeated posts.
					if(firstVisibleItem+visibleItemCount+3 > totalItemCount){     
						if( isMore == true 
							&& getThread_flag() == false )
						{
							GetMoreData();
						}
					}
				}
            }
        });
	}
	
	/**
	 * Writes the default icon as a JPEG into the share cache once, so Sina and QZone sharing have
	 * a local image file; an existing file is reused as is.
	 */
	private void initImagePath()
	{
		try
		 {
			String cachePath = com.mob.tools.utils.R.getCachePath(this, null);
	        strShareImage = cachePath +FILE_NAME;
	        File file = new File(strShareImage);
	        if (!file.exists())
	        {
	           file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(file);
	           pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	           fos.flush();
	    	   fos.close();
	        }
	        
	 	}catch(Throwable t)
	 	{
			 t.printStackTrace();
		 	// On any failure the path is cleared, so later shares get no local image.
		 	strShareImage = null;
	    }
	}
	/**
	 * The list is emptied and redrawn before the request goes out, so rows from an old load never
	 * mix with the new page 1.
	 */
	private void RefreshData()
	{
		setThread_flag(true);
		arrItems.clear();
		setAdapter();
		pageNum = 1;
		MyHttpConnection con = new MyHttpConnection();
		RequestParams params = new RequestParams();
		params.put("userToken", myglobal.user.getUserToken());
		params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
		params.put("pageNum", pageNum);
		// Same parameters as GetMoreData apart from the page number; both replies go to the
		// handler under type 305.
		params.put("platformId", "41");
		
		con.post(mContext, 305, params, handler);
		// Only a full refresh shows the waiting view; the handler hides it for either kind of
		// load.
		showWaitingView();
	}
	private void GetMoreData()
	{
		// The caller has already checked isMore; the check here keeps the page number from rising
		// when it is false.
		if( isMore ){
			++pageNum ;
			setThread_flag(true);
			MyHttpConnection con = new MyHttpConnection();
			RequestParams params = new RequestParams();
			params.put("userToken", myglobal.user.getUserToken());
			params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
			params.put("pageNum", pageNum);
			params.put("platformId", "41");
			
			con.post(mContext, 305, params, handler);
		}
	}
	/**
	 * Gets the reply of both loads; the bundle holds "type", "state" and "content", where state 1
	 * means the request itself failed.
	 */
	public Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");
			String response = msg.getData().getString("content");

			// The activity may be gone by the time the reply arrives.
			if( mContext == null) return;

			// unless the network failed, the state follows from whether the reply parses
			JSONObject jsContentObj = null;
			// Any state other than 1 is worked out again: a reply that parses to an object gives
			// 0, e.g. "{}"; text that throws or parses to null leaves 2.
			if( state != 1 )
			{
				state = 2;
				try{
					jsContentObj = JSON.parseObject(response);
					if( jsContentObj != null )
						state = 0;
					else
						state = 2;
				}catch(Exception e)
				{
				}
			}

			switch (type) 
			{
				case 305:
				{
					// Cleared first, whatever the outcome, so a later pull or scroll can post
					// again.
					setThread_flag(false);
					hideWaitingView();
					lvList.onRefreshComplete();
					
					if( state == 1)
					{
						Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
					}
					else if( state == 2)
					{
						Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					}
					else if( state == 0)
					{
						String result = jsContentObj.getString("result");
						String message = jsContentObj.getString("msg");
						// The shared helper handles server error codes it knows; only when it
						// returns false is the result read here.
						if( MyUtil.processErrorResult( mContext , result , message ) == false)
						{
							if( result!= null && result.equals("1") )
							{
								JSONArray jsList = jsContentObj.getJSONArray("list");

								for( int i =0 ;i < jsList.size(); ++i)
								{
									// Rows are appended, so a later page lands under the earlier
									// ones; RefreshData is what starts from empty.
									spInfo tmp = new spInfo((JSONObject) jsList.get(i));
									arrItems.add( tmp );
								}
								setAdapter();

								// Read only on success; after an error isMore keeps its old value.
								isMore = "1".equals(jsContentObj.getString("isMore"));
							}
							else
							{
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						}
					} 
				}
				break;
			}
		}
	};
	
	/**
	 * Reads arrItems directly, so any change to that list must be followed by setAdapter to keep
	 * the count and views in step.
	 */
	private class SpListAdapter  extends BaseAdapter {

		LayoutInflater mInflater;
		public SpListAdapter() 
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount()
		{
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are fetched by position from arrItems, so nothing here uses the returned item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null) 
			{
				// A new row is inflated only when the list has none to reuse; reused rows keep
				// their holder in the tag.
				convertView = mInflater.inflate(R.layout.list_item_sp,null);
				
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvMakeTime = (TextView) convertView.findViewById(R.id.tvMakeTime);
				holder.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
				holder.tvDescript = (TextView) convertView.findViewById(R.id.tvDescript);
				
				holder.llImageList = (LinearLayout) convertView.findViewById(R.id.llImageList);
				
				holder.rlSpSave = (RelativeLayout) convertView.findViewById(R.id.rlSpSave);
				holder.rlSpTxt = (RelativeLayout) convertView.findViewById(R.id.rlSpTxt);
				holder.rlSpShare = (RelativeLayout) convertView.findViewById(R.id.rlSpShare);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			spInfo info = arrItems.get(position);
			
			holder.tvTitle.setText(info.title);
			holder.tvMakeTime.setText(MyUtil.getDateYMD(MyUtil.getLongFromString(info.makeDate)));
			holder.tvDescript.setText(info.descript);

			// The position is kept in each button's tag and read on click, because reused views
			// would otherwise act on the row they were first built for.
			holder.tvDetail.setTag(position);
			holder.tvDetail.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					goDetail(MyUtil.getIntFromString(v.getTag().toString()));
				}
				
			});
			
			holder.rlSpTxt.setTag(position);
			holder.rlSpTxt.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					spTxt(MyUtil.getIntFromString(v.getTag().toString()));
				}
				
			});
			
			holder.rlSpSave.setTag(position);
			holder.rlSpSave.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					spSave(MyUtil.getIntFromString(v.getTag().toString()));
				}
				
			});
			
			holder.rlSpShare.setTag(position);
			holder.rlSpShare.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					spShare(MyUtil.getIntFromString(v.getTag().toString()));
				}
				
			});
			
			
			// The cover image comes from filePath; the grid below comes from ImageArr.
			showImageByLoader(MyHttpConnection.getImageURL(info.filePath),holder.ivImage, optionsIcon,0);
				

			// images are laid out three per row
			holder.llImageList.removeAllViews();
			// Builds one row view for each group of three images, e.g. five images give rows for
			// 0–2 and 3–4, the second row hiding its third slot.
			for( int i = 0; i<info.ImageArr.size(); i+=3  )
			{
				View imgView= mInflater.inflate(R.layout.list_item_sp_img,null);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgView.findViewById(R.id.ivImg1).getLayoutParams();
				// Each cell is a third of the screen width after 30dp, e.g. 1080px at density 3
				// gives (1080 − 90) / 3 = 330px, and height equals width so cells are square.
				params.width = (int) ((myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 30.0F)) /3.0F);
				params.height = params.width;
				imgView.findViewById(R.id.ivImg1).setLayoutParams(params);
				
				showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(i)),(ImageView) imgView.findViewById(R.id.ivImg1), optionsIcon,0);
				// The tag holds "row,index", which showImg splits to open the viewer on this
				// image.
				imgView.findViewById(R.id.ivImg1).setTag(position+","+i);
				imgView.findViewById(R.id.ivImg1).setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showImg(v.getTag().toString());
					}
					
				});
				
				// The second and third slots are shown only when the list has an image for them,
				// and are hidden otherwise.
				if( i+1 < info.ImageArr.size() )
				{
					 params = (LinearLayout.LayoutParams) imgView.findViewById(R.id.ivImg2).getLayoutParams();
					 params.width = (int) ((myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 30.0F)) /3.0F);
					 params.height = params.width;
					imgView.findViewById(R.id.ivImg2).setLayoutParams(params);
					imgView.findViewById(R.id.ivImg2).setVisibility(View.VISIBLE);
					showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(i+1)),(ImageView) imgView.findViewById(R.id.ivImg2), optionsIcon,0);
					imgView.findViewById(R.id.ivImg2).setTag(position+","+(i+1));
					imgView.findViewById(R.id.ivImg2).setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							showImg(v.getTag().toString());
						}
						
					});
				
				}
				else
				{
					imgView.findViewById(R.id.ivImg2).setVisibility(View.GONE);
				}
				
				if( i+2 < info.ImageArr.size() )
				{
					 params = (LinearLayout.LayoutParams) imgView.findViewById(R.id.ivImg3).getLayoutParams();
					 params.width = (int) ((myglobal.SCR_WIDTH - MyUtil.convertDipToPixels(mContext, 30.0F)) /3.0F);
					 params.height = params.width;
					imgView.findViewById(R.id.ivImg3).setLayoutParams(params);
					imgView.findViewById(R.id.ivImg3).setVisibility(View.VISIBLE);
					showImageByLoader(MyHttpConnection.getImageURL(info.ImageArr.get(i+2)),(ImageView) imgView.findViewById(R.id.ivImg3), optionsIcon,0);
					imgView.findViewById(R.id.ivImg3).setTag(position+","+(i+2));
					imgView.findViewById(R.id.ivImg3).setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							showImg(v.getTag().toString());
						}
						
					});
					
				}
				else
				{
					imgView.findViewById(R.id.ivImg3).setVisibility(View.GONE);
				}
				
				holder.llImageList.addView(imgView);
			}

			return convertView;
		}
	}
	/**
	 * Caches the child views of one row so getView looks them up only when it inflates a new row.
	 */
	class ViewHolder 
	{
		ImageView		ivImage;
		TextView 		tvTitle;
		TextView 		tvDescript;
		TextView 		tvMakeTime;
		TextView		tvDetail;
		LinearLayout	llImageList;
		
		RelativeLayout	rlSpSave;
		RelativeLayout	rlSpTxt;
		RelativeLayout	rlSpShare;
	}
	
	/**
	 * Opens the item's link in the in-app web view, adding account parameters built from the
	 * current user.
	 */
	private void goDetail(int pos)
	{
		String linkPath = arrItems.get(pos).linkPath;

		String para = "customer_id=" + MyUtil.passport_encrypt(("" != null) ? "".toString() : "") +
						"&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx()) +
						"&openid=" + myglobal.user.getThird_weixin_openid() +
						"&fromuser=" + myglobal.user.getThird_weixin_openid() +
						"&password=" + MD5Util.MD5(myglobal.user.getUserPassword()).toLowerCase() ; 
		
		// The parameters join with "&" when the link already has a query string, and with "?" when
		// it has none.
		if( linkPath.contains("?")){
			linkPath += "&" + para;
		}else
			linkPath += "?" + para;
		
		Intent it = new Intent(this,webviewActivity.class);
		it.putExtra("page_url", linkPath);
		it.putExtra("title", arrItems.get(pos).title);
		startActivity(it);
	}
	/**
	 * Shows a notice instead of starting the task when the item has no images, so the task always
	 * has at least one image to copy.
	 */
	private void spSave(int pos)
	{
		if( arrItems.get(pos).ImageArr.size() < 1) 
		{
			shortToast(mContext, getString(R.string.msg_meiyou_tupian));
		}else
		{
			new TaskBaocun(true,pos).execute();
		}
	}
	private void spTxt(int pos)
	{
		// Copies the description and link as two lines, e.g. "text\nlink".
		MyUtil.copyToClipboard(mContext, arrItems.get(pos).descript+"\n"+arrItems.get(pos).linkPath);
		shortToast(mContext, getString(R.string.msg_yifuzhi));
	}
	/**
	 * Copies every image of one row from the image loader's disc cache into the user's picture
	 * folder, off the UI thread, then reports the outcome.
	 */
	private class TaskBaocun extends AsyncTask<Void, Void, Void> 
	{
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		int m_nPos = 0;
		List<NameValuePair> m_paramList;
		String m_strRep="";

		public TaskBaocun(boolean bShow,int nPos)
		{
			m_bShow = bShow;
			m_nPos = nPos;
		}
		@Override
		protected void onPreExecute() {
			// When m_bShow is true the progress dialog shown here is closed in onPostExecute.
			if( m_bShow )
				showProgDlg(false);
			m_bIsFailed = false;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try{
				spInfo info = arrItems.get(m_nPos);
				for( int i = 0; i< info.ImageArr.size(); ++i )
				{
					if( info.ImageArr.get(i)!= null &&!info.ImageArr.get(i).equals("") )
					{
						String m_strImgUrl = MyHttpConnection.getImageURL(info.ImageArr.get(i));
						
						// copy the cached image into the user's picture folder
						String[] save_path = new String[1];
						// Reads the cached file for the image URL; an image that was never loaded
						// has no file, so its copy is skipped.
						File file = imageLoader.getDiscCache().get(m_strImgUrl);
						if (!file.exists()) 
						{
							Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
						} else 
						{
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
							// A timestamp plus the image index names the file, e.g.
							// "sucaiku_<timestamp>_2.jpg", so images saved within the same second
							// stay distinct.
							String picname = "sucaiku_" + sdf.format(new Date()) + "_" + i + ".jpg";
							String dir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0L);
							String path = dir + picname;
							
							MyUtil.copy(file.getAbsolutePath(), path);
							save_path[0] = dir;
							// The media scanner is pointed at the folder so the gallery can pick
							// up the new files.
							MediaScannerConnection.scanFile(mContext, save_path, null, null);
						}
					}
				}
				
					return null;
			}catch(Exception e)
			{
				e.printStackTrace();
				// Any exception ends the loop; images already copied stay, but the user is told
				// the save failed.
				m_bIsFailed = true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if( m_bShow )
				hideProgDlg();
			if( m_bIsFailed )
			{
				shortToast(mContext, getResources().getString(R.string.msg_baocun_shibai));
			}
			else
			{
				shortToast(mContext, getResources().getString(R.string.msg_baocun_chenggong));
			}
		}
	}
	private void spShare(int pos)
	{
		// The link is stored in a field because the choice comes back later in onActivityResult,
		// which reads it for every option.
		m_strSelItemUrl = arrItems.get(pos).linkPath;
		Intent it = new Intent(WodeSpListActivity.this,ActionSheetShareActivity.class);
		it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
		startActivityForResult(it, 421);
	}

	/**
	 * Takes the "row,index" tag of a grid image; a tag with fewer than two parts, or one that does
	 * not parse, opens nothing.
	 */
	private void showImg(String param)
	{
		String[] strTmp = param.split(",");
		if( strTmp.length >= 2 )
		{
			try{
				allImageView(Integer.parseInt(strTmp[0]),Integer.parseInt(strTmp[1]));
			}catch(Exception e){e.printStackTrace();}
		}
	}
	private void allImageView(int pos,int selPos) {
		ArrayList<String> arrImgUrl = new ArrayList<String>();
		spInfo info = arrItems.get(pos);
		for( int i = 0; i< info.ImageArr.size(); ++i )
		{
			if( info.ImageArr.get(i).indexOf("http://") < 0 )
				arrImgUrl.add(MyHttpConnection.getImageURL(info.ImageArr.get(i) ));
			else
				arrImgUrl.add(info.ImageArr.get(i));
		}
		
		Intent it = new Intent(mContext,ImageViewActivity.class);
		it.putExtra("call_type", 1);
		// The viewer starts at the tapped image, whose index is the same in ImageArr and in the
		// list passed on.
		it.putExtra("current", selPos);
		it.putExtra("image_list", arrImgUrl);
		startActivity(it);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// 421 is the request code spShare uses for the action sheet; other codes go straight to
		// the base class.
		if( requestCode == 421)
		{
			if( resultCode != Activity.RESULT_OK || mContext == null) return;
			// The "selected" extra names the option picked; 0 is used when it is missing.
			int selected = intent.getIntExtra("selected", 0);
			
			if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {//朋友圈
			  	call_share(ActionSheetShareActivity.WECHAT_MOMENT);
			} else if (selected == ActionSheetShareActivity.SINA) {//新浪微博
				call_share(ActionSheetShareActivity.SINA);
			} else if (selected == ActionSheetShareActivity.QQ) {//QQ好友
				call_share(ActionSheetShareActivity.QQ);
			} else if (selected == ActionSheetShareActivity.QZONE) {//QQ空间
				call_share(ActionSheetShareActivity.QZONE);
			} else if (selected == ActionSheetShareActivity.WECHAT) {//微信好友
				call_share(ActionSheetShareActivity.WECHAT);
			} else if (selected == ActionSheetShareActivity.BROWSER) {//浏览器中打开
				// Opens the stored link with whatever app handles a view intent.
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(m_strSelItemUrl));
				startActivity(browserIntent);
			} else if (selected == ActionSheetShareActivity.COPYLINK) {//复制链接
				MyUtil.copyToClipboard(mContext, m_strSelItemUrl);
			} else if (selected == ActionSheetShareActivity.REFRESH) {//刷新
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	/**
	 * File name used in the share cache folder by initImagePath.
	 */
	private static final String FILE_NAME = "share_icon.jpg";
	private String strShareImage;
	private String	m_strSelItemUrl = "";
	/**
	 * Builds the share item for the chosen platform and hands it to the ShareSDK helper; a type
	 * with no branch here shares nothing.
	 */
	private void call_share(int share_type)
	{
		String linkUrl = m_strSelItemUrl;
		String stitle = getResources().getString(R.string.app_name);
		String sContent = myglobal.user.getUserName();
		String shareImg = "http://www.food-mall.example:8080/YAChatManage/resources/images/icon_app.png";
		
		// Both WeChat targets share a fixed forward link built from the user's encrypted id in
		// place of the item link.
		if (share_type == ActionSheetShareActivity.WECHAT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent)
					.setImgUrl(shareImg).setLinkUrl("http://www.food-mall.example/weixinpl/common_shop/jiushop/forward.php?customer_id=" + MyUtil.passport_encrypt(("" != null) ? "".toString() : "")
						+ "&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx())).setPlatform(Wechat.NAME));
		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle("" + stitle + "" + sContent).setContent(sContent).setImgUrl(shareImg)
						.setLinkUrl("http://www.food-mall.example/weixinpl/common_shop/jiushop/forward.php?customer_id=" + MyUtil.passport_encrypt(("" != null) ? "".toString() : "")
						+ "&user_id=" + MyUtil.passport_encrypt("" + myglobal.user.getThird_userIdx())).setPlatform(WechatMoments.NAME));
			
		} else if (share_type == ActionSheetShareActivity.SINA) {
			// Sina uses the second item type, putting the link into the comment and text and
			// attaching the local icon file from initImagePath.
			ShareSdkUtil.showShare1(this, 
					ShareSdkItem1.getInstance().setTitle(stitle).setComment("" + stitle + "" + sContent + " " + linkUrl)
					.setText("" + stitle + "" + sContent + " " + linkUrl).setImagePath(strShareImage).setFilePath(strShareImage)
					.setImgUrl(shareImg).setUrl(linkUrl).setPlatform(SinaWeibo.NAME).setSiteUrl(linkUrl));
			
		} else if (share_type == ActionSheetShareActivity.QZONE) {
			// QZone gets the local icon path as its image, while QQ and WeChat get the remote icon
			// URL.
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).
					setImgUrl(strShareImage).setLinkUrl(linkUrl).setPlatform(QZone.NAME));
			
		} else if (share_type == ActionSheetShareActivity.QQ) {
			ShareSdkUtil.showShare(this, ShareSdkItem.getInstance().setTitle(stitle).setContent(sContent).setImgUrl(shareImg).setLinkUrl(linkUrl).setPlatform(QQ.NAME));
		}
	}

	@Override
	protected void onDestroy() 
	{
		// Pairs with the registration in onCreate, so no refresh broadcast reaches a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceive);
		super.onDestroy();
	}
	/**
	 * Any component can reload this list by sending the sucai_refresh action through the local
	 * broadcast manager.
	 */
	private BroadcastReceiver myReceive = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent it) 
		{
			if( it.getAction().equals("com.elvorio.sqms.broadcast.sucai_refresh"))
			{
				RefreshData();
			}
		}
	};
	
	/**
	 * Sets the adapter the first time and only notifies it after that, so the list keeps its
	 * scroll position on later loads.
	 */
	private void setAdapter()
	{
		if( adapter == null )
		{
			adapter = new SpListAdapter();
			actualListView.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen, including the first start, reloads the list from page 1.
		RefreshData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
	}
}
