/*
 * Shows the signed-in user's own profile, read from myglobal.user: name, signature, portrait,
 * phone, age, relationship state, origin and an auto-sliding photo banner. Views are bound once in
 * onCreate, but initData runs on every onResume, so edits made elsewhere appear when the user
 * returns. The banner restarts a self-reposting Runnable that advances one page every five seconds
 * until onPause removes it. Tapping a banner page opens the whole photo list in ImageViewActivity
 * at that index. Tapping the portrait opens only the first photo.
 */
package com.elvorio.sqms.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvorio.sqms.ImageViewActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.pengyouqun.PengyouquanMainActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import org.selrivo.LoopViewPager;
import org.selrivo.MyUtil;

public class WodeInfoActivity extends MyBaseActivity2 {
	/**
	 * Delay in milliseconds, used for the first post of runnable and for each re-post after that.
	 */
	public static final int SLIDE_CYCLE_S = 5000;

    private TextView tvName, tvTag, tvMobile, tvAge, tvFriendMust ,tvFrom, tvMarryState;
	private ImageView ivPhoto;
	
    /**
     * Non-empty entries of the user's comma-separated image list, rebuilt on each resume; the
     * adapter holds this same list object, not a copy.
     */
    private ArrayList<String> arrBanner = new ArrayList<String>();
    /**
     * Scratch list refilled by allImageView with full URLs before being passed to the image
     * viewer.
     */
    private ArrayList<String> arrBannerUrl = new ArrayList<String>();
    private BannerAdapter adpVpNotices;
    private LoopViewPager vpNotices;    
    private CirclePageIndicator mIndicator;    
    /**
     * Bound to the thread that constructs the activity, so runnable and the page changes it makes
     * run there.
     */
    private Handler handler = new Handler();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_info);
		
		initView();
    }

	/**
	 * Only binds views and listeners; the text and images are filled in later by initData from
	 * onResume.
	 */
	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		
		tvName = (TextView) findViewById(R.id.tvName);
		tvTag = (TextView)findViewById(R.id.tvTag);		
		ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
		ivPhoto.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				portraitImageView();
			}
		});		
		tvMobile = (TextView)findViewById(R.id.tvMobile);
		tvAge = (TextView)findViewById(R.id.tvAge);
    	tvFriendMust = (TextView)findViewById(R.id.tvFriendMust);
		tvMarryState = (TextView)findViewById(R.id.tvMarryState);
    	tvFrom = (TextView)findViewById(R.id.tvFrom);
    	
    	findViewById(R.id.ivQr).setOnClickListener(this);
    	findViewById(R.id.ivPengyouquan).setOnClickListener(this);
	}

    void initData() {
    	// Example: "a.jpg,,b.jpg" splits to three items, and the empty middle one is skipped,
    	// leaving [a.jpg, b.jpg].
    	String[] bannerLisr = myglobal.user.getUserImages().split(",");
    	arrBanner.clear();
    	for (int i=0; i<bannerLisr.length; i++) {
    		if (bannerLisr[i].equals(""))
    			continue;
    		arrBanner.add(bannerLisr[i]);
    	}
    	setBannerView();
    	    	
    	tvName.setText(myglobal.user.getUserName());
    	if (MyUtil.isValid(myglobal.user.getUserSign())) {
    		tvTag.setVisibility(View.VISIBLE);
    		tvTag.setText(myglobal.user.getUserSign());
    	}
    	else {
    		tvTag.setVisibility(View.INVISIBLE);
    	}
    	showImageByLoader(UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), ivPhoto, optionsPortrait, 0);
    	String strPhoneNum;
    	// A security value of 1 shows the phone through MyUtil.getEncriptPhone; any other value
    	// shows the raw number.
    	if (myglobal.user.getSecurity() == 1)
    		strPhoneNum = MyUtil.getEncriptPhone(myglobal.user.getUserPhone());
    	else
    		strPhoneNum = myglobal.user.getUserPhone();
    	tvMobile.setText("+86 " + strPhoneNum);
    	tvFriendMust.setText(myglobal.user.getSendSay());
    	tvMarryState.setText(UtilsMe.getMarryState(mContext, myglobal.user.getMarryState()));
    	tvFrom.setText(myglobal.user.getComefrom());
    	// A birthday of 0 or less counts as unset and leaves the age blank instead of computing
    	// one.
    	if (myglobal.user.getUserBirthday() > 0) {
    		tvAge.setText("" + MyUtil.getAge(MyUtil.getDateYMD(myglobal.user.getUserBirthday())));
    	} else {
    		tvAge.setText("");
    	}
    }
    
    
    private void setBannerView() {
    	// With no photos the whole banner area is hidden and no adapter or auto-slide is set up.
    	if (arrBanner.size() < 1) {
    		findViewById(R.id.liBanner).setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.liBanner).setVisibility(View.VISIBLE);
    		
    		vpNotices = (LoopViewPager)findViewById(R.id.vpNotices);    				    	

    		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
    		     
    		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) vpNotices.getLayoutParams();    		
    		// Height follows screen width, e.g. 1080 px wide gives (int)(1080 × 0.5466667) = 590
    		// px; the cast truncates.
    		param.height = (int)(MyUtil.getScreenWidth(this) * 0.5466667f);    		
    		vpNotices.setLayoutParams(param);   
    		  	    
    		setBannerAdapter();
    	}
    }
    
    
    private void setBannerAdapter() {    
        adpVpNotices = new BannerAdapter(this, arrBanner);
        vpNotices.setAdapter(adpVpNotices);
		// Keeps up to four pages on each side alive, so neighbouring photos stay loaded while
		// sliding.
		vpNotices.setOffscreenPageLimit(4);
        mIndicator.setViewPager(vpNotices);

        try {
        	// Removing any pending run first stops repeated resumes from stacking several slide
        	// chains that would each advance the pager.
        	handler.removeCallbacks(runnable);
        } catch(Exception ex) {
			ex.printStackTrace();
        }
		handler.postDelayed(runnable, SLIDE_CYCLE_S);
	}
    private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Re-posts itself after each advance, so sliding continues until removeCallbacks is
			// called.
			flyBanner();
			handler.postDelayed(this, SLIDE_CYCLE_S);
		}
    };
    
    private void flyBanner() {
		if (arrBanner.size() < 1)
			return;
		
		if (vpNotices != null) {
			// Moves one page forward with smooth scrolling; the size check above returns early for
			// an empty list.
			vpNotices.setCurrentItem(vpNotices.getCurrentItem()+1, true);
		}
	}

    @Override
    protected void onPause() {
    	try {
    		// Stops the slide chain while the screen is hidden; onResume starts it again through
    		// initData.
    		handler.removeCallbacks(runnable);
    	} catch(Exception ex) {
			ex.printStackTrace();
        }    	
    	super.onPause();
    }
      
    @Override
    protected void onResume() {
    	super.onResume();
    	initData();
    }
    
    @Override
	public void onClick(View v) {
		Intent it = null;
		
		switch(v.getId()) {
		case R.id.btnBack:
			// Returns at once; the other cases each start another screen and leave this one on the
			// back stack.
			finish();
			return;
			
		case R.id.loOption:
			it = new Intent(this, WodeInfoEditActivity.class);
			startActivity(it);
			break;
		
		case R.id.ivPengyouquan:
			it = new Intent(this, PengyouquanMainActivity.class);
        	startActivity(it);
        	break;
        	
		case R.id.ivQr:
			it = new Intent(this, WodeQrActivity.class);
        	startActivity(it);
        	break;
		}
	}
    
    /**
     * 相册Banner的适配器，点击图片时打开图片浏览
     */
    public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {    
    	private Context context;
    	private ArrayList<String> arrImage;
    	private int m_nSelPos = 0;

    	/**
    	 * Stores the caller's list directly, so the page count always matches the list's current
    	 * size.
    	 */
    	public BannerAdapter(Context c, ArrayList<String> arr){
    		context = c;
    		arrImage = arr;
    	}

    	@Override
    	public int getCount() {
    		return arrImage.size();
    	}
 	   	
		@Override 
		public Object instantiateItem(ViewGroup container, int position) {
    		ImageView childView = new ImageView(context);

			String strImgUrl = arrImage.get(position);
    		if (strImgUrl.indexOf("http://") < 0) { 
    			imageLoader.displayImage(UtilsMe.getUserBannerCrop(myglobal.user.getUserIdx(), strImgUrl), childView, optionsBanner, null);
    		}
    		else {
    			imageLoader.displayImage(strImgUrl, childView, optionsBanner);
    		}
    		
    		childView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		childView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));    		
    		
    		// The position is stored in the tag and parsed back to an int on click, giving the
    		// index passed to allImageView.
    		childView.setTag(position);
    		childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					allImageView(MyUtil.getIntFromString(v.getTag().toString()));
				}
			});
    		// The page view itself is returned as the key, which is why isViewFromObject compares
    		// with equals and destroyItem removes that object.
    		container.addView(childView, 0);
    		return childView; 
    	}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		} 

		@Override
       public boolean isViewFromObject(View view, Object object) { 
           return view.equals(object);
       } 

       @Override 
       public void destroyItem(ViewGroup container, int position, Object view)
       {
          container.removeView((View) view);
       }

		@Override 
		public int getIconResId(int index) { 
			// No page icon resource; 0 is returned for every index.
			return 0; 
		} 
    }

    /**
     * Builds full-size URLs for every photo and opens the viewer at pos; nothing is started when
     * no URL could be built.
     */
    private void allImageView(int pos) {
		if (arrBanner.size() < 1)
			return;

		arrBannerUrl.clear();
		for(int i=0; i<arrBanner.size(); i++) {
			if (arrBanner.get(i).equals(""))
				continue;

			// Same rule as the adapter, but through getUserBannerURL, so the viewer gets a
			// different URL than the banner's crop.
			if (arrBanner.get(i).indexOf("http://") < 0) {
				arrBannerUrl.add(UtilsMe.getUserBannerURL(myglobal.user.getUserIdx(), arrBanner.get(i)));
			} else {
				arrBannerUrl.add(arrBanner.get(i));
			}
		}
		if (arrBannerUrl.size() < 1) {
			return;
		}

		Intent it = new Intent(mContext, ImageViewActivity.class);
		// Mode 1 sends the whole list plus the starting index; portraitImageView uses mode 2 with
		// a single URL.
		it.putExtra("call_type", 1);
		it.putExtra("current", pos);
		it.putExtra("image_list", arrBannerUrl);
		startActivity(it);
	}

	/**
	 * 点击头像时显示相册的第一张图片
	 */
	private void portraitImageView() {
		if (arrBanner.size() < 1)
			return;

		if (arrBanner.get(0).equals(""))
			return;

		String strPortUrl;
		if (arrBanner.get(0).indexOf("http://") < 0) {
			strPortUrl = UtilsMe.getUserBannerURL(myglobal.user.getUserIdx(), arrBanner.get(0));
		} else {
			strPortUrl = arrBanner.get(0);
		}
		Intent it = new Intent(mContext, ImageViewActivity.class);
		it.putExtra("call_type", 2);
		it.putExtra("image_url", strPortUrl);
		startActivity(it);
	}
}
