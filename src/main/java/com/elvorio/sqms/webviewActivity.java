/*
 * Hosts one in-app web page whose address comes from the launching Intent, and wraps the WebView
 * in a toolbar with back, close, options and sharing. onCreate reads the extras, adds a scheme to
 * the address if needed and calls BrowseWebPage, which sets up the WebView, installs the chrome
 * and page clients and loads the address; initImagePath then prepares a local share picture. The
 * options button either starts registerActivity1 or opens the action sheet with request 421. The
 * item chosen there comes back through onActivityResult to call_share, the system browser, the
 * clipboard or a reload. File inputs on the page go through the chrome client's chooser and return
 * on FILECHOOSER_RESULTCODE through the shared mUploadMessage callback.
 */
package com.elvorio.sqms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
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

public class webviewActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Request code for the system file chooser. onActivityResult matches it to send the picked
	 * file back to mUploadMessage, and it must differ from 421, the share sheet's code.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	
	Button btn_backward;

	WebView mWebView = null;
	
	boolean bFlag = false;

	String fileName;
	int index = 0;

	/**
	 * Last address that shouldOverrideUrlLoading passed to loadUrl. A new request for this same
	 * address becomes goBack instead of a second load.
	 */
	private String mCurrentUrl;

	ProgressDialog mProgressDialog;

	private static final String FILE_NAME = "share_icon.jpg";

	/**
	 * Pending page upload callback. openFileChooser sets it, and onActivityResult delivers it once
	 * and then clears it. While it is null, chooser results are ignored.
	 */
	private ValueCallback<Uri> mUploadMessage;

	RelativeLayout btnClose;
	/**
	 * Set once a link with a scheme other than http has been handed to another app. After that,
	 * onJsConfirm cancels any confirm box and closes this screen.
	 */
	boolean flag_redirect = false;
	String url = "";
	/**
	 * Page title last copied in onPageFinished, which call_share uses as the share text. It stays
	 * empty whenever the caller supplied a title.
	 */
	String title = "";
	/**
	 * Title from the caller. When it is non-empty it takes precedence, and the page's own title is
	 * never shown.
	 */
	String paramTitle = "";
	/**
	 * When true, the options area is made INVISIBLE and gets no click listener, so neither the
	 * share sheet nor the xieyi path can be reached.
	 */
	boolean hideFunc = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setVerticalScrollbarOverlay(true);		

		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		Intent it = this.getIntent();
		// page_url must be supplied, because the indexOf check below dereferences it.
		url = it.getStringExtra("page_url");
		paramTitle = it.getStringExtra("title");
		hideFunc = it.getBooleanExtra("hideFunc", false);
		bYonghuXieye = it.getBooleanExtra("xieyi", false);
		
		if (url.indexOf("://") < 0 ){
			url = "http://" + url;
		}
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		// In xieyi mode the right side shows the text label instead of the icon, and a click on
		// the options area later starts registerActivity1 instead of the share sheet.
		if (bYonghuXieye){			
			findViewById(R.id.tvRight).setVisibility(View.VISIBLE);
			findViewById(R.id.ivIconRight).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.tvRight).setVisibility(View.GONE);
			findViewById(R.id.ivIconRight).setVisibility(View.VISIBLE);			
		}
		
		if (hideFunc) {
			((RelativeLayout) findViewById(R.id.loOption))
					.setVisibility(View.INVISIBLE);
		} else {
			((RelativeLayout) findViewById(R.id.loOption))
					.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.loOption))
					.setOnClickListener(this);
		}

		if (!MyUtil.isEmpty(paramTitle)) {
			tvTitle.setText(paramTitle);
		} else {
			tvTitle.setText("");
		}

		btnClose = (RelativeLayout) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		// Close stays hidden until the user has stepped back at least once in the page history,
		// with either the toolbar back button or the back key.
		btnClose.setVisibility(View.GONE);
		BrowseWebPage(url);

		// Called after loading has started. It only writes a cache file, so the page load does not
		// wait on it.
		initImagePath();
	}

	boolean bYonghuXieye = false;

	TextView tvTitle;

	private String strShareImage;

	/**
	 * Makes sure a JPEG copy of default_icon exists in the SDK cache directory, and stores its
	 * path in strShareImage for the SINA and QZONE shares. The file is written only when it is
	 * absent, so later runs reuse it. Any failure, whether in decoding or in I/O, leaves
	 * strShareImage null.
	 */
	private void initImagePath() {
		try {
			String cachePath = com.mob.tools.utils.R.getCachePath(
					this, null);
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

	/**
	 * Turns on JavaScript, scripted window opening, zoom controls and DOM storage, installs the
	 * chrome client, page client and download handler, and then loads the address. The clients are
	 * set before loadUrl so that the first navigation already goes through them.
	 */
	private void BrowseWebPage(final String url) {
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDomStorageEnabled(true);

		String ua = mWebView.getSettings().getUserAgentString();
		// The string "2.0" is appended directly to the stock user-agent, with no separator.
		mWebView.getSettings().setUserAgentString(
				ua + "" + "2.0");
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClientClass());
		// Downloads are not handled inside the app. The file URL is handed to whichever app
		// accepts ACTION_VIEW for it.
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Result of the file chooser. A cancelled pick, or a result with no data, is delivered as
		// null so the page's input is released, and the callback is then cleared so it fires only
		// once.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = null;
			if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == 421) {

			// Result of the share sheet. Only an OK result with a live mContext is acted on, and
			// "selected" is 0 when the extra is absent.
			if (resultCode == RESULT_OK) {
				if (mContext != null) {

					int selected = intent.getIntExtra( "selected", 0) ;
					
					if (selected == ActionSheetShareActivity.WECHAT_MOMENT) {
						call_share(ActionSheetShareActivity.WECHAT_MOMENT);
					} else if (selected == ActionSheetShareActivity.SINA) {
						
						call_share( ActionSheetShareActivity.SINA);
					} else if (selected == ActionSheetShareActivity.QQ) {
						call_share( ActionSheetShareActivity.QQ);
					} else if (selected == ActionSheetShareActivity.QZONE) {
						call_share( ActionSheetShareActivity.QZONE);
					} else if (selected == ActionSheetShareActivity.WECHAT) {
						call_share( ActionSheetShareActivity.WECHAT);
					} else if (selected == ActionSheetShareActivity.BROWSER) {
						// BROWSER reopens the page currently shown in the WebView, not the
						// starting url, in an outside app.
						Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( mWebView.getUrl()));
						startActivity(browserIntent);		
					} else if (selected == ActionSheetShareActivity.COPYLINK) {
						MyUtil.copyToClipboard( mContext, mWebView.getUrl());
					} else if (selected == ActionSheetShareActivity.REFRESH) {
						mWebView.reload();						
					}
				}
			}
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			// The toolbar back button behaves like the back key. It steps back in history and
			// shows Close, or it closes the screen when there is no history left.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				btnClose.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
			break;
		case R.id.loOption:
			if (bYonghuXieye){
				Intent it = new Intent(mContext, registerActivity1.class);
				startActivity(it);
				// This screen finishes right after starting registerActivity1, so leaving that
				// activity does not return here.
				finish();
			}
			else{
				Intent it = new Intent(this, ActionSheetShareActivity.class);		
				it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_WEBVIEW);
				// 421 matches the branch in onActivityResult that dispatches the chosen share
				// item.
				startActivityForResult(it, 421);				
			}
			
			break;
		case R.id.btnClose:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Only the back key is consumed here, and only when there is history to go back to. Every
		// other key, and back on the first page, goes to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView.canGoBack())) {
			mWebView.goBack();
			btnClose.setVisibility(View.VISIBLE);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The WebView is taken out of its parent layout before it is destroyed. Any exception
			// here, such as a missing layout, is swallowed.
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
			mainLayout.removeView(mWebView);

			mWebView.removeAllViews();
			mWebView.destroy();

		} catch (Exception e) {
		}
	}

	/**
	 * Leaves alerts to the default behaviour and delays confirms, cancelling them after a
	 * redirect. All three legacy file-picker hooks and onShowFileChooser end up in the
	 * two-argument openFileChooser, which stores the callback and starts the system chooser.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		// 自定义javascript confirm函数
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {

			// 等待两秒
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// 已跳转到外部应用时取消确认框并关闭页面
			if (flag_redirect) {
				result.cancel();
				finish();
				return true;
			} else {
				return super.onJsConfirm(view, url, message, result);
			}
		}

		// 扩展浏览器上传文件
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		/**
		 * acceptType is ignored, and the chooser accepts any MIME type. The prompt text only
		 * states the size limit and the extensions the page expects.
		 */
		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
			fileIntent.setType("*/*");
			String chooserText = "选择操作 \n文件尺寸: 小于 2MB , 可用扩展名: jpg, jpeg, gif, png";
			SpannableStringBuilder sps = new SpannableStringBuilder(chooserText);
			// The span covers index 4 to the end, so everything after the first four characters of
			// the prompt is drawn at 11 pixels and those four keep the default size.
			AbsoluteSizeSpan size = new AbsoluteSizeSpan(11);
			sps.setSpan(size, 4, chooserText.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			webviewActivity.this.startActivityForResult(Intent.createChooser(
					fileIntent, sps), FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, "");

		}

		// the current WebView's form of the same hook
		@Override
		public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
			// Adapts the single-Uri path for the current hook. A picked Uri is wrapped in a
			// one-element array, and a cancel is passed on as null. Returning true tells the
			// WebView that this code will answer the callback.
			openFileChooser(new ValueCallback<Uri>() {
				public void onReceiveValue(Uri uri) {
					callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
				}
			}, "");
			return true;
		}

	}

	/**
	 * shouldOverrideUrlLoading always returns true, so the WebView never follows a link on its own
	 * and every navigation goes through the branches below.
	 */
	private class WebViewClientClass extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When mContext is null nothing is done, but true is still returned, so the link is
			// dropped.
			if (mContext != null) {
				if (url.startsWith("tel:")) {
					MyUtil.gotoIntentCallPhone(mContext, url);
				} else if (url.startsWith("mailto")) {
					MyUtil.gotoIntentCallEmail(mContext, url, null, "");
				} else if (!url.startsWith("http") && url.indexOf("://") > 0 ) {
					// 非http协议的链接交给外部应用打开
					try {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
						// Set only after startActivity succeeds. If no app can handle the link,
						// the exception is caught and the flag stays false.
						flag_redirect = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// A request for the same address as the last one loaded steps back in history
					// instead. Every other http or schemeless link is loaded in this WebView and
					// recorded in mCurrentUrl.
					if (mCurrentUrl != null && url != null && url.equals(mCurrentUrl)) {
						mWebView.goBack();
					} else {
						view.loadUrl(url);
						mCurrentUrl = url;
					}
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The page title fills the title bar only when the caller gave no title and the page
			// title is non-empty. It is also kept in title for sharing.
			if (MyUtil.isEmpty(paramTitle) && view.getTitle() != null
					&& !view.getTitle().equals("")) {
				title = view.getTitle();
				tvTitle.setText(title);
			}
			setProgressBarIndeterminateVisibility(true);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
	};

	/**
	 * Builds the share content for one platform code from ActionSheetShareActivity and passes it
	 * to ShareSdkUtil. The app name is the title and the last page title is the body. The WECHAT
	 * and WECHAT_MOMENT codes replace the link with a forward address carrying the encrypted
	 * third-party user id, while the other codes share the current WebView address. SINA uses the
	 * ShareSdkItem1 builder with the local image file, QZONE passes that local path as its image
	 * URL, and any other code shares nothing.
	 */
	private void call_share(int share_type) {
		String linkUrl = mWebView.getUrl();
		String stitle = getResources().getString(R.string.app_name);
		String sContent = title;
		String shareImg = "http://www.shop.example:8080/YAChatManage/resources/images/icon_app.png";
		
		if (share_type == ActionSheetShareActivity.WECHAT) {

			linkUrl = "http://www.shop.example/weixinpl/common_shop/jiushop/forward.php?customer_id=" + MyUtil.passport_encrypt("" + "".toString()) + "&user_id="
					+ MyUtil.passport_encrypt(myglobal.user.getThird_userIdx() + "");
			
			ShareSdkUtil.showShare( webviewActivity.this, ShareSdkItem
							.getInstance().setTitle(stitle)
							.setContent(sContent).setImgUrl(shareImg)
							.setLinkUrl(linkUrl).setPlatform(Wechat.NAME));

		} else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {
			linkUrl = "http://www.shop.example/weixinpl/common_shop/jiushop/forward.php?customer_id=" + MyUtil.passport_encrypt("" + "".toString()) + "&user_id="
					+ MyUtil.passport_encrypt(myglobal.user.getThird_userIdx() + "");

			// The title for WECHAT_MOMENT is the app name followed directly by the page title,
			// with no separator.
			ShareSdkUtil.showShare(webviewActivity.this, ShareSdkItem
			.getInstance().setTitle("" + stitle + "" +sContent).setContent(sContent).setImgUrl(shareImg)
			.setLinkUrl(linkUrl).setPlatform(WechatMoments.NAME));
			
		} else if (share_type == ActionSheetShareActivity.SINA) {
			ShareSdkUtil.showShare1( webviewActivity.this, ShareSdkItem1.getInstance()
							.setTitle(stitle)
							.setComment(
									"" + stitle + "" +sContent + " " + linkUrl)
							.setText("" + stitle + "" +sContent + " " + linkUrl)
							.setImagePath(strShareImage)
							.setFilePath(strShareImage).setImgUrl(shareImg)
							.setUrl(linkUrl).setPlatform(SinaWeibo.NAME)
							.setSiteUrl(linkUrl));

		} else if (share_type == ActionSheetShareActivity.QZONE) {
			ShareSdkUtil.showShare(webviewActivity.this, ShareSdkItem
					.getInstance().setTitle(stitle).setContent(sContent)
					.setImgUrl(strShareImage).setLinkUrl(linkUrl)
					.setPlatform(QZone.NAME));

		} else if (share_type == ActionSheetShareActivity.QQ) {
			ShareSdkUtil
					.showShare( webviewActivity.this, ShareSdkItem.getInstance()
							.setTitle(stitle).setContent(sContent)
							.setImgUrl(shareImg).setLinkUrl(linkUrl)
							.setPlatform(QQ.NAME));

		}
	}

	PlatformActionListener shareLst = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable arg2) {
			Log.d("shareSDk", "");
		}

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> arg2) {
			Log.d("shareSDk", "");
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Log.d("shareSDk", "");
		}
	};

}
