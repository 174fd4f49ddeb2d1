/*
 * Shows the signed-in user's profile card with a QR code and lets the user save that card as a
 * JPEG or share it through ShareSDK. initView sizes the QR image and wires the buttons, and
 * initData fills the card and builds the QR URL in m_strQrcode. The share button opens an action
 * sheet with request code 421, and onActivityResult sends the choice on. Image shares go to
 * call_share directly once m_strShareImg holds a rendered file. Otherwise TaskView2File first
 * draws liQrcode into a bitmap, writes it to disk, and then shares or reports the save.
 */
package com.elvorio.sqms.wode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvorio.sqms.ActionSheetShareActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeQrActivity extends MyBaseActivity2
{
	private LinearLayout liQrcode;
	private TextView tvName;
	private TextView tvMobile;
	private TextView tvTag;
	private ImageView ivPhoto;
	private ImageView ivQr;
	
	/**
	 * QR link built in initData; it is also the link for the QZone, QQ and Sina shares, the
	 * browser option and copy-link.
	 */
	private String m_strQrcode = "";
	/**
	 * Empty until TaskView2File.onPreExecute assigns a file path. Once it is non-empty, later
	 * shares reuse that file and skip rendering.
	 */
	private String m_strShareImg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_qr);
		
		initView();
		initData();
	}

	void initView()
	{
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_geren_erweima);
		
		liQrcode = (LinearLayout)findViewById(R.id.liQrcode);
		tvName = (TextView)findViewById(R.id.tvName);
		tvMobile = (TextView)findViewById(R.id.tvMobile);
		tvTag = (TextView)findViewById(R.id.tvTag);
		ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
		ivQr = (ImageView)findViewById(R.id.ivQr);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)ivQr.getLayoutParams();
		// The QR image is a square as wide as the screen minus 40dp on each side. For example, a
		// 1080px screen at density 3 gives 1080 - 120*2 = 840px.
		int nQrcodeW = UtilsMe.getScreenW(mContext)-Utils.convertDipToPixels(mContext, 40.0f)*2;
		param.width = nQrcodeW;
		param.height = nQrcodeW;
		ivQr.setLayoutParams(param);
		// Stretches the loaded QR bitmap to fill the square set above.
		ivQr.setScaleType(ImageView.ScaleType.FIT_XY);

		findViewById(R.id.ivQrSave).setOnClickListener(this);
		findViewById(R.id.ivQrShare).setOnClickListener(this);
	}

	void initData()
	{
		showImageByLoader(MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 0,true,(int)getResources().getDimension(R.dimen.potraitSize),(int)getResources().getDimension(R.dimen.potraitSize)),ivPhoto,optionsPortrait,0);
		// Must run before any share, browser or copy action, since onActivityResult and call_share
		// read m_strQrcode.
		m_strQrcode = UtilsMe.getQrcodeUrl(2, myglobal.user.getUserIdx());
		showImageByLoader(m_strQrcode, ivQr, optionsBanner, 1);
		
		tvName.setText(myglobal.user.getUserName());
		tvMobile.setText(myglobal.user.getUserPhone());
		tvTag.setText(myglobal.user.getUserSign());
		
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent intent)
	{
		// 421 is the request code the share button uses in onClick.
		if (requestCode == 421)
		{
			// The returned intent is only read after this check passes.
			if ((resultCode != RESULT_OK) || (mContext == null))
			{
				return;
			}

			int selected = intent.getIntExtra("selected", 0);

			// Each image-share branch follows one pattern: share at once if a rendered file
			// exists. Otherwise render with type 0, whose onPostExecute then calls call_share with
			// the same share type.
			if (selected == ActionSheetShareActivity.WECHAT_MOMENT)
			{
				if (m_strShareImg != null && 
						!m_strShareImg.equals(""))
				{
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				}
				else
				{
					new TaskView2File(0,ActionSheetShareActivity.WECHAT_MOMENT).execute();
				}
			}
			else if (selected == ActionSheetShareActivity.SINA)
			{
				if (m_strShareImg != null && 
						!m_strShareImg.equals(""))
				{
					call_share(ActionSheetShareActivity.SINA);
				}
				else
				{
					new TaskView2File(0,ActionSheetShareActivity.SINA).execute();
				}					
			}
			else if (selected == ActionSheetShareActivity.QQ)
			{
				if (m_strShareImg != null && 
						!m_strShareImg.equals(""))
				{
					call_share(ActionSheetShareActivity.QQ);
				}
				else
				{
					new TaskView2File(0,ActionSheetShareActivity.QQ).execute();
				}					
			}
			else if (selected == ActionSheetShareActivity.QZONE)
			{
				if (m_strShareImg != null && 
						!m_strShareImg.equals(""))
				{
					call_share(ActionSheetShareActivity.QZONE);
				}
				else
				{
					new TaskView2File(0,ActionSheetShareActivity.QZONE).execute();
				}					
			}
			else if (selected == ActionSheetShareActivity.WECHAT)
			{
				if (m_strShareImg != null && 
						!m_strShareImg.equals(""))
				{
					call_share(ActionSheetShareActivity.WECHAT);
				}
				else
				{
					new TaskView2File(0,ActionSheetShareActivity.WECHAT).execute();
				}					
			}
			else if (selected == ActionSheetShareActivity.BROWSER)
			{
				// The browser and copy-link options use only the QR URL, so no image is rendered
				// for them.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_strQrcode));
				startActivity(browserIntent);
			}
			else if (selected == ActionSheetShareActivity.COPYLINK)
			{
				MyUtil.copyToClipboard(mContext, m_strQrcode);
			}
		}
		
		// Reached for every request code, including 421 after it has been handled.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds a share item for the chosen type and hands it to showShare, or to showShare1 for
	 * SINA. Types not matched here do nothing.
	 */
	private void call_share(int share_type)
	{
		String linkUrl = m_strQrcode;
		String stitle = getResources().getString(R.string.app_name);
		String sContent = myglobal.user.getUserName();
		// Remote icon used as the image URL for the two Wechat-platform branches and as imgUrl in
		// the SINA branch.
		String shareImg = "http://www.app-host.example:8080/YAChatManage/resources/images/icon_app.png";

		// Both Wechat-platform branches link to a forward page rather than linkUrl. Its two query
		// values go through MyUtil.passport_encrypt, and user_id comes from getThird_userIdx. The
		// moments branch also joins title and user name into its title.
		if (share_type == ActionSheetShareActivity.WECHAT)
		{
			showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle)
					.setContent(sContent)
					.setImgUrl(shareImg)
					.setLinkUrl("http://www.app-host.example/weixinpl/common_shop/jiushop/forward.php?customer_id=" 
							+ MyUtil.passport_encrypt("".toString())
							+ "&user_id="
							+ MyUtil.passport_encrypt(String.valueOf(myglobal.user.getThird_userIdx())))				//自己的第三方正式id
					.setPlatform(Wechat.NAME)
					);
		}
		else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT)
		{
			showShare(this, ShareSdkItem.getInstance()
					.setTitle(""+stitle+""+sContent)
					.setContent(sContent)
					.setImgUrl(shareImg)
					.setLinkUrl("http://www.app-host.example/weixinpl/common_shop/jiushop/forward.php?customer_id=" 
							+ MyUtil.passport_encrypt("".toString())
							+ "&user_id="
							+ MyUtil.passport_encrypt(String.valueOf(myglobal.user.getThird_userIdx())))				//自己的第三方正式id
					.setPlatform(WechatMoments.NAME)
					);
		}
		else if (share_type == ActionSheetShareActivity.SINA)
		{
			// SINA uses ShareSdkItem1, whose text and comment carry the title, user name and link
			// in one string, plus the local file path.
			showShare1(this, ShareSdkItem1.getInstance()
					.setTitle(stitle)
					.setComment(""+stitle+""+sContent+" "+linkUrl)
					.setText(""+stitle+""+sContent+" "+linkUrl)
					.setImagePath(m_strShareImg)
					.setFilePath(m_strShareImg)
					.setImgUrl(shareImg)
					.setUrl(linkUrl)
					.setPlatform(SinaWeibo.NAME)
					.setSiteUrl(linkUrl)
					);
		}
		else if (share_type == ActionSheetShareActivity.QZONE)
		{
			// QZone and QQ pass the local rendered file path into setImgUrl.
			showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle)
					.setContent(sContent)
					.setImgUrl(m_strShareImg)
					.setLinkUrl(linkUrl)
					.setPlatform(QZone.NAME)
					);
		}
		else if (share_type == ActionSheetShareActivity.QQ)
		{
			showShare(this, ShareSdkItem.getInstance()
					.setTitle(stitle)
					.setContent(sContent)
					.setImgUrl(m_strShareImg)
					.setLinkUrl(linkUrl)
					.setPlatform(QQ.NAME)
					);
		}
	}

	/**
	 * Reads only showContentEditor and platform from the item. The image path always comes from
	 * m_strShareImg, and the site and venue fields all use the app name.
	 */
	private void showShare(Context context, ShareSdkItem shareItem)
	{
		OnekeyShare oks = new OnekeyShare();
		// The share runs silently unless the item asks for the content editor.
		oks.setSilent(!shareItem.showContentEditor);
		if (shareItem.platform != null)
		{
			oks.setPlatform(shareItem.platform);
		}
		// 令编辑页面显示为Dialog模式
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode();
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();
		oks.setImagePath(m_strShareImg);
		oks.setShareImgType();
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setVenueName(context.getResources().getString(R.string.app_name));
		oks.setVenueDescription(context.getResources().getString(R.string.app_name));
		oks.show(context);
	}
	
	PlatformActionListener shareLst = new PlatformActionListener()
	{
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2)
		{
			Log.d("shareSDk","");
		}
		
		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> str)
		{
			Log.d("shareSDk","");
		}
		
		@Override
		public void onCancel(Platform arg0, int arg1)
		{
			Log.d("shareSDk","");
		}
	};
	
	/**
	 * Copies title, text, image URL and link from the item. Url fills the title URL, URL and site
	 * URL, and Text fills both text and comment.
	 */
	private void showShare1(Context context, ShareSdkItem1 shareItem1)
	{
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!shareItem1.showContentEditor);
		if (shareItem1.platform != null)
		{
			oks.setPlatform(shareItem1.platform);
		}
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareItem1.title);
		oks.setTitleUrl(shareItem1.Url);
		oks.setText(shareItem1.Text);
		oks.setImageUrl(shareItem1.imgUrl);
		oks.setUrl(shareItem1.Url);
		oks.setComment(shareItem1.Text);
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setSiteUrl(shareItem1.Url);
		oks.setVenueName(context.getResources().getString(R.string.app_name));
		oks.setVenueDescription(context.getResources().getString(R.string.app_name));
		oks.show(context);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ivQrSave:
			// Type 1 saves; the share type is ignored on this path.
			new TaskView2File(1,0).execute();
			break;

		case R.id.ivQrShare:
			Intent it = new Intent(this, ActionSheetShareActivity.class);
			// Tells the action sheet it was opened from the QR screen.
			it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
			startActivityForResult(it, 421);
			break;
			
		case R.id.btnBack:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Renders liQrcode to a JPEG at m_strShareImg. m_nType 0 then shares with m_nShareType; 1
	 * reports the saved path and scans its directory.
	 */
	private class TaskView2File extends AsyncTask<Void, Void, Void>
	{
		int m_nType = 0;	//0=分享   1=保存
		int m_nShareType;
		Bitmap bitmap = null;
		String strDir = "";
		Canvas canvas = null;

		public TaskView2File(int nType,int nShareType)
		{
			m_nType = nType;
			m_nShareType = nShareType;
		}

		@Override
		protected void onPreExecute()
		{
			showProgDlg(false);
			
			// The name has per-second precision, so two renders within the same second produce the
			// same file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String picname = "qrcode_" + sdf.format(new Date()) + ".jpg";
			strDir = MyUtil.getMonthPath(mContext, myglobal.user.getUserIdx(), 1, 0L);
			// Assigned on the UI thread before doInBackground, so the write and call_share in
			// onPostExecute both see this path.
			m_strShareImg=strDir+picname;
			try {
				// Drawing is done here on the UI thread because views must be touched there. If
				// liQrcode has zero width or height, createBitmap throws, the catch logs it, and
				// bitmap stays null.
				bitmap = Bitmap.createBitmap(liQrcode.getWidth(),liQrcode.getHeight(),Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
				liQrcode.layout(liQrcode.getLeft(), liQrcode.getTop(),liQrcode.getRight(), liQrcode.getBottom());
				liQrcode.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Only the file write runs off the UI thread.
				Utils.saveBitmap2File(bitmap,m_strShareImg,Bitmap.CompressFormat.JPEG);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			hideProgDlg();
			if (bitmap != null)
			{
				// Safe to free now because doInBackground has finished writing.
				bitmap.recycle();
			}
			bitmap = null;
						
			if(m_nType==0)
			{
				call_share(m_nShareType);
			}
			else if(m_nType==1)
            {
				try 
		   	  	{
					shortToast(mContext,getString(R.string.msg_tupian_yibaocundao)+m_strShareImg+"");
					String [] save_path = {strDir};
					// Scans the directory path so the media store can index the new file; the MIME
					// types argument is null.
					MediaScannerConnection.scanFile(mContext, save_path, null, null);
				} 
		   	  	catch (Exception e)
		   	  	{
		   	  		e.printStackTrace();
		   	  		shortToast(mContext,getString(R.string.msg_baocun_shibai));
				}
            }
		}
	}
}
