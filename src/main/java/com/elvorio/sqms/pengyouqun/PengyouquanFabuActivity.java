/*
 * Composes and publishes a post made of text and up to nine images. Images can arrive through the
 * launching intent or be picked in a multi-image selector, and are shown as a grid of square tiles
 * that ends in an add tile. Sending either goes straight to TaskSetInfo or first runs
 * TaskImgUpload. TaskImgUpload uploads each image and stores its returned server path back into
 * the shared arrImg. TaskSetInfo then sends the text and the comma-joined server paths, and on
 * success broadcasts list refreshes and closes.
 */
package com.elvorio.sqms.pengyouqun;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.ImgInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.selrivo.MyUtil;

public class PengyouquanFabuActivity extends MyBaseActivity2{
	public static final int FROM_TYPE_IMG = 0;  //传过来是图片
	public static final int FROM_TYPE_TEXT = 1; //传过来是文字
	
	private EditText etCont;
	/**
	 * Passed to startActivityForResult in openCustomAlbum and matched again in onActivityResult.
	 */
	private final int REQUEST_CODE_GALLERY = 0;
	/**
	 * Picked images in order, plus a trailing entry with an empty filePath that draws as the add
	 * tile whenever fewer than nine remain; TaskImgUpload fills each entry's fileUrl in place.
	 */
	private ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
	private int m_nFromType = FROM_TYPE_IMG; //下面哪个界面跳转过来的
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouquan_fabu);
		// A missing extra falls back to FROM_TYPE_TEXT, so the field initializer never survives
		// this line.
		m_nFromType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", FROM_TYPE_TEXT);
		// In image mode the passed list must be non-empty, because setImgInfoView reads its last
		// element straight away.
		if (m_nFromType==FROM_TYPE_IMG)
			arrImg = (ArrayList<ImgInfo>) getIntent().getSerializableExtra("IT_KEY_ARRAY");
		
		initView();	
		if (m_nFromType==FROM_TYPE_IMG)
			setImgInfoView();
	}
	void initView() {
		// 编辑头
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_fa_pengyouquan));
		// Both the back button and the send area are routed to onClick below, which tells them
		// apart by view id.
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
		findViewById(R.id.loOption).setOnClickListener(this);
		((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_fasong));		
		
		etCont = (EditText) findViewById(R.id.etCont);
	}	
	private boolean checkValue() {
		boolean retVal = true;
		// Blocks only when the text is empty and the list has no entry at all; either one alone
		// passes. The text is not trimmed here, though it is trimmed when sent.
		if (etCont.getText().toString().equals("")&&arrImg.size()<1) {
			shortToast(mContext, getString(R.string.msg_qingshuru_neirong));
			retVal = false;
			return retVal;
		}
		return retVal;
	}
	
	private void openCustomAlbum() {
		Intent intent = new Intent(PengyouquanFabuActivity.this,
				MultiImageSelectorActivity.class);
		// 是否显示拍摄图片
		intent.putExtra("show_camera", true);
		// 最大可选择图片数量
		intent.putExtra("max_select_count", 9);
		// 选择模式
		intent.putExtra(
				"select_count_mode",
				1);
		// 默认选择
		if (arrImg != null && arrImg.size() > 0) {
			// Every entry except the last is preselected, since the last one is the add tile
			// whenever fewer than nine images are held.
			ArrayList<String> arrSelImg = new ArrayList<String>();
			for(int i=0;i<arrImg.size();i++) {
				if (i!=(arrImg.size()-1))
					arrSelImg.add(arrImg.get(i).filePath);
			}
			intent.putExtra("default_list", arrSelImg);
		}
		// The selector returns its whole selection, including these defaults, in onActivityResult.
		startActivityForResult(intent, REQUEST_CODE_GALLERY);

	}
	/*
	 * 相册图片设定处理
	 */
	private void setImgInfoView() {
		// 最后加一个加号
		if (arrImg.get(arrImg.size() - 1).filePath.equals("")) {
			if (arrImg.size() > 9)
				arrImg.remove(arrImg.size() - 1);
		} else {
			if (arrImg.size() < 9)
				arrImg.add(new ImgInfo());
		}

		LinearLayout liImage = (LinearLayout) findViewById(R.id.liImgList);
		liImage.removeAllViews();
		// 公共设定
		int m_nContentW = UtilsMe.getScreenW(this)
				- Utils.convertDipToPixels(this, 30);
		// Four tiles and three gaps fill the width. For example, 990 px of content gives nSpace 19
		// and nImgW (990-57)/4 = 233, and 4*233+3*19 = 989 fits.
		int nSpace = (int) (m_nContentW / 50.0f); //各控件间隔
		int nImgW = (int) ((m_nContentW - (nSpace * 3)) / 4.0f); //各控件宽度
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();
		LinearLayout liAddFrame = null;

		for (int i = 0; i < arrImg.size(); i++) {
			// Every fourth tile starts a new horizontal row. Rows after the first get a top margin
			// of nSpace.
			if ((i % 4) == 0) { // 新增行
				liAddFrame = new LinearLayout(this);
				liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				liAddFrame.setLayoutParams(params);
				if (i != 0)
					params.setMargins(0, nSpace, 0, 0);
				liImage.addView(liAddFrame);
			}
			// 新增每行里的项目
			View itemView = mInflater.inflate(R.layout.item_img_2, null);
			liAddFrame.addView(itemView);
			// 按钮高度等于宽度
			RelativeLayout reFrame = (RelativeLayout) itemView
					.findViewById(R.id.reFrame);
			ImageView ivImg = (ImageView) itemView.findViewById(R.id.ivImage);
			ImageView ivClose = (ImageView) itemView.findViewById(R.id.ivClose);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) reFrame
					.getLayoutParams();
			params.width = nImgW;
			params.height = nImgW;
			// Only tiles after the first in a row get a left gap, so rows start flush with the
			// left edge.
			if (i % 4 != 0)
				params.setMargins(nSpace, 0, 0, 0);
			reFrame.setLayoutParams(params);
			// 图片设定
			if (arrImg.get(i).filePath.equals("")) {
				ivImg.setScaleType(ImageView.ScaleType.FIT_XY); // 填满
				ivImg.setImageResource(R.drawable.icon_plus_rect);
				ivClose.setVisibility(View.GONE);
			} else {
				ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP); // 填满且居中
				ivImg.setImageBitmap(null);
				imageLoader.displayImage("file://"
						+ arrImg.get(i).filePath, ivImg,
						options, null);
				ivClose.setVisibility(View.VISIBLE);
			}
			// 图片处理
			ivImg.setTag(i + "");
			ivImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String) v.getTag());
						// Only the last tile opens the selector, which is normally the add tile.
						// Taps on other images do nothing.
						if (nPos == arrImg.size() - 1)
							openCustomAlbum();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// 图片删除处理
			ivClose.setTag(i + "");
			ivClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String) v.getTag());
						// After removal the rebuild appends the add tile again if needed. For
						// example, 9 images minus one leaves 8, and an add tile is appended to
						// make 9 entries.
						arrImg.remove(nPos);
						setImgInfoView();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 相册
			case REQUEST_CODE_GALLERY:
				try {
					// The selection replaces the whole list with fresh entries, so any fileUrl
					// from an earlier upload is discarded. A null result is treated as an empty
					// selection.
					ArrayList<String> arrSelImg = data
							.getStringArrayListExtra("select_result");
					if (arrSelImg == null)
						arrSelImg = new ArrayList<String>();

					arrImg.clear();
					for (int i = 0; i < arrSelImg.size(); i++) {
						ImgInfo info = new ImgInfo();
						info.filePath = arrSelImg.get(i);
						arrImg.add(info);
					}
					// 设置画面
					setImgInfoView();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			if (checkValue()) {
				// More than one entry means at least one real image besides the add tile, so
				// images are uploaded first. An empty list or a lone add tile publishes the text
				// directly.
				if (arrImg.size()>1)
					new TaskImgUpload().execute();
				else
					new TaskSetInfo().execute();
			}
			break;
		}
	}
	// 服务器传用图片list
	private String getUploadFileStrList() {
		String strList = "";
		for (int i = 0; i < arrImg.size(); i++) {
			// Joins the non-empty server paths with commas, such as "a.jpg,b.jpg". The add tile
			// has no server path, so it is skipped.
			if (!arrImg.get(i).fileUrl.equals("")) {
				if (strList.equals(""))
					strList = arrImg.get(i).fileUrl;
				else
					strList += "," + arrImg.get(i).fileUrl;
			}
		}
		return strList;
	}
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		/**
		 * Set by any failed or rejected upload. onPostExecute reads it to choose between an error
		 * toast and chaining TaskSetInfo.
		 */
		boolean m_bIsFailProc = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgDlg(false);
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			
			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uploads one image per request. The single "file" entry is overwritten for each
			// image, so each request carries exactly one file next to the token and install id.
			try {
				// /////////////////////////////////服务器上传
				// 图片上传
				for (int i = 0; i < arrImg.size(); i++) {
					// 图片上传
					if (!(arrImg.get(i).filePath.equals(""))) {
						// 传用
						if (m_paramImgList.size() > 0)
							m_paramImgList.set(0, new BasicNameValuePair("file", arrImg.get(i).filePath));
						else 
							m_paramImgList.add(new BasicNameValuePair("file", arrImg.get(i).filePath));
						
						m_strRep = postHttpImg("http://api.food-app.example:8080/YAChatManage/clientAPI/uploadSingleImage", m_paramList, m_paramImgList, 0);
						JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);
						// The first response whose result is not "1" stops the loop. Images
						// already uploaded keep their fileUrl.
						if (!jsonParam.getString("result").equals("1")) {
							m_bIsFailProc = true;
							return null;
						} else {
							// 将服务器上传存储路径放进去
							arrImg.get(i).fileUrl = jsonParam.getString("filePath");
						}
					}
				}
			} catch (Exception e) {
				// A response that fails to parse also ends here, for example the empty string
				// postHttpImg returns after its own failure.
				Log.e("error", String.valueOf(e.getLocalizedMessage()));
				m_bIsFailProc = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			// TaskSetInfo starts only after every upload succeeded, so getUploadFileStrList sees
			// all server paths when that task builds its parameters.
			if (m_bIsFailProc)
				shortToast(mContext, getResources().getString(R.string.error_msg_upload));
			else 
				new TaskSetInfo().execute();
		}

		public String postHttpImg(String targetURL,
				List<NameValuePair> paramList,
				List<NameValuePair> paramImgList, final int selFileIndex)
				throws Exception {
			String result = "";
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				httpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT, "mobileclient");
				HttpPost httpPost = new HttpPost(targetURL);
				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(
						HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);
				// Plain fields go in as UTF-8 text parts and files as file parts, all in one
				// browser-compatible multipart body.
				for (int i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(
							nameValuePair.getName(),
							new StringBody(nameValuePair.getValue(), Charset
									.forName("utf-8")));
				}
				for (int i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(
							nameValuePair.getName(), new FileBody(new File(
									nameValuePair.getValue())));
				}
				httpPost.setEntity(multipartEntityWithProgress);
				HttpResponse response = httpClient.execute(httpPost,
						localContext);
				// The body is read as UTF-8 and returned unparsed. The caller checks its "result"
				// field.
				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity()
							.getContent(), "utf-8");
					Log.d("log", "result = " + result);
				}
			} catch (Exception e) {
				// Any failure is only logged here and returns the empty string, so the caller
				// learns of it by parsing that result.
				Log.v("myApp", "Some error came up");
			}
			return result;
		}
		public class MultipartEntityWithProgressBar extends MultipartEntity {
			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(HttpMultipartMode mode,
					ProgressBarListener listener, HttpPost httpPost) {
				super(mode);
				this.listener = listener;
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				// Wraps the real stream so every byte the multipart body writes is counted on its
				// way out.
				super.writeTo(new CountingOutputStream(outstream, listener));
			}

			public class CountingOutputStream extends FilterOutputStream {
				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(OutputStream out,
						ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				/**
				 * Overriding the array form writes the whole chunk in one call, instead of
				 * FilterOutputStream's default of one write(int) per byte. The count is cumulative
				 * over the entire body.
				 */
				public void write(byte[] b, int off, int len)
						throws IOException {
					out.write(b, off, len);
					this.transferred += len;
					listener.updateTransferred(this.transferred);
					if (isCancelled()) {
					}
				}

				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					listener.updateTransferred(this.transferred);
					if (isCancelled()) {
					}
				}
			}
		}

		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) {
			}

			/**
			 * Each counted write calls publishProgress with no values.
			 */
			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}
		}
	}
	private class TaskSetInfo extends AsyncTask<Void, Void, Void> {

		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			// Text is trimmed only here, so content that is all spaces still passes checkValue and
			// is sent as empty.
			m_paramList.add(new BasicNameValuePair("content", etCont.getText().toString().trim()));
			// Holds server paths only when TaskImgUpload ran first. In text-only posts this is
			// empty.
			m_paramList.add(new BasicNameValuePair("images", getUploadFileStrList()));			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Only a thrown exception counts as a network failure. A response body is judged
				// in onPostExecute.
				m_strRep = Utils.postHttpSSL(mContext, "http://api.food-app.example:8080/YAChatManage/clientAPI/createAction", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(
						R.string.result_error_network));
			} else {
				try {
					// Known result codes each map to a toast, and codes not listed show nothing
					// and leave the screen open. A body that cannot be parsed shows the server
					// error toast.
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// On success both post lists are told through local broadcasts to refresh
					// before the screen closes with RESULT_OK.
					if (jsonParam.getString("result").equals("1")) { // 发布成功
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(
								new Intent("com.elvorio.sqms.broadcast.pengyouquan_liebiao_refresh"));	
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(
								new Intent("com.elvorio.sqms.broadcast.pengyouquan_geren_liebiao_refresh"));	
						setResult(RESULT_OK);
						finish();
					} else if (jsonParam.getString("result").equals("-2")) { // 发布失败
						shortToast(mContext, getResources().getString(
								R.string.msg_fabu_shibai));
					} else if (jsonParam.getString("result").equals("-1")) { // 传参非法
						shortToast(mContext, getResources().getString(
								R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 用户不存在
						shortToast(mContext, getResources().getString(
								R.string.result_error_bucunzai));
						// The -103, -102 and -104 codes all end the session with processLogout
						// after their toast.
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 用户被冻结
						shortToast(mContext, getResources().getString(
								R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 其它
						shortToast(mContext, getResources().getString(
								R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}

				} catch (Exception e) {
					shortToast(mContext, getResources().getString(
							R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
}
