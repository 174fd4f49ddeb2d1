/*
 * Static helpers that keep small per-device settings in one private SharedPreferences file and
 * build server image and API URLs. Each setter opens that same file, writes a single key and
 * commits synchronously. Each getter reads the key back with a fixed default (0, "{}", "[]" or
 * "zh"), so a read before any write returns that default. The mute-user list is stored as a JSON
 * array of longs in one string key and is read, changed and written back on each update. URL
 * builders put a fixed server base before relative paths, can append a ts query value, and can
 * wrap any URL in the server's crop endpoint.
 */
package com.elvorio.sqms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.selrivo.MyUtil;

public class UtilsMe {

	public UtilsMe() {
	}

	/**
	 * Creates the cache and temp directories when they are absent. mkdir makes only the last path
	 * segment, so each parent must already exist. Files named by getGonggaoFilePath live in
	 * DIR_TEMP, so this needs to run before they are written.
	 */
	public static void initStorage() {
		
		File fileVid = new File(GlobalConst.CACHE_DIR);						
		if( !fileVid.exists() ) {
			fileVid.mkdir();        	
		}
		
		File file = new File(GlobalConst.DIR_TEMP);
		if( !file.exists() ) {
			file.mkdir();
		}
	}
	
	//내 화면폭 설정
	public static void setScreenW( Context con, int nW ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		editor.putInt( "my_screen_w_", nW );   

		// commit writes to disk synchronously on the calling thread; getScreenW reads the same key
		// back.
		editor.commit();
	}
	//내 화면폭 얻음
	public static int getScreenW( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		// A result of 0 means no width has been stored yet.
		int nW = pref.getInt("my_screen_w_", 0 );  

		return nW;
	}
		

	//내 화면높이 설정
	public static void setScreenH( Context con, int nW ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		// The value is stored under the height key, even though the parameter is named nW.
		editor.putInt( "my_screen_h_", nW );   

		editor.commit();
	}
	//내 화면높이 얻음
	public static int getScreenH( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		int nW = pref.getInt("my_screen_h_", 0 );  

		return nW;
	}	

	/**
	 * Codes 0 and 1 map to their string resources; any other code yields an empty string instead
	 * of a label.
	 */
	public static String getSex( Context con, int nType ) {
		if ( nType == 0 ) {
			return con.getResources().getString(R.string.label_nv);
		}
		else if ( nType == 1 ) {
			return con.getResources().getString(R.string.label_nan);
		}
		
		return "";
	}	

	/**
	 * Codes 0, 1 and 2 each pick a label; any other code falls back to the same label as code 0.
	 */
	public static String getMarryState( Context con, int nType ) {
		if ( nType == 0 ) {
			return con.getResources().getString(R.string.label_baomi);
		}
		else if ( nType == 1 ) {
			return con.getResources().getString(R.string.label_danshen);
		}
		else if ( nType == 2 ) {
			return con.getResources().getString(R.string.label_yihun);
		}
		
		return con.getResources().getString(R.string.label_baomi);
	}	

	//방해받지 않기 등록 사용자 설정
	public static void setMiantimoshiYonghu( Context con, long m_lIdx, boolean bAdd ) {  

		// The whole read-modify-write is inside a try, so malformed stored JSON or a non-numeric
		// entry is printed and leaves the stored list unchanged.
		try {
			SharedPreferences _pref;
			_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  

			// The "[]" default makes the first call start from an empty array.
			String strJsonUserList = _pref.getString("_miantiimoshi_user_list", "[]");  

			JSONArray jArrUser = (JSONArray) JSONArray.parse(strJsonUserList);	

			if ( bAdd ) {
				// Adding is idempotent: if the id is already present the method returns before
				// writing, so ids added here never repeat. Example: with [5,9], adding 9 leaves
				// the list as it is, and adding 7 gives [5,9,7].
				for ( int i = 0; i < jArrUser.size(); i ++ ) {
					if ( m_lIdx == jArrUser.getLongValue(i) )  {
						return;
					}
				}  		
				jArrUser.add(m_lIdx);
			}
			else {
				// Removal stops at the first match; removing an id that is not there rewrites the
				// list unchanged.
				for ( int i = 0; i < jArrUser.size(); i ++ ) {
					if ( m_lIdx == jArrUser.getLongValue(i) )  {
						jArrUser.remove(i);
						break;
					}
				}  					
			}

			SharedPreferences.Editor editor = _pref.edit();  
			// The array is serialised back to the same key that isSetMiantiFalseByUserIdx scans.
			editor.putString( "_miantiimoshi_user_list", jArrUser.toJSONString() );   
			editor.commit();			

		} catch (Exception e) {
			e.printStackTrace();
		}				
	}

	//방해받지 않기 목록에 등록된 사용자인지 확인
	public static boolean isSetMiantiFalseByUserIdx( Context con, long m_lIdx ) {  
		try {
			SharedPreferences _pref;
			_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  

			String strJsonUserList = _pref.getString("_miantiimoshi_user_list", "[]");  
			JSONArray jArrUser = (JSONArray) JSONArray.parse(strJsonUserList);		

			// Linear scan of the stored ids. A parse failure is printed and reported as false, the
			// same result as an id that is not in the list.
			for ( int i = 0; i < jArrUser.size(); i ++ ) {
				if ( m_lIdx == jArrUser.getLongValue(i) )  {
					return true;
				}
			}  			

		} catch (Exception e) {
			e.printStackTrace();
		}				

		return false;
	}


	//상대주소전체 주소로 변경
	public static String getImgUrl( String strFile ) {

		if ( strFile.indexOf("http://") < 0 ) {
			String strUrl = String.format("%s%s", "http://server.example:8080/YAChatManage/resources/", strFile);
			return strUrl;
		}
		
		return strFile;
	}

	//리사이즈하는 사진	/clientAPI/getCropImage?url=/resources/uploads/photo/1/photo/photo1.jpg&w=30&h=30 		
	public static String getImgCrop( String strImgUrl, int nW, int nH ) {
		// A zero width or height skips cropping and returns the input unchanged. Example: (u, 30,
		// 30) yields the crop endpoint with url=u&w=30&h=30. The inner URL is inserted as is,
		// without URL encoding.
		if ( nW == 0 || nH == 0 ) return strImgUrl;
		
		String strUrl = String.format("%s?url=%s&w=%d&h=%d", "http://server.example:8080/YAChatManage/clientAPI/getCropImage", strImgUrl, nW, nH );
		return strUrl;
	}
	
	//자르는 이미지에 따르는 자르는 규격
	public static String getImgCrop( String strImgUrl, int nType ) {
		// Only the square sizes 50, 80, 100, 150 and 200 are recognised. For example, type 150
		// adds w=150&h=150, while any other type returns the URL uncropped.
		if ( nType == 100 ) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", "http://server.example:8080/YAChatManage/clientAPI/getCropImage", strImgUrl, 100, 100 );
		}
		else if ( nType == 150 ) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", "http://server.example:8080/YAChatManage/clientAPI/getCropImage", strImgUrl, 150, 150 );
		}		
		else if ( nType == 200 ) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", "http://server.example:8080/YAChatManage/clientAPI/getCropImage", strImgUrl, 200, 200 );
		}	
		else if ( nType == 50 ) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", "http://server.example:8080/YAChatManage/clientAPI/getCropImage", strImgUrl, 50, 50 );
		}			
		else if ( nType == 80 ) {
			strImgUrl = String.format("%s?url=%s&w=%d&h=%d", "http://server.example:8080/YAChatManage/clientAPI/getCropImage", strImgUrl, 80, 80 );
		}				
		
		return strImgUrl;
	}	

	//사용자사진가져오기
	public static String getUserImg( final long lUserIdx, boolean bRefresh ) {

		String strUserImg = "";

		// With bRefresh false the URL depends only on the user id. With true, a ts parameter from
		// MyUtil.getTodayTimestamp is appended, so the URL changes whenever that value changes.
		// Example: user 12 gives uploads/user/12/photo.png under the resources base.
		if ( bRefresh == false ) {

			strUserImg = String.format("%suploads/user/%s/photo.png", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"" );

		}
		else {

			final long lTimestamp = MyUtil.getTodayTimestamp();

			strUserImg = String.format("%suploads/user/%s/photo.png?ts=%s", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"", lTimestamp+"" );
		}


		return strUserImg;

	}	

	//유저관리자 사진가져오기
	public static String getAdminImg( final long lAdminIdx, boolean bRefresh ) {

		String strUserImg = "";

		// Same scheme as getUserImg, but under the manager folder with the portrait.jpg file name.
		if ( bRefresh == false ) {

			strUserImg = String.format("%suploads/manager/%s/portrait.jpg", "http://server.example:8080/YAChatManage/resources/", lAdminIdx+"" );

		}
		else {

			final long lTimestamp = MyUtil.getTodayTimestamp();

			strUserImg = String.format("%suploads/manager/%s/portrait.jpg?ts=%s", "http://server.example:8080/YAChatManage/resources/", lAdminIdx+"", lTimestamp+"" );
		}


		return strUserImg;

	}	

	//원본크기 사진가져오기
	public static String getUserImgRaw( final long lUserIdx, boolean bRefresh ) {

		String strUserImg = "";

		// Differs from getUserImg only in the file name photo_raw.png.
		if ( bRefresh == false ) {

			strUserImg = String.format("%suploads/user/%s/photo_raw.png", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"" );

		}
		else {

			final long lTimestamp = MyUtil.getTodayTimestamp();

			strUserImg = String.format("%suploads/user/%s/photo_raw.png?ts=%s", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"", lTimestamp+"" );
		
		}

		return strUserImg;

	}

	//배너 URL
	public static String getUserBannerURL( final long lUserIdx, final String strFilename ) {
		
		// Absolute URLs pass through unchanged. A bare file name goes under the user's portrait
		// folder; for example, user 7 and b.jpg give uploads/user/7/portrait/b.jpg.
		if ( strFilename.indexOf( "http://" ) < 0 ) {
			String strUrl = String.format( "%suploads/user/%s/portrait/%s", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"", strFilename );
			return strUrl;
		}
		else {
			return strFilename;
		}
	}
	
	//띠바너 가져오기 위해 
	public static String getUserBannerCrop( final long lUserIdx, final String strFilename ) {
		
		String strUrl = getUserBannerURL( lUserIdx, strFilename );
		// The 750 by 410 size is non-zero, so the crop endpoint is always applied, including to
		// absolute URLs that getUserBannerURL returned unchanged.
		strUrl = UtilsMe.getImgCrop( strUrl, 750, 410 );
		return strUrl;
	}	

	//친구권리스트표지그림
	public static String getUserPengyouquanBannerUrl( final long lUserIdx, boolean bRefresh ) {

		String strUserImg = "";

		// Same timestamp scheme as getUserImg, using the photo_action.png file.
		if ( bRefresh == false ) {
			strUserImg = String.format("%suploads/user/%s/photo_action.png", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"" );
		}
		else {

			final long lTimestamp = MyUtil.getTodayTimestamp();
			strUserImg = String.format("%suploads/user/%s/photo_action.png?ts=%s", "http://server.example:8080/YAChatManage/resources/", lUserIdx+"", lTimestamp+"" );

		}

		return strUserImg;

	}		

	/**
	 * nType is formatted into the folder name; for example, group 3 with type 2 gives
	 * uploads/group2/group3.png. bRefresh appends a ts value as in getUserImg.
	 */
	public static String getGroupImg( final long lGroupIdx, int nType, boolean bRefresh ) {
		
		String strUserImg = "";
		
		if ( bRefresh == false ) {
			strUserImg = String.format("%suploads/group%d/group%s.png", "http://server.example:8080/YAChatManage/resources/", nType, lGroupIdx+"" );
		}
		else {

			final long lTimestamp = MyUtil.getTodayTimestamp();

			strUserImg = String.format("%suploads/group%d/group%s.png?ts=%s", "http://server.example:8080/YAChatManage/resources/", nType, lGroupIdx+"", lTimestamp+"" );
		}
		
		
		return strUserImg;
		
	}

	//QR코드 확인 URL
	public static String getQrcodeUrl( int nKind, long lIdx ) {
		// The platformId is fixed, and kind and idx come from the caller; for example, kind 1 and
		// idx 55 end the URL with kind=1&idx=55.
		String strUrl = String.format( "%scheckQRCodeUrl?platformId=%s&kind=%d&idx=%s", "http://server.example:8080/YAChatManage/clientAPI/",
		"41", nKind, lIdx+"" );
		return strUrl;
	}

	//관리자번호 설정
	public static void setPingtaiAdminIdx( Context con, long nIdx ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		// The current and previous admin indexes use separate keys, so setting one never changes
		// the other.
		editor.putLong( "pingtai_admin_idx", nIdx );   

		editor.commit();
	}

	//관리자번호 얻기
	public static long getPingtaiAdminIdx( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		// Returns 0 when no index has been stored.
		long nIdx = pref.getLong( "pingtai_admin_idx", 0 );  

		return nIdx;
	}

	//이전 관리자번호 설정
	public static void setPingtaiOldAdminIdx( Context con, long nIdx ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		editor.putLong( "pingtai_old_admin_idx", nIdx );   

		editor.commit();
	}

	//이전 관리자번호 얻기
	public static long getPingtaiOldAdminIdx( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		long nIdx = pref.getLong( "pingtai_old_admin_idx", 0 );  

		return nIdx;
	}	
	
	//저장된모듈정보 설정
	public static void setTabInfoJObj( Context con, String strInfo ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		// The string is stored as is, without checking that it is valid JSON; the getter returns
		// "{}" when nothing is set.
		editor.putString( "tab_info_jsonobj_info", strInfo );   

		editor.commit();
	}
	//저장된모듈정보 얻기
	public static String getTabInfoJObj( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		String strInfo = pref.getString( "tab_info_jsonobj_info", "{}" );  

		return strInfo;
	}
	
	//공고정보
	public static void setGonggaoInfoJArr( Context con, String strInfo ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		editor.putString( "gonggao_info_json_info", strInfo );   

		editor.commit();
	}
	
	//공고정보
	public static String getGonggaoInfoJArr( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		// The "{}" default is treated by getGonggaoImgUrl the same as an empty string, meaning
		// there is no notice image.
		String strInfo = pref.getString( "gonggao_info_json_info", "{}" );  

		return strInfo;
	}		
	
	//공고그림가져오기
	public static String getGonggaoImgUrl( Context con ) {

		String strUrl = "";
		try {
			String strJsonInfo = getGonggaoInfoJArr( con );			
			// Returns "" for an empty or unset value, before any parsing happens.
			if ( strJsonInfo.equals("") || strJsonInfo.equals("{}") ) {
				return strUrl;
			}
			JSONObject jObj = JSONObject.parseObject(strJsonInfo);
			
			// filePath goes through getImgUrl, so a relative path gets the resources base. A
			// missing filePath key or unparsable JSON throws into the empty catch, and the method
			// returns "".
			strUrl = UtilsMe.getImgUrl( jObj.getString("filePath") );
			return strUrl;			
		}catch(Exception e) {
			
		}
		return strUrl;
	}	

	public static String getGonggaoFilePath( boolean bLoading ) {
		
		if ( bLoading ) {
			// The file name is joined to DIR_TEMP with no separator, so DIR_TEMP must end with
			// one. bLoading selects the gonggao_loading.jpg name.
			String strUrl = String.format("%s%s", GlobalConst.DIR_TEMP , "gonggao_loading.jpg" );
			return strUrl;
		}
		else {
			String strUrl = String.format("%s%s", GlobalConst.DIR_TEMP , "gonggao.jpg" );
			return strUrl;
		}
	}	
	
	//신친구요청 알림표시	tab_layer_btn_badge_xinpengyou
	public static void setXinpengyouBadge( Context con, int nCnt ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		editor.putInt( "xinpengyou_badge_cnt", nCnt );   

		editor.commit();
		// The commit happens before the broadcast, so the new count is already stored when any
		// receiver of this action reads it.
		con.sendBroadcast(new Intent("com.elvorio.sqms.action.RedrawMessageCount"));	// the main screen's tab badges
	}
	
	//신친구요청 알림개수 얻기
	public static int getXinpengyouBadge( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		int nCnt = pref.getInt( "xinpengyou_badge_cnt", 0 );  

		return nCnt;
	}	
	
	//위챗친구권리알림표시	tab_layer_btn_badge_pengyouquan
	public static void setPengyouquanBadge( Context con, int nCnt ) {

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		editor.putInt( "pengyouquan_badge_cnt", nCnt );   

		editor.commit();
		// Same commit-then-broadcast order as setXinpengyouBadge, with the same action string.
		con.sendBroadcast(new Intent("com.elvorio.sqms.action.RedrawMessageCount"));	// the main screen's tab badges
	}
	//위챗친구권리알림개수 얻기
	public static int getPengyouquanBadge( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		int nCnt = pref.getInt( "pengyouquan_badge_cnt", 0 );  

		return nCnt;
	}	
	
	//용어설정
	public static void setLanguage( Context con, String strInfo ) {   

		SharedPreferences _pref;
		_pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = _pref.edit();  

		editor.putString( "_app_language", strInfo );   

		editor.commit();
	}
	
	//용어얻기
	public static String getLanguage( Context con ) {

		SharedPreferences pref = con.getSharedPreferences("preference_wsy", Context.MODE_PRIVATE); 
		// Returns "zh" when no language has been saved; stored values are not validated.
		String strInfo = pref.getString( "_app_language", "zh" );  

		return strInfo;
	}	
}
