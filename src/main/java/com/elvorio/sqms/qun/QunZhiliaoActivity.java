/*
 * Shows and edits one group's profile page. The group id and type come from the launching Intent,
 * TaskGetInfo fetches the group record, and setDetailInfo fills the member grid, count, name and
 * announcement. Every action opens a child screen with startActivityForResult, and
 * onActivityResult routes each returned request code to an AsyncTask that posts to the server and,
 * on a "1" result, updates the screen, the local database or sends a broadcast. A new icon passes
 * through an action sheet, the camera or gallery, a crop step and then a multipart upload. The
 * result codes -102, -103 and -104 log the user out in every task.
 */
package com.elvorio.sqms.qun;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ActionSheet2Activity;
import com.elvorio.sqms.ActionSheetActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.chattingActivity;
import com.elvorio.sqms.chattingLogActivity;
import com.elvorio.sqms.haoyou.TuanduiYonghuZhiliaoActivity;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.input.InputTextActivity;
import com.elvorio.sqms.items.ActionItem;
import com.elvorio.sqms.items.GroupMemberItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.wode.WodeInfoActivity;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.selrivo.BlurImageview;
import org.selrivo.MyGlobal;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;
import org.selrivo.db.DBUtil;

public class QunZhiliaoActivity extends MyBaseActivity2 {
	
	/**
	 * Request codes for the child screens opened from this page. 421 (clear-chat sheet) and 425
	 * (photo source sheet) are written as literals instead. All of them must stay distinct from
	 * REQUEST_CODE_GALLERY, REQUEST_CODE_TAKE_PICTURE and REQUEST_CODE_CROP_IMAGE, because
	 * onActivityResult tells results apart only by this code.
	 */
	private final int REQ_MINGCHENG = 11;
	private final int REQ_GONGGAO = 12;
	private final int REQ_CHENGYUAN = 15;
	private final int REQ_ADD_MEMEBER = 16;
	private final int REQ_GENGDUO = 17;
	/**
	 * Camera output file. createNewSrcFile creates it once and every later shot in this activity
	 * reuses it.
	 */
	private File mSrcFile = null;
	/**
	 * Target of the copied gallery image and of the crop. createNewPictureDestFile always points
	 * it at the same name under MyGlobal.temp_path, so each new pick overwrites the previous one.
	 */
	private File mDestFile = null;
	public static final int REQUEST_CODE_GALLERY       = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE  = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE    = 0x3;
    /**
     * Path returned by the crop screen. TaskTouxiang reads it in onPreExecute, so it must be set
     * before that task starts.
     */
    String m_strUploadPath = "";
    
	/**
	 * Last group record accepted by setDetailInfo.
	 */
	private JSONObject jObjInfo = null;
	/**
	 * Member total taken from the server's "groupCount" and shown as text. It is not counted from
	 * arrMember, which is trimmed to nine.
	 */
	private int m_nChengyuanShu = 1;
	private String m_strQunMingcheng = "";
	private String m_strGonggao = "";
	/**
	 * Member ids as strings. It holds at most nine entries from the server, plus an optional "-10"
	 * entry that stands for the add-member tile.
	 */
	private ArrayList<String> arrMember = new ArrayList<String>();
	/**
	 * Group image URL from UtilsMe.getGroupImg. It is kept so the same key can be removed from the
	 * image caches after an upload.
	 */
	private String m_strQunImgUrl = "";
	
	/**
	 * Group id from the Intent. 0 means no id was passed, and onCreate then closes the page.
	 */
	private long m_lIdx = 0;
	/**
	 * The owner's user id. It stays 0 until the first TaskGetInfo succeeds, so every owner-only
	 * check refuses until then.
	 */
	private long m_lMakerIdx = 0;
	/**
	 * Group type from the Intent. Types 0 and 1 pick different endpoints and profile screens, and
	 * -1 (extra missing) closes the page.
	 */
	private int m_nGroupType = 0;
	
	/**
	 * True when this page was opened from a chat screen. In that case the send button only closes
	 * this page instead of opening a new chat.
	 */
	private boolean m_bFromChatPage = false;
	
	/**
	 * Set from "isMember". When it is false, setFeiMemberView removes the member-only controls.
	 */
	private boolean m_bIsMember = true;
	/**
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_zhiliao);
		
		// Both extras are required: a missing id gives 0, a missing type gives -1, and either one
		// closes the page before any view is wired or any request is made. Otherwise the views are
		// set up first so TaskGetInfo's result has something to fill, and this first load shows
		// the progress dialog.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_bFromChatPage = getIntent().getBooleanExtra("IT_KEY_PAGE_TYPE", false);
		
		if (m_lIdx == 0 || m_nGroupType == -1) {
			finish();
		} else {
			initView();
			
			new TaskGetInfo(true).execute();
		}
	}

	private void initView() {
		// The scroll view stays hidden until TaskGetInfo finishes, so a half-filled page is never
		// shown.
		findViewById(R.id.scrView).setVisibility(View.GONE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The more-options page gets the group id, type and owner id. If it returns result type 1
		// or 2, this page closes too (see the REQ_GENGDUO branch).
		findViewById(R.id.loOption).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, QunZhiliaoGengduoActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_lMakerIdx);
				
				startActivityForResult(it, REQ_GENGDUO);
			}
		});
		// Returning from the member list always starts a silent reload, because members may have
		// changed there.
		findViewById(R.id.liQunchengyuan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, QunMemberActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_1", m_lMakerIdx);
				
				startActivityForResult(it, REQ_CHENGYUAN);
			}
		});
		findViewById(R.id.liQunTouxiang).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the owner may change the icon. Everyone else gets a toast and no picker.
				if (m_lMakerIdx != myglobal.user.getUserIdx()) {
					shortToast(mContext, getString(R.string.msg_qunzhu_zhineng_xiugai_qunmingcheng));
				} else {
					getPhotoFromCameraOrAlbum();
				}
			}
		});
		// Opens the chat log for this group, passing a group NewsItem whose content, extra and
		// date are empty.
		findViewById(R.id.liQunliaoXinxi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewsItem newsItem = new NewsItem();
				newsItem.isGroup = 1;
				newsItem.userIdx = myglobal.user.getUserIdx();
				newsItem.targetIdx = m_lIdx;
				newsItem.fileType = 0;
				newsItem.name = m_strQunMingcheng;
				newsItem.content = "";
				newsItem.extra = "";
				newsItem.msgDate = "";
				newsItem.chatType = m_nGroupType;
				Intent it = new Intent(mContext, chattingLogActivity.class);
				it.putExtra("sel_item", newsItem);
				startActivity(it);
			}
		});
		// Owner only. The editor opens filled with the current name, and its result returns under
		// REQ_MINGCHENG.
		findViewById(R.id.liQunMingcheng).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_lMakerIdx != myglobal.user.getUserIdx()) {
					shortToast(mContext, getString(R.string.msg_qunzhu_zhineng_xiugai_qunmingcheng));
				} else {
					Intent it = new Intent(mContext, InputTextActivity.class);
					it.putExtra("IT_KEY_PAGE_TYPE", 1);
					it.putExtra("IT_KEY_1", getString(R.string.label_qunmingcheng));
					it.putExtra("IT_KEY_2", getString(R.string.label_qunmingcheng)+":");
					it.putExtra("IT_KEY_3", m_strQunMingcheng);
					
					startActivityForResult(it, REQ_MINGCHENG);
				}
			}
		});
		// Same owner check as the name, with its own message. Page type 3 tells the editor to edit
		// the announcement.
		findViewById(R.id.liGonggao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_lMakerIdx != myglobal.user.getUserIdx()) {
					shortToast(mContext, getString(R.string.msg_qunzhu_zhineng_fabu_qungonggao));
				} else {
					Intent it = new Intent(mContext, InputTextActivity.class);
					it.putExtra("IT_KEY_PAGE_TYPE", 3);
					it.putExtra("IT_KEY_1", getString(R.string.label_qungonggao));
					it.putExtra("IT_KEY_2", getString(R.string.label_qungonggao)+":");
					it.putExtra("IT_KEY_3", m_strGonggao);
					
					startActivityForResult(it, REQ_GONGGAO);
				}
			}
		});
		findViewById(R.id.liQunErweima).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, QunQrActivity.class);
				it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
				it.putExtra("IT_KEY_IDX", m_lIdx);
				it.putExtra("IT_KEY_NAME", m_strQunMingcheng);
				
				startActivity(it);
			}
		});
		// The clear-chat row is hidden, so its sheet opens only if the row is made visible again.
		// Picking action 1000 there comes back as request 421.
		findViewById(R.id.liQingkong).setVisibility(View.GONE);
		findViewById(R.id.liQingkong).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent(mContext, ActionSheetActivity.class);
				ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
				actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
				it.putParcelableArrayListExtra("actionList", actionList);
				it.putExtra("actionList", actionList);
				
				startActivityForResult(it, 421);
			}
		});
		findViewById(R.id.btnFasong).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From a chat screen, the user returns to it by closing this page. Otherwise a new
				// group chat opens and this page closes after it.
				if (m_bFromChatPage) {
					finish();
				} else {
					NewsItem newsItem = new NewsItem();
					newsItem.isGroup = 1;
					newsItem.userIdx = myglobal.user.getUserIdx();
					newsItem.targetIdx = m_lIdx;
					newsItem.fileType = 0;
					newsItem.name = m_strQunMingcheng;
					newsItem.content = "";
					newsItem.extra = "";
					newsItem.msgDate = "";
					newsItem.chatType = m_nGroupType;
					Intent it = new Intent(mContext, chattingActivity.class);
					it.putExtra("sel_item", newsItem);
					startActivity(it);
					
					finish();
				}
			}
		});

		// The banner size and both images depend only on the id and type, so they load before the
		// group record arrives.
		setBannerView();
		setPortrait();
	}
	/**
	 * Sets the banner height to about 0.472 times the screen width. For example, a screen 720 px
	 * wide gives a banner of about 340 px.
	 */
	private void setBannerView() {
		RelativeLayout reBanner = (RelativeLayout) findViewById(R.id.reBanner);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)reBanner.getLayoutParams();
		param.height = (int)(UtilsMe.getScreenW(mContext)*0.4722222f);
		reBanner.setLayoutParams(param);
	}
	/**
	 * Called only with the "info" object of a successful TaskGetInfo reply. The member list is cut
	 * to its first nine entries: 12 ids keep indices 0–8. setImgInfoView(true) may then add the
	 * add tile, giving ten tiles in two rows of five. A missing or malformed field throws into the
	 * catch, and fields already set keep their new values.
	 */
	private void setDetailInfo(JSONObject jObj) {
		try {
			jObjInfo = jObj;
			
			m_lMakerIdx = jObjInfo.getLongValue("makerIdx");
			
			arrMember.clear();
			arrMember = Utils.getStringArrayFromStr(jObjInfo.getString("members"));
			if (arrMember.size() > 9) {
				// Removing from the end keeps the earlier indices valid while the list shrinks.
				for (int i = arrMember.size() - 1; i > 8; i--) {
					arrMember.remove(i);
				}
			}
			setImgInfoView(true);
			
			m_nChengyuanShu = jObjInfo.getIntValue("groupCount");
			
			m_strQunMingcheng = jObjInfo.getString("groupName");
			m_strGonggao = jObjInfo.getString("news");
			
			setChengyuanshuInfoView();
			setMingchengGonggaoInfoView();
			
			m_bIsMember = (jObjInfo.getIntValue("isMember") == 1)?true:false;
			// Non-members still see the name, announcement and member grid, but lose the controls
			// that setFeiMemberView removes.
			if (!m_bIsMember) {
				setFeiMemberView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setChengyuanshuInfoView() {
		((TextView)findViewById(R.id.tvChengyuanshu)).setText(m_nChengyuanShu+getString(R.string.label_ren));
	}
	private void setMingchengGonggaoInfoView() {
		((TextView)findViewById(R.id.tvQunmingcheng)).setText(m_strQunMingcheng);
		((TextView)findViewById(R.id.tvGonggao)).setText(m_strGonggao);
	}
	/**
	 * Hides the options button, icon row, chat-log row and send button. It also removes the
	 * member-list row's click handler but leaves the row visible.
	 */
	private void setFeiMemberView() {
		findViewById(R.id.loOption).setVisibility(View.INVISIBLE);
		findViewById(R.id.liQunchengyuan).setOnClickListener(null);
		findViewById(R.id.liQunTouxiang).setVisibility(View.GONE);
		findViewById(R.id.liQunliaoXinxi).setVisibility(View.GONE);
		findViewById(R.id.btnFasong).setVisibility(View.GONE);
	}
	private void setPortrait() {
		// Loads the same group image twice. One load goes into the portrait view with
		// optionsPortrait; the other fetches a bitmap that is blurred into the banner background.
		// TaskTouxiang calls this method again after clearing both caches, so the new icon is
		// fetched.
		m_strQunImgUrl = UtilsMe.getGroupImg(m_lIdx, m_nGroupType, false);
		showImageByLoader(m_strQunImgUrl, (ImageView) findViewById(R.id.ivPhoto), optionsPortrait, 0);
		
		imageLoader.loadImage(m_strQunImgUrl, optionsBanner,
				new SimpleImageLoadingListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Only a successful load sets the banner. On failure the banner keeps
						// whatever it showed before.
						super.onLoadingComplete(imageUri, view, loadedImage);
						
						((ImageView) findViewById(R.id.ivBanner))
								.setBackgroundDrawable(BlurImageview.BlurImages(
										loadedImage, mContext));
					}
				});
	}
	/**
	 * 拍照或者相册
	 */

	public void getPhotoFromCameraOrAlbum() {
		// Offers the camera (action 1000) or the album (action 1001). The choice comes back in
		// onActivityResult as request 425 with a "selected" extra.
		Intent it = new Intent(QunZhiliaoActivity.this, ActionSheet2Activity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, QunZhiliaoActivity.this.getString(R.string.label_paizhao), 0));
		actionList.add(new ActionItem(1001, QunZhiliaoActivity.this.getString(R.string.label_congshouji_xiangce_xuanze), 0));
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it, 425);
	}
	
	/**
	 * 拍照
	 */
	private void takePicture() {
        // The capture app writes into mSrcFile when external storage is mounted, and into
        // InternalStorageContentProvider.CONTENT_URI otherwise. If no camera app exists, the
        // exception is caught and nothing happens, with no message to the user.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        try {
			createNewSrcFile();
			
			Uri mImageCaptureUri = null;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mImageCaptureUri = Uri.fromFile(mSrcFile);
			}
			else {
				mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException  e) {
		}
    }
	/**
	 * 相册
	 */
	private void openGallery() {
        // The picked image's content Uri comes back as request REQUEST_CODE_GALLERY.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }
	
	/**
	 * 创建一个新的源文件,拍照存储的位置
	 */
	public void createNewSrcFile() {
		// The file is created once and reused, so repeated shots overwrite it. Its folder depends
		// on whether external storage was mounted at the first call.
		if(mSrcFile==null){
			File externalStorage = null;
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        	externalStorage = Environment.getExternalStorageDirectory();
	        	mSrcFile = new File(externalStorage, "wsy_temp.jpg");
	        } else {
	        	mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
	        }
		}
	}
	/**
	 * 创建一个新的目标文件，存储的是裁剪后的图片
	 */
	public void createNewPictureDestFile() {
		// Every call builds the same path, so a new pick overwrites the earlier one.
		mDestFile = new File(MyGlobal.temp_path, "group_icon.jpg");
	}
	// 打开裁剪界面，裁剪结果在 onActivityResult 中接收
	private void startCropImage(String srcFile, String destFile) {
		// Asks CropImage for a 1:1 crop written to destFile. The saved path comes back in the
		// "image-path" extra of REQUEST_CODE_CROP_IMAGE.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("dest-path", destFile);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("originalEnabled", false);
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	/**
	 * Draws arrMember as rows of five square tiles. With bAddPlus, the "-10" add tile is appended
	 * for type 0 groups, or for type 1 groups when the current user is the owner.
	 */
	private void setImgInfoView(boolean bAddPlus) {
		if (bAddPlus) {
			if (m_nGroupType == 0
					|| (m_nGroupType == 1 && m_lMakerIdx == myglobal.user.getUserIdx())) {
				arrMember.add("-10");
			} 
		}
		
		LinearLayout liImage = (LinearLayout)findViewById(R.id.liChengyuanList);
		// The grid is cleared first, so a reload rebuilds it instead of adding to it.
		liImage.removeAllViews();
		
		// Content width is the screen width minus 30dp. The gap is a fiftieth of that, and each
		// tile gets a fifth of what four gaps leave. Example: a 1080 px screen where 30dp is 90 px
		// gives content 990, gap 19 and tile (990 - 76) / 5 = 182 px.
		int m_nContentW = UtilsMe.getScreenW(QunZhiliaoActivity.this) - Utils.convertDipToPixels(QunZhiliaoActivity.this, 30.0f);
		int nSpace = (int)(m_nContentW / 50.0f);
		int nImgW = (int)((m_nContentW - nSpace * 4) / 5.0f);
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout liAddFrame = null;
		View itemView = null;
		for (int i = 0; i < arrMember.size(); i++) {
			// Every fifth tile starts a new horizontal row. Rows after the first get a top margin
			// of one gap.
			if (i % 5 == 0) {
				liAddFrame = new LinearLayout(QunZhiliaoActivity.this);
				liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				liAddFrame.setLayoutParams(params);
				if (i != 0) {
					params.setMargins(0, nSpace, 0, 0);
				}
				liImage.addView(liAddFrame);
			}
			
			itemView = mInflater.inflate(R.layout.item_group_member, null);
			liAddFrame.addView(itemView);
			
			RelativeLayout reFrame = (RelativeLayout)itemView.findViewById(R.id.reFrame);
			ImageView ivImg = (ImageView)itemView.findViewById(R.id.ivImage);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) reFrame.getLayoutParams();
			params.width = nImgW;
			params.height = nImgW;
			// Tiles after the first in a row get a left gap, so five tiles and four gaps fill the
			// row.
			if (i % 5 != 0) {
				params.setMargins(nSpace, 0, 0, 0);
			}
			reFrame.setLayoutParams(params);
			
			if (arrMember.get(i).equals("-10")) {
				ivImg.setScaleType(ImageView.ScaleType.FIT_XY);
				ivImg.setImageResource(R.drawable.icon_chengyuan_plus);
			} else {
				ivImg.setScaleType(ImageView.ScaleType.FIT_XY);
				ivImg.setImageBitmap(null);
				// An id that fails to parse falls back to 0 and still gets an image request.
				long lUserIdx = 0;
				try {
					lUserIdx = Long.parseLong(arrMember.get(i));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				showImageByLoader(UtilsMe.getUserImg(lUserIdx, false), ivImg, optionsPortrait, 0);
			}
			// Each tile stores its index as a string, and the shared click handler reads it back
			// to find the member.
			ivImg.setTag(i+"");
			ivImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String)v.getTag());
						// The add tile passes every entry of arrMember, "-10" included, to
						// SelectMemberActivity as existing members. The chosen ids come back as
						// request REQ_ADD_MEMEBER.
						if (arrMember.get(nPos).equals("-10")) {
							ArrayList<GroupMemberItem> arrayAlreadyMember = new ArrayList<GroupMemberItem>();
							for (int j = 0; j < arrMember.size(); j++) {
								GroupMemberItem gmItem = new GroupMemberItem();
								gmItem.userIdx = Long.parseLong(arrMember.get(j));
								arrayAlreadyMember.add(gmItem);
							}
							
							Intent it = new Intent(mContext, SelectMemberActivity.class);
							it.putExtra("IT_KEY_FROME_TYPE", m_nGroupType);
							it.putExtra("IT_KEY_TYPE", SelectMemberActivity.TYPE_ADD_GROUP_MEMBER);
							it.putExtra("IT_KEY_ARRAY", arrayAlreadyMember);
							
							startActivityForResult(it, REQ_ADD_MEMEBER);
						} else {
							long lUserIdx = Long.parseLong(arrMember.get(nPos));
							// The user's own tile opens their own profile page. Other tiles open a
							// profile screen chosen by group type; types other than 0 and 1 open
							// nothing.
							if (lUserIdx == myglobal.user.getUserIdx()) {
								Intent it = new Intent(mContext, WodeInfoActivity.class);
								startActivity(it);
							} else {
								if (m_nGroupType == 1) {
									Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX", lUserIdx);
									startActivity(it);
								} else if (m_nGroupType == 0) {
									Intent it = new Intent(mContext, TuanduiYonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX", lUserIdx);
									startActivity(it);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from cancelled or failed child screens are ignored entirely.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_MINGCHENG) {
				if (data != null) {
					String strValue = data.getStringExtra("IT_KEY_1");
					
					// The new name goes to the server first. The screen changes only when
					// TaskSetValue gets a "1" result.
					new TaskSetValue(TaskSetValue.TYPE_MINGCHENG, strValue).execute();
				}
			} else if (requestCode == REQ_GONGGAO) {
				if (data != null) {
					String strValue = data.getStringExtra("IT_KEY_1");
					
					new TaskSetValue(TaskSetValue.TYPE_GONGGAO, strValue).execute();
				}
			} else if (requestCode == REQ_CHENGYUAN) {
				// Reload without a progress dialog.
				new TaskGetInfo(false).execute();
			} else if (requestCode == REQ_ADD_MEMEBER) {
				// The selected ids arrive as one string and go unchanged to TaskCaozuo as an add.
				// A missing or empty string sends nothing.
				String selIdxs = data.getStringExtra("IT_KEY_1");
				if (selIdxs != null && !selIdxs.equals("")) {
					new TaskCaozuo(TaskCaozuo.TYPE_ADD, ""+selIdxs).execute();
				}
			} else if (requestCode == 421) {
				// 1000 is the only action that sheet offers.
				if (data.getIntExtra("selected", 0) == 1000) {
					new TaskQingkongliaotian().execute();
				}
			} else if (requestCode == REQ_GENGDUO) {
				if (data != null) {
					// Result type 1 or 2 from the more-options page closes this page as well.
					int nReturnType = data.getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0);
					if (nReturnType == 1 
							|| nReturnType == 2) {
						finish();
					}
				}
			} else if (requestCode == 425) {
				// 1000 and 1001 match the ActionItem ids built in getPhotoFromCameraOrAlbum.
				int selected = data.getIntExtra("selected", 0);
				if (selected == 1000) {
					takePicture();
				} else if (selected == 1001) {
					openGallery();
				}
			} else if (requestCode == REQUEST_CODE_GALLERY) {
	            try {
	                // The picked image is first copied into mDestFile and then cropped with that
	                // file as both source and target, so the crop overwrites the copy. If the copy
	                // fails, the error is only logged and no crop starts.
	                createNewPictureDestFile();
	                
	                InputStream inputStream = getContentResolver().openInputStream(data.getData());
	                FileOutputStream fileOutputStream = new FileOutputStream(mDestFile);
	                ImageUtil.copyStream(inputStream, fileOutputStream);
	                fileOutputStream.close();
	                inputStream.close();
	                
	                startCropImage(mDestFile.getPath(), mDestFile.getPath());
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
	            try {
	                // The camera wrote into mSrcFile. The crop reads that file and writes to
	                // mDestFile.
	                createNewPictureDestFile();
	                
	                startCropImage(mSrcFile.getPath(), mDestFile.getPath());
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
	            String path = data.getStringExtra("image-path");
	            // No path means the crop saved nothing, so no upload starts.
	            if (path == null) {
	                return;
	            }
	            
	            // The upload task reads m_strUploadPath in onPreExecute, so it must be set before
	            // the task runs.
	            m_strUploadPath = path;
	        	new TaskTouxiang().execute();
	        }
		}
	}
	
	@Override
	public void onClick(View arg0) {
	}
	
	/**
	 * Saves a new group name or announcement, chosen by the type passed to the constructor. The
	 * same type picks the form field, the endpoint and the success handling. The displayed value
	 * changes only after a "1" result.
	 */
	private class TaskSetValue extends AsyncTask<Void, Void, Void> 
	{
		public static final int TYPE_MINGCHENG = 0;
		public static final int TYPE_GONGGAO = 1;
		
		int m_nType = TYPE_MINGCHENG;
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";
		
		public TaskSetValue(int nType, String strContent) 
		{
			m_nType = nType;
			m_strContent = strContent;
		}
		@Override
		protected void onPreExecute() 
		{
			showProgDlg(false);
			
			// The form is built on the UI thread before the background call, using the current id,
			// type and the user's token.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx+""));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType+""));
			// Only one of "groupName" or "groupNews" is sent, matching the task type.
			if (m_nType == TYPE_MINGCHENG) {
				m_paramList.add(new BasicNameValuePair("groupName", m_strContent));
			} else if (m_nType == TYPE_GONGGAO) {
				m_paramList.add(new BasicNameValuePair("groupNews", m_strContent));
			}
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				if (m_nType == TYPE_MINGCHENG) {
					String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/setGroupName";
					
					m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
				} else if (m_nType == TYPE_GONGGAO) {
					String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/setGroupNews";
					
					m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
				}
			} catch (Exception e) {
				// Any exception sets the failure flag, so onPostExecute shows the network error
				// instead of parsing a reply.
				e.printStackTrace();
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
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			}
			else
			{
				try 
				{
					// A reply that is not JSON, or has no "result", ends in the catch and shows
					// the server-error toast.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
					if(jsonParam.getString("result").equals("1"))
					{
						if (m_nType == TYPE_MINGCHENG) {
							// A new name is written to the local database and broadcast with the
							// group id, and only then shown on this page.
							DBUtil.updateGroupName(mContext, myglobal.user.getUserIdx(), m_lIdx, m_strContent, m_nGroupType);
							Intent it2 = new Intent("com.elvorio.sqms.action.ChangeGroupInfo");
							it2.putExtra("groupName", m_strContent);
							it2.putExtra("groupIdx", m_lIdx);
							it2.putExtra("isGroup", 1);
							mContext.sendBroadcast(it2);
							
							m_strQunMingcheng = m_strContent;
							setMingchengGonggaoInfoView();
						} else if (m_nType == TYPE_GONGGAO) {
							// The announcement is shown here, then a group NewsItem for this id
							// and type is broadcast with the ReadMoreChatMessage action.
							m_strGonggao = m_strContent;
							setMingchengGonggaoInfoView();
							
							NewsItem item = new NewsItem();
							item.isGroup = 1;
							item.targetIdx = m_lIdx;
							item.chatType = m_nGroupType;
							
							Intent it = new Intent("com.elvorio.sqms.action.ReadMoreChatMessage");
							it.putExtra("newsItem", item);
							mContext.sendBroadcast(it);
						}
					}
					else if(jsonParam.getString("result").equals("-2"))
					{
						// -2, -3 and -4 show a message only when saving an announcement. A name
						// save that gets these codes shows nothing.
						if (m_nType == TYPE_GONGGAO) {
							shortToast(mContext, getResources().getString(R.string.msg_gaihaoyouqun_bucunzai));
						}
					}
					else if(jsonParam.getString("result").equals("-3"))
					{
						if (m_nType == TYPE_GONGGAO) {
							shortToast(mContext, getResources().getString(R.string.msg_qunzhu_zhineng_fabu_qungonggao));
						}
					}
					else if(jsonParam.getString("result").equals("-4"))
					{
						if (m_nType == TYPE_GONGGAO) {
							shortToast(mContext, getResources().getString(R.string.msg_baocun_shibai));
						}
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						// These three account errors show their message and then call
						// MyUtil.processLogout. Every task below handles them the same way.
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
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
				catch (Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Adds or removes members of this group. delFlag is "0" for TYPE_ADD and "1" for TYPE_DELETE,
	 * and the ids go unchanged in "idxList". Group types 0 and 1 post to different endpoints. Only
	 * an add reacts to success, with a toast and a silent TaskGetInfo reload that redraws the
	 * grid.
	 */
	private class TaskCaozuo extends AsyncTask<Void, Void, Void> 
	{
		public static final int TYPE_ADD = 0;
		public static final int TYPE_DELETE = 1;
		
		int m_nType = TYPE_ADD;
		
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strIdx = "";
		String m_strRep = "";
		
		public TaskCaozuo(int nType, String strIdx) 
		{
			m_nType = nType;
			m_strIdx = strIdx;
		}
		@Override
		protected void onPreExecute() 
		{
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx+""));
			m_paramList.add(new BasicNameValuePair("idxList", m_strIdx));
			if (m_nType == TYPE_ADD) {
				m_paramList.add(new BasicNameValuePair("delFlag", "0"));
			} else if (m_nType == TYPE_DELETE) {
				m_paramList.add(new BasicNameValuePair("delFlag", "1"));
			}
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				// For types other than 0 and 1, no request is sent and m_strRep stays empty.
				if (m_nGroupType == 0) {
					String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/addDelGroupUser";
					
					m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
				} else if (m_nGroupType == 1) {
					String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/addDelMsgGroupUser";
					
					m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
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
						// A successful delete gets no toast and no reload here.
						if (m_nType == TYPE_ADD) {
							shortToast(mContext, getString(R.string.msg_tianjia_chenggong));
							
							new TaskGetInfo(false).execute();
						}
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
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
				catch (Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Loads the group record. m_bShow decides whether a progress dialog appears: true for the
	 * first load, false for reloads after child screens or adds. Any outcome other than a "1"
	 * result closes the page, because it has nothing else to show.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> 
	{
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";
		
		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}
		@Override
		protected void onPreExecute() 
		{
			if (m_bShow) {
				showProgDlg(false);
			}
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx+""));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType+""));
			
			m_bIsFailed = false;
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/getGroupInfo";
				
				m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			if (m_bShow) {
				hideProgDlg();
			}
			
			// The content becomes visible even on failure, just before the page closes.
			findViewById(R.id.scrView).setVisibility(View.VISIBLE);
			if(m_bIsFailed)
			{
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				
				finish();
			}
			else
			{
				try 
				{
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if(jsonParam.getString("result").equals("1"))
					{
						// This early return is the only path that keeps the page open. Every other
						// branch falls through to finish().
						setDetailInfo(jsonParam.getJSONObject("info"));
						return;
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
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
				catch (Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				finish();
			}
		}
	}
	/**
	 * Clears this group's chat on the server. On a "1" result it clears the local message list and
	 * updates the news item through DBUtil for the same user, group and type, then broadcasts
	 * RedrawMessageCount.
	 */
	private class TaskQingkongliaotian extends AsyncTask<Void, Void, Void> 
	{
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";
		
		@Override
		protected void onPreExecute() 
		{
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType+""));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx+""));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/setGroupChatNoAll";
				
				m_strRep = Utils.postHttpSSL(mContext, strUrl, m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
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
						shortToast(mContext, getResources().getString(R.string.msg_qingkong_chenggong));
						
						DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, null, m_nGroupType);
						
						DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 0, m_lIdx, m_nGroupType, true);
						
						Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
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
				catch (Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Uploads the cropped image at m_strUploadPath as the group icon, using a multipart POST. On a
	 * "1" result, the local file is deleted and the icon URL is removed from the memory and disc
	 * caches before setPortrait reloads it. Otherwise the loader could return the old cached
	 * picture.
	 */
	private class TaskTouxiang extends AsyncTask<Void, Void, Void> 
	{
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		boolean m_bIsFailProc = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupIdx", m_lIdx+""));
			m_paramList.add(new BasicNameValuePair("chatType", m_nGroupType+""));
			
			// The file list holds one field named "file" whose value is a local path. postHttpImg
			// turns each value into a file part.
			m_paramImgList.add(new BasicNameValuePair("file", m_strUploadPath));
			
			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try
			{
				String strUrl = "http://www.chatapp.example:8080/YAChatManage/clientAPI/uploadGroupIcon";
				
				m_strRep = postHttpImg(strUrl, m_paramList, m_paramImgList, 0);
			}
			catch (Exception e) {
				Log.e("error", e.getLocalizedMessage());
				m_bIsFailProc = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			hideProgDlg();
			if(m_bIsFailProc)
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
						MyUtil.DeleteFile(m_strUploadPath);
						
						MemoryCacheUtil.removeFromCache(m_strQunImgUrl, imageLoader.getMemoryCache());
						DiscCacheUtil.removeFromCache(m_strQunImgUrl, imageLoader.getDiscCache());
						setPortrait();
					}
					else if(jsonParam.getString("result").equals("-1"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					}
					else if(jsonParam.getString("result").equals("-103"))
					{
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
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
				catch (Exception e)
				{
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Builds a multipart body with each text pair as a UTF-8 string part and each path as a
		 * file part, sends it with a fixed user agent, and reads the whole reply as UTF-8. Any
		 * exception inside is logged and becomes an empty result, so the caller gets "" instead of
		 * an exception. selFileIndex only reaches ProgressBarListener.
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception
		{
			String result = "";
			HttpClient httpClient = null;
			try
			{ 
				httpClient = new DefaultHttpClient();
				HttpContext localContext = null;
				localContext = new BasicHttpContext();
				httpClient.getParams().setParameter("http.useragent", "weisanyun");
				HttpPost httpPost = new HttpPost(targetURL);
				
				
				ProgressBarListener progress_bar_listener = null;
				progress_bar_listener = new ProgressBarListener(selFileIndex);
				
				MultipartEntityWithProgressBar entity = new MultipartEntityWithProgressBar(HttpMultipartMode.BROWSER_COMPATIBLE, progress_bar_listener, httpPost);
				NameValuePair nameValuePair;
				for (int i = 0; i < paramList.size(); i++) {
					nameValuePair = paramList.get(i);
					entity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}
				
				for (int i = 0; i < paramImgList.size(); i++) {
					nameValuePair = paramImgList.get(i);
					entity.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}
				
				httpPost.setEntity(entity);
				
				HttpResponse _response = httpClient.execute(httpPost, localContext);
				// With no response, the result stays "".
				if(_response != null)
				{
					result = Utils.convertStreamToString(_response.getEntity().getContent(), "utf-8");
					Log.d("log","result = " + result);
				}
			}catch(Exception e){
				Log.v("myApp", "Some error came up");
			}
			return result;
		}
		/**
		 * Receives the running byte count from CountingOutputStream and calls the task's
		 * publishProgress with no values on each write. The count itself is not passed on.
		 */
		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex)
			{
			};
			public void updateTransferred(long num)
			{	
				publishProgress();
			}
		}
        
		/**
		 * Multipart entity whose writeTo counts the bytes of the body as they are written out. The
		 * mode is handed to MultipartEntity unchanged.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity
		{
			private final ProgressBarListener listener;
			@SuppressWarnings("deprecation")
			public MultipartEntityWithProgressBar(HttpMultipartMode fullCopy, ProgressBarListener listener, HttpPost httpPost)
			{
				super(fullCopy);
				this.listener = listener;
			}
			
			@Override
			public void  writeTo(OutputStream outstream) throws IOException
			{
				// Wraps the real output stream, so every byte of the body passes through
				// CountingOutputStream.
				super.writeTo(new CountingOutputStream(outstream, listener));                 
			}
			/**
			 * Passes writes straight through and keeps a running total for the listener. For
			 * example, writes of 4096 and then 1000 bytes report 4096 and then 5096.
			 */
			public class CountingOutputStream extends FilterOutputStream
			{
				private final ProgressBarListener listener;
				private long transferred;
				
				public CountingOutputStream(OutputStream out, ProgressBarListener listener)
				{
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}
				public void write(byte[] b, int off, int len) throws IOException 
				{
					out.write(b, off, len);
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled())
					{
						
					}
					
				}
				public void write(int b) throws  IOException 
				{
					// Single-byte writes are counted one at a time, so the listener sees every
					// byte either way.
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled())
					{
						
					}
				}
			}
		}
	}
}
