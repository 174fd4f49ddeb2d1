/*
 * Shows a searchable, alphabetically indexed list of contacts loaded from the server, and lets the
 * user either pick one contact or tick several to add to a group. onCreate reads the mode from the
 * intent, sets up the views and starts TaskGetInfo. When the task finishes, it fills
 * arrMemberItems and the optional patItem, then calls initFriendArray to sort, create the adapter
 * and run an empty filter. performFilter rebuilds arrFilteredMemberItems, which is the only list
 * the adapter, the click handler and the section index read. The result goes back through
 * setResult, either as one userIdx/userName pair or as a comma-separated id string.
 */
package com.elvorio.sqms.qun;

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
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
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

public class SelectMemberActivity extends MyBaseActivity2 {
	
	/**
	 * Its fast-scroll index comes from IndexListAdapter's SectionIndexer methods.
	 */
	IndexableListView lvList;	
	IndexListAdapter adapter = null;
	EditText etKeyword;
	String key = "";
	/**
	 * Every contact returned by the server, sorted by userEnName; patItem is kept apart from it.
	 */
	ArrayList<FriendItem> arrMemberItems = new ArrayList<FriendItem>();
	/**
	 * The rows currently shown: patItem first if it matches, then the members that match the
	 * keyword, in sorted order.
	 */
	ArrayList<FriendItem> arrFilteredMemberItems = new ArrayList<FriendItem>();
	/**
	 * Set only in TYPE_ADD_GROUP_MEMBER mode; members whose userIdx appears here get isCheck 2 and
	 * cannot be toggled.
	 */
	ArrayList<GroupMemberItem> arrayAlreadyMember;
	String selIdxs = "";
	/**
	 * Built only from the patInfo object when m_nGroupType is 0; marked isParent, and never sorted
	 * or stored in arrMemberItems.
	 */
	FriendItem patItem = null;
	
	/**
	 * Picks the request and the JSON key in TaskGetInfo: 0 reads friendList and patInfo, 1 reads
	 * list, and the default of -1 sends no request.
	 */
	int m_nGroupType = 0;
	
	public static int TYPE_ADD_GROUP_MEMBER = 0;
	public static int TYPE_SELECT_ONE = 1;
	
	int m_nCallType = TYPE_SELECT_ONE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_member);
		
		// The extra keys must match what the calling activity puts in its intent.
		m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE", -1);
		m_nCallType = getIntent().getIntExtra("IT_KEY_TYPE", TYPE_SELECT_ONE);
		if(m_nCallType == TYPE_ADD_GROUP_MEMBER) {
			arrayAlreadyMember = getIntent().getParcelableArrayListExtra("IT_KEY_ARRAY");
			// A missing extra becomes an empty list, so initView's size() and the membership
			// checks in TaskGetInfo never see null.
			if(arrayAlreadyMember == null)
				arrayAlreadyMember = new ArrayList<GroupMemberItem>();
		}		
		
		initView();
		initListener();
		
		new TaskGetInfo().execute();
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard before the activity leaves the foreground, so it does not stay open
		// over the next screen.
		Utils.hideKeyboard(mContext, etKeyword);
		super.onPause();
	}
	
	void initView() {
		// In add mode the title shows how many members the group already has, and the loOption
		// button sends the selection back; in single-pick mode that button is hidden.
		if(m_nCallType == TYPE_ADD_GROUP_MEMBER) {
			((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.label_qunchengyuan) + "(" + arrayAlreadyMember.size() + ")");
			((TextView)findViewById(R.id.tvLeft)).setText(getString(R.string.label_quxiao));
			((TextView)findViewById(R.id.tvRight)).setText(getString(R.string.label_tianjia));
			((RelativeLayout)findViewById(R.id.loOption)).setOnClickListener(this);
		} else if(m_nCallType == TYPE_SELECT_ONE) {
			((TextView)findViewById(R.id.tvTitle)).setText("通讯录");
			((RelativeLayout)findViewById(R.id.loOption)).setVisibility(View.INVISIBLE);
		}
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
		etKeyword = (EditText)findViewById(R.id.etKeyword);
		lvList = (IndexableListView)findViewById(R.id.lvList);
	}
	
	void initListener() {		
		lvList.setFastScrollEnabled(true);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Guards against positions outside the filtered list, because positions are
				// indices into arrFilteredMemberItems and not into arrMemberItems.
				if(pos < 0 || pos >= arrFilteredMemberItems.size())
					return;
				
				
				FriendItem item = arrFilteredMemberItems.get(pos);
				if(item != null) {
					if(m_nCallType == TYPE_ADD_GROUP_MEMBER) {
						// isCheck 2 marks an existing member and is locked. 1 - isCheck flips 0 to
						// 1 and 1 to 0. The icon is changed through the ivCheck view that getView
						// last bound to this item, so the row updates without rebuilding the
						// adapter.
						if(item.isCheck != 2) {
							item.isCheck = 1 - item.isCheck;
							if(item.isCheck == 1)
								item.ivCheck.setImageResource(R.drawable.icon_check2_on);
							else
								item.ivCheck.setImageResource(R.drawable.icon_check2_off);
						}
					} else if(m_nCallType == TYPE_SELECT_ONE) {
						Intent it = new Intent();
						// userIdx is sent as a String extra, so the caller has to read it with
						// getStringExtra.
						it.putExtra("userIdx", item.userIdx + "");
						it.putExtra("userName", item.userName);
						setResult(RESULT_OK, it);
						finish();
					}
				}
			}
		});
		
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters again on every keystroke; a selection made earlier stays on the item
				// objects even while the filter hides them.
				performFilter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	void initFriendArray() {
		// A new adapter is created on each load; it reads the activity's lists directly and has no
		// copy of its own.
		adapter = new IndexListAdapter(this);
		lvList.setAdapter(adapter);
		
		// Sorting has to finish before performFilter, because the filter keeps the source order
		// and getView's letter headers expect neighbours that share a first letter to sit
		// together.
		sortArrayByPinyin(arrMemberItems);
		
		hideWaitingView();
		
		// An empty key matches every item, so this shows patItem and then the whole sorted list.
		performFilter("");
	}
	
	/**
	 * Builds the sort and index key. Characters above 128 are replaced by their first lowercase
	 * pinyin reading without tone, other characters are kept as they are, and the result is
	 * upper-cased; for example "Tom2" becomes "TOM2". Characters with no pinyin are dropped, and
	 * if nothing is left it returns "#", so the result is never empty and charAt(0) in the adapter
	 * always has a character to read.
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
					// Only the first reading is used, so a character with several readings always
					// sorts by the first one the library returns.
					if (sss != null && sss.length > 0) {
						pybf.append(sss[0]);				
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		return pybf.length() > 0 ? pybf.toString().toUpperCase() : "#";
	}
	
	/**
	 * Requires the adapter, because it ends with notifyDataSetChanged; initFriendArray creates the
	 * adapter before its first call.
	 */
	void performFilter(CharSequence s) {
		arrFilteredMemberItems.clear();
			
		key = s.toString().trim();
		
		// Matching is a plain case-sensitive substring test on title or userName, not on the
		// pinyin key.
		if(patItem != null && (key.length() == 0 
				|| patItem.title.contains(key) || patItem.userName.contains(key))) {
			arrFilteredMemberItems.add(patItem);
		}
		
		for (int i = 0; i < arrMemberItems.size(); i++) {
			if(key.length() == 0 
					|| arrMemberItems.get(i).title.contains(key) 
					|| arrMemberItems.get(i).userName.contains(key))
				arrFilteredMemberItems.add(arrMemberItems.get(i));
		}

		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Orders items with the default-locale Collator on userEnName, the upper-case pinyin key, so
	 * contacts written in Chinese and in Latin letters sort together by sound.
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
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			// Gathers ids from the full arrMemberItems and patItem, not the filtered view, so
			// ticks hidden by the current keyword still count. For example, patItem 5 ticked and
			// members 7 and 9 ticked give "5,7,9".
			selIdxs = "";
			if(patItem != null && patItem.userIdx != 0 && patItem.isCheck == 1)
				selIdxs = patItem.userIdx + "";
			
			for(int i=0; i<arrMemberItems.size(); i++) {
				if(arrMemberItems.get(i).isCheck == 1) {
					if(selIdxs.equals(""))
						selIdxs = arrMemberItems.get(i).userIdx + "";
					else
						selIdxs += "," + arrMemberItems.get(i).userIdx;
				}
			}
			// With nothing ticked the activity stays open and only shows a toast; locked members
			// (isCheck 2) never count.
			if(MyUtil.isEmpty(selIdxs)) {
				Toast.makeText(mContext, "请选择推广员！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			Intent it = new Intent();
			it.putExtra("IT_KEY_1", selIdxs);
			setResult(RESULT_OK, it);
			
			finish();
			break;
		}
	}
	
	/**
	 * Reads arrFilteredMemberItems and the mode fields of the activity directly, so it must be
	 * notified whenever performFilter rebuilds that list.
	 */
	public class IndexListAdapter extends BaseAdapter implements SectionIndexer {  
        
        /**
         * Index 0 is "#" for keys that start with a digit, and indices 1 to 26 are the letters A
         * to Z; getSections and getPositionForSection both depend on this order.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";   
        private Context mContext;   
           
        public IndexListAdapter(Context context) {  
            mContext = context;  
        }  
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            if(position < arrFilteredMemberItems.size()){
            	View v = convertView;
            	FriendItem item;
            	ViewHolder viewHolder;
            	
				// Inflates a row and caches its child views in a ViewHolder tag the first time; a
				// recycled convertView reuses the cached holder.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.list_item_contacts, null);
            		
					viewHolder = new ViewHolder();
					viewHolder.ivItemIcon = (RoundedImageView)v.findViewById(R.id.ivItemIcon);
					viewHolder.loAlpha = (LinearLayout)v.findViewById(R.id.loAlpha);
					viewHolder.tvAlpha = (TextView)v.findViewById(R.id.tvAlpha);
					viewHolder.ivSelected = (ImageView)v.findViewById(R.id.ivSelected);
					viewHolder.tvName = (TextView)v.findViewById(R.id.tvName);
					viewHolder.ivLevel = (ImageView)v.findViewById(R.id.ivLevel);
					viewHolder.tvParent = (TextView)v.findViewById(R.id.tvParent);
					
					v.setTag(viewHolder);
				} else {
					viewHolder =  (ViewHolder) v.getTag();
				}
				
				item = arrFilteredMemberItems.get(position);
	             		
				if(item != null) {
					if(m_nCallType == TYPE_ADD_GROUP_MEMBER) {
						viewHolder.ivSelected.setVisibility(View.VISIBLE);
						if(item.isCheck == 1)
							viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_on);
						else if(item.isCheck == 2)
							viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_disable);
						else
							viewHolder.ivSelected.setImageResource(R.drawable.icon_check2_off);
						// Ties the item to this row's check icon so onItemClick can change it in
						// place; this link is renewed every time the row is bound.
						item.ivCheck = viewHolder.ivSelected;
					} else if(m_nCallType == TYPE_SELECT_ONE) {
						viewHolder.ivSelected.setVisibility(View.GONE);
					}
					
					// Shows title when MyUtil.isValid accepts it, and otherwise falls back to
					// userName, the same choice used when userEnName was built.
					viewHolder.tvName.setText(MyUtil.isValid(item.title) ? item.title : item.userName);
					
					
					if(MyUtil.isValid(item.patName)) {
						viewHolder.tvParent.setVisibility(View.GONE);
						viewHolder.tvParent.setText("（推荐人：" + item.patName + "）");
					} else {
						viewHolder.tvParent.setVisibility(View.GONE);
					}
					
					
					if(item.isParent) {
						viewHolder.loAlpha.setVisibility(View.GONE);
						
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, false, 
								(int)getResources().getDimension(R.dimen.memberIconSize), 
								(int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon,
								optionsPortrait, 0);
						
						viewHolder.ivLevel.setVisibility(View.GONE);
						viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
					} else {
						showImageByLoader(MyHttpConnection.getPortraitURL(item.userIdx, 0, false, 
								(int)getResources().getDimension(R.dimen.memberIconSize), 
								(int)getResources().getDimension(R.dimen.memberIconSize)), viewHolder.ivItemIcon,
								optionsPortrait, 0);
						
						viewHolder.ivLevel.setVisibility(View.GONE);
						
						//根据pifyin的首字母是否相同；
						if(position == 0) {//第一个项显示
							viewHolder.loAlpha.setVisibility(View.VISIBLE);
							viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
						} else {//判断当前的与前一个不同则显示字母否则隐藏字母
							FriendItem prevItem = arrFilteredMemberItems.get(position - 1);
							if(prevItem.isParent) {
								viewHolder.loAlpha.setVisibility(View.VISIBLE);
								viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
							} else {
								String preName = prevItem.userEnName;
								String curName = item.userEnName;
								//看看转换拼音后的不同
								if(!StringMatcher.match(String.valueOf(preName.charAt(0)), 
										String.valueOf(curName.charAt(0)))) {
									viewHolder.loAlpha.setVisibility(View.VISIBLE);
									viewHolder.tvAlpha.setText(String.valueOf(item.userEnName.charAt(0)));
								} else {
									viewHolder.loAlpha.setVisibility(View.GONE);
								}
							}
						}
						
						// Picks the grade icon, but ivLevel was set to GONE above, so the icon is
						// not visible.
						if(patItem != null && patItem.userIdx == item.userIdx)
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_0);
						else
							viewHolder.ivLevel.setImageResource(R.drawable.icon_friend_grade_1);
					}
				}
				
				return v;
            }
            
            return convertView;
        }
        
        @Override  
        public int getCount() {  
            return arrFilteredMemberItems.size();
        }  
  
        @Override  
        public Object getItem(int position) {  
            return arrFilteredMemberItems.get(position);
        }  
          
        @Override  
        public long getItemId(int position) {  
            return position;   
        }   
  
        public void free(){
        	arrFilteredMemberItems.removeAll(arrFilteredMemberItems);
        	mContext = null;
        }  
          
        @Override  
        public int getPositionForSection(int section) {  
            // If there is no item for current section, previous section will be selected   
            int count = getCount();
            
            // Tries the requested section first and then each lower one, so a letter with no
            // entries jumps to the nearest earlier letter that has some. For example, if no key
            // starts with "C", section 3 gives the first "B" row, and if there are no "B" rows
            // either, the first "A" row. Rows are scanned in filtered order, and patItem is
            // included in the scan.
            for (int i = section; i >= 0; i--) {  
                for (int j = 0; j < count; j++) {  
                	String name = arrFilteredMemberItems.get(j).userEnName;
                    // Section 0 ("#") matches keys whose first character is a digit from 0 to 9.
                    if (i == 0) {  
                        // For numeric section   
                        for (int k = 0; k <= 9; k++) {  
                            if (StringMatcher.match(String.valueOf(name.charAt(0)), String.valueOf(k)))   
                                return j;  
                        }  
                    } else {  
                        if (StringMatcher.match(String.valueOf(name.charAt(0)),   
                                String.valueOf(mSections.charAt(i)))) {  
                            return j;  
                        }  
                    }  
                }  
            }  
            // Returns the top of the list when no section at or below the requested one matches.
            return 0;  
        }  
  
        @Override  
        public int getSectionForPosition(int position) {  
            return 0;  
        }  
  
        @Override  
        public Object[] getSections() {  
            String[] sections = new String[mSections.length()];  
            for (int i = 0; i < mSections.length(); i++)   
                sections[i] = String.valueOf(mSections.charAt(i));
            
            return sections;  
        }  
    }  	
	
	private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute; a failed request toasts and closes the
		 * activity instead of showing an empty list.
		 */
		boolean m_bIsFailed = false;
		
		List<NameValuePair> m_paramList;
    	String m_strRep = "";
		
		@Override
		protected void onPreExecute() {
			showProgDlg(false);
			
			// The request parameters are built on the UI thread before the background step; they
			// use the user token and a value read from secure preferences.
			m_paramList = new ArrayList<NameValuePair>();
			m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
			m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid")));
			m_paramList.add(new BasicNameValuePair("platformId", "41"));
			
			m_bIsFailed = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if(m_nGroupType == 1) {
					m_strRep = Utils.postHttpSSL(mContext, 
							"http://www.server.example:8080/YAChatManage/clientAPI/getMsgFriendList", 
							m_paramList);
				} else if(m_nGroupType == 0) {
					m_strRep = Utils.postHttpSSL(mContext, 
							"http://www.server.example:8080/YAChatManage/clientAPI/getFriendList", 
							m_paramList);
				}
			} catch(Exception e){
				e.printStackTrace();
				m_bIsFailed = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgDlg();

			if(m_bIsFailed){
				shortToast(mContext, getResources().getString(R.string.result_error_network));
				finish();
			} else {
				JSONObject jsonParam;
				try {
					arrMemberItems.clear();
					
					jsonParam = JSON.parseObject(m_strRep);
					// Only a result of "1" fills the list. The other known codes show a toast, and
					// -103, -102 and -104 also log the user out.
					if(jsonParam.getString("result").equals("1")) {
						JSONArray jsonArr = null;
						if(m_nGroupType == 0) {
							jsonArr = (JSONArray)jsonParam.get("friendList");
						} else if(m_nGroupType == 1) {
							jsonArr = (JSONArray)jsonParam.get("list");
						}
						
						if(jsonArr != null) {					
							for (int i = 0; i < jsonArr.size(); i++) {
								JSONObject jsMyItemObj = (JSONObject)jsonArr.get(i);
								
								FriendItem item = new FriendItem();
								item.setPropertys(jsMyItemObj);
								// The pinyin key is made from the same field the row displays, so
								// the sort order and the letter headers match the visible names.
								item.userEnName = cn2Spell(MyUtil.isValid(item.title) ? item.title : item.userName);
								arrMemberItems.add(item);
							}
						}
						
						if(m_nGroupType == 0) {
							JSONObject patInfo = jsonParam.getJSONObject("patInfo");
							if(patInfo != null) {
								patItem = new FriendItem();
								patItem.setPropertys(patInfo);
								patItem.userEnName = cn2Spell(MyUtil.isValid(patItem.title) ? patItem.title : patItem.userName);
								patItem.isParent = true;
							}
						}
						
						// Marks every loaded contact who is already in the group, and patItem too,
						// as isCheck 2 by comparing userIdx with each entry of arrayAlreadyMember.
						// The check is a nested loop, so its cost grows with contacts times
						// members.
						if(m_nCallType == TYPE_ADD_GROUP_MEMBER) {
							boolean isFound;
							for(int i=0; i<arrMemberItems.size(); i++) {
								isFound = false;
								for(int j=0; j<arrayAlreadyMember.size(); j++) {
									if(arrMemberItems.get(i).userIdx == arrayAlreadyMember.get(j).userIdx) {
										isFound = true;
										break;
									}
								}
								if(isFound)
									arrMemberItems.get(i).isCheck = 2;
							}
							
							if(patItem != null && patItem.userIdx != 0) {
								isFound = false;
								for(int j=0; j<arrayAlreadyMember.size(); j++) {
									if(patItem.userIdx == arrayAlreadyMember.get(j).userIdx) {
										isFound = true;
										break;
									}
								}
								if(isFound)
									patItem.isCheck = 2;
							}
						}
					} else if(jsonParam.getString("result").equals("-1")){
						shortToast(mContext, getResources().getString(R.string.result_error_param));
					} else if(jsonParam.getString("result").equals("-103")){
						shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
						MyUtil.processLogout(mContext);
					} else if(jsonParam.getString("result").equals("-102")){
						shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
						MyUtil.processLogout(mContext);
					} else if(jsonParam.getString("result").equals("-104")){
						shortToast(mContext, getResources().getString(R.string.result_error_other));
						MyUtil.processLogout(mContext);
					}
				} catch (Exception e) {
					// A parse or field error leaves whatever items were added before the failure
					// in arrMemberItems.
					shortToast(mContext, getResources().getString(R.string.result_error_server));
					e.printStackTrace();
				}				
				
				// Runs after any server answer that was received, successful or not, so the
				// waiting view is always hidden and the list shows what was parsed, possibly
				// nothing.
				initFriendArray();
			}
		}
	}

	/**
	 * Caches one row's child views so getView does not look them up again when a row is recycled.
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

}
