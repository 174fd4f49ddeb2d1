/*
 * Lets the user pick contacts from a friend list fetched from the server, either one contact to
 * return at once or several to add to a group. onCreate reads the launch extras, builds the views,
 * then starts TaskGetInfo, whose onPostExecute parses the JSON reply into arrMemberItems and calls
 * initFriendArray. initFriendArray sorts by spelled-out name and runs performFilter, which copies
 * matching items into arrFilteredMemberItems. That filtered list is the state shared by the
 * adapter, the click handler and the keyword watcher. Each contact carries a check state (0 off, 1
 * on, 2 already a member and locked), read back by onClick when the selection is confirmed.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.FriendItem;
import com.elvorio.sqms.items.GroupMemberItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

public class selectMemberActivity extends MyBaseActivity2 {

	/**
	 * Caches the child views of one inflated row so recycled rows skip findViewById; stored as the
	 * row view's tag.
	 */
	public class ViewHolder {
		RoundedImageView ivItemIcon = null;
		LinearLayout loAlpha = null;
		TextView tvAlpha = null;
		ImageView ivSelected = null;
		TextView tvName = null;
		ImageView ivLevel = null;
		TextView tvParent = null;
	}

	/**
	 * Renders arrFilteredMemberItems of the enclosing activity and maps the fast-scroll index
	 * letters to list positions using each item's userEnName.
	 */
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Index 0 is '#' for names starting with a digit; indexes 1 to 26 are A to Z, so section
		 * numbers match these character positions.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private Context mContext;

		public IndexListAdapter(Context context) {
			mContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Guards against a position past the filtered list, which can shrink when
			// performFilter runs.
			if (position >= arrFilteredMemberItems.size()) {
				return convertView;
			}
			View v = convertView;
			ViewHolder viewHolder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_contacts, null);
				viewHolder = new ViewHolder();

				viewHolder.ivItemIcon = (RoundedImageView) v.findViewById(R.id.ivItemIcon);
				viewHolder.loAlpha = (LinearLayout) v.findViewById(R.id.loAlpha);
				viewHolder.tvAlpha = (TextView) v.findViewById(R.id.tvAlpha);
				viewHolder.ivSelected = (ImageView) v.findViewById(R.id.ivSelected);
				viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
				viewHolder.ivLevel = (ImageView) v.findViewById(R.id.ivLevel);
				viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);

				v.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			FriendItem item = arrFilteredMemberItems.get(position);

			if (item != null) {

				// In add-member mode the check icon reflects isCheck: 1 on, 2 disabled for
				// existing members, anything else off.
				if (call_type == TYPE_ADD_GROUP_MEMBER) {
					viewHolder.ivSelected.setVisibility(View.VISIBLE);
					if (item.isCheck == 1) {
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
					} else if (item.isCheck == 2) {
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_disable);
					} else {
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
					}
					// The click handler later changes the icon through this stored reference
					// instead of asking the adapter to redraw.
					item.ivCheck = viewHolder.ivSelected;
				} else if (call_type == TYPE_SELECT_ONE) {
					viewHolder.ivSelected.setVisibility(View.GONE);
				}

				viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);

				if (MyUtil.isValid(item.patName)) {
					viewHolder.tvParent.setVisibility(View.GONE);
					viewHolder.tvParent.setText("（推荐人：" + item.patName + "）");
				} else {
					viewHolder.tvParent.setVisibility(View.GONE);
				}

				// The recommender item is always placed first by performFilter and never gets a
				// letter header.
				if (item.isParent) {
					viewHolder.loAlpha.setVisibility(View.GONE);
					showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);

					viewHolder.ivLevel.setVisibility(View.GONE);
					viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
				} else {
					showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, true, (int) getResources().getDimension(R.dimen.memberIconSize), (int) getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon, optionsPortrait, 0);

					viewHolder.ivLevel.setVisibility(View.GONE);

					// Show first time alphabet
					if (position == 0) {
						viewHolder.loAlpha.setVisibility(View.VISIBLE);
						// userEnName is never empty, because cn2Spell gives "#" when nothing can
						// be spelled.
						viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
					} else {
						// A letter header is shown when the row starts a new initial: after the
						// recommender row, or when StringMatcher.match says the first letters
						// differ, e.g. "ALEX" then "BEN" shows "B" above BEN.
						FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
						if (prevItem.isParent) {
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						} else {
							String preName = prevItem.userEnName;
							String curName = item.userEnName;
							if (!StringMatcher.match(String.valueOf(preName.charAt(0)), String.valueOf(curName.charAt(0)))) {
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							} else {
								viewHolder.loAlpha.setVisibility(View.GONE);
							}
						}
					}

					// Only the recommender gets the grade 0 icon; every other contact gets grade
					// 1.
					if (patItem != null && patItem.userIdx == item.userIdx) {
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					} else {
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					}
				}
			}

			return v;
		}

		public int getCount() {
			return arrFilteredMemberItems.size();
		}

		public Object getItem(int position) {
			return arrFilteredMemberItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void free() {
			// Removing the list from itself empties the shared filtered list, so the adapter then
			// reports zero rows.
			arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
			mContext = null;
		}

		// This is used to evenly get all section headers from a bunch of
		// possible sections
		public Object[] getSections() {
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++)
				sections[i] = String.valueOf(mSections.charAt(i));
			return sections;
		}

		// This is called when a section header is pressed to get which position
		// in our list that section is supposed to point to
		public int getPositionForSection(int section) {
			// Searches from the pressed section back toward section 0 and returns the first item
			// whose initial matches; e.g. pressing "C" with no C names tries "B", then "A", then
			// digits, and falls back to 0.
			int count = getCount();
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					String name = arrFilteredMemberItems.get(j).userEnName;
					// Section 0 stands for '#', so it matches a name whose initial is any digit 0
					// to 9.
					if (i == 0) {
						// For numeric section
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))
								return j;
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(mSections.charAt(i))))
							return j;
					}
				}
			}
			return 0;
		}

		// Unused - needed to override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}

	IndexableListView lvList;
	IndexListAdapter adapter = null;

	EditText etKeyword;
	String key = "";

	/**
	 * Full sorted result from the server; arrFilteredMemberItems holds the subset currently shown.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();

	/**
	 * Comma-separated userIdx values built by onClick when the selection is confirmed.
	 */
	String selIdxs = "";

	/**
	 * Recommender entry, set only for group type 0 when the reply has patInfo; listed first and
	 * flagged isParent.
	 */
	FriendItem patItem = null;
	public static int TYPE_ADD_GROUP_MEMBER = 0;
	public static int TYPE_SELECT_ONE = 1;

	int call_type = TYPE_SELECT_ONE;

	ArrayList<GroupMemberItem> arrayAlreadyMember;
	/* 0代表好友的详细，1代表群消息架构的好友 */
	int m_nGroupType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_member);
		// The launch extra chooses which friend list is fetched; without it there is nothing to
		// load, so the screen closes at once.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		if (m_nGroupType == -1) {
			finish();
			return;
		}
		call_type = getIntent().getIntExtra("call_type", TYPE_SELECT_ONE);
		if (call_type == TYPE_ADD_GROUP_MEMBER) {
			// Existing group members are used only to lock their rows (isCheck 2); a missing extra
			// becomes an empty list so the later loops need no null check.
			arrayAlreadyMember = getIntent().getParcelableArrayListExtra("arrayAlreadyMember");
			if (arrayAlreadyMember == null) {
				arrayAlreadyMember = new ArrayList<GroupMemberItem>();
			}
		}
		// The views must exist before initListener attaches to them and before the task's result
		// is shown.
		initView();
		initListener();
		new TaskGetInfo().execute();
	}

	void initView() {
		// Add-member mode shows the current member count and a confirm button wired to onClick;
		// single-select mode hides that button.
		if (call_type == TYPE_ADD_GROUP_MEMBER) {
			((TextView) findViewById(R.id.tvTitle)).setText("群成员(" + arrayAlreadyMember.size() + ")");
			((TextView) findViewById(R.id.tvLeft)).setText("取消");
			((TextView) findViewById(R.id.tvRight)).setText("添加");

			((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);
		} else if (call_type == TYPE_SELECT_ONE) {
			((TextView) findViewById(R.id.tvTitle)).setText("通讯录");
			((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		}

		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

		waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
		waitingBox.bringToFront();
		waitingBox.setVisibility(View.GONE);

		etKeyword = (EditText) findViewById(R.id.etKeyword);
		lvList = (IndexableListView) findViewById(R.id.lvList);
	}

	void initListener() {
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
				if (pos >= 0 && pos < arrFilteredMemberItems.size()) {
					FriendItem item = arrFilteredMemberItems.get(pos);
					if (item != null) {
						if (call_type == TYPE_ADD_GROUP_MEMBER) {
							if (item.isCheck != 2) {
								// Toggles between 0 and 1; locked rows with 2 never reach here.
								item.isCheck = 1 - item.isCheck;
								if (item.isCheck == 1) {
									item.ivCheck.setImageResource(R.drawable.icon_check2_on);
								} else {
									item.ivCheck.setImageResource(R.drawable.icon_check2_off);
								}
							}
						} else if (call_type == TYPE_SELECT_ONE) {
							// Single-select mode returns the chosen contact's userIdx as text plus
							// userName and closes.
							Intent it = new Intent();
							it.putExtra("userIdx", new StringBuilder(String.valueOf(item.userIdx)).toString());
							it.putExtra("userName", item.userName);
							setResult(RESULT_OK, it);
							finish();
						}
					}
				}
			}
		});

		etKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke; the text is trimmed inside performFilter.
				performFilter(s);
			}

		});
	}

	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> m_paramList;
		boolean m_bIsFailed = false;
		String m_strRep = "";

		protected void onPreExecute() {
			// Runs on the UI thread, so the form parameters are built here before the background
			// request.
			showProgDlg(false);

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));

			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Type 1 and type 0 call different endpoints; any other type sends no request and
				// leaves the reply empty.
				if (m_nGroupType == 1) {
					m_strRep = Utils.postHttpSSL(mContext, "http://www.server.example:8080/YAChatManage/clientAPI/getMsgFriendList", m_paramList);
				} else if (m_nGroupType == 0) {
					m_strRep = Utils.postHttpSSL(mContext, "http://www.server.example:8080/YAChatManage/clientAPI/getFriendList", m_paramList);
				}
			} catch (Exception e) {
				// Network errors are flagged so onPostExecute shows a toast and closes the screen
				// instead of parsing.
				e.printStackTrace();
				m_bIsFailed = true;
				return null;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();

			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				finish();
			} else {
				try {
					arrMemberItems.clear();
					JSONObject jsonParam;
					JSONArray jsonArr;
					jsonParam = JSON.parseObject(m_strRep);
					// Only "1" is success; the list key depends on the group type, "friendList"
					// for 0 and "list" for 1.
					if (jsonParam.getString("result").equals("1")) {
						jsonArr = null;
						if (m_nGroupType == 0) {
							jsonArr = (JSONArray) jsonParam.get("friendList");
						} else if (m_nGroupType == 1) {
							jsonArr = (JSONArray) jsonParam.get("list");
						}

						if (jsonArr != null) {

							for (int i = 0; i < jsonArr.size(); i++) {
								JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
								FriendItem item = new FriendItem();
								item.setPropertys(jsMyItemObj);
								// The spelled name drives sorting and the letter headers, using
								// title when valid and userName otherwise.
								item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);
								arrMemberItems.add(item);
							}
						}

						if (m_nGroupType == 0) {
							JSONObject patInfo = jsonParam.getJSONObject("patInfo");
							if (patInfo != null) {
								patItem = new FriendItem();
								patItem.setPropertys(patInfo);
								patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName);
								patItem.isParent = true;
							}
						}

						// Marks every fetched contact, and the recommender, who is already in the
						// group as locked (isCheck 2).
						if (call_type == TYPE_ADD_GROUP_MEMBER) {
							boolean isFound;
							for (int i = 0; i < arrMemberItems.size(); i++) {
								isFound = false;
								for (int j = 0; j < arrayAlreadyMember.size(); j++) {
									if (arrMemberItems.get(i).userIdx == arrayAlreadyMember.get(j).userIdx) {
										isFound = true;
										break;
									}
								}
								if (isFound) {
									arrMemberItems.get(i).isCheck = 2;
								}
							}

							if (patItem != null && patItem.userIdx != 0) {
								isFound = false;
								for (int j = 0; j < arrayAlreadyMember.size(); j++) {
									if (patItem.userIdx == arrayAlreadyMember.get(j).userIdx) {
										isFound = true;
										break;
									}
								}
								if (isFound) {
									patItem.isCheck = 2;
								}
							}
						}
					} else if (jsonParam.getString("result").equals("-1")) {
						// The codes -103, -102 and -104 also log the user out after the toast;
						// other unknown codes fall through silently.
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if (jsonParam.getString("result").equals("-103")) {
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-102")) {
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if (jsonParam.getString("result").equals("-104")) {
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}

				// Reached after success, error codes or a parse exception alike, so the list
				// always shows whatever was parsed.
				initFriendArray();
			}
		}
	}

	void initFriendArray() {
		// The adapter must be attached before performFilter, which calls notifyDataSetChanged on
		// it.
		adapter = new IndexListAdapter(this);
		lvList.setAdapter(adapter);
		// Sorting before filtering keeps the filtered list in pinyin order, which the letter
		// headers rely on.
		sortArrayByPinyin(arrMemberItems);

		hideWaitingView();

		performFilter("");
	}

	/**
	 * Builds an uppercase spelling of a name: characters above 128 become the first pinyin reading
	 * without tone, others are kept as they are, and characters with no reading are dropped; e.g.
	 * "tom2" gives "TOM2".
	 */
	String cn2Spell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] sss = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					if (sss != null && sss.length > 0)
						pybf.append(sss[0]);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		// An empty result becomes "#", so callers can always read charAt(0).
		if (pybf.length() == 0)
			pybf.append('#');
		return pybf.toString().toUpperCase();
	}

	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();

		key = s.toString().trim();
		// The recommender is tested first so it stays at the top; an empty key keeps every item,
		// and matching is a case-sensitive substring test on title or userName.
		if (patItem != null && (key.length() == 0 || patItem.title.contains(key) || patItem.userName.contains(key))) {
			arrFilteredMemberItems.add(patItem);
		}

		for (int i = 0; i < arrMemberItems.size(); i++) {
			if (key.length() == 0 || arrMemberItems.get(i).title.contains(key) || arrMemberItems.get(i).userName.contains(key)) {
				arrFilteredMemberItems.add(arrMemberItems.get(i));
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sorts in place with the default-locale Collator on the uppercase spellings made by cn2Spell.
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems) {
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(FriendItem object1, FriendItem object2) {
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};
		Collections.sort(arrItems, myComparator);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// Collects checked ids, recommender first, e.g. recommender 5 plus members 7 and 9 checked
		// give "5,7,9"; locked rows (isCheck 2) are skipped.
		case R.id.loOption: {
			selIdxs = "";
			if (patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1) {
				selIdxs = new StringBuilder(String.valueOf(patItem.userIdx)).toString();
			}
			for (int i = 0; i < arrMemberItems.size(); i++) {
				if (arrMemberItems.get(i).isCheck == 1) {
					if (selIdxs.equals("")) {
						selIdxs = new StringBuilder(String.valueOf(arrMemberItems.get(i).userIdx)).toString();
					} else {
						selIdxs = new StringBuilder(String.valueOf(selIdxs)).append(",").append(arrMemberItems.get(i).userIdx).toString();
					}
				}
			}

			// With nothing chosen, a toast is shown and the screen stays open.
			if (MyUtil.isEmpty(selIdxs)) {
				Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
				break;
			}

			Intent it = new Intent();
			it.putExtra("selIdxs", selIdxs);
			setResult(RESULT_OK, it);
			finish();
			break;
		}
		}
	}
}
