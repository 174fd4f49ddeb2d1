/*
 * Shows a searchable, letter-indexed contact list where the user ticks members and names a new
 * group chat. onCreate reads the group type from the launching intent, then TaskGetInfo fetches
 * either the friend list (type 0) or the message-friend list (type 1), with an optional separate
 * patInfo entry, and turns each entry into a FriendItem with a pinyin sort key. The loaded list is
 * sorted, filtered by the search box into arrFilteredMemberItems and shown through
 * IndexListAdapter, while check marks live on the FriendItem objects themselves. The confirm
 * button collects the checked ids, asks for a group name and runs TaskMakeGroup; on success a
 * local news record is written, a redraw broadcast is sent and the chat screen opens.
 */
package com.elvorio.sqms.qun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.chattingActivity;
import com.elvorio.sqms.items.FriendItem;
import com.elvorio.sqms.items.NewsItem;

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
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.sort.IndexableListView;
import org.selrivo.sort.StringMatcher;

/**
 * Handles its own back and confirm buttons in onClick, since initView registers this activity as
 * their click listener.
 */
public class CreateGroupActivity extends MyBaseActivity2 {
	
	IndexableListView lvList;
	
	/**
	 * Created only once the friend list has loaded; performFilter calls notifyDataSetChanged on
	 * it, so filtering relies on this having been set.
	 */
	IndexListAdapter adapter = null;
	/**
	 * Trimmed search text from the last performFilter call; an empty value matches every item.
	 */
	String key = "";
	EditText etKeyword;
	
	/**
	 * Comma-separated userIdx values of the checked people, rebuilt on each confirm press and sent
	 * as idxList.
	 */
	String selIdxs = "";
	
	/**
	 * Selects which list endpoint and which group-creation endpoint are used; the intent value -1
	 * (missing extra) closes the screen at once.
	 */
	int m_nGroupType = 0;
	
	
	/**
	 * Full pinyin-sorted list from the server; the selection is read from here, so checked items
	 * hidden by the current filter are still included.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * What the adapter shows: the current filter applied to patItem followed by arrMemberItems, in
	 * that order.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	/**
	 * Entry built from patInfo and kept apart from arrMemberItems so sorting never moves it; when
	 * it passes the filter it is always the first row.
	 */
	FriendItem patItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		
		// Without the extra the default -1 comes back, and finish() skips all setup so no request
		// is sent.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		if(m_nGroupType == -1){
			finish();
		}
		else{
			initView();		
			initListener();
			new TaskGetInfo().execute();			
		}	
	}
	
	@Override
	protected void onPause() {
		// Hides the soft keyboard opened for the search box whenever the screen leaves the
		// foreground.
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}
	
	/**
	 * Sets header texts and wires both header buttons to onClick; must run before initListener,
	 * which uses etKeyword and lvList.
	 */
	void initView(){
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_chuangjian_qunliao));
		((TextView)findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
		((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_queren));
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		
		etKeyword = (EditText)findViewById(R.id.etKeyword);
		lvList = (IndexableListView)findViewById(R.id.lvList);		
	}
	
	/**
	 * Loads the contact list in the background; both the endpoint and the JSON key holding the
	 * array depend on m_nGroupType.
	 */
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		List<NameValuePair> m_paramList;

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {			
			// Parameters are built here on the UI thread from the global user token and secure
			// preferences; doInBackground only sends them.
			showProgDlg(false);
			
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId",
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A type other than 0 or 1 sends nothing and leaves m_strRep empty.
				if(m_nGroupType == 1){
					m_strRep = Utils.postHttpSSL(mContext,
							"http://www.chat-server.example:8080/YAChatManage/clientAPI/getMsgFriendList", m_paramList);					
				}
				else if(m_nGroupType == 0){
					m_strRep = Utils.postHttpSSL(mContext,
							"http://www.chat-server.example:8080/YAChatManage/clientAPI/getFriendList", m_paramList);						
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only exceptions from the request set this flag; a reply carrying an error code
				// is handled in onPostExecute instead.
				m_bIsFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			
			hideProgDlg();

			if (m_bIsFailed) {
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				// A network failure closes the screen, since there is nothing to choose from.
				finish();
			} else {
				try {
					// Cleared before parsing, so an error reply leaves an empty list rather than
					// stale entries.
					arrMemberItems.clear();
										
					JSONObject jsonParam = JSON.parseObject(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
						
						JSONArray jsonArr = null;
						if(m_nGroupType == 0){
							jsonArr = (JSONArray) jsonParam.get("friendList");
						}
						else if(m_nGroupType == 1){
							jsonArr = (JSONArray) jsonParam.get("list");
						}
						for(int i = 0 ; i  < jsonArr.size() ; i ++){
							JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
							FriendItem item = new FriendItem();
							item.setPropertys(jsMyItemObj);
							// The sort key comes from title when MyUtil.isValid accepts it, else
							// from userName; a title of "Li" yields "LI".
							item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);							
							arrMemberItems.add(item);
						}
						if(jsonParam.containsKey("patInfo")){
							JSONObject patInfo = jsonParam.getJSONObject("patInfo");
							if(patInfo != null){
								patItem = new FriendItem();
								patItem.setPropertys(patInfo);
								patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName);
								// isParent keeps this entry out of the letter-header logic in
								// getView and forces a header on the row after it.
								patItem.isParent = true;
							}
						}
						
					} else {
						// Each known error code shows its own message; -103, -102 and -104 also
						// log the user out through MyUtil.processLogout, while unknown codes show
						// nothing.
						if (jsonParam.getString("result").equals("-1")) {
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
					}
				} catch (Exception e) {
					// A malformed reply, a missing result key or a missing array ends here with a
					// generic message; the list below is still built from whatever was added.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
				
				// Runs on every outcome except a network failure, so the adapter is attached even
				// when the list is empty.
				initFriendArray();
			}
		}
	}
	
	/**
	 * Attaches the adapter before filling arrFilteredMemberItems, then sorts the full list and
	 * shows it unfiltered through an empty key.
	 */
	void initFriendArray(){
		
		adapter = new IndexListAdapter(this);
		lvList.setAdapter(adapter);
		
		sortArrayByPinyin(arrMemberItems);
		performFilter("");
	}
	
	void initListener(){
		// Fast scroll relies on the adapter's SectionIndexer methods to jump between letter
		// sections.
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long arg3) {
				// pos is used directly as an index into arrFilteredMemberItems, the list the
				// adapter shows.
				if (pos >= 0 && pos < arrFilteredMemberItems.size()) {
					FriendItem item = arrFilteredMemberItems.get(pos);
					if (item != null) {									
						// isCheck flips between 0 and 1 (1 - 0 = 1, 1 - 1 = 0); the value stays on
						// the item, so it survives refiltering.
						item.isCheck = 1 - item.isCheck;
						if(item.isCheck == 1){
							// ivCheck is the image view getView last bound to this item, which
							// lets the row update without a full redraw.
							item.ivCheck.setImageResource(R.drawable.icon_check2_on);
						}
						else{
							item.ivCheck.setImageResource(R.drawable.icon_check2_off);
						}
					}
				}			
			}
		});
		
		etKeyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// Filters on every keystroke using the current text rather than waiting for
				// afterTextChanged.
				performFilter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}
	
	// Converts Chinese characters to upper-case pinyin, used as the sort key.
	String cn2Spell(String chinese) {
		// Collects one reading per character; a null argument throws at toCharArray.
		String pinyinName = "";
		char[] nameChar = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < nameChar.length; i++) {
			// Characters above 128 are looked up as Chinese, while ASCII letters and digits are
			// copied as they are. Only the first reading of a character with several is kept, and
			// characters with no reading are dropped.
			if (nameChar[i] > 128) {
				try {
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(
							nameChar[i], defaultFormat);
					if (pinyins != null && pinyins.length > 0) {
						pinyinName += pinyins[0];
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pinyinName += nameChar[i];
			}
		}
		
		// When nothing was collected, such as an empty name or one made only of characters without
		// a reading, "#" is returned so charAt(0) in getView and the section index always has a
		// character.
		return pinyinName.length() > 0 ? pinyinName.toUpperCase() : "#";
	}
	
	
	/**
	 * Rebuilds the visible list with String.contains on title and userName, so matching is case
	 * sensitive and ignores the pinyin key; an empty key keeps everything.
	 */
	void performFilter(CharSequence s){
		arrFilteredMemberItems.clear();
		
		this.key = s.toString().trim();
		
		if(patItem != null){
			// patItem is tested first so that, when it matches, it comes before every member row.
			if(this.key.length() == 0 || patItem.title.contains(this.key) || patItem.userName.contains(this.key)){
				arrFilteredMemberItems.add(patItem);
			}		
		}
		
		for(int i = 0 ; i < arrMemberItems.size(); i++){
			if(this.key.length() == 0 || arrMemberItems.get(i).title.contains(this.key) || arrMemberItems.get(i).userName.contains(this.key)){
				arrFilteredMemberItems.add(arrMemberItems.get(i));
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Sorts in place by userEnName with a Collator for the default locale; patItem is not in this
	 * list and keeps its place at the top.
	 */
	void sortArrayByPinyin(ArrayList<FriendItem> arrItems){
		Comparator<FriendItem> myComparator = new Comparator<FriendItem>() {
			private final Collator collator = Collator.getInstance();

			public int compare(FriendItem object1, FriendItem object2) {
				return collator.compare(object1.userEnName, object2.userEnName);
			}
		};
		Collections.sort(arrItems, myComparator);
	}
	
	/**
	 * Creates the group on the server from selIdxs and groupName; both must be set before execute
	 * because onPreExecute reads them.
	 */
	private class TaskMakeGroup extends AsyncTask<Void, Void, Void> {
		boolean m_bIsFailed = false;
		String m_strRep = "";
		List<NameValuePair> m_paramList;

		@Override
		protected void onPreExecute() {
			showProgDlg(false);

			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken",
					myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId",
					MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("groupName",
					groupName));
			m_paramList.add(new BasicNameValuePair("idxList",
					selIdxs));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Type 0 uses makeGroup and type 1 makeMsgGroup, pairing each with the list that
				// type loaded.
				if(m_nGroupType == 0){
					m_strRep = Utils.postHttpSSL(mContext,
							"http://www.chat-server.example:8080/YAChatManage/clientAPI/makeGroup", m_paramList);					
				}
				else if(m_nGroupType == 1){
					m_strRep = Utils.postHttpSSL(mContext,
							"http://www.chat-server.example:8080/YAChatManage/clientAPI/makeMsgGroup", m_paramList);					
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
			hideProgDlg();

			if (m_bIsFailed) {
				// Unlike loading, a failure here keeps the screen open so the user can try again.
				shortToast(mContext, getResources().getString(R.string.result_error_network));
			} else {
				try {
					JSONObject jsonParam = (JSONObject) JSONObject
							.parse(m_strRep);
					if (jsonParam.getString("result").equals("1")) {
																		
						// The server's id for the new group becomes the chat target of the local
						// record.
						long groupIdx = jsonParam.getLongValue("groupIdx");
						
						// Local news entry that makes the new group appear in the message list and
						// is handed to the chat screen; chatType records which kind of group was
						// made.
						NewsItem newsItem = new NewsItem();
							newsItem.isGroup = 1;
							newsItem.userIdx = myglobal.user.getUserIdx();
							newsItem.targetIdx = groupIdx;
							newsItem.fileType = 0;
							newsItem.name = groupName;
							newsItem.content = "创建聊天";
							newsItem.extra = "";
							
							newsItem.msgDate = String.valueOf(MyUtil.getNowTimestamp());
							newsItem.chatType = m_nGroupType;
						// Saved before the broadcast, so listeners redrawing message counts
						// already see the new entry.
						DBUtil.addNews(mContext, newsItem, 0);
						
						Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
						mContext.sendBroadcast(it);
						
						Intent it1 = new Intent(mContext, chattingActivity.class);
						it1.putExtra("sel_item", newsItem);
						startActivity(it1);
						finish();
						
					} else {
						// -3 has its own message ahead of the shared codes; the account codes
						// again log the user out.
						if (jsonParam.getString("result").equals("-3")) {
							shortToast(mContext, getResources().getString(R.string.msg_chaoguole_zuiduorenshu));
						} else if (jsonParam.getString("result").equals("-1")) {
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
					}
				} catch (Exception e) {
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serves arrFilteredMemberItems to the list and maps the 27 index letters to rows for fast
	 * scrolling.
	 */
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Section 0 is "#", which covers keys starting with a digit; sections 1 to 26 are A to Z.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		private Context mContext;

		public IndexListAdapter(Context context) {
			mContext = context;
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

		public View getView(int position, View convertView, ViewGroup parent) {

			// Positions past the end return the recycled view untouched.
			if (position < arrFilteredMemberItems.size()) {
				View v = convertView;
				ViewHolder viewHolder = null;
				// Rows are inflated once and reuse their ViewHolder through the view tag
				// afterwards.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
					
					if(item.isCheck == 1){
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
					}
					else{
						viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
					}
					// Stores this row's check image on the item so a click can update it directly.
					item.ivCheck = viewHolder.ivSelected;
					
					// Shows title when valid, else userName, the same choice cn2Spell used for the
					// sort key.
					viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);
					
					
					
					if (MyUtil.isValid(item.patName)) {
						viewHolder.tvParent.setVisibility(View.GONE);
						viewHolder.tvParent.setText("（"+getString(R.string.label_tuijianren)+"："+item.patName+"）");
					} else {
						viewHolder.tvParent.setVisibility(View.GONE);
					}
					
					// The patInfo entry never gets a letter header.
					if (item.isParent) {
						viewHolder.loAlpha.setVisibility(View.GONE);						
						
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0,
								true, (int) getResources().getDimension(
										R.dimen.memberIconSize), (int) getResources()
										.getDimension(R.dimen.memberIconSize)),
										viewHolder.ivItemIcon, optionsPortrait, 0);
						
						viewHolder.ivLevel.setVisibility(View.GONE);
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					} else {						
						
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0,
								true, (int) getResources().getDimension(
										R.dimen.memberIconSize), (int) getResources()
										.getDimension(R.dimen.memberIconSize)),
										viewHolder.ivItemIcon, optionsPortrait, 0);
						
						
						viewHolder.ivLevel.setVisibility(View.GONE);
						// Show the letter header when the first letter changes from the previous row
						if (position == 0) {
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						} else {
							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							String preName = "";
							if (prevItem.isParent) {
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							} else {
								preName = prevItem.userEnName;
								String curName = item.userEnName;
								if(!StringMatcher.match(String.valueOf(preName.charAt(0)),String.valueOf(curName.charAt(0)))) {
									viewHolder.loAlpha.setVisibility(View.VISIBLE);
									viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
								} else {
									viewHolder.loAlpha.setVisibility(View.GONE);
								}
							}
						}
						
						// The level image is grade_0 when this member shares patItem's userIdx,
						// grade_1 otherwise.
						if(patItem != null){
							if(patItem.userIdx == item.userIdx){
								viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);	
							}
							else{
								viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);								
							}
						}
						else{
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);	
						}
						
					}
				}				
				return v;
			}
			return convertView;
		}
		
		/**
		 * Empties the visible list and drops the context reference.
		 */
		public void free()
    	{
            arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
            mContext = null;
    	}
		

		/**
		 * Searches from the requested section backwards: asking for C (section 3) with no C keys
		 * tries B, then A, then section 0, which looks for a key starting with any digit 0 to 9.
		 * Returns 0 when nothing matches.
		 */
		public int getPositionForSection(int section) {
			String name;
			int count = getCount();
			for (int i = section; i >= 0; i--) {
				for (int j = 0; j < count; j++) {
					name = arrFilteredMemberItems.get(j).userEnName;
					if (i == 0) {
						for (int k = 0; k <= 9; k++) {
							if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k))) {
								return j;
							}
						}
					} else {
						if (StringMatcher.match(String.valueOf(name.charAt(0)),String.valueOf(mSections.charAt(i)))) { 
							return j;
						}
					}
				}
			}
			return 0;
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		public Object[] getSections() {
			// Builds one single-letter string per character of mSections, 27 in all.
			String[] sections = new String[mSections.length()];
			for (int i = 0; i < mSections.length(); i++) {
				sections[i] = String.valueOf(mSections.charAt(i));
			}
			return sections;
		}
	}
	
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
	 * Name typed in the dialog; assigned just before TaskMakeGroup runs.
	 */
	String groupName;
	
	@Override
	public void onClick(View v) {	
		switch(v.getId()){
			case R.id.btnBack: {
				finish();
				break;
			}
			case R.id.loOption:{
				// Rebuilt from scratch on each press so earlier selections do not linger.
				selIdxs = "";
				
				// patItem counts only with a nonzero userIdx and a tick, and always comes first;
				// patItem 7 ticked plus members 3 and 9 ticked give "7,3,9".
				if(patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1){
					selIdxs = patItem.userIdx+"";
				}
				
				// Walks the full list rather than the filtered one, so ticks on rows hidden by the
				// search still count.
				for(int i = 0 ; i < arrMemberItems.size(); i++){
					if(arrMemberItems.get(i).isCheck == 1){
						if(selIdxs.equals("")){
							selIdxs = arrMemberItems.get(i).userIdx+"";
						}
						else{
							selIdxs += "," + arrMemberItems.get(i).userIdx;
						}						
					}
				}
				if(MyUtil.isEmpty(selIdxs)){
					Toast.makeText(mContext, getString(R.string.msg_qingxuanze_tuikaungyuan), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The name dialog appears only when getThread_flag returns false.
				if (!getThread_flag()) {
					LayoutInflater li = LayoutInflater.from(mContext);
					View promptsView = li.inflate(R.layout.prompt, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

					alertDialogBuilder.setTitle(getString(R.string.label_chuangjian_qunliao));

					alertDialogBuilder.setView(promptsView);
					
					TextView tvTitle = (TextView)promptsView.findViewById(R.id.tvTitle);
					tvTitle.setText(getString(R.string.label_qingshuru_qunmingcheng));
					tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
					final EditText userInput = (EditText)promptsView.findViewById(R.id.etValue);
					userInput.setText("");
					
					alertDialogBuilder
							.setCancelable(false)
							.setNegativeButton(getString(R.string.label_quxiao),
									  new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog,int id) {
								    	// Both buttons report their close decision through
								    	// MyUtil.setDialogCloseState before any cancel.
								    	MyUtil.setDialogCloseState(dialog, true);
								    	dialog.cancel();
								    }
								  })
							.setPositiveButton(getString(R.string.label_queren),new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog,int id) {
										  
								    	boolean isClose = false;
								    	// A blank or whitespace-only name shows a prompt and
								    	// passes false, and the dialog is not cancelled.
								    	if(userInput.getText().toString().trim().length() < 1){
								    		Toast.makeText(mContext, getString(R.string.label_qingshuru_qunmingcheng), Toast.LENGTH_SHORT).show();
								    		isClose = false;
								    	}
								    	else{
								    		// groupName is assigned before execute because
								    		// TaskMakeGroup reads it in onPreExecute.
								    		groupName = userInput.getText().toString().trim();
								    		new TaskMakeGroup().execute();
								    		isClose = true;								    		
								    	}
								    	
								    	MyUtil.setDialogCloseState(dialog, isClose);
								    	if(isClose){
								    		dialog.cancel();
								    	}
								    }
								  });
		
					AlertDialog alertDialog = alertDialogBuilder.create();
	
					alertDialog.show();
				}

				break;
			}
		}
	}

}
