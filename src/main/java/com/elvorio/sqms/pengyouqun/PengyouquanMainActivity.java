/*
 * Shows a paged social feed of posts with images, likes and comments, under a header with a
 * banner, the user's own avatar and an unread-message badge. TaskGetInfo fetches pages into
 * arrList, and ListAdapter renders them. Taps on a row record the row index in m_nSelPos and start
 * a TaskProcess, which posts to the server and then patches arrList and the visible row views,
 * found again through string tags. Changing the banner runs the album picker, then the cropper,
 * then the TaskImgUpload multipart upload, and finally setBannerImg(true) to drop the cached
 * image. A local broadcast or a pull-down gesture reloads from page 1, and pageNo, isMore and
 * isGetting keep scroll-triggered loads from overlapping.
 */
package com.elvorio.sqms.pengyouqun;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.ImageViewActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.ImgInfo;
import com.elvorio.sqms.items.PengyouqunInfo;
import com.elvorio.sqms.items.PinglunInfo;
import com.elvorio.sqms.items.ZanInfo;
import com.elvorio.sqms.wode.WodeInfoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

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
import org.selrivo.crop.CropImage;
import org.selrivo.util.SmileUtils;
import org.selrivo.widget.ChatbarB;
import org.selrivo.widget.ChatbarB.OnChatBarListener;

/**
 * Acts as the chat bar's listener, so typed comment text arrives in onSendText. The back button is
 * registered with this, so onClick below must keep handling R.id.btnBack.
 */
public class PengyouquanMainActivity extends MyBaseActivity2 implements
		OnChatBarListener {

	/**
	 * Request codes route results in onActivityResult; each value must stay distinct from the
	 * others.
	 */
	private final int REQUEST_FABU = 1;
	private final int REQUEST_DETAIL = 2;
	private final int REQUEST_CODE_GALLERY = 100;
	private final int REQUEST_CODE_GALLERY_FABU = 101;
	private final int REQUEST_CODE_CROP_IMAGE = 102;

	private LayoutInflater mInflater;

	// UI
	private PullToRefreshListView lvList;
	/**
	 * Created lazily by setAdapter on its first call; later calls only notify it of data changes.
	 */
	private ListAdapter listAdapter;
	/**
	 * The comment being replied to. Null means a plain comment on the post. TaskProcess reads it
	 * for toUserIdx, and it is cleared when the chat bar closes or the comment icon is tapped.
	 */
	private PinglunInfo pinglunHuifunfo;
	private ImageView ivBanner;

	// List
	private ArrayList<PengyouqunInfo> arrList = new ArrayList<PengyouqunInfo>();
	/**
	 * 1-based page number sent by the next TaskGetInfo. When a request with page 1 succeeds,
	 * arrList is cleared before the new rows are added.
	 */
	private int pageNo = 1;
	/**
	 * Set to false once a page returns fewer than 10 entries or a request fails. It gates
	 * scroll-triggered loading and picks which footer the last row shows.
	 */
	private boolean isMore = true;
	/**
	 * True from TaskGetInfo.onPreExecute until its onPostExecute, so scrolling and onResume do not
	 * start overlapping feed requests.
	 */
	private boolean isGetting = false;
	/**
	 * Index into arrList of the post the user last acted on. TaskProcess copies it when
	 * constructed, so later taps do not retarget a task that is already running.
	 */
	private int m_nSelPos;
	/**
	 * Local path of the last cropped banner. It stays empty until a crop finishes, and once set it
	 * is preselected the next time the album opens.
	 */
	private String m_strBannerFile = "";
	private ChatbarB chatBar;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before setAdapter because it assigns lvList. The first load then runs
		// with the progress dialog shown.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pengyouqun_main);

		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();

		setAdapter();

		new TaskGetInfo(true).execute();

		// 动态注册广播
		IntentFilter myIntentFilter = new IntentFilter();
		// The receiver only reacts to this action, and it must match the string tested in
		// MyBroadcastReceiver.onReceive.
		myIntentFilter
				.addAction("com.elvorio.sqms.broadcast.pengyouquan_liebiao_refresh");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				myReceiver, myIntentFilter);
	}

	@Override
	protected void onResume() {
		// The badge is first redrawn from the stored count, then a fresh count is requested. The
		// request is skipped while a feed load is running, because a successful TaskGetInfo starts
		// TaskGetNewCnt itself.
		super.onResume();
		setBadgeCntView();
		if (isGetting == false) {
			new TaskGetNewCnt().execute();
		}
	}

	/**
	 * Wires the title bar, the pull-to-refresh list, the header with banner, avatar, name,
	 * signature and unread-message strip, and the chat bar used for comments.
	 */
	private void initView() {
		// 顶部条
		this.findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.label_pengyouquan);
		((RelativeLayout) findViewById(R.id.loOption))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivIconRight))
				.setImageResource(R.drawable.icon_camera_white);
		((RelativeLayout) findViewById(R.id.loOption))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A short tap on the camera icon picks up to nine images first, then opens
						// the publish screen.
						openCustomAlbumFabu();
					}
				});
		((RelativeLayout) findViewById(R.id.loOption))
				.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						// A long press opens the publish screen directly with type 1 and no
						// images. Returning false leaves the long press unconsumed, so Android
						// also delivers the ordinary click when the finger lifts.
						Intent it = new Intent(mContext,
								PengyouquanFabuActivity.class);
						it.putExtra("IT_KEY_FROME_TYPE", 1);
						startActivity(it);
						return false;
					}
				});

		lvList = (PullToRefreshListView) this.findViewById(R.id.lvList);
		// 刷新事件
		lvList.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts from page 1, and the list is replaced when that
				// request succeeds.
				getData(true);
			}
		});
		lvList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Prefetches when the last visible row is within three rows of the end. For
				// example, firstVisibleItem 5 plus visibleItemCount 4 plus 3 gives 12, which
				// exceeds totalItemCount 11, so the next page loads if more exist and no load is
				// running. The total includes the header rows.
				if (totalItemCount > 0) {
					if ((firstVisibleItem + visibleItemCount + 3) > totalItemCount) {
						if (isMore == true) {
							if (isGetting == false) {
								getData(false);
							}
						}
					}
				}
			}
		});

		/************************ 顶部部分 *******************************/
		// 初始化头部内容
		View headerView = mInflater.inflate(R.layout.header_pengyouqun, null);

		// 横幅部分
		final RelativeLayout reHeaderFrm = (RelativeLayout) headerView
				.findViewById(R.id.reHeaderFrame);
		// Sets the banner frame height to 5/8 of the screen width; a 1080 px screen gives 675 px.
		// This matches the 720:450 crop ratio in startCropImage.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) reHeaderFrm
				.getLayoutParams();
		param.height = (int) (UtilsMe.getScreenW(mContext) * 5f / 8f);
		reHeaderFrm.setLayoutParams(param);
		ivBanner = (ImageView) headerView.findViewById(R.id.ivBanner);

		// Shows the banner from the cache if present; only a finished upload forces a reload.
		setBannerImg(false);

		// 用户头像部分
		ImageView ivYonghu = (ImageView) headerView.findViewById(R.id.ivYonghu);

		// 设置头像
		showImageByLoader(
				UtilsMe.getUserImg(myglobal.user.getUserIdx(), false), ivYonghu,
				optionsPortrait, 0);
		// Tapping the own avatar opens the personal feed with the current user's id, name and
		// signature.
		ivYonghu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, PengyouquanGerenActivity.class);
				it.putExtra("IT_KEY_IDX", myglobal.user.getUserIdx());
				it.putExtra("IT_KEY_1", myglobal.user.getUserName());
				it.putExtra("IT_KEY_2", myglobal.user.getUserSign());
				startActivity(it);
			}
		});

		// 用户名称
		TextView tvYonghuming = (TextView) headerView
				.findViewById(R.id.tvYonghuming);
		tvYonghuming.setText(myglobal.user.getUserName());

		// 用户签名
		TextView tvYonghuQianming = (TextView) headerView
				.findViewById(R.id.tvYonghuQianming);
		tvYonghuQianming.setText(myglobal.user.getUserSign());

		// header view add
		lvList.getRefreshableView().addHeaderView(headerView);

		// 点击事件

		reHeaderFrm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更换横幅
				openCustomAlbum();
			}
		});

		// 新消息
		RelativeLayout reXiaoxi = (RelativeLayout) headerView
				.findViewById(R.id.reXiaoxi);
		reXiaoxi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext,
						PengyouquanNewsListActivity.class);
				startActivity(it);
				UtilsMe.setPengyouquanBadge(mContext, 0);
				setBadgeCntView();
			}
		});
		// The header view is not kept in a field, so these tags let setBadgeCntView find the strip
		// and count later through lvList.findViewWithTag.
		reXiaoxi.setTag("pengyouquan_xiaoxi_frame");
		TextView tvItemBadge = (TextView) headerView
				.findViewById(R.id.tvItemBadge);
		tvItemBadge.setTag("pengyouquan_xiaoxi_count_view");

		/************************************************************/

		chatBar = (ChatbarB) this.findViewById(R.id.secChatBar);
		// The bar stays hidden until a comment icon or a comment line is tapped, and it reports
		// sent text to onSendText.
		chatBar.setOnChatBarSendListener(this);
	}

	private void setBannerImg(boolean bRefresh) {
		String strBannerImgUrl = UtilsMe.getUserPengyouquanBannerUrl(
				myglobal.user.getUserIdx(), false);
		// The banner URL is the same before and after an upload, so both the memory and disk cache
		// entries must be removed, or the old image would show again.
		if (bRefresh)// 清除缓存
		{
			MemoryCacheUtil.removeFromCache(strBannerImgUrl,
					imageLoader.getMemoryCache());
			DiscCacheUtil.removeFromCache(strBannerImgUrl,
					imageLoader.getDiscCache());
		}
		showImageByLoader(strBannerImgUrl, ivBanner,
				optionsPengyouquanBanner, 0);
	}

	/**
	 * 设置未读消息数量
	 */
	private void setBadgeCntView() {
		// The count comes from UtilsMe storage, which TaskGetNewCnt and the news-list tap write.
		// Below 1 the strip is hidden; above 99 it shows 99, so 150 displays as "99".
		int nCnt = UtilsMe.getPengyouquanBadge(mContext);

		RelativeLayout reXiaoxi = (RelativeLayout) lvList
				.findViewWithTag("pengyouquan_xiaoxi_frame").findViewById(
						R.id.reXiaoxi);
		if (nCnt < 1) {
			reXiaoxi.setVisibility(View.GONE);
		} else {
			reXiaoxi.setVisibility(View.VISIBLE);

			TextView tvItemBadge = (TextView) lvList.findViewWithTag(
					"pengyouquan_xiaoxi_count_view").findViewById(
					R.id.tvItemBadge);

			tvItemBadge.setText("" + (nCnt > 99 ? 99 : nCnt));
		}

	}

	/**
	 * 画面加载
	 */
	private void getData(boolean bInit) {
		// Initial or refresh loads reset pageNo to 1 and show the dialog. Loads triggered by
		// scrolling advance pageNo first and run without the dialog.
		if (bInit) {
			pageNo = 1;
			new TaskGetInfo(true).execute();
		} else {
			pageNo++;
			new TaskGetInfo(false).execute();
		}
	}

	/**
	 * 跳转到画廊
	 */
	private void goToGallery(int pos, int selPos) {

		ArrayList<String> arrImgUrl = new ArrayList<String>();

		PengyouqunInfo info = arrList.get(pos);
		for (int i = 0; i < info.arrImg.size(); i++) {
			if (info.arrImg.get(i).indexOf("http://") < 0) // 非http路径
			{
				arrImgUrl.add(UtilsMe.getImgUrl(info.arrImg.get(i)));
			} else {
				arrImgUrl.add(info.arrImg.get(i));
			}
		}

		Intent it = new Intent(mContext, ImageViewActivity.class);
		// call_type 1 with current set to selPos opens the viewer at the tapped image within that
		// post's list.
		it.putExtra("call_type", 1);
		it.putExtra("current", selPos);
		it.putExtra("image_list", (ArrayList<String>) arrImgUrl);
		startActivity(it);
	}

	/**
	 * The adapter reads arrList directly, so after any change to arrList this must be called to
	 * redraw.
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
	 * Renders one post per row. The image grid, like names and comment lines are rebuilt on every
	 * bind, because recycled rows keep the children of the post they showed before.
	 */
	private class ListAdapter extends BaseAdapter {
		int nImgCnt = 3;
		LayoutInflater mInflater = (LayoutInflater) PengyouquanMainActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int nImgSpace = 0;
		int nImgW = 0;

		/**
		 * Image size derives from the content width, which is the screen minus 80 dp. On a 1080 px
		 * screen at density 3 this is 840 px, giving a spacing of 840/50 = 16 and a square size of
		 * (840 − 2·16)/3 = 269 px for three per row.
		 */
		public ListAdapter() {
			int m_nContentW = UtilsMe.getScreenW(mContext)
					- Utils.convertDipToPixels(mContext, 80);

			this.nImgSpace = (int) (m_nContentW / 50f);
			this.nImgW = (int) ((m_nContentW - nImgSpace * (nImgCnt - 1)) / (float) nImgCnt);
		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; positions index arrList directly, and the ListView maps header rows
			// out before calling this adapter.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;

			// Inflates and caches the child views only for a new row; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_pengyouqun,
						null);

				holder = new ViewHolder();
				holder.ivImg = (ImageView) convertView.findViewById(R.id.ivImg);
				holder.tvYonghuming = (TextView) convertView
						.findViewById(R.id.tvYonghuming);
				holder.tvShanchu = (TextView) convertView
						.findViewById(R.id.tvShanchu);
				holder.tvFabuShijian = (TextView) convertView
						.findViewById(R.id.tvFabuShijian);
				holder.tvNeirong = (TextView) convertView
						.findViewById(R.id.tvNeirong);
				holder.liTupianLiebiao = (LinearLayout) convertView
						.findViewById(R.id.liTupianLiebiao);
				holder.ivZan = (ImageView) convertView.findViewById(R.id.ivZan);
				holder.ivPinglun = (ImageView) convertView
						.findViewById(R.id.ivPinglun);
				holder.liZanLayout = (LinearLayout) convertView
						.findViewById(R.id.liZanLayout);
				holder.liZanLiebiao = (LinearLayout) convertView
						.findViewById(R.id.liZanLiebiao);
				holder.liPinglunLayout = (LinearLayout) convertView
						.findViewById(R.id.liPinglunLayout);
				holder.liPinglunLiebiao = (LinearLayout) convertView
						.findViewById(R.id.liPinglunLiebiao);

				holder.secBottomLoading = (LinearLayout) convertView
						.findViewById(R.id.secBottomLoading);
				holder.secLoading = (LinearLayout) convertView
						.findViewById(R.id.secLoading);
				holder.secEnd = (LinearLayout) convertView
						.findViewById(R.id.secEnd);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PengyouqunInfo info = arrList.get(position);

			// 设置头像
			showImageByLoader(UtilsMe.getUserImg(info.userIdx, false),
					holder.ivImg, optionsPortrait, 0);
			// The avatar click reads the post from the view tag, so it always uses the post bound
			// most recently to this row.
			holder.ivImg.setTag(info);
			holder.ivImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						PengyouqunInfo info = (PengyouqunInfo) v.getTag();
						Intent it = new Intent(mContext,
								PengyouquanGerenActivity.class);
						it.putExtra("IT_KEY_IDX", info.userIdx);
						it.putExtra("IT_KEY_1", info.userName);
						it.putExtra("IT_KEY_2", info.userSign);
						startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 用户名称
			holder.tvYonghuming.setText(info.userName);
			// 发布时间
			holder.tvFabuShijian.setText(Utils.getPengyouquanDate(mContext,
					info.logDate));

			// 内容
			if (info.content.trim().equals("")) {
				holder.tvNeirong.setVisibility(View.GONE);
			} else {
				holder.tvNeirong.setVisibility(View.VISIBLE);
				holder.tvNeirong.setText(info.content);
			}

			// 删除按钮
			if (info.userIdx == myglobal.user.getUserIdx()) {
				holder.tvShanchu.setVisibility(View.VISIBLE);
				// The click handler recovers the position from this tag with Utils.getVTagByPreTag
				// and proceeds only when the result is non-negative.
				holder.tvShanchu.setTag("shanchu_" + position);
				holder.tvShanchu.setOnClickListener(new OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						int nPos = Utils.getVTagByPreTag(v, "shanchu_");
						if (nPos >= 0) {
							m_nSelPos = nPos;

							AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
									mContext, 3);

							alert_confirm
									.setTitle(getString(R.string.label_tishi));
							alert_confirm
									.setMessage(
											getString(R.string.msg_nin_queding_shanchuma))
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.label_queding),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// 'YES'
													new TaskProcess(TaskProcess.TYPE_SHANCHU,
															"" + arrList
																	.get(m_nSelPos).actionIdx)
															.execute();
												}
											})
									.setNegativeButton(
											getString(R.string.label_quxiao),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// 'No'
													return;
												}
											});
							final AlertDialog alert = alert_confirm.create();

							alert.show();
						}
					}
				});
			} else {
				holder.tvShanchu.setVisibility(View.GONE);
			}
			// 图片列表
			if (info.arrImg.size() > 0) {
				holder.liTupianLiebiao.setVisibility(View.VISIBLE);
				// Recycled rows still hold the image rows of the post they showed before, so they
				// are cleared first.
				holder.liTupianLiebiao.removeAllViews();
				LinearLayout liAddFrame = null;
				for (int i = 0; i < info.arrImg.size(); i++) {
					if (i % nImgCnt == 0) { // 另起一行
						liAddFrame = new LinearLayout(mContext);
						liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						liAddFrame.setLayoutParams(params);

						if (i != 0) {
							// The margin is set on the params object already attached to the row,
							// so it applies at the next layout pass.
							params.setMargins(0, nImgSpace, 0, 0);
						}
						holder.liTupianLiebiao.addView(liAddFrame);
					}
					// 获取view
					View itemView = mInflater.inflate(
							R.layout.item_pengyouquan_tupian, null);

					liAddFrame.addView(itemView);

					// 图片
					ImageView ivImg = (ImageView) itemView
							.findViewById(R.id.ivImage);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImg
							.getLayoutParams();
					params.width = nImgW;
					params.height = nImgW;

					if (i % nImgCnt != 0) { // 第一个的话不用加边距
						params.setMargins(nImgSpace, 0, 0, 0);
					}
					ivImg.setLayoutParams(params);
					ivImg.setScaleType(ScaleType.CENTER_CROP);

					// 赋值
					ivImg.setImageBitmap(null);

					// Requests a thumbnail cropped to the nImgW square instead of the full image.
					showImageByLoader(UtilsMe.getImgCrop(UtilsMe.getImgUrl(info.arrImg.get(i)), nImgW, nImgW),ivImg, optionsFile, 0);

					// Two tags keyed by resource ids hold the row position and the image index.
					// The click handler parses both and opens the gallery at that image.
					ivImg.setTag(R.string.key_1, "img_pos_" + position);
					ivImg.setTag(R.string.key_2, "img_index_" + i);
					ivImg.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								int nPos = Utils.getVTagByPreTag(v,
										R.string.key_1, "img_pos_");
								int nIndex = Utils.getVTagByPreTag(v,
										R.string.key_2, "img_index_");
								goToGallery(nPos, nIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} else {
				// 清除图片
				holder.liTupianLiebiao.setVisibility(View.GONE);
			}

			// 点赞图片
			if (info.isLike == 1) { // 已经点赞
				holder.ivZan.setImageResource(R.drawable.icon_pq_like_yes);
			} else {
				holder.ivZan.setImageResource(R.drawable.icon_pq_like_no);
			}
			// TaskProcess also finds this icon through the same "zan_" + position tag to update it
			// after a toggle.
			holder.ivZan.setTag("zan_" + position);
			holder.ivZan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						int nPos = Utils.getVTagByPreTag(v, "zan_");
						// The handler records the row and asks the server for the opposite of the
						// current like state; the local state flips only after the server
						// succeeds.
						if (nPos > -1) {
							m_nSelPos = nPos;
							new TaskProcess(TaskProcess.TYPE_ZAN, "" + arrList
									.get(m_nSelPos).actionIdx).execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 点赞列表
			holder.liZanLayout.setTag("zanlayout_" + position);
			holder.liZanLiebiao.setTag("zanliebiao_" + position);
			if (info.arrZan.size() > 0) {
				holder.liZanLayout.setVisibility(View.VISIBLE);
				PengyouquanMainActivity.this.setZanListInfoView(
						holder.liZanLiebiao, info);
			} else {
				holder.liZanLayout.setVisibility(View.GONE);
			}

			// 评论按钮
			holder.ivPinglun.setTag("pinglun_" + position);
			// Opens the chat bar for a plain comment on this post and clears any reply target left
			// from tapping a comment earlier.
			holder.ivPinglun.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int nPos = Utils.getVTagByPreTag(v, "pinglun_");
						if (nPos > -1) {
							m_nSelPos = nPos;

							chatBar.setVisibility(View.VISIBLE);
							chatBar.setHint("");
							pinglunHuifunfo = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 评论列表
			holder.liPinglunLayout.setTag("pinglunlayout_" + position);
			holder.liPinglunLiebiao.setTag("pinglunliebiao_" + position);
			if (info.arrPinglun.size() > 0) {
				holder.liPinglunLayout.setVisibility(View.VISIBLE);
				// 先清空
				holder.liPinglunLiebiao.removeAllViews();
				// 循环赋值

				for (int i = 0; i < info.arrPinglun.size(); i++) {
					PinglunInfo pinglunInfo = info.arrPinglun.get(i);
					addPinglunToItem(holder.liPinglunLiebiao, pinglunInfo);
				}
			} else {
				// 评论列表为空
				holder.liPinglunLayout.setVisibility(View.GONE);
			}

			// 底部状态
			if (position == this.getCount() - 1) { // 加载时是最后的项
				holder.secBottomLoading.setVisibility(View.VISIBLE);
				if (isMore == true) // 有更多，正在加载
				{
					holder.secLoading.setVisibility(View.VISIBLE);
					holder.secEnd.setVisibility(View.GONE);
				} else { // 底部,无更多
					holder.secLoading.setVisibility(View.GONE);
					holder.secEnd.setVisibility(View.VISIBLE);
				}
			} else { // 加载时不是最后的项
				holder.secBottomLoading.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	// 追加评论部分
	private void addPinglunToItem(LinearLayout liPinglunLiebiao,
			PinglunInfo pinglunInfo) {
		View itemView = mInflater.inflate(R.layout.item_pinglun, null);
		liPinglunLiebiao.addView(itemView);

		TextView tvComment = (TextView) itemView.findViewById(R.id.tvComment);
		float textSize = tvComment.getTextSize();
		Spannable userName = SmileUtils.getSmiledText(mContext,
				pinglunInfo.userName, textSize);
		userName.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.title_back)), 0, userName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.setText(userName, BufferType.SPANNABLE);

		// A toUserIdx of 0 marks a plain comment; any other value inserts "@" and the target name.
		if (pinglunInfo.toUserIdx != 0) { // 有回复对象
			Spannable huifu = SmileUtils.getSmiledText(mContext, "@", textSize);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(
					getResources().getColor(R.color.black3));
			huifu.setSpan(colorSpan, 0, huifu.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(huifu);

			Spannable responder = SmileUtils.getSmiledText(mContext,
					pinglunInfo.toUserName, textSize);
			colorSpan = new ForegroundColorSpan(getResources().getColor(
					R.color.title_back));
			responder.setSpan(colorSpan, 0, responder.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvComment.append(responder);
		}

		// 添加冒号
		Spannable comma = SmileUtils.getSmiledText(mContext, ": ", textSize);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources()
				.getColor(R.color.black3));
		comma.setSpan(colorSpan, 0, comma.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(comma);

		Spannable msg = SmileUtils.getSmiledText(mContext,
				pinglunInfo.content, textSize);
		colorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.black3));
		msg.setSpan(colorSpan, 0, msg.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvComment.append(msg);

		itemView.findViewById(R.id.liFrame).setTag(pinglunInfo);
		// Tapping a comment line replies to its author. Tapping one's own comment clears the reply
		// target instead. The loop keeps the last post whose actionIdx matches, sets m_nSelPos to
		// it, and opens the chat bar with "@name:" as the hint.
		itemView.findViewById(R.id.liFrame).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							pinglunHuifunfo = (PinglunInfo) v.getTag();
							if (pinglunHuifunfo.userIdx == myglobal.user
									.getUserIdx()) { // 自己取消回复方
								pinglunHuifunfo = null;
							} else {
								for (int i = 0; i < arrList.size(); i++) // 回复所在的动态
									if (arrList.get(i).actionIdx == pinglunHuifunfo.actionIdx)
										m_nSelPos = i;
								chatBar.setVisibility(View.VISIBLE);
								chatBar.startEdit();
								chatBar.setHint("@" + pinglunHuifunfo.userName
										+ ":");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Works in two passes. The first inflates each name view, with "，" before every name after the
	 * first, then measures it and stores its width, view and liFrame on the ZanInfo. The second
	 * flows them into horizontal rows no wider than the screen minus 104 dp.
	 */
	private void setZanListInfoView(LinearLayout liZanLiebiao,
			PengyouqunInfo pInfo) {
		liZanLiebiao.removeAllViews();

		int nSpaceW = 0;
		// Rows after the first get a 3 dp top gap. nSpaceW is 0, so the names sit directly next to
		// each other and the "，" prefix does the separating.
		int nMarginTopW = Utils.convertDipToPixels(this, 3);

		int nFramW = Utils.getScreenWidth(this)
				- Utils.convertDipToPixels(this, 104);

		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < pInfo.arrZan.size(); i++) {
			ZanInfo info = pInfo.arrZan.get(i);
			View itemView = mInflater.inflate(R.layout.item_zan_username, null);

			((TextView) itemView.findViewById(R.id.tvTitle))
					.setText(i == 0 ? info.userName : "，" + info.userName);
			((TextView) itemView.findViewById(R.id.tvTitle)).setTag(info);
			((TextView) itemView.findViewById(R.id.tvTitle))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								ZanInfo info = (ZanInfo) v.getTag();
								if (info.userIdx == myglobal.user.getUserIdx()) { // 如果是自己，跳到我的主页面
									Intent it = new Intent(mContext,
											WodeInfoActivity.class);
									startActivity(it);
								} else {
									Intent it = new Intent(mContext,
											YonghuZhiliaoActivity.class);
									it.putExtra("IT_KEY_IDX",
											info.userIdx);
									startActivity(it);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			// MeasureSpec.UNSPECIFIED is 0, which equals a spec of size 0 with no constraint, so
			// the view reports its natural width.
			itemView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED); // 测量宽高

			info.width = itemView.getMeasuredWidth();
			info.v = itemView;
			info.liFrame = (LinearLayout) itemView.findViewById(R.id.liFrame);

		}

		int nAddLength = 0;
		LinearLayout liFrame = null;

		for (int i = 0; i < pInfo.arrZan.size(); i++) {
			// Wraps when the next name would overflow. With a frame of 976 px and widths 400, 400
			// and 300, the first two fit on one row (800), and 1100 > 976 starts a second row. A
			// single name wider than the frame still gets a row of its own.
			if (nAddLength + pInfo.arrZan.get(i).width + nSpaceW > nFramW) { // 占满一行
				nAddLength = 0;
			}

			if (nAddLength == 0) { // 另起一行
				liFrame = new LinearLayout(this);
				liFrame.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (i != 0) {
					params.setMargins(0, nMarginTopW, 0, 0);
				}

				liFrame.setLayoutParams(params);
				liZanLiebiao.addView(liFrame);
				liFrame.addView(pInfo.arrZan.get(i).v);
				nAddLength = nAddLength + pInfo.arrZan.get(i).width;
			} else {
				// Names after the first in a row get a left margin of nSpaceW on their liFrame,
				// and the running width grows by the name plus that gap.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pInfo.arrZan
						.get(i).liFrame.getLayoutParams();
				params.setMargins(nSpaceW, 0, 0, 0);
				pInfo.arrZan.get(i).liFrame.setLayoutParams(params);

				liFrame.addView(pInfo.arrZan.get(i).v);
				nAddLength = nAddLength + pInfo.arrZan.get(i).width + nSpaceW;
			}
		}

		liZanLiebiao.invalidate();
	}

	@Override
	public void onClick(View v) {
		// Only the title-bar back button is registered with this listener; it closes the screen.
		switch (v.getId()) {
		case R.id.btnBack: // 返回
			finish();
			break;
		}
	}

	@Override
	public void onSendText(String content) {
		// Blank or whitespace-only text is ignored. Otherwise the comment targets the post at
		// m_nSelPos and replies to pinglunHuifunfo if one is set.
		if (content.trim().equals("") == false) {
			new TaskProcess(TaskProcess.TYPE_PINGLUN, content).execute();
		}
	}

	@Override
	public void onChatBarClose() {
		// Closing the bar drops the reply target so the next comment is a plain one.
		pinglunHuifunfo = null;
	}

	@Override
	public void onChangeChatBarBottom(int type) {

	}

	@Override
	public void onSizeChanged(boolean changed, int left, int top, int right, int bottom) {

	}

	@Override
	public void onBackPressed() {
		// Back first hides an open chat bar, and only a second press closes the screen.
		if (chatBar.isShown() == true) {
			chatBar.setVisibility(View.GONE);
		} else
			finish();
	}

	/**
	 * 打开选择相册
	 */
	private void openCustomAlbum() {
		// Opens the picker for a single banner image with the camera option and mode 0,
		// preselecting the previous banner when one exists.
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra("show_camera", true);

		// 最大可选择图片数量
		intent.putExtra("max_select_count", 1);

		// 选择模式
		intent.putExtra("select_count_mode", 0);

		// 默认选择
		if (!m_strBannerFile.equals("")) {
			ArrayList<String> arrSelImg = new ArrayList<String>();
			arrSelImg.add(m_strBannerFile);
			intent.putExtra("default_list", arrSelImg);
		}

		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * 朋友圈发布打开选择相册
	 */
	private void openCustomAlbumFabu() {
		// Opens the picker for up to nine publish images with mode 1 and an empty preselection, so
		// every publish starts from nothing.
		Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra("show_camera", true);

		// 最大可选择图片数量
		intent.putExtra("max_select_count", 9);

		// 选择模式
		intent.putExtra("select_count_mode", 1);

		// 默认选择
		ArrayList<String> arrSelImg = new ArrayList<String>();
		intent.putExtra("default_list",
				arrSelImg);

		startActivityForResult(intent, REQUEST_CODE_GALLERY_FABU);
	}

	// 裁剪图片
	private void startCropImage(String srcFile, String destFile) {
		// Crops to a 720:450 ratio, which is 8:5 and the same as the header frame height. The
		// cropped file path comes back under "image-path".
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", srcFile);
		intent.putExtra("scale", true);

		intent.putExtra("dest-path", destFile);

		intent.putExtra("aspectX", 720); // 裁减的宽高比
		intent.putExtra("aspectY", 450);
		intent.putExtra("originalEnabled", false);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and super.onActivityResult is called only in that case, after
		// the switch.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			// The first selected image is cropped into the file path from Utils.getOutputMediaFile
			// for the current user. A null selection becomes an empty list, so nothing happens.
			case REQUEST_CODE_GALLERY: // 横幅图片选择结束
				try {
					ArrayList<String> arrSelImg = data
							.getStringArrayListExtra("select_result");

					if (arrSelImg == null) {
						arrSelImg = new ArrayList<String>();
					}

					if (arrSelImg.size() > 0) {
						String strSrcFile = arrSelImg.get(0);
						String strDestFile = Utils.getOutputMediaFile(
								myglobal.user.getUserIdx(), 0);

						startCropImage(strSrcFile, strDestFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// A missing path ends handling without calling super. Otherwise the path is remembered
			// for the next preselection and uploaded.
			case REQUEST_CODE_CROP_IMAGE: // 裁剪图片结束
				String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				m_strBannerFile = path;
				new TaskImgUpload(TaskImgUpload.TYPE_BANNER, m_strBannerFile)
						.execute();
				break;

			case REQUEST_FABU: // 重新拉数据
				// Reloads the current pageNo without the dialog. When pageNo is 1, the success
				// path replaces the list.
				new TaskGetInfo(false).execute();
				break;

			case REQUEST_CODE_GALLERY_FABU: // 发布图片选择结束
				// Wraps each selected path in an ImgInfo and opens the publish screen with type 0.
				// Exceptions here are swallowed, so a failure only skips opening that screen.
				try {
					ArrayList<String> arrSelImg = data
							.getStringArrayListExtra("select_result");

					if (arrSelImg == null) {
						arrSelImg = new ArrayList<String>();
					}

					ArrayList<ImgInfo> arrImg = new ArrayList<ImgInfo>();

					for (int i = 0; i < arrSelImg.size(); i++) {
						ImgInfo info = new ImgInfo();
						info.filePath = arrSelImg.get(i);
						arrImg.add(info);
					}

					Intent it = new Intent(mContext,
							PengyouquanFabuActivity.class);
					it.putExtra("IT_KEY_FROME_TYPE", 0);
					it.putExtra("IT_KEY_ARRAY", arrImg);
					startActivity(it);
				} catch (Exception e) {

				}
				break;

			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Caches each row's child views so rebinding skips repeated findViewById calls.
	 */
	class ViewHolder {
		ImageView ivImg;
		TextView tvYonghuming;
		TextView tvShanchu;
		TextView tvFabuShijian;
		TextView tvNeirong;
		LinearLayout liTupianLiebiao;

		ImageView ivZan;
		ImageView ivPinglun;

		LinearLayout liZanLayout;
		LinearLayout liZanLiebiao;
		LinearLayout liPinglunLayout;
		LinearLayout liPinglunLiebiao;

		LinearLayout secBottomLoading;
		LinearLayout secLoading;
		LinearLayout secEnd;
	}

	@Override
	protected void onDestroy() {
		// 注销广播
		try {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					myReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// 广播接收
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without an action, or arriving with no context, are ignored.
			if (intent == null || intent.getAction() == null
					|| mContext == null) {
				return;
			}

			if (intent.getAction().equals(
					"com.elvorio.sqms.broadcast.pengyouquan_liebiao_refresh")) { // 朋友圈刷新
				// 获取数据

				PengyouquanMainActivity.this.pageNo = 1;
				new TaskGetInfo(false).execute();
			}

		}
	}

	/**
	 * 获取朋友圈数据
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {

		/**
		 * Posts the token, install id and page number, then on success appends each post whose
		 * parsed isOk is true to arrList. Every path, success or failure, clears isGetting and the
		 * pull-to-refresh spinner.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		boolean m_bShow = true;
		String m_strRep = "";

		public TaskGetInfo(boolean bShow) {
			this.m_bShow = bShow;
		}

		@Override
		protected void onPreExecute() {
			if (m_bShow)
				showProgDlg(false);

			// Set on the UI thread before the background work starts, so the scroll listener sees
			// it at once.
			isGetting = true;

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));

			String strInstallId = MyUtil.readSecurePrefer(mContext,
					"wsy_getui_cid");
			m_paramList
					.add(new BasicNameValuePair("installId", strInstallId));

			// The page number is captured here, so changes to pageNo while the request runs do not
			// alter what is sent.
			m_paramList.add(new BasicNameValuePair("pageNum", ""
					+ PengyouquanMainActivity.this.pageNo));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils
						.postHttpSSL(
								mContext,
								"http://www.sample-host.example:8080/YAChatManage/clientAPI/getActionList",
								m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (m_bShow)
				hideProgDlg();

			// Cleared before the result is examined, so a scroll event right after this call can
			// start the next page.
			isGetting = false;

			lvList.onRefreshComplete();

			if (m_bIsFailed == true) {
				// A failed transport stops automatic paging until getData(true) or a broadcast
				// starts over.
				isMore = false;
				// 显示结果为网络错误

				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else { // 通讯成功
				// The list is cleared only after the transport succeeds, so a failed refresh keeps
				// the old rows on screen.
				if (pageNo == 1) {
					arrList.clear();
				}
				int nAddCount = 0;
				try {
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					// Result "1" means success and "-1" a parameter error. "-103", "-102" and
					// "-104" each show their message and then log the user out through
					// MyUtil.processLogout.
					if (jsonParam.getString("result").equals("1")) { // 成功
						JSONArray jsonArr = (JSONArray) jsonParam.get("list");
						// Counts raw JSON entries, including any that PengyouqunInfo marks not
						// isOk, so skipped entries still count toward the page-size check.
						nAddCount = jsonArr.size();

						for (int i = 0; i < jsonArr.size(); i++) {
							PengyouqunInfo info = new PengyouqunInfo(
									jsonArr.getJSONObject(i));
							if (info.isOk) {
								arrList.add(info);
							}
						}

						// 获取未查看消息的数量
						new TaskGetNewCnt().execute();

					} else if (jsonParam.getString("result").equals("-1")) { // 参数错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 不存在错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 冻结
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 非正常其他原因
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					// 显示结果为服务器错误
					shortToast(mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}

				// The page size is 10. A page of 7 entries ends paging, while exactly 10 allows
				// another request that may return none. Non-success results and parse errors leave
				// nAddCount at 0, which also sets isMore to false.
				isMore = nAddCount < 10 ? false : true;// 如果读取的数量小于每页的数量，说明已经是最后一页了。

				int nLiebiaoSize = arrList.size();

				setAdapter();
			}
		}
	}

	/**
	 * 获取新事件的数量
	 */
	private class TaskGetNewCnt extends AsyncTask<Void, Void, Void> {

		/**
		 * Fetches the unread-comment count, stores it through UtilsMe and redraws the badge.
		 * Network failures and "-1" are silently ignored, while account errors show a message and
		 * log out.
		 */
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		@Override
		protected void onPreExecute() {

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));

			String strInstallId = MyUtil.readSecurePrefer(mContext,
					"wsy_getui_cid");
			m_paramList
					.add(new BasicNameValuePair("installId", strInstallId));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				m_strRep = Utils.postHttpSSL(
						mContext,
						"http://www.sample-host.example:8080/YAChatManage/clientAPI/getCommentCount",
						m_paramList);
			} catch (Exception e) {
				e.printStackTrace();
				m_bIsFailed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (m_bIsFailed == true) {

			} else { // 通讯成功

				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);

					if (jsonParam.getString("result").equals("1")) { // 成功
						// getIntValue yields 0 when "count" is absent, which hides the badge.
						int nCnt = jsonParam.getIntValue("count");
						UtilsMe.setPengyouquanBadge(mContext, nCnt);

						setBadgeCntView();

					} else if (jsonParam.getString("result").equals("-1")) { // 参数错误

					} else if (jsonParam.getString("result").equals("-103")) { // 不存在错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 冻结
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 非正常其他原因
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除动态、点赞、评论
	 */
	private class TaskProcess extends AsyncTask<Void, Void, Void> {

		/**
		 * Handles delete, like toggle and comment. m_strContent holds the post id for delete and
		 * like, and the comment text for comments.
		 */
		public static final int TYPE_SHANCHU = 0;
		public static final int TYPE_ZAN = 1;
		public static final int TYPE_PINGLUN = 2;

		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strContent = "";
		String m_strRep = "";

		int m_nType = 0;

		/**
		 * Copies m_nSelPos when the task is constructed, so later taps cannot redirect this
		 * request or its UI update.
		 */
		int m_nPos = m_nSelPos;

		public TaskProcess(int nType, String strContent) {

			this.m_nType = nType;
			this.m_strContent = strContent;
		}

		@Override
		protected void onPreExecute() {

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));

			String strInstallId = MyUtil.readSecurePrefer(mContext,
					"wsy_getui_cid");
			m_paramList
					.add(new BasicNameValuePair("installId", strInstallId));

			if (this.m_nType == TYPE_SHANCHU) { // 删除动态
				m_paramList
						.add(new BasicNameValuePair("actionIdx", m_strContent));
			} else if (this.m_nType == TYPE_ZAN) {
				m_paramList
						.add(new BasicNameValuePair("actionIdx", m_strContent));
				// Sends the opposite of the current state: isLike 0 sends "1" and isLike 1 sends
				// "0".
				m_paramList.add(new BasicNameValuePair("type", String.valueOf(1
						- arrList.get(m_nPos).isLike) // 倒置是表示后来的状态
				));

			} else if (this.m_nType == TYPE_PINGLUN) {
				// Comments take the post id from arrList at m_nPos; delete and like get it through
				// m_strContent instead.
				m_paramList.add(new BasicNameValuePair("actionIdx", ""
						+ arrList.get(m_nPos).actionIdx));

				m_paramList
						.add(new BasicNameValuePair(
								"toUserIdx",
								pinglunHuifunfo == null ? "0"
										: String.valueOf(pinglunHuifunfo.userIdx)));

				m_paramList.add(new BasicNameValuePair("content", m_strContent));
			}
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (this.m_nType == TYPE_SHANCHU) { // 删除动态
					m_strRep = Utils.postHttpSSL(
							mContext,
							"http://www.sample-host.example:8080/YAChatManage/clientAPI/removeAction",
							m_paramList);
				} else if (this.m_nType == TYPE_ZAN) {
					// 设置点赞状态
					m_strRep = Utils.postHttpSSL(
							mContext,
							"http://www.sample-host.example:8080/YAChatManage/clientAPI/setActionLike",
							m_paramList);
				} else if (this.m_nType == TYPE_PINGLUN) {
					m_strRep = Utils
							.postHttpSSL(
									mContext,
									"http://www.sample-host.example:8080/YAChatManage/clientAPI/setActionComment",
									m_paramList);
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

			if (m_bIsFailed == true) {
				// 显示结果为网络错误

				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else { // 通讯成功

				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);

					if (jsonParam.getString("result").equals("1")) { // 成功
						if (this.m_nType == TYPE_SHANCHU) {
							// The bounds check guards against the list having been reloaded or
							// shortened while the request ran.
							if (m_nPos > -1 && m_nPos < arrList.size()) {
								arrList.remove(m_nPos);
								setAdapter();
							}
						} else if (this.m_nType == TYPE_ZAN) {
							// 更新显示点赞图片
							if (m_nPos > -1 && m_nPos < arrList.size()) {
								PengyouqunInfo pInfo = arrList.get(m_nPos);
								// The local like state flips only after the server succeeds,
								// mirroring the value sent in onPreExecute.
								pInfo.isLike = 1 - pInfo.isLike;

								// Finds the row's icon by the tag set in getView and updates it in
								// place without a full rebind.
								ImageView ivZan = (ImageView) lvList
										.findViewWithTag("zan_" + m_nPos)
										.findViewById(R.id.ivZan);
								// 更新图标
								if (pInfo.isLike == 1) {
									ivZan.setImageResource(R.drawable.icon_pq_like_yes);
								} else {
									ivZan.setImageResource(R.drawable.icon_pq_like_no);
								}

								// Removes the user's existing entry, then adds it back only when
								// liked. The name therefore appears once, at the end of the list.
								for (int i = 0; i < pInfo.arrZan.size(); i++) {
									if (pInfo.arrZan.get(i).userIdx == myglobal.user
											.getUserIdx()) {
										pInfo.arrZan.remove(i);
										break;
									}
								}

								// 添加自己
								if (pInfo.isLike == 1) {
									ZanInfo zInfo = new ZanInfo();
									zInfo.userIdx = myglobal.user.getUserIdx();
									zInfo.userName = myglobal.user
											.getUserName();
									pInfo.arrZan.add(zInfo);
								}

								// 更新点赞列表显示
								LinearLayout liZanLayout = (LinearLayout) lvList
										.findViewWithTag(
												"zanlayout_" + m_nPos)
										.findViewById(R.id.liZanLayout);
								if (arrList.get(m_nPos).arrZan.size() > 0) {
									liZanLayout.setVisibility(View.VISIBLE);

									LinearLayout liZanLiebiao = (LinearLayout) lvList
											.findViewWithTag(
													"zanliebiao_" + m_nPos)
											.findViewById(R.id.liZanLiebiao);
									PengyouquanMainActivity.this
											.setZanListInfoView(liZanLiebiao,
													arrList.get(m_nPos));
								} else {
									liZanLayout.setVisibility(View.GONE);
								}
							}
						} else if (this.m_nType == TYPE_PINGLUN) {
							if (m_nPos > -1 && m_nPos < arrList.size()) {
								// Builds the new comment locally from the same values sent to the
								// server, so no reload is needed to show it.
								PinglunInfo pInfo = new PinglunInfo();
								pInfo.actionIdx = arrList.get(m_nPos).actionIdx;
								pInfo.content = m_strContent;
								pInfo.type = 0;
								pInfo.userIdx = myglobal.user.getUserIdx();
								pInfo.userName = myglobal.user.getUserName();
								pInfo.toUserIdx = pinglunHuifunfo == null ? 0
										: pinglunHuifunfo.userIdx;
								pInfo.toUserName = pinglunHuifunfo == null ? ""
										: pinglunHuifunfo.userName;
								arrList.get(m_nPos).arrPinglun.add(pInfo);

								LinearLayout liPinglunLayout = (LinearLayout) lvList
										.findViewWithTag(
												"pinglunlayout_" + m_nPos)
										.findViewById(R.id.liPinglunLayout);
								LinearLayout liPinglunLiebiao = (LinearLayout) lvList
										.findViewWithTag(
												"pinglunliebiao_" + m_nPos)
										.findViewById(R.id.liPinglunLiebiao);

								// A size of 1 means the list was empty before, so the hidden
								// layout is shown and any stale children are removed.
								if (arrList.get(m_nPos).arrPinglun.size() == 1) { // 之前为空
									// 显示该条项目
									liPinglunLayout.setVisibility(View.VISIBLE);

									// 清空children
									liPinglunLiebiao.removeAllViews();
								}
								// 在后面追加数据
								addPinglunToItem(liPinglunLiebiao, pInfo);

								liPinglunLiebiao.invalidate();
							}
						}
					} else if (jsonParam.getString("result").equals("-2")) { // 不能删除该动态
						if (this.m_nType == TYPE_SHANCHU) {
							shortToast(
									mContext,
									getResources()
											.getString(
													R.string.msg_buneng_shanchu_gaidongtai));
						}
					} else if (jsonParam.getString("result").equals("-3")) { // 删除失败
						if (this.m_nType == TYPE_SHANCHU) {
							shortToast(mContext,
									getResources().getString(
											R.string.msg_shanchu_shibai));
						}
					} else if (jsonParam.getString("result").equals("-1")) { // 参数错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 不存在错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 冻结
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 非正常其他原因
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					// 显示结果为服务器错误
					shortToast(mContext,
							getResources().getString(
									R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 上传文件
	 */
	private class TaskImgUpload extends AsyncTask<Void, Void, Void> {

		/**
		 * Uploads a single file as multipart form data. TYPE_BANNER adds a "type" field of "1"
		 * and, on success, reloads the banner with its caches cleared.
		 */
		public static final int TYPE_BANNER = 1;
		List<NameValuePair> m_paramList = null;
		List<NameValuePair> m_paramImgList = null;
		String m_strRep = "";

		boolean m_bIsFailProc = false;
		String m_strFilePath = "";
		int m_nType = 0;

		public TaskImgUpload(int nType, String strFilePath) {
			this.m_nType = nType;
			this.m_strFilePath = strFilePath;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgDlg(false);

			// 页面参数
			m_paramList = new ArrayList<NameValuePair>();
			m_paramImgList = new ArrayList<NameValuePair>();

			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user
					.getUserToken()));

			String strInstallId = MyUtil.readSecurePrefer(mContext,
					"wsy_getui_cid");
			m_paramList
					.add(new BasicNameValuePair("installId", strInstallId));

			if (this.m_nType == TYPE_BANNER) { // banner图片
				m_paramList.add(new BasicNameValuePair("type", "1"));
			}
			// 文件参数
			m_paramImgList.add(new BasicNameValuePair("file", m_strFilePath));

			m_bIsFailProc = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (this.m_nType == TYPE_BANNER) {
					// 上传横幅图片
					m_strRep = postHttpImg(
							"http://www.sample-host.example:8080/YAChatManage/clientAPI/uploadUserImage",
							m_paramList, m_paramImgList, 0);
				}

			} catch (Exception e) {
				// An exception here marks the upload as failed and shows the network-error toast.
				Log.e("error", e.getLocalizedMessage());
				m_bIsFailProc = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			hideProgDlg();
			if (m_bIsFailProc == true) {
				// 显示结果为网络错误

				shortToast(mContext,
						getResources().getString(R.string.result_error_network));
			} else { // 通讯成功

				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);

					if (jsonParam.getString("result").equals("1")) { // 成功
						if (m_nType == TYPE_BANNER) { // 更新图片
							// Clears the cached banner and reloads it, since the server URL for
							// the image is unchanged.
							setBannerImg(true);
						}

					} else if (jsonParam.getString("result").equals("-4")) { // 上传失败
						shortToast(mContext,
								getResources().getString(
										R.string.error_msg_upload));
					} else if (jsonParam.getString("result").equals("-1")) { // 参数错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) { // 不存在错误
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) { // 冻结
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) { // 非正常其他原因
						shortToast(mContext,
								getResources().getString(
										R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					// 显示结果为服务器错误

					shortToast(mContext,
							getResources().getString(
									R.string.result_error_server));

					e.printStackTrace();
				}

			}
		}

		/**
		 * 发送图片文件
		 */

		public String postHttpImg(String targetURL,
				List<NameValuePair> paramList,
				List<NameValuePair> paramImgList, int selFileIndex)
				throws Exception {
			// Builds a multipart POST from UTF-8 string parts followed by file parts, then returns
			// the response body as a UTF-8 string. Errors inside are logged and "" is returned
			// instead of thrown, so doInBackground does not mark the upload as failed; the empty
			// reply fails later, in onPostExecute.
			String result = "";
			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				// Sets a fixed User-Agent header on this client only.
				httpClient.getParams().setParameter(
						CoreProtocolPNames.USER_AGENT, "sampleclient");

				HttpPost httpPost = new HttpPost(targetURL);
				ProgressBarListener progressListener = new ProgressBarListener(
						selFileIndex);
				MultipartEntityWithProgressBar multipartEntityWithProgress = new MultipartEntityWithProgressBar(
						HttpMultipartMode.BROWSER_COMPATIBLE, progressListener,
						httpPost);
				int i;

				for (i = 0; i < paramList.size(); i++) {
					NameValuePair nameValuePair = paramList.get(i);
					multipartEntityWithProgress.addPart(
							nameValuePair.getName(), new StringBody(
									nameValuePair.getValue(), Charset
											.forName("utf-8")));
				}
				for (i = 0; i < paramImgList.size(); i++) {
					NameValuePair nameValuePair = paramImgList.get(i);
					multipartEntityWithProgress.addPart(
							nameValuePair.getName(), new FileBody(new File(
									nameValuePair.getValue())));
				}
				httpPost.setEntity(multipartEntityWithProgress);

				HttpResponse response = httpClient.execute(httpPost,
						localContext);
				if (response != null) {
					result = Utils.convertStreamToString(response.getEntity()
							.getContent(), "utf-8");
					Log.d("log", "result = " + result);
				}
			} catch (Exception e) {
				Log.v("myApp", "Some error came up");
			}
			return result;
		}

		/**
		 * A multipart entity whose body is written through CountingOutputStream, so each chunk
		 * written reports the running byte total to the listener.
		 */
		public class MultipartEntityWithProgressBar extends MultipartEntity {

			private final ProgressBarListener listener;

			public MultipartEntityWithProgressBar(HttpMultipartMode httpmultipartmode,
					ProgressBarListener progressBarListener, HttpPost httppost) {
				super(httpmultipartmode);
				listener = progressBarListener;
			}

			/**
			 * The request calls this once to write the body; the wrapper is created per call, so
			 * its count starts at 0.
			 */
			public void writeTo(OutputStream outstream) throws IOException {
				super.writeTo(new CountingOutputStream(outstream, listener));
			}

			/**
			 * Forwards every write to the wrapped stream and adds its length to a running total.
			 * Overriding the array form passes whole chunks straight through, instead of
			 * FilterOutputStream's default of writing one byte at a time.
			 */
			public class CountingOutputStream extends FilterOutputStream {

				private final ProgressBarListener listener;
				private long transferred;

				public CountingOutputStream(
						OutputStream out,
						ProgressBarListener listener) {
					super(out);
					this.listener = listener;
					this.transferred = 0;
				}

				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					// The total is cumulative: chunks of 4096 and 1000 bytes report 4096, then
					// 5096.
					this.transferred += len;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled())
						;
				}

				public void write(int b) throws IOException {
					out.write(b);
					this.transferred++;
					this.listener.updateTransferred(this.transferred);
					if (isCancelled())
						;
				}
			}

		}

		/**
		 * For each progress update it calls AsyncTask.publishProgress with no values, on the
		 * thread that writes the upload body.
		 */
		public class ProgressBarListener {

			public ProgressBarListener(int selFileIndex) {
			}

			public void updateTransferred(long transferedBytes) {
				publishProgress();
			}

		}

	}

}
