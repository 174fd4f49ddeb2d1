/*
 * Shows a web page inside a tab, taking its heading and address from the launching intent, and
 * sends taps on special links to other apps. It also handles file uploads for page forms and turns
 * choices from the share sheet into shares, a browser launch, a link copy or a reload. A few
 * fields carry state between callbacks. The URL router sets flag_redirect and the confirm dialog
 * handler reads it. The file chooser stores mUploadMessage and onActivityResult uses it up.
 * onPageFinished fills m_strPageTitle, which call_share sends as text. A draggable bell button
 * sends a broadcast when tapped.
 */
package com.elvorio.sqms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.selrivo.MyUtil;

public class WebviewTabPageActivity extends MyBaseActivity2 implements
		View.OnClickListener {

	private WebView mWebView = null;
	private boolean bFlag = false;
	private int index = 0;
	/**
	 * Set once shouldOverrideUrlLoading has passed a non-http scheme URL to another app;
	 * onJsConfirm then closes this screen instead of showing the dialog.
	 */
	private boolean flag_redirect = false;
	/**
	 * Last URL loaded through shouldOverrideUrlLoading; a second click on the same URL goes back
	 * instead of loading it again.
	 */
	private String mCurrentUrl;
	private static final int FILECHOOSER_RESULTCODE = 1;
	private static final String FILE_NAME = "share_icon.jpg";
	/**
	 * Waiting upload callback from the file chooser; onActivityResult delivers the picked Uri once
	 * and clears this so a later result can't reach it again.
	 */
	private ValueCallback<Uri> mUploadMessage;

	private TextView tvTitle;
	private String m_strUrl = "";
	private String m_strTitle = "";
	/**
	 * Title the page reported when it finished loading, used as share text; stays empty when the
	 * intent supplied its own title.
	 */
	private String m_strPageTitle = "";
	private RelativeLayout btnBack;

	/**
	 * Local path of the cached share icon written by initImagePath, or null if writing it failed.
	 */
	private String strShareImage;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tab_webview);

		mWebView = (WebView) this.findViewById(R.id.webView);
		mWebView.setVerticalScrollbarOverlay(true);

		Intent it = this.getIntent();
		m_strTitle = it.getStringExtra("IT_KEY_1");
		m_strUrl = it.getStringExtra("IT_KEY_2");
		if (m_strUrl.indexOf("://") < 0) {
			m_strUrl = "http://" + m_strUrl;
		}
		initView();
		BrowseWebPage(m_strUrl);
		
		initImagePath();
	}

	private void initView() {
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		if (!MyUtil.isEmpty(m_strTitle))
			tvTitle.setText(m_strTitle);
		else
			tvTitle.setText("");

		btnBack = (RelativeLayout) this.findViewById(R.id.btnBack);
		// Stays hidden until onPageFinished finds back history in the WebView.
		btnBack.setVisibility(View.INVISIBLE);
		btnBack.setOnClickListener(this);

		((RelativeLayout) this.findViewById(R.id.loOption)).setVisibility(View.VISIBLE);
		((RelativeLayout) this.findViewById(R.id.loOption)).setOnClickListener(this);
		((RelativeLayout) this.findViewById(R.id.btnClose)).setVisibility(View.GONE);

		this.createFloatView();
	}

	/**
	 * Writes default_icon as a JPEG at quality 100 into the share SDK cache directory, and only
	 * when the file is not already there, so later launches reuse it. Any failure sets
	 * strShareImage to null, and the Sina and QZone shares then get a null path.
	 */
	private void initImagePath() {
		try {
			String cachePath = com.mob.tools.utils.R.getCachePath(this, null);
			strShareImage = cachePath + FILE_NAME;
			File file = new File(strShareImage);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_icon);
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			strShareImage = null;
		}
	}

	private void BrowseWebPage(String url) {
	
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// ua
		String ua = mWebView.getSettings().getUserAgentString();
		// Appends "2.0" straight onto the default user agent with no separator, so pages can tell
		// this app's WebView apart from a plain browser.
		mWebView.getSettings().setUserAgentString(
				ua + "" + "2.0");

		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		// Downloads are not saved here: the URL goes out in an ACTION_VIEW intent for another app
		// to handle.
		mWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		mWebView.loadUrl(url);
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			// Blocks the calling thread for two seconds before deciding, which gives an external
			// app started by a redirect time to come up first.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			boolean re = false;
			// After a redirect to another app, cancelling the JS result and finishing this
			// activity returns true, which tells the WebView the dialog was handled.
			if (flag_redirect) {
				result.cancel();
				WebviewTabPageActivity.this.finish();
				re = true;
			} else {
				re = super.onJsConfirm(view, url, message, result);
			}
			return re;
		}

		/**
		 * The one-argument, two-argument and three-argument forms match the hooks older WebView
		 * versions call by name; every form ends up in the two-argument version, which ignores
		 * acceptType.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Allows any MIME type; the chooser caption only tells the user about the size and
			// extension limits and nothing enforces them.
			intent.setType("*/*");

			String message = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
			SpannableStringBuilder ssb = new SpannableStringBuilder(message);
			AbsoluteSizeSpan textSpan = new AbsoluteSizeSpan(11);
			// Characters from index 4 up to the end of the caption are drawn at an absolute 11
			// pixels, so the first line keeps its normal size.
			ssb.setSpan(textSpan, 4, message.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			WebviewTabPageActivity.this.startActivityForResult(
					Intent.createChooser(intent, ssb), FILECHOOSER_RESULTCODE);

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, "");
		}

		// the current WebView's form of the same hook
		@Override
		public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
			// Wraps the array callback in a single-Uri callback so onActivityResult can serve both
			// forms; a cancelled pick gives null rather than an empty array. Returning true
			// commits this code to calling the callback.
			openFileChooser(new ValueCallback<Uri>() {
				public void onReceiveValue(Uri uri) {
					callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
				}
			}, "");
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		 
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled chooser or missing data still calls onReceiveValue with null, so the
			// page's file input is released and not left waiting.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == 421) {
			if (resultCode == RESULT_OK) {
				if (mContext == null)
					return;

				int selected = intent.getIntExtra("selected", 0);
				if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {
					call_share(ActionSheetShareActivity.WECHAT_MOMENT);
				} else if (selected == ActionSheetShareActivity.SINA) {
					call_share(ActionSheetShareActivity.SINA);
				} else if (selected == ActionSheetShareActivity.QQ) {
					call_share(ActionSheetShareActivity.QQ);
				} else if (selected == ActionSheetShareActivity.QZONE) {
					call_share(ActionSheetShareActivity.QZONE);
				} else if (selected == ActionSheetShareActivity.WECHAT) {
					call_share(ActionSheetShareActivity.WECHAT);
				} else if (selected == ActionSheetShareActivity.BROWSER) {
					// Opens the page that is showing now, not the first URL, so an outside browser
					// shows wherever the user has navigated.
					Intent browserIntent = new Intent("android.intent.action.VIEW",
							 Uri.parse(mWebView.getUrl()));
			        startActivity(browserIntent);
				} else if (selected == ActionSheetShareActivity.COPYLINK) {
					MyUtil.copyToClipboard(mContext, mWebView.getUrl());
				} else if (selected == ActionSheetShareActivity.REFRESH) {
					mWebView.reload();
				}
				 
			}
		} 
	}
	

	// 共享
	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			Log.d("shareSDk", "");
		}

		@Override
		public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
			Log.d("shareSDk", "");
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			Log.d("shareSDk", "");
		}
	};

	/**
	 * Every option uses the app name as title and the last page title as text. WeChat and Moments
	 * link to a forward page carrying encrypted IDs, while Sina, QZone and QQ link to the current
	 * WebView URL. QZone gets the local cached icon as its image URL and Sina gets it as its image
	 * and file paths. An unknown share_type does nothing.
	 */
	private void call_share(int share_type) {
		String linkUrl = mWebView.getUrl();
		String stitle = getResources().getString(R.string.app_name);
		String sContent = m_strPageTitle;
		String shareImg = "http://www.shop.example:8080/YAChatManage/resources/images/icon_app.png";
 
		if (share_type == ActionSheetShareActivity.WECHAT) {
			 
			ShareSdkUtil.showShare(this, 			
					ShareSdkItem.getInstance()
							.setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl( "http://www.shop.example/weixinpl/common_shop/jiushop/forward.php?customer_id="
									+ MyUtil.passport_encrypt("".toString())
									+ "&user_id="
									+ MyUtil.passport_encrypt(String.valueOf(myglobal.user
											.getThird_userIdx())))
							.setPlatform(Wechat.NAME)
					); 

		} else if (share_type ==ActionSheetShareActivity. WECHAT_MOMENT) {
			 
			ShareSdkUtil.showShare(this,						
					ShareSdkItem.getInstance()
							.setTitle("" + stitle + "" + sContent)
							.setContent(sContent)
							.setImgUrl(shareImg)
							.setLinkUrl( "http://www.shop.example/weixinpl/common_shop/jiushop/forward.php?customer_id="
									+ MyUtil.passport_encrypt("".toString())
									+ "&user_id="
									+ MyUtil.passport_encrypt(String.valueOf(myglobal.user
											.getThird_userIdx())))
							.setPlatform(WechatMoments.NAME)
					);
			 
		} else if (share_type == ActionSheetShareActivity.SINA) {
			 
			ShareSdkUtil.showShare1(this, 				
					ShareSdkItem1.getInstance()
					        .setTitle(stitle)
							.setComment("" + stitle + "" + sContent + " " +linkUrl)
							.setText("" + stitle + "" + sContent + " " +linkUrl)
							.setImagePath(strShareImage) // 本地路径
							.setFilePath(strShareImage) // 本地路径
							.setImgUrl(shareImg) // 网络图片地址
							.setUrl(linkUrl)
							.setPlatform(SinaWeibo.NAME).
							setSiteUrl(linkUrl)
					);
			 
		} else if (share_type == ActionSheetShareActivity.QZONE) {
			 
			ShareSdkUtil.showShare(this,  				
					ShareSdkItem.getInstance()
						    .setTitle(stitle)
					        .setContent(sContent)
							.setImgUrl(strShareImage) // 本地路径
							.setLinkUrl(linkUrl)
							.setPlatform(QZone.NAME)
					);

		} else if (share_type == ActionSheetShareActivity.QQ) {

			ShareSdkUtil.showShare(this,  				
					ShareSdkItem.getInstance()
					        .setTitle(stitle)
							.setContent(sContent)
							.setImgUrl(shareImg) // 网络图片地址
							 .setLinkUrl(linkUrl)
							 .setPlatform(QQ.NAME)
					);
		}
	}

	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mContext != null) {
				if (url.startsWith("tel:")) {

					MyUtil.gotoIntentCallPhone(mContext, url);

				} else if (url.startsWith("mailto")) {
					MyUtil.gotoIntentCallEmail(mContext, url, null, "");
				} else if (!url.startsWith("http") && url.indexOf("://") > 0) {
					try {

						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
						flag_redirect = true;

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (mCurrentUrl != null && url != null
						&& url.equals(mCurrentUrl)) {
					// Clicking the URL that is already loaded steps back in history and does not
					// push a duplicate entry.
					mWebView.goBack();
				} else {
					view.loadUrl(url);

					mCurrentUrl = url;
				}
			}
			return true;
		}

		@Override
			public void onPageFinished(WebView view, String url) {
			 // An intent title takes priority; the page's own title replaces it only when no title
			 // was passed in, and an empty page title leaves the text unchanged.
			 if(MyUtil.isEmpty(m_strTitle)) { 
				 if(view.getTitle() != null && !view.getTitle().equals("")) {
					 m_strPageTitle = view.getTitle();
					 tvTitle.setText(m_strPageTitle);  
				 }
			 }
				
			// The back button's visibility follows history after each load, matching what onClick
			// and onKeyDown can actually do.
			if (mWebView.canGoBack()){
				btnBack.setVisibility(View.VISIBLE);
			}else
				btnBack.setVisibility(View.INVISIBLE);
				
			WebviewTabPageActivity.this.setProgressBarIndeterminateVisibility(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			WebviewTabPageActivity.this
					.setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);

		}
	}

	private int SCREENW, SCREENH; // 宽和高  
	private int lastX, lastY; // 记录移动的最后的位置  
	private int downX,downY; //记录按下的位置
	/**
	 * Movement threshold in pixels: a press that ends within this distance of where it started
	 * still counts as a tap.
	 */
	private int DIS; 
	private void createFloatView() {  
        SCREENW = UtilsMe.getScreenW(this);//获取屏幕宽高  
        SCREENH = UtilsMe.getScreenH(this);
        DIS = 20;
        
        Button btnBell = (Button)findViewById(R.id.btnBell);
        btnBell.setOnTouchListener(new View.OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				boolean isMoved = false;
				 
				int ea = event.getAction();   
                switch (ea) {   
                case MotionEvent.ACTION_DOWN:   

                    lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标   
                    lastY = (int) event.getRawY();   
                    downX = lastX;
                    downY = lastY;
                    break;   
                case MotionEvent.ACTION_MOVE:   
                	// Deltas are measured from the previous event's raw screen position, not from
                	// the press point, so each MOVE shifts the view only by the latest step.
                	int dx = (int) event.getRawX() - lastX;  
                    int dy = (int) event.getRawY() - lastY;   
  
                    int l = v.getLeft() + dx;   
                    int b = v.getBottom() + dy;   
                    int r = v.getRight() + dx;   
                    int t = v.getTop() + dy;   
                    // 下面判断移动是否超出屏幕   
                    if (l < 0) {   
                        l = 0;   
                        r = l + v.getWidth();   
                    }   
                    if (t < 0) {   
                        t = 0;   
                        b = t + v.getHeight();   
                    }   
                    // Clamping keeps the whole button on screen while keeping its size. With
                    // SCREENW 1080, a width of 100 and a proposed left of 1050, r becomes 1150, is
                    // clamped to 1080, and l is moved back to 980.
                    if (r > SCREENW) {   
                        r = SCREENW;   
                        l = r - v.getWidth();   
                    }   
                    if (b > SCREENH) {   
                        b = SCREENH;   
                        t = b - v.getHeight();   
                    }   
                    // layout() moves the view directly without changing its layout params, so any
                    // later layout pass can put it back in its declared place.
                    v.layout(l, t, r, b);
                    lastX = (int) event.getRawX();   
                    lastY = (int) event.getRawY();
                    
                    v.postInvalidate();   
                    break;   
                case MotionEvent.ACTION_UP:   
                	int upX = (int) event.getRawX();   
                	int upY = (int) event.getRawY(); 
               	
                	if(Math.abs(upX - downX) > DIS
                			|| Math.abs(upY - downY) > DIS) {   
                		isMoved = true;
                	}
                    break;   
                }   
              
				return isMoved;
			}
		});
        
        btnBell.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    				// Only broadcasts the action; whatever listens for it decides how the tab bar
    				// appears.
    				Intent it = new Intent("com.elvorio.sqms.action.ShowTabbar");
    				 mContext.sendBroadcast(it);
    		} 
    	
    });
  
	}

	public void onClick(View v) {
		switch (v.getId()) {  
		case R.id.btnBack: {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} break;
		case R.id.loOption: {
			Intent it = new Intent(WebviewTabPageActivity.this, ActionSheetShareActivity.class);
			it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_WEBVIEW);
			startActivityForResult(it, 421);
		} break;
		case R.id.btnClose: {     
			this.finish();
		}
		break;
		}

	}
	
	/**
	 * The back key is consumed only when the WebView has history to go back to. Then it returns
	 * false without calling super, and all other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int i, KeyEvent event) {
		boolean flag = false;
		if (i == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack(); 
				flag = true;
			}
		} else {
			flag = super.onKeyDown(i, event);
		}
		return flag;
	}

	@Override
	 protected void onDestroy() {  
	      super.onDestroy();  
	      
	      try{
	    	  // The WebView is detached from its parent before destroy() so nothing in the view
	    	  // tree still refers to it. Any exception, such as a missing layout, is swallowed so
	    	  // that teardown can't crash.
	    	  LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
	    	  mainLayout.removeView(mWebView);
	    	  mWebView.removeAllViews();
	    	  mWebView.destroy();
	      }catch(Exception e) {
	    	  
	      }
	}
}
