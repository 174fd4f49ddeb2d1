/*
 * Lets the signed-in user edit their profile fields and photo grid, then saves them to the server.
 * initData copies values out of myglobal.user into fields. Sub-activities, list dialogs, the
 * region dialog and the date picker change those fields. TaskSetInfo posts them, and only a result
 * of "1" writes them back to myglobal.user and saves them locally. Photos come from the action
 * sheet (request 421), then the camera or gallery, an optional crop for the first tile, and
 * TaskImgUpload, whose returned file name updates ImageArr and redraws the grid. When a crop
 * produced a file, a second upload of it runs after the profile save succeeds, and the Handler
 * repeats this result handling for messages of type 40, 41 and 302.
 */
package com.elvorio.sqms.wode;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ActionSheet2Activity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.dlg.DlgRegion;
import com.elvorio.sqms.items.ActionItem;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.crop.CropImage;
import org.selrivo.crop.ImageUtil;
import org.selrivo.crop.InternalStorageContentProvider;

public class WodeInfoEditActivity extends MyBaseActivity2 {
	
	private GridView mGridView;
	
    /**
     * Gallery, camera and crop results come back to onActivityResult under these codes. The same
     * method also handles the literal codes 301–303 (text edits), 501/502 (list picks) and 421
     * (action sheet), so new codes must not collide with any of them.
     */
    public static final int REQUEST_CODE_GALLERY      = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
    public static final int REQUEST_GET_LOCATION	  = 0x6;
    
    /**
     * mSrcFile is the camera output file and is created once per activity by createNewSrcFile.
     * mDestFile is reassigned to MyGlobal.temp_path/user_photo.jpg by each
     * createNewPictureDestFile call, so every gallery pick overwrites the same file.
     */
    private File mSrcFile      = null;
    private File mDestFile      = null;
    /**
     * uploadPath is the local file that the portrait-type upload sends, and it is deleted after
     * that upload reports success. userPhoto is set only by a successful crop; when it is
     * non-empty, a successful save chains a second, image-type upload of that file.
     */
    String uploadPath = "";
    String userPhoto = "";
    /**
     * Set to true when grid tile 0 is tapped and to false when the plus tile is tapped. It decides
     * whether a picked picture is cropped first, and whether the uploaded file name replaces
     * ImageArr[0] or is appended.
     */
    boolean isUserPhoto = false;
    
	TextView tvNickName;		// 昵称
	TextView tvSex;				// 性别
	TextView tvFrom;			// 来自
	TextView tvBirthday;		// 生日
	TextView tvStar;			// 星座
	TextView tvJobKind;			// 职业
	TextView tvUserTag;			// 个人签名
	TextView tvFriendMust;		// 交友宣言
	TextView tvMarryState;		// 情感状态
	
	/**
	 * Working copies of the profile. They change freely while editing and reach myglobal.user only
	 * after the server accepts the save, so cancelling with the back button leaves the stored user
	 * untouched.
	 */
	String nickName = "";	// 昵称
	String senSay = "";		// 交友宣言
	String userSign = "";	// 个人签名
	/**
	 * Birthday parts, with nMonth 1-based (March is 3). nYear stays 0 when the stored birthday is
	 * not positive, which makes setDate open the picker on today's date.
	 */
	int nYear = 0;
	int nMonth = 0;
	int nDay = 0;
	int userSex = 0;        // 0: female, 1: male.
	int marryState = 0;		// 0：保密，1：单身，2：已婚
	String comeFrom = "";	// 来自
	String constellationIdx = "";
	String constellationName = "";
	String industryIdx = "";
	String industryName = "";

    /**
     * Server-side image file names in display order. Index 0 is the tile that goes through
     * cropping and is replaced in place. Deleting is allowed only from index 1 up.
     */
    private ArrayList<String> ImageArr = new ArrayList<String> ();
 							
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_info_edit);
        
        // initView must run first, because initData writes into the TextViews it looks up.
        initView();
        initData();
    }
    
    void initView(){
		// The left action-bar button closes without saving, and the right option area (relabelled
		// as save below) submits all fields.
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);

		// action bar
		findViewById(R.id.ivIconLeft).setVisibility(View.GONE);
		findViewById(R.id.tvLeft).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvLeft)).setText(R.string.label_quxiao);
		
		findViewById(R.id.loOption).setVisibility(View.VISIBLE);
		findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvRight)).setText(R.string.label_baocun);
		
		((TextView) findViewById(R.id.tvTitle)).setVisibility(View.INVISIBLE);
		
		tvNickName = (TextView)findViewById(R.id.tvNickName);	// 昵称
		tvSex = (TextView)findViewById(R.id.tvSex);				// 性别
		tvFrom = (TextView)findViewById(R.id.tvFrom);			// 来自
		tvBirthday = (TextView)findViewById(R.id.tvBirthday);	// 生日
		tvStar = (TextView)findViewById(R.id.tvStar);			// 星座
		tvJobKind = (TextView)findViewById(R.id.tvJobKind);		// 职业
		tvUserTag = (TextView)findViewById(R.id.tvUserTag);		// 个人签名
		tvFriendMust = (TextView)findViewById(R.id.tvFriendMust);	// 交友宣言
		tvMarryState = (TextView)findViewById(R.id.tvMarryState); // 情感状态
		
		findViewById(R.id.llNickName).setOnClickListener(this);
		findViewById(R.id.llSex).setOnClickListener(this);
		findViewById(R.id.llBirthday).setOnClickListener(this);
		findViewById(R.id.llFrom).setOnClickListener(this);
		findViewById(R.id.llStar).setOnClickListener(this);
		findViewById(R.id.llJobKind).setOnClickListener(this);
		findViewById(R.id.llUserTag).setOnClickListener(this);
		findViewById(R.id.llFriendMust).setOnClickListener(this);
		findViewById(R.id.llMarryState).setOnClickListener(this);
		
        mGridView = (GridView) findViewById (R.id.gdGallery);
    }
    
    void initData(){
        // A comma-separated list is split into ImageArr. An empty stored string still yields one
        // empty entry, so index 0 exists even when the user has no images.
        String[] ImageList = myglobal.user.getUserImages ().split(",");
        ImageArr.clear ();
        for (int i = 0; i < ImageList.length; i++) {
        	ImageArr.add (ImageList [i]);
        }
        
        // The grid is built before the text fields are filled, and it reads ImageArr, so the list
        // must be loaded above first.
        setGridView ();

    	nickName = myglobal.user.getUserName();
    	senSay = myglobal.user.getSendSay();
    	userSign = myglobal.user.getUserSign();
    	// The birthday is split only when it is positive, so an unset birthday leaves
    	// nYear/nMonth/nDay at 0 and the label empty.
    	if(myglobal.user.getUserBirthday() > 0){
    		nYear = MyUtil.getDateY(myglobal.user.getUserBirthday());
    		nMonth = MyUtil.getDateM(myglobal.user.getUserBirthday());
    		nDay = MyUtil.getDateD(myglobal.user.getUserBirthday());
    	}
    	userSex = myglobal.user.getUserSex();
    	marryState = myglobal.user.getMarryState();
    	comeFrom = myglobal.user.getComefrom();
    	constellationIdx = myglobal.user.getConstellationIdx();
    	constellationName = myglobal.user.getConstellationName();
    	industryIdx = myglobal.user.getIndustryIdx();
    	industryName = myglobal.user.getIndustryName();
    	
    	tvNickName.setText(myglobal.user.getUserName());	// 昵称
		tvSex.setText(UtilsMe.getSex(mContext, myglobal.user.getUserSex()));	// 性别
		tvFrom.setText(myglobal.user.getComefrom());		// 来自
		if(myglobal.user.getUserBirthday() > 0){
			tvBirthday.setText(MyUtil.getDateYMD(myglobal.user.getUserBirthday()));
		}
		else{
			tvBirthday.setText("");
		}
		tvStar.setText(myglobal.user.getConstellationName());		// 星座
		tvJobKind.setText(myglobal.user.getIndustryName());		// 职业
		tvUserTag.setText(myglobal.user.getUserSign());		// 个人签名
		tvFriendMust.setText(myglobal.user.getSendSay());	// 交友宣言
		tvMarryState.setText(UtilsMe.getMarryState(mContext, myglobal.user.getMarryState()));	// 情感状态
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
    
    @Override
    public void onClick(View v) {
        // Each row opens the editor for one field. The text rows pass the field's current value
        // and use the edit type as the request code, so onActivityResult can route the returned
        // text to the right field.
        switch (v.getId()) {
        case R.id.btnBack:
            this.finish ();
            break;
        case R.id.loOption:
        	submitData();
            break;
        case R.id.llNickName:{
        	Intent it = new Intent(this, WodeEditTextActivity.class);
    		it.putExtra("edit_type", 301);
    		it.putExtra("edit_cont", nickName);
    		startActivityForResult(it, 301);
        	break;
        }
        case R.id.llSex:
        	setSex();
        	break;
        case R.id.llBirthday:
        	setDate(0);
        	break;
        case R.id.llFrom:
        	setAreaInfo();
        	break;
        // The constellation (502) and industry (501) rows share one selector activity, told apart
        // by sel_type. The same number is the request code.
        case R.id.llStar:
        	setIndustry(502);
        	break;
        case R.id.llJobKind:
        	setIndustry(501);
        	break;
        case R.id.llUserTag:{
        	Intent it = new Intent(this, WodeEditTextActivity.class);
        	it.putExtra("edit_type", 303);
    		it.putExtra("edit_cont", userSign);
    		startActivityForResult(it, 303);
        	break;
        }
        case R.id.llFriendMust:{
        	Intent it = new Intent(this, WodeEditTextActivity.class);
        	it.putExtra("edit_type", 302);
    		it.putExtra("edit_cont", senSay);
    		startActivityForResult(it, 302);
        	break;
        }
        case R.id.llMarryState:
        	setMarryState();	
        	break;	
        default:
            break;
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed sub-activity changes nothing, and it also skips the super call at
		// the end.
		if (resultCode != RESULT_OK) {
			return;
		}

		// Text edits return their result under "edit_res". A missing Intent leaves the field
		// unchanged.
		if (requestCode == 301) {
			if (data == null) {
				return;
			}
			nickName = data.getStringExtra("edit_res");
			tvNickName.setText(nickName);
		}
		else if (requestCode == 302) {
			if (data == null) {
				return;
			}
			senSay = data.getStringExtra("edit_res");
			tvFriendMust.setText(senSay);
		}
		else if (requestCode == 303) {
			if (data == null) {
				return;
			}
			userSign = data.getStringExtra("edit_res");
			tvUserTag.setText(userSign);
		}
		else if (requestCode == 501) {
			if (data == null) {
				return;
			}
			industryIdx = data.getStringExtra("selected_idx");
			industryName = data.getStringExtra("selected_name");
			tvJobKind.setText(industryName);
		}
		else if (requestCode == 502) {
			if (data == null) {
				return;
			}
			constellationIdx = data.getStringExtra("selected_idx");
			constellationName = data.getStringExtra("selected_name");
			tvStar.setText(constellationName);
		}
		else if (requestCode == 421) {
			int selected = data.getIntExtra("selected", 0);
			if (selected == 1000) {
				takePicture();
			} else if (selected == 1001) {
				openGallery();
			}
		}
		else if (requestCode == REQUEST_CODE_GALLERY) {
			try {
				// The picked image is copied from its content Uri into mDestFile so that later
				// steps work on a plain file path.
				createNewPictureDestFile();
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mDestFile);
				ImageUtil.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				
				// Album tiles skip cropping. The copied file is uploaded right away and deleted
				// again once the server accepts it.
				if(isUserPhoto == false){
					setThread_flag(true);
					uploadPath = mDestFile.getPath();
					
					uploadUserPortrait(mDestFile.getPath());
				}
				else{
					// the avatar's own file, which album photos from the camera (mSrcFile) or the gallery (mDestFile) don't reuse
					File cropFile = new File(MyGlobal.temp_path, "user_photo_croped.jpg");
					// mDestFile still points at the copy made above and becomes the crop source.
					// The second copy goes to cropFile, which is passed as the crop destination.
					createNewPictureDestFile();
					inputStream = getContentResolver().openInputStream(
							data.getData());
					fileOutputStream = new FileOutputStream(
							cropFile);
					ImageUtil.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();
			
					uploadPath = mDestFile.getPath();
					
					startCropImage(mDestFile.getPath(), cropFile.getPath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
			try {
				// takePicture pointed the camera at mSrcFile's Uri, or at the internal content
				// provider when external storage is not mounted, so the picture is read from
				// mSrcFile here.
				createNewPictureDestFile();					
				
				if(isUserPhoto == false){
					setThread_flag(true);
					uploadPath = mSrcFile.getPath();
					
					uploadUserPortrait(mSrcFile.getPath());
				}
				else{
					uploadPath = mSrcFile.getPath();
					startCropImage(mSrcFile.getPath(), new File(MyGlobal.temp_path, "user_photo_croped.jpg").getPath());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			userPhoto = path;
			setThread_flag(true);
			uploadUserPortrait(uploadPath);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens the shared selector. It passes the current index so the selector can mark it, and it
	 * reuses type as the request code, so 501 returns to the industry branch and 502 to the
	 * constellation branch.
	 */
	private void setIndustry(int type) {
		Intent it = new Intent(this, WodeSelIndustryActivity.class);
		it.putExtra("sel_type", type);
		if(type == 501){
			it.putExtra("cur_idx", industryIdx);
		}
		else if(type == 502){
			it.putExtra("cur_idx", constellationIdx);
		}
		
		startActivityForResult(it, type);
	}
	
	//	type = 0: 生日
	@SuppressLint("NewApi")
	private void setDate(int type){
		if(type == 0){
			if(nYear <= 0){
				setToday(type);
			}
			else{
				MyDatePicker dialogFragment = new MyDatePicker(type, nYear, nMonth - 1, nDay);
				 
		        dialogFragment.onCreateDialog(null).show();
			}
		}
	}
	
	//	type = 0: 生日
	@SuppressLint("NewApi")
	private void setToday(int type){
        Calendar c = Calendar.getInstance();
        int startYear = c.get(Calendar.YEAR);
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
		
        MyDatePicker dialogFragment = new MyDatePicker(type, startYear, startMonth, startDay);
        
        dialogFragment.onCreateDialog(null).show();
	}
	
	@SuppressLint({"NewApi", "ValidFragment"})
    public class MyDatePicker extends DialogFragment implements
    			DatePickerDialog.OnDateSetListener{
    	
    	private int year, month, day;
    	private int type = 0;	// 0: birthday
    	@SuppressLint("ValidFragment")
		public MyDatePicker(int nType, int nYear, int nMonth, int mDay){
    		type      = nType;
    		year      = nYear;
    		month     = nMonth;
    		day       = mDay;
    	}
    	
    	@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog dialog = new DatePickerDialog(WodeInfoEditActivity.this, 
            		AlertDialog.THEME_HOLO_LIGHT,
            		this, year, month, day);
            return dialog;
        }
    	
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
        	if(type == 0){
        		nYear = year;
        		nMonth = monthOfYear + 1;
        		nDay = dayOfMonth;

    			String m_strStartDate = String.format("%4d-%02d-%02d", nYear, nMonth, nDay);
    			tvBirthday.setText(m_strStartDate);
        	}
        }
    }
	
	/**
	 * The item index is stored as the sex code, so the item order (label_nv, then label_nan) must
	 * match the 0/1 meaning of userSex.
	 */
	private void setSex(){
    	String[] items = new String[] {
    			getString(R.string.label_nv),
    			getString(R.string.label_nan)
		};
        AlertDialog.Builder ab=new AlertDialog.Builder(mContext);
        ab.setTitle(R.string.label_xingbie);
        ab.setItems(items, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					userSex = whichButton;
					if(userSex == 1){
						tvSex.setText(getString(R.string.label_nan));
					}
					else{
						tvSex.setText(getString(R.string.label_nv));
					}
				}
			});
        ab.show();
	}
	
	/**
	 * The item index becomes marryState directly: 0, 1 and 2 map to the three labels in list
	 * order, and any other value shows label_baomi.
	 */
	private void setMarryState(){
    	String[] items = new String[] {
    			getString(R.string.label_baomi),
    			getString(R.string.label_danshen),
    			getString(R.string.label_yihun)
		};
        AlertDialog.Builder ab=new AlertDialog.Builder(mContext);
        ab.setTitle(getString(R.string.label_qinggan_zhuangtai));
        ab.setItems(items, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					marryState = whichButton;
					if(marryState == 1){
						tvMarryState.setText(getString(R.string.label_danshen));
					}
					else if(marryState == 2){
						tvMarryState.setText(getString(R.string.label_yihun));
					}
					else{
						tvMarryState.setText(getString(R.string.label_baomi));
					}
				}
			});
        ab.show();
	}
	
	/**
	 * Shows the region dialog docked at the bottom without dimming the screen behind it. The
	 * choice is read when the dialog is dismissed.
	 */
	private void setAreaInfo(){
    	final DlgRegion dlg = new DlgRegion(this, R.style.DialogSlideAnim);
    	Window window = dlg.getWindow();
    	WindowManager.LayoutParams wlp = window.getAttributes();
    	wlp.gravity = Gravity.BOTTOM;
    	wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	window.setAttributes(wlp);
    	dlg.show();
		
    	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// isOK separates a confirmed choice from a dismissal without one, and only a
				// confirmed choice changes comeFrom. The result is the three names joined by
				// spaces, for example "A B C".
				if(dlg.isOK == true){
					
					comeFrom = String.format("%s %s %s", dlg.mProvinceName, dlg.mCityName, dlg.mDistrictName);
					tvFrom.setText(comeFrom);
				}
			}
		});
	}
    
    /**
     * Rebuilds the adapter and resizes the grid. It runs after every change to ImageArr (delete,
     * upload), because the grid height depends on the item count.
     */
    private void setGridView(){
        // Four cells share the screen width minus five 1dp gaps. For example, a 1080px width at
        // 3px per dp gives (1080 − 15) / 4 = 266px per cell.
        int CELL_SIZE = (int) ((MyUtil.getScreenWidth (this) - MyUtil.convertDipToPixels (this, 1)*5) / 4f);
        mAdapter = new GalleryImageGridAdapter (this, CELL_SIZE);
        mGridView.setAdapter(mAdapter);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position,
					long id) {
				// The position equal to ImageArr.size() is the plus tile that getCount appends. It
				// adds a new album image without cropping.
				if (position == ImageArr.size ()) {
					isUserPhoto = false;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(mGridView.getWindowToken(), 0);
					
					getPhotoFromCameraOrAlbum();
				}
				else if(position == 0){
					isUserPhoto = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(mGridView.getWindowToken(), 0);
					
					getPhotoFromCameraOrAlbum();
				}
				else {
					// The tapped position is kept in a field because the confirmation listener
					// runs later. The check below refuses index 0, so the first image cannot be
					// deleted this way.
					selPos = position;
					MyUtil.showQuestionView(mContext, getString(R.string.msg_nin_queding_shanchuma), null, getString(R.string.label_shi), getString(R.string.label_fou), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(selPos >= 1){
								ImageArr.remove(selPos);
								selPos = 0;
								
								setGridView ();
							}
						}
					}, null);
				}
			}
		});
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        // Height is rows × (cell + 1dp), with rows = ceil(min(size + 1, 8) / 4). For example, 4
        // images give min(5, 8) = 5 cells, ceil(1.25) = 2 rows, and (266 + 3) × 2 = 538px.
        params.height = (int) ((CELL_SIZE + MyUtil.convertDipToPixels (this, 1)) * Math.ceil (Math.min (ImageArr.size () + 1, 8) / 4f));
        mGridView.setLayoutParams(params);        
    }
    
    public int selPos = 0;
    
    /**
     * Shows a two-item action sheet and waits for its result under request code 421. The ids
     * 1000/1001 are what onActivityResult checks.
     */
    public void getPhotoFromCameraOrAlbum() {
        Intent it = new Intent (this, ActionSheet2Activity.class);
        ArrayList<ActionItem> actionList = new ArrayList<ActionItem> ();
        actionList.add (new ActionItem (1000, getString(R.string.label_paizhao), 0));
        actionList.add (new ActionItem (1001, getString(R.string.label_congshouji_xiangce_xuanze), 0));
        it.putParcelableArrayListExtra ("actionList", actionList);
        it.putExtra ("actionList", actionList);
        startActivityForResult (it, 421);
    }
    
    private GalleryImageGridAdapter mAdapter;
    
    /**
     * Grid adapter over the outer ImageArr. It holds no copy of the list, so setGridView must be
     * called after the list changes.
     */
    public class GalleryImageGridAdapter extends BaseAdapter {
        Context mContext;
        int IMAGECELL_SIZE;
        private LayoutInflater inflater = null;
        
        public GalleryImageGridAdapter (Context context, final int imageSize) {
            mContext = context;
            IMAGECELL_SIZE = imageSize;
            inflater = (LayoutInflater) context
                    .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Shows one cell per image plus a trailing plus tile, capped at 8 cells. For example,
            // 3 images give 4 cells with the plus tile at index 3, while 8 or more images give 8
            // cells and no plus tile.
            return ImageArr.size () > 7 ? 8 : ImageArr.size () + 1;
        }

        @Override
        public Object getItem(int _Position) {
            return _Position;
        }

        @Override
        public long getItemId(int _Position) {
            return _Position;
        }

        @Override
        public View getView(int _Position, View _ConvertView, ViewGroup _Parent) {
            View vi = _ConvertView;
            ViewHolder holder;
            if (_ConvertView == null) {
                vi = inflater.inflate (R.layout.item_img_album, null);
                holder = new ViewHolder ();
                holder.reFrame = (RelativeLayout) vi.findViewById(R.id.reFrame);
                holder.ivThumb = (ImageView) vi.findViewById (R.id.ivThumb);
                vi.setTag (holder);
            } else {
                holder = (ViewHolder) vi.getTag ();
            }
            
            // Recycled views are cleared first so that a reused cell does not briefly show its
            // previous image while the loader fetches the new one.
            holder.ivThumb.setImageBitmap(null);
            if (_Position < ImageArr.size ()) {
                // The thumbnail URL is built from the user index and the stored file name,
                // requested at a crop size of 200.
                showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getUserBannerURL(myglobal.user.getUserIdx(), ImageArr.get (_Position)), 200),
                		holder.ivThumb,
                		optionsBanner, 0);
            } else {
                holder.ivThumb.setImageResource (R.drawable.w_img_plus);
            }
            
            // Every cell is forced to the square size computed in setGridView, whatever the
            // inflated layout specifies.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.reFrame.getLayoutParams();
            params.width = IMAGECELL_SIZE;
            params.height  = IMAGECELL_SIZE;
            holder.reFrame.setLayoutParams(params);
            
            return vi;
        }
    }
    
    /**
     * Caches the two child views of a grid cell so that recycled cells skip findViewById.
     */
    class ViewHolder {
        RelativeLayout reFrame; 
        ImageView ivThumb;
    }
    
    /**
     * Only the first call picks a location: external storage when mounted, otherwise the app's
     * files directory. Later calls keep the same file.
     */
    public void createNewSrcFile() {
        if (mSrcFile == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mSrcFile = new File(
                        Environment.getExternalStorageDirectory(), "wsy_temp.jpg");
            } else {
                mSrcFile = new File(getFilesDir(), "wsy_temp.jpg");
            }
        }
    }
    
    private void takePicture() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            createNewSrcFile();
            
            Uri mImageCaptureUri = null;
            // The Uri passed as EXTRA_OUTPUT tells the camera where to write. When storage is not
            // mounted, the app's own content provider Uri is used instead of a file Uri.
            String state = Environment.getExternalStorageState();// 检查SDcard
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(mSrcFile);
            } else {
                mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {

        }
    }
    
    private void openGallery() {
        // The gallery returns a content Uri in the result Intent. The REQUEST_CODE_GALLERY branch
        // copies it into a file.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }
    
    /**
     * Always the same file name, so each call discards any earlier picture written there.
     */
    public void createNewPictureDestFile(){
        mDestFile = new File(
        		MyGlobal.temp_path, "user_photo.jpg");
    }
    
    /**
     * Asks CropImage for a 1:1 scaled crop from srcFile into destFile. The crop's output path
     * comes back under "image-path" in the REQUEST_CODE_CROP_IMAGE branch.
     */
    private void startCropImage(String srcFile, String destFile) {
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
     * A portrait-type upload (TYPE_PORTRAIT) posts to uploadUserPortrait, and its success path
     * edits ImageArr.
     */
    private void uploadUserPortrait(String path){
    	new TaskImgUpload(TaskImgUpload.TYPE_PORTRAIT, path).execute ();
    }
    
    /**
     * An image-type upload (TYPE_TOUXIANG) posts to uploadUserImage, and its success path evicts
     * the cached avatar and finishes the activity.
     */
    private void uploadUserImage(String path){
    	new TaskImgUpload(TaskImgUpload.TYPE_TOUXIANG, path).execute ();
    }
    
    
    private void submitData(){
    	new TaskSetInfo(true).execute ();
    }
    
    /**
     * Uploads one local file as multipart form data. It reads shared fields (isUserPhoto,
     * uploadPath, userPhoto, ImageArr) when the reply arrives, so these must not change while an
     * upload is running.
     */
    private class TaskImgUpload extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> m_paramList;
		List<NameValuePair> m_paramImgList;

		String m_strRep = "";
		boolean m_bIsFailProc = false;		
		String m_strFilePath = "";	
		int m_nType = 0;	// 1: 头像  2：相册

		public static final int TYPE_PORTRAIT = 2;
		public static final int TYPE_TOUXIANG = 1;
		
		public TaskImgUpload(int nType, String strFilePath) {
			m_nType = nType;
			m_strFilePath = strFilePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgDlg(false);

			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();

			// request parameters
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("type", "0"));

			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));

			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nType == TYPE_PORTRAIT) {
					m_strRep = postHttpImg(
							"http://www.backend.example:8080/YAChatManage/clientAPI/uploadUserPortrait",
							m_paramList, m_paramImgList, 0);
				} else if (m_nType == TYPE_TOUXIANG) {
					m_strRep = postHttpImg(
							"http://www.backend.example:8080/YAChatManage/clientAPI/uploadUserImage",
							m_paramList, m_paramImgList, 0);
				}
			} catch (Exception e) {
				Log.e("error", e.getLocalizedMessage());
				m_bIsFailProc = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			hideProgDlg();
			if (m_bIsFailProc) {
				shortToast(
						mContext,
						getResources().getString(
								R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

					// Result codes are compared as strings. -102, -103 and -104 also log the user
					// out, and any other unlisted code shows nothing.
					if (jsonParam.getString("result").equals("1")) {
						if (m_nType == TYPE_PORTRAIT) {
							// The local copy is deleted only after the server confirms. The
							// returned fileName replaces slot 0 for the tile-0 flow or is appended
							// for the plus tile.
							MyUtil.DeleteFile(uploadPath);
							
							String filePath = jsonParam.getString("fileName");
							if(isUserPhoto){
								ImageArr.set (0, filePath);
							}
							else {
								ImageArr.add(filePath);
							}
							
							setGridView ();
						}
						else if(m_nType == TYPE_TOUXIANG){
							// The crop output is deleted, and the cached avatar URL is evicted
							// from memory and disc so the new picture is fetched. This ends the
							// save flow with RESULT_OK.
							MyUtil.DeleteFile(userPhoto);
							
							jsonParam.getString("filePath");
							
							String pic_url = UtilsMe.getUserImg(myglobal.user.getUserIdx(), false);
							MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
							DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
							
							setResult(RESULT_OK);
							finish();
						}
						
					} else if (jsonParam.getString("result").equals("-4")) {
						shortToast(mContext,
								getResources()
										.getString(R.string.error_msg_upload));
					}  else if (jsonParam.getString("result").equals("-1")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(
							mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds the request in two loops, text fields first and then file fields, and returns the
		 * whole reply body. An error inside it is logged and returns whatever reply was read so
		 * far, usually empty, rather than throwing.
		 */
		public String postHttpImg(String targetURL,
				List<NameValuePair> paramList,
				List<NameValuePair> paramImgList, int selFileIndex)
				throws Exception {

			String result = "";
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter("http.useragent",
						"weisanyun");

				HttpPost httpPost = new HttpPost(targetURL);
				ProgressBarListener progressListener = new ProgressBarListener(
						selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(
						HttpMultipartMode.BROWSER_COMPATIBLE, progressListener,
						httpPost);

				int i = 0;
				for (i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					// Text parts are sent as UTF-8, so non-ASCII values survive.
					multipartEntityWithProgress.addPart(nameValuePair.getName(),
							new StringBody(nameValuePair.getValue(), Charset
									.forName("utf-8")));
				}
				for (i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(nameValuePair.getName(),
							new FileBody(new File(nameValuePair.getValue())));
				}

				httpPost.setEntity(multipartEntityWithProgress);
				HttpResponse response = httpClient.execute(httpPost,
						localContext);
				if (response != null) {
					// The reply body is read as UTF-8. A null response leaves the result as an
					// empty string.
					result = Utils.convertStreamToString(response.getEntity()
							.getContent(), "utf-8");
					Log.d("log", "result = " + result);
				}
				return result;
			} catch (Exception e) {
				Log.v("myApp", "Some error came up");
			}
			return result;
		}

		/**
		 * Receives running byte counts from CountingOutputStream and forwards each one as a
		 * publishProgress call with no values.
		 */
		public class ProgressBarListener {

			public ProgressBarListener(int selFileIndex) {

			}

			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}

		}

		/**
		 * HttpEntity wrapper with progress bar capabillities
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {

			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(HttpMultipartMode mode,
					ProgressBarListener listener, HttpPost httpPost) {

				super(mode);

				this.listener = listener;
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {

				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			/**
			 * Passes writes through unchanged and keeps a running total of bytes written. After
			 * each write it reports the total to the listener.
			 */
			public class CountingOutputStream extends FilterOutputStream {

				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(OutputStream out,
						ProgressBarListener listener) {

					super(out);

					this.listener = listener;
					this.transferred = 0;
				}

				@Override
				public void write(byte[] b, int off, int len)
						throws IOException {
					out.write(b, off, len);
					// The bytes are forwarded before the count is raised, so the reported total
					// covers only data already handed to the underlying stream.
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);

					if (TaskImgUpload.this.isCancelled()) {
					}
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);

					if (TaskImgUpload.this.isCancelled()) {
					}
				}
			}
		}
	}
    
    /**
     * Posts every edited profile field in one request. On success it copies the fields into
     * myglobal.user and then either finishes or chains the upload of the cropped picture.
     */
    private class TaskSetInfo extends AsyncTask<Void, Void, Void> {
    	List<NameValuePair> m_paramList;
    	
    	boolean m_bIsFailed = false;
    	
    	boolean m_bShow = true;

    	String m_strRep = "";
    	public TaskSetInfo(boolean bShow){
    		m_bShow = bShow;
    	}

    	@Override
    	protected void onPreExecute() {
    		if(m_bShow)
    			showProgDlg(false);

    		// The parameters are read from the activity fields on the UI thread, so edits made
    		// after this point are not sent.
    		m_paramList = new ArrayList<NameValuePair>();
    		
    		// request parameters
    		m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
    		m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
    				
    		m_paramList.add(new BasicNameValuePair("name", nickName));
  			m_paramList.add(new BasicNameValuePair("sex", "" + userSex));												        	        		    
  			// The birthday is sent as year-month-day with a space-padded year. An unset birthday
  			// (all zeros) becomes "   0-00-00".
  			m_paramList.add(new BasicNameValuePair("birthday", String.format("%4d-%02d-%02d", nYear, nMonth, nDay)));
  			// The address is taken from the stored user, because this screen has no field that
  			// changes it.
  			m_paramList.add(new BasicNameValuePair("address", "" + myglobal.user.getUserAddress()));
  			m_paramList.add(new BasicNameValuePair("sign", userSign));
  			m_paramList.add(new BasicNameValuePair("sendSay", "" + senSay));
  			m_paramList.add(new BasicNameValuePair("marryState", "" + marryState));
  			m_paramList.add(new BasicNameValuePair("comefrom", "" + comeFrom));
  			m_paramList.add(new BasicNameValuePair("industryIdx", industryIdx));
  			m_paramList.add(new BasicNameValuePair("constellIdx", constellationIdx));
  			// The images are joined with commas in grid order, for example ["a.jpg", "b.jpg"]
  			// gives "a.jpg,b.jpg". This is the same format initData splits.
  			String strImages = "";
  			for(int i = 0; i < ImageArr.size(); i++){
  				if(i > 0){
  					strImages += ",";
  				}
  				strImages += ImageArr.get(i);
  			}
  			m_paramList.add(new BasicNameValuePair("images", "" + strImages));
    		
			m_bIsFailed = false;									
    	}

    	@Override
    	protected Void doInBackground(Void... params) {
            try {            	
            	m_strRep = Utils.postHttpSSL(mContext,
            			"http://www.backend.example:8080/YAChatManage/clientAPI/setUserInfo",
						m_paramList);					            											        		
            } catch (Exception e) {						
                e.printStackTrace ();
                m_bIsFailed = true;
            }	
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

    	    super.onPostExecute(result);

    	    if(m_bShow)
    	    	hideProgDlg();

    	    // On a network failure the activity closes without writing anything back to
    	    // myglobal.user.
    	    if(m_bIsFailed){
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				
				finish();
			}
			else{
				try {

					JSONObject jsonParam = JSON.parseObject(m_strRep);

					// The working fields are written to the stored user only after the server
					// returns "1". The birthday is converted back from its formatted string.
					if (jsonParam.getString("result").equals("1")) {
						
					    myglobal.user.setUserName(nickName);
					    myglobal.user.setUserSign(userSign);
					    myglobal.user.setSendSay(senSay);
					    myglobal.user.setUserSex(userSex);
					    myglobal.user.setMarryState(marryState);
					    myglobal.user.setComefrom(comeFrom);
					    
					    myglobal.user.setConstellationIdx(constellationIdx);
					    myglobal.user.setConstellationName(constellationName);
					    myglobal.user.setIndustryIdx(industryIdx);
					    myglobal.user.setIndustryName(industryName);
					    myglobal.user.setUserBirthday(MyUtil.getTimeFromString(String.format("%4d-%02d-%02d", nYear, nMonth, nDay)));
					    String strImages = "";
			  			for(int i = 0; i < ImageArr.size(); i++){
			  				if(i > 0){
			  					strImages += ",";
			  				}
			  				strImages += ImageArr.get(i);
			  			}
					    myglobal.user.setUserImages(strImages);
					    
						MyUtil.saveUserInfo(WodeInfoEditActivity.this);

			            // A non-empty userPhoto means a crop finished earlier. The image-type
			            // upload then finishes the activity itself on success, so finish is called
			            // here only when there is nothing to upload.
			            if (userPhoto.length () > 0) {
			            	uploadUserImage(userPhoto);
			            } else {
			            	Toast.makeText(mContext, getString(R.string.msg_xiugai_chenggong), Toast.LENGTH_SHORT).show();
				            
				            finish();
			            }
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) {
						shortToast(
								mContext,
								getResources().getString(
										R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(
							mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}
   		    }
        }

    }
    
    /**
     * Handles replies delivered as Messages whose Bundle carries "type", "state" and "content".
     * Types 40, 41 and 302 mirror, in turn, the save, the image-type upload and the portrait-type
     * upload.
     */
    public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			int state = msg.getData().getInt("state");	// 1: network error  2: invalid content
			String response = msg.getData().getString("content");
			
			if (mContext == null) 
                return;
				
			// process state.
			JSONObject jsContentObj = null;
			// Every state other than 1 is recomputed from the content: a reply that parses to a
			// JSON object becomes 0, and null or a parse error becomes 2.
			if (state != 1) {
				state = 2;
				try {
					jsContentObj = JSON.parseObject(response);
					if (jsContentObj != null)
						state = 0;
					else
						state = 2;
				} catch (Exception e) {
					state = 2;
				}
			}

			switch (type) {
			
			// Save reply: it applies the same write-back and chaining as TaskSetInfo's success
			// path.
			case 40: {	// 上传用户信息
				if (state == 1) {
					setThread_flag(false);
					hideWaitingView();
					Toast.makeText(mContext,
							R.string.error_msg_network, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				else if (state == 2) {
					setThread_flag(false);
					hideWaitingView();
					Toast.makeText(mContext,
							R.string.error_msg_content, Toast.LENGTH_SHORT).show();
					return;
				}

				if (state != 0)
					return;

				String result = jsContentObj.getString("result");
				String message = jsContentObj.getString("msg");
				
				// When processErrorResult returns true, it has handled the error code itself and
				// no further handling happens here.
				if (MyUtil.processErrorResult(mContext, result, message))
					return;
			
				if (result == null || !result.equals("1")) {
					setThread_flag(false);
					hideWaitingView();
					Toast.makeText(mContext, message,
							Toast.LENGTH_SHORT).show();
					return;
				}
				else {
				    myglobal.user.setUserName(nickName);
				    myglobal.user.setUserSign(userSign);
				    myglobal.user.setSendSay(senSay);
				    myglobal.user.setUserSex(userSex);
				    myglobal.user.setMarryState(marryState);
				    myglobal.user.setComefrom(comeFrom);
				    
				    myglobal.user.setConstellationIdx(constellationIdx);
				    myglobal.user.setConstellationName(constellationName);
				    myglobal.user.setIndustryIdx(industryIdx);
				    myglobal.user.setIndustryName(industryName);
				    myglobal.user.setUserBirthday(MyUtil.getTimeFromString(String.format("%4d-%02d-%02d", nYear, nMonth, nDay)));
				    String strImages = "";
		  			for(int i = 0; i < ImageArr.size(); i++){
		  				if(i > 0){
		  					strImages += ",";
		  				}
		  				strImages += ImageArr.get(i);
		  			}
				    myglobal.user.setUserImages(strImages);
				    
					MyUtil.saveUserInfo(WodeInfoEditActivity.this);

		            if (userPhoto.length () > 0) {
		            	uploadUserImage(userPhoto);
		            } else {
		            	Toast.makeText(mContext, getString(R.string.msg_xiugai_chenggong), Toast.LENGTH_SHORT).show();
			            
			            finish();
		            }
				}
			} // end of case 40:
				break;
				
			// Image-type upload reply. On success it deletes the crop output and evicts both the
			// normal and the large portrait URLs before finishing with RESULT_OK.
			case 41: {
				setThread_flag(false);
				hideWaitingView();

				if (state == 1) {
					Toast.makeText(mContext,
							R.string.error_msg_network, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				else if (state == 2) {
					Toast.makeText(mContext,
							R.string.error_msg_upload,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (state != 0)
					return;

				String result = jsContentObj.getString("result");
				String message = jsContentObj.getString("msg");
				
				if (MyUtil.processErrorResult(mContext, result, message))
					return;
			
				if (result == null || !result.equals("1")) {
					Toast.makeText(mContext, message,
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				MyUtil.DeleteFile(userPhoto);
				
				jsContentObj.getString("filePath");
				
                Toast.makeText(mContext, getString(R.string.msg_xiugai_chenggong), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                
                // Both cached sizes of the portrait must be evicted so that every screen showing
                // the avatar reloads it.
                String pic_url = MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0, true, (int)getResources().getDimension(R.dimen.potraitSize), (int)getResources().getDimension(R.dimen.potraitSize));
                MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
                DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
                
                pic_url = MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 0, true, (int)getResources().getDimension(R.dimen.potraitSize), (int)getResources().getDimension(R.dimen.potraitSize));
                MemoryCacheUtil.removeFromCache(pic_url, imageLoader.getMemoryCache());
                DiscCacheUtil.removeFromCache(pic_url, imageLoader.getDiscCache());
				
				finish();
			} // end of case 41
				break;
				
			// Portrait-type upload reply. On success it deletes uploadPath and stores the returned
			// fileName, replacing slot 0 for the tile-0 flow or appending for the plus tile, then
			// redraws the grid.
			case 302: {
				setThread_flag(false);
				hideWaitingView();

				if (state == 1) {
					Toast.makeText(mContext,
							R.string.error_msg_network, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				else if (state == 2) {
					Toast.makeText(mContext,
							R.string.error_msg_upload,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (state != 0)
					return;

				String result = jsContentObj.getString("result");
				String message = jsContentObj.getString("msg");
				
				if (MyUtil.processErrorResult(mContext, result, message))
					return;
			
				if (result == null || !result.equals("1")) {
					Toast.makeText(mContext, message,
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				MyUtil.DeleteFile(uploadPath);
				
				String filePath = jsContentObj.getString("fileName");
				if(isUserPhoto){
					ImageArr.set (0, filePath);
				}
				else {
					ImageArr.add(filePath);
				}
				
				setGridView ();
			} // end of case 302
				break;
				
			default:
				break;
			}// end of switch
		}
	};
}
