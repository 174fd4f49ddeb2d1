/*
 * Shows the detail screen for one post, identified by the id passed in the starting intent: the
 * author, the text, an image grid, a grid of users who liked it and a list of comments. onCreate
 * reads the id, builds the views and computes grid sizes, then TaskGetInfo fetches the post and,
 * on success, stores it in info and calls setDetailInfo to render everything. Liking, commenting,
 * replying and deleting all run TaskProcess, whose success handler updates info in place, redraws
 * only the affected section and sets m_bChanged. returnResult later uses that flag to tell the
 * list screens to reload. pinglunHuifunfo is shared by the comment-row click, the chat bar
 * callbacks and TaskProcess, and it decides whether a sent comment is a reply.
 */
package com.elvorio.sqms.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ImageViewActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.PengyouqunInfo;
import com.elvorio.sqms.items.PinglunInfo;
import com.elvorio.sqms.items.ZanInfo;
import com.elvorio.sqms.wode.WodeInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.ChatbarB;

public class PengyouquanXiangqingActivity extends MyBaseActivity2 implements ChatbarB.OnChatBarListener
{
	/**
	 * Post id from the intent extra "IT_KEY_IDX", or 0 when the extra is absent; it is sent as
	 * actionIdx when fetching, deleting and liking.
	 */
	private long m_lActionIdx;
	/**
	 * Stays null until TaskGetInfo succeeds; setDetailInfo and the click handlers it installs all
	 * read and mutate it.
	 */
	private PengyouqunInfo info = null;
	private PinglunInfo selPinglunInfo = null;


	private ImageView ivImg;
	private TextView tvYonghuming;
	private TextView tvShanchu;
	private TextView tvFabuShijian;
	private TextView tvNeirong;
	private LinearLayout liTupianLiebiao;
	private ImageView ivZan;
	private ImageView ivPinglun;
	private LinearLayout liZanLayout;
	private LinearLayout liZanLiebiao;
	private LinearLayout liPinglunLayout;
	private LinearLayout liPinglunLiebiao;

	private LayoutInflater mInflater;
	private ChatbarB chatBar;
	
	/**
	 * Grid geometry filled in by getTupianSizeInfo: nImgCnt post images per row and nImgZanCnt
	 * liker avatars per row, each with its own spacing and square size in pixels.
	 */
	private int nImgSpace;
	private int nImgW;
	private int nImgCnt = 3;
	private int nImgZanSpace;
	private int nImgZanW;
	private int nImgZanCnt = 8;
	
	/**
	 * Becomes true after any successful TaskProcess and is never reset; returnResult reads it.
	 */
	private boolean m_bChanged = false;
	/**
	 * Comment being replied to, or null for a plain comment on the post. TaskProcess reads it both
	 * when building the request and when building the local copy of the new comment.
	 */
	private PinglunInfo pinglunHuifunfo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengyouquan_xiangqing);
		// The id must be known before TaskGetInfo runs, because onPreExecute puts it in the
		// request.
		m_lActionIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

        initView();
    	// Sizes are computed before the fetch starts, so they are ready by the time setDetailInfo
    	// builds the grids.
    	getTupianSizeInfo();
        new TaskGetInfo(true).execute();
    }

    private void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_xiangqing));
		findViewById(R.id.btnBack).setOnClickListener(this);
		// Kept hidden until setDetailInfo has data, so the empty layout is never shown.
		findViewById(R.id.scrView).setVisibility(View.INVISIBLE);

		ScrollView scrView = (ScrollView)findViewById(R.id.scrView);
		//通过onTouch事件，在手指触碰scrollview时隐藏输入面板
		scrView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false leaves the touch unconsumed, so the view still scrolls while the
				// chat bar is being hidden.
				if(chatBar.isShown()){
					chatBar.setVisibility(View.GONE);
				}
				return false;
			}
		});

		ivImg = (ImageView) findViewById(R.id.ivImg);
		tvYonghuming = (TextView)findViewById(R.id.tvYonghuming);
		tvShanchu = (TextView)findViewById(R.id.tvShanchu);
		tvFabuShijian = (TextView)findViewById(R.id.tvFabuShijian);
		tvNeirong = (TextView)findViewById(R.id.tvNeirong);
		liTupianLiebiao = (LinearLayout)findViewById(R.id.liTupianLiebiao);
		ivZan = (ImageView)findViewById(R.id.ivZan);
		ivPinglun = (ImageView)findViewById(R.id.ivPinglun);
		liZanLayout = (LinearLayout)findViewById(R.id.liZanLayout);
		liZanLiebiao = (LinearLayout)findViewById(R.id.liZanLiebiao);
		liPinglunLayout = (LinearLayout)findViewById(R.id.liPinglunLayout);
		liPinglunLiebiao = (LinearLayout)findViewById(R.id.liPinglunLiebiao);
		
		chatBar = (ChatbarB) findViewById(R.id.secChatBar);
		// Send and close events from the chat bar come back to onSendText and onChatBarClose.
		chatBar.setOnChatBarSendListener(this);
    }
    
    /**
     * Closes the screen. If anything changed, it first sends two local broadcasts so the post list
     * screens reload, and returns RESULT_OK. Otherwise it finishes without setting a result.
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
    	// Back is routed through returnResult so that likes, comments and deletions reach the list
    	// screens.
    	returnResult();
    }
    
    private void getTupianSizeInfo()
    {
    	// Example at a width of 1080 px with 72 dp at density 3 (216 px): content width is 864.
    	// Spacing is 864/50, truncated to 17. Image width is (864 - 2*17)/3 = 276. One row then
    	// takes 862 px, and truncation keeps it inside the width.
    	int m_nContentW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 72);
    	nImgSpace = (int)((float)m_nContentW / 50f);
    	nImgW = (int)((float)(m_nContentW - nImgSpace * (nImgCnt - 1))/(float)nImgCnt);
    	
    	// Same example for likers: 52 dp is 156 px, so content width is 924. Spacing is 924/70,
    	// giving 13. Avatar width is (924 - 7*13)/8 = 104, and one row of 8 takes 923 px.
    	m_nContentW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 52);
    	nImgZanSpace = (int)((float)m_nContentW / 70f);
    	nImgZanW = (int)((float)(m_nContentW - nImgZanSpace * (nImgZanCnt - 1))/(float)nImgZanCnt);
    }
    
    private void setDetailInfo()
    {
    	// Any exception stops the rest of the rendering, and the sections that were already filled
    	// stay as they are.
    	try{
    		findViewById(R.id.scrView).setVisibility(View.VISIBLE);
        	showImageByLoader(UtilsMe.getUserImg(info.userIdx, false), ivImg, optionsPortrait, 0);
    		tvYonghuming.setText(info.userName);
    		tvFabuShijian.setText(Utils.getPengyouquanDate(mContext, info.logDate));
    		
    		// Text that is only whitespace counts as empty and hides the text view.
    		if(info.content.trim().equals(""))
    			tvNeirong.setVisibility(View.GONE);
    		else
    		{
    			tvNeirong.setVisibility(View.VISIBLE);
    			tvNeirong.setText(info.content);
    		}
    		// The delete link is shown only when the post's author is the logged-in user.
    		if(info.userIdx == myglobal.user.getUserIdx())
    		{

        		tvShanchu.setVisibility(View.VISIBLE);
        		tvShanchu.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View view) {
    					// A successful delete goes through returnResult, which closes the screen.
    					new TaskProcess(TaskProcess.TYPE_SHANCHU, m_lActionIdx+"").execute();
    					
    				}
    			});
    		}
    		else
    			tvShanchu.setVisibility(View.GONE);
    		
    		if(info.arrImg.size() > 0)
    		{
    			liTupianLiebiao.setVisibility(View.VISIBLE);
    			// Old rows are cleared so that rendering again does not duplicate the images.
    			liTupianLiebiao.removeAllViews();
    			LinearLayout liAddFrame = null;
    	    	for(int i=0;i<info.arrImg.size();i++)
    	    	{
    	    		// Every nImgCnt-th image starts a new horizontal row. For example, 5 images
    	    		// open rows at indices 0 and 3, giving rows of 3 and 2.
    	    		if(i % nImgCnt == 0)
    	    		{
    	    			liAddFrame = new LinearLayout(mContext);
    	    			liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
    	    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	    			liAddFrame.setLayoutParams(params);
    	    			// Every row except the first gets a top gap of nImgSpace.
    	    			if(i != 0) params.setMargins(0, nImgSpace, 0, 0);
    	    			liTupianLiebiao.addView(liAddFrame);
    	    		}
    	    		
    	    		View itemView = mInflater.inflate(R.layout.item_pengyouquan_tupian, null);
    	    		liAddFrame.addView(itemView);
    	    		
    	    		ImageView ivImg = (ImageView)itemView.findViewById(R.id.ivImage);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ivImg.getLayoutParams();
					params.width = nImgW; 
					params.height = nImgW;
					// Every image except the first in its row gets a left gap, matching the
					// spacing used in getTupianSizeInfo.
					if(i % nImgCnt != 0) params.setMargins(nImgSpace, 0, 0, 0); 
					ivImg.setLayoutParams(params);
					ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// The old bitmap is cleared before the asynchronous load fills the view.
					ivImg.setImageBitmap(null);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(i)), nImgW, nImgW), ivImg, optionsFile, 0);
					// The position is stored as a string tag; Utils.getVTagInt reads it back so
					// the gallery opens at the tapped image.
					ivImg.setTag(i+"");
					ivImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							try{
								int nIndex = Utils.getVTagInt(arg0);
								goToGallery(nIndex);
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					});
    	    	}
    		}
    		else
    			liTupianLiebiao.setVisibility(View.GONE);
    		
    		// isLike is 1 when the current user has liked the post; the icon follows it.
    		if(info.isLike == 1)
    		{
    			ivZan.setImageResource(R.drawable.icon_pq_like_yes);
    		}
    		else
    		{
    			ivZan.setImageResource(R.drawable.icon_pq_like_no);
    		}
    		
    		ivZan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try{
						// The request sends the opposite of the current isLike; info changes only
						// after the server accepts.
						new TaskProcess(TaskProcess.TYPE_ZAN, m_lActionIdx+"").execute();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
    		
    		ivPinglun.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try{
						// Opening the bar from the comment icon clears any reply target, so the
						// next send is a plain comment.
						chatBar.setVisibility(View.VISIBLE);
						chatBar.setHint("");
						pinglunHuifunfo = null;
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
    		
    		setZanList();
    		
    		if(info.arrPinglun.size() > 0)
    		{
    			liPinglunLayout.setVisibility(View.VISIBLE);
    			liPinglunLiebiao.removeAllViews();
    	    	for(int i=0;i<info.arrPinglun.size();i++)
    	    	{
    	    		PinglunInfo pinglunInfo = info.arrPinglun.get(i);
    	    		addPinglunToItem(liPinglunLiebiao, pinglunInfo);
    	    	}
    		}
    		else
    			liPinglunLayout.setVisibility(View.GONE);
    		
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void goToGallery(int selPos)
	{
		ArrayList<String> arrImgUrl=new ArrayList<String>();
		for(int i=0;i<info.arrImg.size();i++)
		{
			if(info.arrImg.get(i).indexOf("http://") < 0)
				arrImgUrl.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
			else
				arrImgUrl.add(info.arrImg.get(i));
		}
		Intent it = new Intent(mContext, ImageViewActivity.class);
		it.putExtra("call_type", 1);
		it.putExtra("current", selPos);
		it.putExtra("image_list", arrImgUrl);
		startActivity(it);
	}
    
    /**
     * Rebuilds the liker grid from info.arrZan using the same row scheme as the image grid, with
     * nImgZanCnt avatars per row. The whole section is hidden when the list is empty. Each avatar
     * is tagged with its ZanInfo so a tap can open the right profile.
     */
    private void setZanList()
    {
    	if(info.arrZan.size() > 0)
		{
			liZanLayout.setVisibility(View.VISIBLE);
			liZanLiebiao.removeAllViews();
			LinearLayout liAddFrame = null;
	    	for(int i=0;i<info.arrZan.size();i++)
	    	{
	    		if(i % nImgZanCnt == 0)
	    		{
	    			liAddFrame = new LinearLayout(mContext);
	    			liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
	    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    			liAddFrame.setLayoutParams(params);
	    			if(i != 0) params.setMargins(0, nImgZanSpace, 0, 0);
	    			liZanLiebiao.addView(liAddFrame);
	    		}
	    		
	    		View itemView = mInflater.inflate(R.layout.item_group_member, null);
	    		liAddFrame.addView(itemView);
	    		
	    		ImageView ivImg = (ImageView)itemView.findViewById(R.id.ivImage);
	    		
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ivImg.getLayoutParams();
	    		params.width = nImgZanW; 
	    		params.height = nImgZanW;
	    		if(i % nImgZanCnt != 0) params.setMargins(nImgZanSpace, 0, 0, 0); 
	    		ivImg.setLayoutParams(params);
	    		ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		ivImg.setImageBitmap(null);
	    		showImageByLoader(UtilsMe.getUserImg(info.arrZan.get(i).userIdx, false), ivImg, optionsFile, 0);
	    		ivImg.setTag(info.arrZan.get(i));
				ivImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try{
							ZanInfo zInfo = (ZanInfo)arg0.getTag();
							// A tap on the current user's own avatar opens their own profile
							// screen; any other user opens the user-info screen with that user's
							// index.
							if(zInfo.userIdx == myglobal.user.getUserIdx())
							{
								Intent it = new Intent(mContext, WodeInfoActivity.class);
								startActivity(it);
							}
							else
							{
								Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
								it.putExtra("IT_KEY_IDX", zInfo.userIdx);
								startActivity(it);
							}
							
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});

	    	}
	    	liZanLiebiao.invalidate();
		}
		else
			liZanLayout.setVisibility(View.GONE);
    }
    
    /**
     * Appends one comment row to the given container. It is used both for the fetched comments and
     * for a comment just posted, so it must not clear the container.
     */
    private void addPinglunToItem(LinearLayout liPinglunLiebiao, PinglunInfo pinglunInfo)
    {
    	View itemView = mInflater.inflate(R.layout.item_pinglun_member, null);
		liPinglunLiebiao.addView(itemView);
		
		ImageView ivUser = (ImageView)itemView.findViewById(R.id.ivUser);
		TextView tvName = (TextView)itemView.findViewById(R.id.tvName);
		TextView tvDate = (TextView)itemView.findViewById(R.id.tvDate);
		TextView tvContent = (TextView)itemView.findViewById(R.id.tvContent);
			
		// Comment avatars reuse the liker avatar size, so getTupianSizeInfo must have run first.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)ivUser.getLayoutParams(); 
		param.width =nImgZanW; 
		param.height = nImgZanW; 
		ivUser.setLayoutParams(param);
		
		showImageByLoader(UtilsMe.getUserImg(pinglunInfo.userIdx, false), ivUser, optionsPortrait, 0);
		ivUser.setTag(pinglunInfo);
		ivUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PinglunInfo pInfo = (PinglunInfo)arg0.getTag();
				if(pInfo.userIdx == myglobal.user.getUserIdx())
				{
					Intent it = new Intent(mContext, WodeInfoActivity.class);
					startActivity(it);
				}
				else
				{
					Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
					it.putExtra("IT_KEY_IDX", pInfo.userIdx);
					startActivity(it);
				}
			}
		});
			
		// This plain name is replaced below by a colored spannable version.
		tvName.setText(pinglunInfo.userName);
			
		tvDate.setText(Utils.getDateYYYYMMDDFromLong(pinglunInfo.logDate));
		
		Spannable spUserName = SmileUtils.getSmiledText(mContext, pinglunInfo.userName, tvName.getTextSize());
		spUserName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_back)), 0, spUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvName.setText(spUserName, TextView.BufferType.SPANNABLE);
		
		// A non-zero toUserIdx marks a reply. The name line then reads author, "@" in a second
		// color, then the target's name.
		if(pinglunInfo.toUserIdx != 0)
		{
			Spannable huifu = SmileUtils.getSmiledText(mContext, "@", tvName.getTextSize());
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvName.append(huifu);
			
			Spannable responder = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, tvName.getTextSize());
			ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			responder.setSpan(colorSpan1, 0, responder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvName.append(responder);
		}
		
		
		// SmileUtils turns the text into a spannable whose emoji are sized to the view's text
		// size.
		Spannable spContent = SmileUtils.getSmiledText(mContext, pinglunInfo.content, tvContent.getTextSize());
		tvContent.setText(spContent);
		
		itemView.findViewById(R.id.liFrame).setTag(pinglunInfo);
		itemView.findViewById(R.id.liFrame).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try{
					pinglunHuifunfo = (PinglunInfo)arg0.getTag();
					// Tapping one's own comment does not start a reply, and the target is cleared.
					if(pinglunHuifunfo.userIdx == myglobal.user.getUserIdx())
					{
						pinglunHuifunfo = null;
					}
					else
					{
						chatBar.setVisibility(View.VISIBLE);
						chatBar.startEdit();
						// The hint shows the reply target as "@name:" while the target is kept in
						// pinglunHuifunfo for sending.
						chatBar.setHint("@"+pinglunHuifunfo.userName+":");						
					}
						
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Keeps the current user's entry in info.arrZan in step with the like state. It first removes
     * the user's first matching entry, then appends a fresh one at the end when bAdd is true, and
     * then redraws the grid. Removing first prevents a duplicate when the user likes the post
     * again.
     */
    private void addDeleteZanInfo(boolean bAdd)
    {
    	for(int i=0;i<info.arrZan.size();i++)
    	{
    		if(myglobal.user.getUserIdx() == info.arrZan.get(i).userIdx)
    		{
    			info.arrZan.remove(i);
    			break;
    		}
    	}
    	if(bAdd)
    	{
    		ZanInfo zInfo = new ZanInfo();
    		zInfo.userIdx = myglobal.user.getUserIdx();
        	zInfo.userName = myglobal.user.getUserName();
    		info.arrZan.add(zInfo);
    	}
    	setZanList();
    }
    
	private void moveToBottom()
	{
		final ScrollView scrView = (ScrollView)findViewById(R.id.scrView);
		// Posting defers the scroll until after the next layout pass, so the row just added is
		// counted in the scroll range.
		scrView.post(new Runnable() {
			
			@Override
			public void run() {
				scrView.fullScroll(ScrollView.FOCUS_DOWN); 				
			}
		});
	}
    
	@Override
	public void onClick(View v)
	{
		// Only the back button is routed here; the other clickable views have their own listeners.
		switch(v.getId())
		{
			case R.id.btnBack:
				returnResult();
				break;
		}
	}
    
    /**
     * Loads the post by m_lActionIdx. Only result "1" with a valid info object renders the screen.
     * Every other code, a network failure or a parse error ends by closing the activity.
     */
    private class  TaskGetInfo extends AsyncTask<Void, Void, Void>
	{
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";
		
		public TaskGetInfo(boolean bShow)
		{
			m_bShow = bShow;
		}
		
		@Override
		protected void onPreExecute()
		{
			if(m_bShow)
				showProgDlg(false);
			
			// The request parameters are built on the UI thread, before the background call.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("actionIdx", m_lActionIdx+""));
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... args)
		{
			try
			{
				// If the call throws, m_bIsFailed is set and m_strRep stays empty.
				m_strRep = Utils.postHttpSSL(mContext, "http://www.app-host.example:8080/YAChatManage/clientAPI/getActionInfo", m_paramList);
			}
			catch (Exception e)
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
			if(m_bShow)
				hideProgDlg();

			if(m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try
				{
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if(jsonParam.getString("result").equals("1"))
					{
						info = new PengyouqunInfo(jsonParam.getJSONObject("info"));
						// A response that is parsed but flagged as not ok closes the screen
						// without a message.
						if(info.isOk)
							setDetailInfo();
						else
							finish();
						// Returning here skips the finish() at the end, which every non-success
						// path reaches.
						return;
					}
					else if(jsonParam.getString("result").equals("-2"))
					{
						shortToast(mContext, getResources().getString(R.string.msg_fabu_shibai));
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						// Codes -103, -102 and -104 also log the user out after the toast.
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
				catch(Exception e)
				{
					// This also covers a response with no "result" field, because calling equals
					// on the null value throws.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				finish();
			}
		}
	}
    
	/**
	 * Runs one of three actions, chosen by m_nType: delete, like toggle or comment. m_nType picks
	 * the parameters, the endpoint and what changes locally on success. m_strContent carries the
	 * post id for delete and like, and the comment text for a comment.
	 */
	private class  TaskProcess extends AsyncTask<Void, Void, Void>
	{
		public static final int TYPE_SHANCHU 	= 0;
		public static final int TYPE_ZAN 		= 1;
		public static final int TYPE_PINGLUN 	= 2;
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		int m_nType;
		String m_strRep = "";
		
		public TaskProcess(int nType, String strContent)
		{
			m_nType = nType;
			m_strContent = strContent;
		}
		
		@Override
		protected void onPreExecute()
		{
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if(m_nType == TYPE_SHANCHU)
			{
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			}
			else if(m_nType == TYPE_ZAN)
			{
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
				// type is 1 - isLike, so a post that is not yet liked sends "1" and a liked one
				// sends "0".
				m_paramList.add(new BasicNameValuePair("type", (1-info.isLike)+""));
			}
			else if(m_nType == TYPE_PINGLUN)
			{
				// The comment request takes the post id from info, not from m_lActionIdx.
				m_paramList.add(new BasicNameValuePair("actionIdx", info.actionIdx+""));
				// A plain comment sends toUserIdx "0", the same value addPinglunToItem treats as
				// not a reply.
				m_paramList.add(new BasicNameValuePair("toUserIdx", pinglunHuifunfo == null ? "0" : String.valueOf(pinglunHuifunfo.userIdx)));
				m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}
			m_bIsFailed = false;
		}
		
		@Override
		protected Void doInBackground(Void... args)
		{
			try
			{
				if(m_nType == TYPE_SHANCHU)
				{
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-host.example:8080/YAChatManage/clientAPI/removeAction", m_paramList);
				}
				else if(m_nType == TYPE_ZAN)
				{
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-host.example:8080/YAChatManage/clientAPI/setActionLike", m_paramList);
				}
				else if(m_nType == TYPE_PINGLUN)
				{
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-host.example:8080/YAChatManage/clientAPI/setActionComment", m_paramList);
				}
			}
			catch (Exception e)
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
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try
				{
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if(jsonParam.getString("result").equals("1"))
					{
						// Set for any successful action, so returnResult will broadcast the
						// refresh.
						m_bChanged = true;
						if(m_nType == TYPE_SHANCHU)
						{
							returnResult();
						}
						else if(m_nType == TYPE_ZAN)
						{
							// The local state flips only after the server confirms. The icon and
							// the liker grid then follow the new value.
							info.isLike = 1-info.isLike;
							if(info.isLike == 1)
							{
								ivZan.setImageResource(R.drawable.icon_pq_like_yes);
								addDeleteZanInfo(true);
							}
							else
							{
								ivZan.setImageResource(R.drawable.icon_pq_like_no);
								addDeleteZanInfo(false);
							}
						}
						else if(m_nType == TYPE_PINGLUN)
						{
							// The new comment is built locally from the sent text and the current
							// user instead of fetching the post again. It is appended to info and
							// shown at the bottom, and the view scrolls down to it.
							PinglunInfo pInfo = new PinglunInfo();
							pInfo.actionIdx = m_lActionIdx;
							pInfo.content = m_strContent;
							pInfo.type = 0;
							pInfo.userIdx = myglobal.user.getUserIdx();
							pInfo.userName = myglobal.user.getUserName();
							pInfo.toUserIdx = pinglunHuifunfo == null ? 0 : pinglunHuifunfo.userIdx;
							pInfo.toUserName = pinglunHuifunfo == null ? "" : pinglunHuifunfo.userName;
							pInfo.logDate = Utils.getCurrentDate();
							info.arrPinglun.add(pInfo);
							
							liPinglunLayout.setVisibility(View.VISIBLE);
							addPinglunToItem(liPinglunLiebiao, pInfo);
							liPinglunLiebiao.invalidate();
							moveToBottom();
						}
					}
					else if(jsonParam.getString("result").equals("-2"))
					{
						// Codes -2 and -3 show a message only for delete; for likes and comments
						// they are silent.
						if(m_nType == TYPE_SHANCHU)
							shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
					}
					else if(jsonParam.getString("result").equals("-3"))
					{
						if(m_nType == TYPE_SHANCHU)
							shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						// Here these codes only show a toast, and the screen stays open.
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
					}
					else if(jsonParam.getString("result").equals("-102"))
					{		
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
					}
					else if(jsonParam.getString("result").equals("-104"))
					{		
						shortToast(mContext, getResources().getString(R.string.result_error_other));
					}
				}
				catch(Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onChatBarClose() {
		// Closing the chat bar drops the reply target, so the next comment is a plain one.
		pinglunHuifunfo = null;
		
	}
	@Override
	public void onSendText(String content) {
		// Text that is empty after trimming is ignored, and no request is sent.
		if(!content.trim().equals(""))
			new TaskProcess(TaskProcess.TYPE_PINGLUN, content).execute();
		
	}
	@Override
	public void onChangeChatBarBottom(int type) {}
	@Override
	public void onSizeChanged(boolean changed, int left, int top, int right, int bottom) {}

}
