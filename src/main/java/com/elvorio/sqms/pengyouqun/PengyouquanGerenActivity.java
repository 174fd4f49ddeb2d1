/*
 * Shows one user's timeline of posts as a paged, pull-to-refresh list with a header holding that
 * user's banner, portrait, name and signature. TaskGetInfo fetches pages into the shared arrList,
 * and ListAdapter renders that list with a date column and image thumbnail layouts. The pageNo,
 * isMore and isGetting fields link the scroll listener, getData and the fetch task, so that only
 * one load runs at a time and paging stops once a short page arrives. For the viewer's own
 * timeline a placeholder row opens the multi-image picker to start a new post. Banner uploads,
 * post actions and a local refresh broadcast also feed back into the same list.
 */
package com.elvorio.sqms.pengyouqun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.ImgInfo;
import com.elvorio.sqms.items.PengyouqunInfo;
import com.elvorio.sqms.items.PinglunInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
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
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.selrivo.MyUtil;
import org.selrivo.util.SmileUtils;

public class PengyouquanGerenActivity extends MyBaseActivity2 {
	private PullToRefreshListView lvList;
	private ImageView ivBanner;
	private LayoutInflater mInflater;
	/**
	 * Request codes separate the results handled in onActivityResult: return from posting, return
	 * from the image detail screen, banner picking and picking photos for a new post.
	 */
	private final int REQUEST_FABU = 1;
	private final int REQUEST_DETAIL = 2;
	private ListAdapter listAdapter;
	private final int REQUEST_CODE_GALLERY = 100;
	private final int REQUEST_CODE_GALLERY_FABU = 101;
	private MyBroadcastReceiver myReceiver;
	/**
	 * Read from the IT_KEY_3 extra; when true no timeline request is ever sent, so only the header
	 * is shown.
	 */
	private boolean m_bBurangKanPengyouquan;
	
	/**
	 * Backing list for the adapter, filled and cleared only on the UI thread in
	 * TaskGetInfo.onPostExecute; indexes here are post positions, not ListView positions.
	 */
	private ArrayList<PengyouqunInfo> arrList = new ArrayList<PengyouqunInfo>();
	/**
	 * One-based page index sent as pageNum; getData and the refresh paths reset it to 1, and
	 * TaskGetInfo clears arrList when it is 1.
	 */
	private int pageNo = 1;
	/**
	 * Cleared when a page brings fewer than 10 entries or a request fails, which stops
	 * scroll-triggered loading and switches the footer to its end state.
	 */
	private boolean isMore = true;
	/**
	 * Set for the lifetime of a TaskGetInfo so the scroll listener does not start a second load
	 * while one is running.
	 */
	private boolean isGetting = false;
	/**
	 * Path of the last picked banner image, passed back to the picker as its preselection.
	 */
	private String m_strBannerFile = "";
	/**
	 * Owner of the timeline; comparing it with the logged-in user's index decides the title text
	 * and whether the new-post placeholder is added.
	 */
	private long m_lUserIdx = 0;
	private String m_strUserName = "";
	private String m_strUserSign = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pengyouqun_geren);
		// Missing extras leave the index at 0 and the name and signature null.
		m_lUserIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
		m_strUserName = getIntent().getStringExtra("IT_KEY_1");
		m_strUserSign = getIntent().getStringExtra("IT_KEY_2");
		m_bBurangKanPengyouquan = getIntent().getBooleanExtra("IT_KEY_3", false);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// initView must run before setAdapter, because setAdapter binds to lvList, which initView
		// looks up.
		initView();
		setAdapter();
		if (!m_bBurangKanPengyouquan) {
			new TaskGetInfo(true).execute();
		}

		// 목록 새로고침 브로드캐스트 수신 등록
		IntentFilter myIntentFilter = new IntentFilter();
		// The same action string is checked again in MyBroadcastReceiver; both must match for
		// other screens to trigger a reload.
		myIntentFilter.addAction("com.elvorio.sqms.broadcast.pengyouquan_geren_liebiao_refresh");
		myReceiver = new MyBroadcastReceiver();
		// Registered with the local broadcast manager and unregistered in onDestroy, so only
		// in-app broadcasts reach it while the activity is alive.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	private void initView() {
		findViewById(R.id.btnBack).setOnClickListener(this);

		// The viewer's own timeline gets a fixed title label; anyone else's shows the name passed
		// in.
		if (myglobal.user.getUserIdx() == m_lUserIdx) {
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_geren_pengyouquan);
		} else {
			((TextView)findViewById(R.id.tvTitle)).setText(m_strUserName);
		}

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// getData sends nothing in restricted mode, so the refresh indicator would
				// otherwise never close; it is closed here at once.
				if (m_bBurangKanPengyouquan) {
					lvList.onRefreshComplete();
				}
				getData(true);
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// Loads the next page when the last visible row comes within three rows of the
					// end, e.g. first 10, visible 8, total 20 gives 21 > 20 and triggers; the
					// count includes header rows.
					if (firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
						// The isMore and isGetting checks keep repeated scroll callbacks from
						// queuing duplicate page loads.
						if (isMore && !isGetting) {
							getData(false);
						}
					}
				}
			}
		});
		
		// 헤더 세팅
		View headerView = (View) mInflater.inflate(R.layout.header_pengyouqun, null);
		RelativeLayout reHeaderFrame = (RelativeLayout) headerView.findViewById(R.id.reHeaderFrame);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reHeaderFrame.getLayoutParams();
		// The header keeps a 16:10 ratio to screen width, e.g. 1080 px wide gives a 675 px tall
		// banner area.
		param.height = (int)(UtilsMe.getScreenW(mContext) * 0.625f);
		reHeaderFrame.setLayoutParams(param);

		ivBanner = (ImageView) headerView.findViewById(R.id.ivBanner);
		// Loads from cache normally; setBannerImg(true) is used only after a new banner upload
		// succeeds.
		setBannerImg(false);
		
		ImageView ivYonghu = (ImageView) headerView.findViewById(R.id.ivYonghu);
		// The portrait URL is built from the user index alone, so it is shown even in restricted
		// mode.
		showImageByLoader(UtilsMe.getUserImg(m_lUserIdx, false), ivYonghu, optionsPortrait, 0);
		
		TextView tvYonghuming = (TextView) headerView.findViewById(R.id.tvYonghuming);
		tvYonghuming.setText(m_strUserName);
		TextView tvYonghuQianming = (TextView) headerView.findViewById(R.id.tvYonghuQianming);
		tvYonghuQianming.setText(m_strUserSign);
		
		// The header must be added before rows are clicked, since onItemClick below assumes a
		// fixed offset of two leading rows.
		lvList.getRefreshableView().addHeaderView(headerView);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions run two ahead of arrList indexes, e.g. position 2 is
				// arrList[0]; clicks that map outside arrList throw and are caught below.
				int i = position - 2;
				try {
					PengyouqunInfo info = (PengyouqunInfo) arrList.get(i);
					// actionIdx 0 marks the placeholder row inserted for the viewer's own
					// timeline; tapping it starts the photo picker for a new post.
					if (info.actionIdx == 0) {
						openCustomAlbumFabu();
						return;
					}
					// Posts with images open the image screen with the whole item for a result, so
					// returning OK reloads from page 1; text-only posts open the detail screen by
					// index only.
					if (info.arrImg.size() > 0) {
						Intent it = new Intent(mContext, PengyouquanImageActivity.class);
						it.putExtra("IT_KEY_ITEM", (Serializable) arrList.get(i));
						startActivityForResult(it, REQUEST_DETAIL);
					} else {
						Intent it = new Intent(mContext, PengyouquanXiangqingActivity.class);
						it.putExtra("IT_KEY_IDX", arrList.get(i).actionIdx);
						startActivity(it);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * The banner URL depends only on the user index, so after an upload the same URL must be
	 * evicted from memory and disk caches or the old picture would keep showing.
	 */
	private void setBannerImg(boolean bRefresh) {
		String strBannerImgUrl = UtilsMe.getUserPengyouquanBannerUrl(m_lUserIdx, false);
		if (bRefresh) {
			MemoryCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(strBannerImgUrl, imageLoader.getDiscCache());
		}
		showImageByLoader(strBannerImgUrl, ivBanner, optionsPengyouquanBanner, 0);
	}
	
	/**
	 * Entry point for both refresh and paging; a fresh load resets to page 1 and shows the
	 * progress dialog, while paging advances pageNo and loads quietly.
	 */
	private void getData(boolean bInit) {
		if (!m_bBurangKanPengyouquan) {
			if (bInit) {
				pageNo = 1;
				new TaskGetInfo(true).execute();
			} else {
				pageNo++;
				new TaskGetInfo(false).execute();
			}
		}
	}

	
	/**
	 * First call creates and binds the adapter; every later call only notifies it, so the same
	 * adapter instance always serves arrList.
	 */
	private void setAdapter() {
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			lvList.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders arrList rows; thumbnail sizes are 100 dp and half that, e.g. at 2x density m_nImgW
	 * is 200 px and m_nImgHalfW 100 px.
	 */
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		int m_nImgW = Utils.convertDipToPixels(mContext, 100);
		int m_nImgHalfW = m_nImgW / 2;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder, so every visibility, padding, text and background
		 * set below is reset for each row; skipping a reset would leak state from the row
		 * previously bound to that view.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// ViewHolder 패턴 적용하기위해.
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_pengyouquan_person, null);
				holder = new ViewHolder();
				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
				holder.secContentBody = (LinearLayout) convertView.findViewById(R.id.secContentBody);
				holder.secNormal = (LinearLayout) convertView.findViewById(R.id.secNormal);
				holder.secImgContainer = (FrameLayout) convertView.findViewById(R.id.secImgContainer);
				holder.secPhoto = (FrameLayout) convertView.findViewById(R.id.secPhoto);
				
				holder.sec1 = (LinearLayout) convertView.findViewById(R.id.sec1);
				holder.sec2 = (LinearLayout) convertView.findViewById(R.id.sec2);
				holder.sec3 = (LinearLayout) convertView.findViewById(R.id.sec3);
				holder.sec4 = (LinearLayout) convertView.findViewById(R.id.sec4);

				holder.secShare = (LinearLayout) convertView.findViewById(R.id.secShare);
				holder.tvShareContent = (TextView) convertView.findViewById(R.id.tvShareContent);
				
				holder.liDate = (LinearLayout) convertView.findViewById(R.id.liDate);

				holder.secBottomLoading = (LinearLayout) convertView.findViewById(R.id.secBottomLoading);
				holder.secLoading = (LinearLayout) convertView.findViewById(R.id.secLoading);
				holder.secEnd = (LinearLayout) convertView.findViewById(R.id.secEnd);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PengyouqunInfo info = arrList.get(position);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.liDate.getLayoutParams();
			// The date column is 60 dp for Chinese and 80 dp otherwise, giving longer localized
			// month labels more room.
			if (UtilsMe.getLanguage(mContext).equals("zh")) {
				param.width = Utils.convertDipToPixels(mContext, 60);
			} else {
				param.width = Utils.convertDipToPixels(mContext, 80);
			}
			holder.liDate.setLayoutParams(param);

			String strDay = Utils.getPengyouquanDay(mContext, info.logDate);
			// Day and month appear only on the first post of each calendar day, so consecutive
			// posts from one day share a single date label.
			if (isShowDate(position)) {
				holder.tvDay.setText(strDay);
			} else {
				holder.tvDay.setText("");
			}
			// When the day text is the today or yesterday label, the month line is left empty
			// since the label already says the date.
			if (strDay.equals(getString(R.string.label_jintian)) || strDay.equals(getString(R.string.label_zuotian))) {
				holder.tvMonth.setText("");
			} else {
				if (isShowDate(position)) {
					holder.tvMonth.setText(Utils.getPengyouquanYue(mContext, info.logDate));
				} else {
					holder.tvMonth.setText("");
				}
			}
			
			// Defaults for a normal post with images; the branches below hide or show parts from
			// this base state.
			holder.secImgContainer.setVisibility(View.VISIBLE);
			holder.secPhoto.setVisibility(View.GONE);
			holder.sec1.setVisibility(View.GONE);
			holder.sec2.setVisibility(View.GONE);
			holder.sec3.setVisibility(View.GONE);
			holder.sec4.setVisibility(View.GONE);
			
			holder.tvCount.setVisibility(View.VISIBLE);
			holder.tvContent.setMaxLines(3);
			holder.tvContent.setPadding(0, 0, 0, 0);
			holder.tvContent.setBackgroundColor(getResources().getColor(R.color.transparent));

			holder.secShare.setVisibility(View.GONE);
			holder.secNormal.setVisibility(View.VISIBLE);
			// Placeholder row: only the photo prompt is shown, with empty text and count.
			if (info.actionIdx == 0) {
				holder.secPhoto.setVisibility(View.VISIBLE);
				holder.tvContent.setText("");
				holder.tvCount.setText("");
			} else {
				// Text-only posts drop the thumbnail area and count, and show up to four lines on
				// a padded gray block instead of three plain lines.
				if (info.arrImg.size() == 0) {
					holder.tvCount.setVisibility(View.GONE);
					holder.secImgContainer.setVisibility(View.GONE);
					holder.tvContent.setMaxLines(4);
					int n10dp = Utils.convertDipToPixels(mContext, 10);
					holder.tvContent.setPadding(n10dp, n10dp, n10dp, n10dp);
					holder.tvContent.setBackgroundResource(R.color.gray2);
				} else if (info.arrImg.size() == 1) {
					holder.sec1.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgW, m_nImgW), (ImageView) holder.sec1.findViewById(R.id.iv1), optionsIcon, 0);
				} else if (info.arrImg.size() == 2) {
					holder.sec2.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgW), (ImageView) holder.sec2.findViewById(R.id.iv1), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgW), (ImageView) holder.sec2.findViewById(R.id.iv2), optionsIcon, 0);
				} else if (info.arrImg.size() == 3) {
					holder.sec3.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgW), (ImageView) holder.sec3.findViewById(R.id.iv1), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgHalfW), (ImageView) holder.sec3.findViewById(R.id.iv2), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(2)), m_nImgHalfW, m_nImgHalfW), (ImageView) holder.sec3.findViewById(R.id.iv3), optionsIcon, 0);
				} else if (info.arrImg.size() >= 4) {
					holder.sec4.setVisibility(View.VISIBLE);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(0)), m_nImgHalfW, m_nImgHalfW), (ImageView) holder.sec4.findViewById(R.id.iv1), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(1)), m_nImgHalfW, m_nImgHalfW), (ImageView) holder.sec4.findViewById(R.id.iv2), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(2)), m_nImgHalfW, m_nImgHalfW), (ImageView) holder.sec4.findViewById(R.id.iv3), optionsIcon, 0);
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(3)), m_nImgHalfW, m_nImgHalfW), (ImageView) holder.sec4.findViewById(R.id.iv4), optionsIcon, 0);
				}
				// Count text comes from a format resource with the image total, e.g. 6 images
				// fills the placeholder with 6.
				String strCnt = String.format(getString(R.string.text_gong_xxx_zhang), info.arrImg.size());
				holder.tvCount.setText(strCnt);
				holder.tvContent.setText(SmileUtils.getSmiledText(mContext, info.content, holder.tvContent.getTextSize()), TextView.BufferType.SPANNABLE);
			}
			
			// Only the last row shows the footer: a loading indicator while isMore is true,
			// otherwise the end marker.
			if (position == getCount() - 1) {
				holder.secBottomLoading.setVisibility(View.VISIBLE);
				if (isMore) {
					holder.secLoading.setVisibility(View.VISIBLE);
					holder.secEnd.setVisibility(View.GONE);
				} else {
					holder.secLoading.setVisibility(View.GONE);
					holder.secEnd.setVisibility(View.VISIBLE);
				}
			} else {
				holder.secBottomLoading.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	/**
	 * Compares the yyyyMMdd form of this post's date with the previous one; row 0 always shows its
	 * date, and the placeholder carries the current date so it shows as today.
	 */
	private boolean isShowDate(int nPos) {
		if (nPos != 0) {
			String strPreTime = Utils.getDateYYYYMMDDFromLong(arrList.get(nPos - 1).logDate);
			String strTime = Utils.getDateYYYYMMDDFromLong(arrList.get(nPos).logDate);
			if (strPreTime.equals(strTime)) {
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Cached child views of a recycled row, filled once when the row view is inflated and reused
	 * through the view tag.
	 */
	class ViewHolder {
		TextView tvDay;
		TextView tvMonth;
		TextView tvContent;
		LinearLayout secContentBody;
		LinearLayout secNormal;
		FrameLayout secImgContainer;
		FrameLayout secPhoto;
		LinearLayout sec1;
		LinearLayout sec2;
		LinearLayout sec3;
		LinearLayout sec4;
		TextView tvCount;
		LinearLayout secShare;
		TextView tvShareContent;
		
		LinearLayout liDate;

		LinearLayout secBottomLoading;
		LinearLayout secLoading;
		LinearLayout secEnd;
	}

	/**
	 * Inflates one comment line and appends it to the given container; names use the title_back
	 * color and text uses black3.
	 */
	private void addPinglunToItem(LinearLayout liPinglunLiebiao, PinglunInfo pinglunInfo) {
		View itemView = mInflater.inflate(R.layout.item_pinglun, null);
		liPinglunLiebiao.addView(itemView);
		TextView tvComment = (TextView) itemView.findViewById(R.id.tvComment);
		float nFontSize = tvComment.getTextSize();

		// For type 0 the author name is followed by a colon; other types go on to the reply form
		// below.
		Spannable span = SmileUtils.getSmiledText(mContext, pinglunInfo.userName + ((pinglunInfo.type == 0) ? ": " : ""), nFontSize);
		ForegroundColorSpan cs = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
		span.setSpan(cs, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.setText(span, TextView.BufferType.SPANNABLE);

		// Non-zero types show author, a fixed connector text and the target user name before the
		// content.
		if (pinglunInfo.type != 0) {
			span = SmileUtils.getSmiledText(mContext, "\u56de\u590d", nFontSize);
			cs = new ForegroundColorSpan(getResources().getColor(R.color.black3));
			span.setSpan(cs, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(span);

			span = SmileUtils.getSmiledText(mContext, pinglunInfo.toUserName, nFontSize);
			cs = new ForegroundColorSpan(getResources().getColor(R.color.title_back));
			span.setSpan(cs, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(span);
		}

		// Content is run through SmileUtils at the view's text size so emoticon codes render
		// inline.
		span = SmileUtils.getSmiledText(mContext, pinglunInfo.content, nFontSize);
		cs = new ForegroundColorSpan(getResources().getColor(R.color.black3));
		span.setSpan(cs, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(span);
	}


	/**
	 * Only the back button is routed here; it closes the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}

	/**
	 * Picker in single-select mode with one image allowed, preselecting the previous banner when
	 * one was chosen.
	 */
	private void openCustomAlbum() {
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, 0);

		if (!m_strBannerFile.equals("")) {
			ArrayList<String> arrSelImg = new ArrayList<String>();
			arrSelImg.add(m_strBannerFile);
			intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg);
		}
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Picker in multi-select mode allowing up to nine images, starting with nothing preselected.
	 */
	private void openCustomAlbumFabu() {
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, 1);

		ArrayList<String> arrSelImg = new ArrayList<String>();
		intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, arrSelImg);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_FABU);
	}

	/**
	 * Canceled results are ignored entirely; each request code maps to a reload, an upload or the
	 * posting screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_FABU:
				// 새로고침 진행
				new TaskGetInfo(false).execute();
				break;
			case REQUEST_DETAIL:
				// 새로고침 진행
				pageNo = 1;
				new TaskGetInfo(false).execute();
				break;
			case REQUEST_CODE_GALLERY:
				try {
					// A missing result list is treated as empty, and the try block swallows any
					// failure reading the result data.
					ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
					if (arrSelImg == null) {
						arrSelImg = new ArrayList<String>();
					}

					// Only the first path is used, since the banner picker allows one image.
					if (arrSelImg.size() > 0) {
						m_strBannerFile = arrSelImg.get(0);
						new TaskImgUpload(TaskImgUpload.TYPE_BANNER, m_strBannerFile).execute();
					}
				} catch (Exception e) {
				}
				break;
			case REQUEST_CODE_GALLERY_FABU:
				try {
					// Each picked path is wrapped as an ImgInfo with only filePath set, so the
					// posting screen receives local files, not uploaded ones.
					ArrayList<String> arrSelImg = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
					if (arrSelImg == null) {
						arrSelImg = new ArrayList<String>();
					}

					ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();
					for (int i = 0; i < arrSelImg.size(); i++) {
						ImgInfo info = new ImgInfo();
						info.filePath = arrSelImg.get(i);
						arrImg.add(info);
					}
					// The posting screen is opened even when nothing was picked, with an empty
					// image list.
					Intent it = new Intent(mContext, PengyouquanFabuActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 0);
					it.putExtra("IT_KEY_ARRAY", arrImg);
					startActivity(it);
				} catch (Exception e) {
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	/**
	 * Loads one page of the target user's posts; the constructor flag decides whether a progress
	 * dialog is shown.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetInfo(boolean bShow) {
			m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow) {
				showProgDlg(false);
			}
			// Set on the UI thread before the request starts and cleared in onPostExecute,
			// covering the whole round trip.
			isGetting = true;
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("targetIdx", "" + m_lUserIdx));
			// pageNo is read here when the task starts, so later changes to the field do not alter
			// this request.
			m_paramList.add(new BasicNameValuePair("pageNum", "" + pageNo));
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/getMyActionList", m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		/**
		 * Runs on the UI thread; all list changes and adapter updates happen here.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (m_bShow) {
				hideProgDlg();
			}
			

			isGetting = false;
			// The pull-to-refresh indicator is closed for every outcome, including failure.
			lvList.onRefreshComplete();			
			// 요청 실패시
			if (m_bIsFailed) {
				// A network failure stops further paging until the next refresh resets the state.
				isMore = false;
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				// A first page replaces the list; later pages are appended.
				if (pageNo == 1) {
					arrList.clear();
				}

				JSONArray jsonArr;
				int nAddCount = 0;
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);// 문자열 형식을 json형식으로 변경
					// Result 1 carries the posts under list; -1 is a parameter error, and -103,
					// -102 and -104 show a message and log the user out.
					if (jsonParam.getString("result").equals("1")) {
						jsonArr = (JSONArray) jsonParam.get("list");
						nAddCount = jsonArr.size();
						PengyouqunInfo info;
						for (int i = 0; i < jsonArr.size(); i++) {
							info = new PengyouqunInfo((JSONObject) jsonArr.getJSONObject(i));
							// Entries that PengyouqunInfo marks as not ok are skipped, but they
							// still count toward nAddCount.
							if (info.isOk) {
								arrList.add(info);
							}
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 찾기실패
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 동결된 사용자
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 기타
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				// Ten or more raw entries means another page may exist, e.g. 7 entries sets isMore
				// false and the footer shows the end marker.
				isMore = nAddCount >= 10;
				int nPos = arrList.size();
				
				// 본인 목록 첫 페이지에는 새 글 작성용 항목을 맨 앞에 추가
				if (pageNo == 1 && m_lUserIdx == myglobal.user.getUserIdx()) {
					PengyouqunInfo info = new PengyouqunInfo();
					// The placeholder is dated now, so it always gets the today label and the
					// first real post of today does not repeat it.
					info.logDate = Utils.getCurrentDate();
					arrList.add(0, info);
				}
				// Binds the adapter on first load, otherwise notifies it of the changed list.
				setAdapter();
			}
		}
	}
	
	/**
	 * Index into arrList of the post that a TaskProcess acts on; it is read both when the request
	 * is built and when the result is applied.
	 */
	private int m_nSelPos;
	/**
	 * Sends one post action to the server: delete, like toggle or comment, chosen by m_nType, with
	 * m_strContent holding the post index or comment text.
	 */
	private class TaskProcess extends AsyncTask<Void, Void, Void> {
		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";
		int m_nType = 0;

		public TaskProcess(int nType, String strContent) {
			m_nType = nType;
			m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if (m_nType == TYPE_SHANCHU) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
			} else if (m_nType == TYPE_ZAN) {
				m_paramList.add(new BasicNameValuePair("actionIdx", m_strContent));
				// Sends the opposite of the current like state, e.g. isLike 0 sends type 1; the
				// local state is flipped only after the server confirms.
				m_paramList.add(new BasicNameValuePair("type", String.valueOf(1 - arrList.get(m_nSelPos).isLike)));
			} else if (m_nType == TYPE_PINGLUN) {
				m_paramList.add(new BasicNameValuePair("actionIdx", "" + arrList.get(m_nSelPos).actionIdx));
				m_paramList.add(new BasicNameValuePair("toUserIdx", "" + arrList.get(m_nSelPos).userIdx));
				m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nType == TYPE_SHANCHU) {
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/removeAction", m_paramList);
				} else if (m_nType == TYPE_ZAN) {
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/setActionLike", m_paramList);
				} else if (m_nType == TYPE_PINGLUN) {
					m_strRep = Utils.postHttpSSL(mContext, "http://www.app-server.example:8080/YAChatManage/clientAPI/setActionComment", m_paramList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// 요청 실패시
			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					// Result 1 applies the action locally; -2 and -3 only show messages for
					// deletion, and -103, -102 and -104 log the user out.
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep); // 문자열 형식을 json형식으로 변경
					if (jsonParam.getString("result").equals("1")) {
						if (m_nType == TYPE_SHANCHU) {
							// The index is checked again because arrList may have been reloaded or
							// shortened while the request ran.
							if (m_nSelPos > -1 && m_nSelPos < arrList.size()) {
								arrList.remove(m_nSelPos);
								setAdapter();
							}
						} else if (m_nType == TYPE_ZAN) {
							if (m_nSelPos > -1 && m_nSelPos < arrList.size()) {
								// Flipping between 0 and 1 mirrors the value sent in onPreExecute.
								arrList.get(m_nSelPos).isLike = 1 - arrList.get(m_nSelPos).isLike;
								// The icon is updated in place by finding the row view tagged with
								// zan_ and the position, rather than rebinding the whole list.
								ImageView ivZan = (ImageView) lvList.findViewWithTag("zan_" + m_nSelPos).findViewById(R.id.ivZan);
								
								if (arrList.get(m_nSelPos).isLike == 1) {
									ivZan.setImageResource(R.drawable.icon_pq_like_yes);
								} else {
									ivZan.setImageResource(R.drawable.icon_pq_like_no);
								}
							}
						} else if (m_nType == TYPE_PINGLUN) {
							if (m_nSelPos > -1 && m_nSelPos < arrList.size()) {
								// The new comment is built locally as type 0 from the current user
								// to the post author, so it appears without reloading.
								PinglunInfo pInfo = new PinglunInfo();
								pInfo.actionIdx = arrList.get(m_nSelPos).actionIdx;
								pInfo.content = m_strContent;
								pInfo.type = 0;
								pInfo.userIdx = myglobal.user.getUserIdx();
								pInfo.userName = myglobal.user.getUserName();
								pInfo.toUserIdx = arrList.get(m_nSelPos).userIdx;
								pInfo.toUserName = arrList.get(m_nSelPos).userName;
								arrList.get(m_nSelPos).arrPinglun.add(pInfo);
								
								// Finds the comment container by its pinglunliebiao_ tag, appends
								// the line and makes its parent block visible in case it was
								// hidden while empty.
								LinearLayout liPinglunLiebiao = (LinearLayout)lvList.findViewWithTag("pinglunliebiao_" + m_nSelPos).findViewById(R.id.liPinglunLiebiao);
								addPinglunToItem(liPinglunLiebiao, pInfo);
								liPinglunLiebiao.invalidate();
								((LinearLayout)liPinglunLiebiao.getParent()).setVisibility(View.VISIBLE);
								((LinearLayout)liPinglunLiebiao.getParent()).invalidate();
							}
						}
					} else if (jsonParam.getString("result").equals("-2")) {
						if (m_nType == TYPE_SHANCHU) {
							shortToast(mContext, getResources().getString(R.string.msg_buneng_shanchu_gaidongtai));
						}
					} else if (jsonParam.getString("result").equals("-3")) {
						if (m_nType == TYPE_SHANCHU) {
							shortToast(mContext, getResources().getString(R.string.msg_shanchu_shibai));
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 찾기실패
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 동결된 사용자
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 기타
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Uploads a picked image as a multipart request; only the banner type is defined, and a
	 * successful upload refreshes the header banner.
	 */
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {
		public static final int TYPE_BANNER = 1;
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";
		boolean m_bIsFailProc = false;
		String m_strFilePath = "";
		int m_nType = TYPE_BANNER;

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
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			if (m_nType == TYPE_BANNER) {
				// The type field marks the upload as a banner image on the server side.
				m_paramList.add(new BasicNameValuePair("type", "1"));
			}
			// Files are listed as name and local path pairs; postHttpImg turns each path into a
			// file part named file.
			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));
			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (m_nType == TYPE_BANNER) {
					// postHttpImg catches its own errors and returns an empty string, which then
					// fails JSON handling below and shows the server-error toast.
					m_strRep = postHttpImg("http://www.app-server.example:8080/YAChatManage/clientAPI/uploadUserImage", m_paramList, m_paramImgList, 0);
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

			// 요청 실패시
			if (m_bIsFailProc) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep); // 문자열 형식을 json형식으로 변경
					if (jsonParam.getString("result").equals("1")) {
						if (m_nType == TYPE_BANNER) {
							// Evicts the cached banner and reloads it from the same URL.
							setBannerImg(true);
						}
					} else if (jsonParam.getString("result").equals("-4")) {
						shortToast(mContext, getResources().getString(R.string.error_msg_upload));
					} else if (jsonParam.getString("result").equals("-1")) {
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 찾기실패
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 동결된 사용자
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 기타
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}

		/**
		 * Multipart entity whose written bytes pass through a counting stream so each chunk is
		 * reported to the listener.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {
			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(HttpMultipartMode mode, ProgressBarListener listener, HttpPost httpPost) {
				super(mode);

				this.listener = listener;
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				super.writeTo(new CountingOutputStream(outstream, this.listener));
			}

			/**
			 * Forwards every write to the wrapped stream and then reports the running byte total.
			 */
			public class CountingOutputStream extends FilterOutputStream {
				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(OutputStream out, ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					// transferred is cumulative across all writes of one upload, e.g. two
					// 4096-byte chunks report 4096 then 8192.
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);

					if (isCancelled()) {
						return;
					}
				}

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);

					if (isCancelled()) {
						return;
					}
				}
			}
		}

		/**
		 * Builds and sends a multipart POST of text fields and files, returning the response body
		 * as UTF-8 text, or an empty string on any error.
		 */
		public String postHttpImg(String targetURL, List<NameValuePair> paramList, List<NameValuePair> paramImgList, int selFileIndex) throws Exception {
			String result = "";// result buffer
			try {
				// set header(if necessary)
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				// Every upload carries a fixed user agent string.
				httpClient.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.USER_AGENT, "weisanyun");
				HttpPost httpPost = new HttpPost(targetURL);

				ProgressBarListener progressListener = new ProgressBarListener(selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(HttpMultipartMode.BROWSER_COMPATIBLE, progressListener, httpPost);

				// 파라메터 추가.
				NameValuePair nameValuePair;
				for (int i = 0; i < paramList.size(); i++) {
					nameValuePair = paramList.get(i);
					// Each text field becomes a UTF-8 string part, so non-ASCII values keep their
					// encoding.
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), Charset.forName("utf-8")));
				}

				// image 파일 추가
				for (int i = 0; i < paramImgList.size(); i++) {
					nameValuePair = paramImgList.get(i);
					// Each file part is read from the local path when the entity is written, so
					// the file must still exist during execute.
					multipartEntityWithProgress.addPart(nameValuePair.getName(), new FileBody(new File(nameValuePair.getValue())));
				}

				httpPost.setEntity(multipartEntityWithProgress);

				// execute runs synchronously, which is why this method is called only from
				// doInBackground.
				HttpResponse response = httpClient.execute(httpPost, localContext);
				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity().getContent(), "utf-8");
					Log.d("log", "result = " + result);
				}
			} catch (Exception e) {
				// Errors are logged without details and the empty result is returned.
				Log.v("myApp", "Some error came up");
			}

			return result;
		}

		/**
		 * Progress callback target; each update publishes an empty progress step of the upload
		 * task.
		 */
		public class ProgressBarListener {
			public ProgressBarListener(int selFileIndex) {
			}

			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}
		}
	}

	/**
	 * Reloads page 1 quietly when another screen sends the refresh action, unless the timeline is
	 * restricted.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Guards against null intents or actions before comparing the action string.
			if (intent != null && intent.getAction() != null && mContext != null) {
				if (intent.getAction().equals("com.elvorio.sqms.broadcast.pengyouquan_geren_liebiao_refresh")) {
					if (!m_bBurangKanPengyouquan) {
						// pageNo is reset so TaskGetInfo clears the list instead of appending a
						// duplicate first page.
						pageNo = 1;
						new TaskGetInfo(false).execute();
					}
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Pairs with the registration in onCreate; any failure while unregistering is only
			// printed.
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
}
