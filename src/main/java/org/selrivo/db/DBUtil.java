/*
 * Static helpers that read and write a local SQLite store for a messaging client. The store holds
 * conversation summaries in tb_news, friend and group messages, platform messages with their
 * attached news entries, stored user accounts, an open log and an area table. Each method opens
 * its own DBAdapter, runs its statements and closes it before returning, so no connection is
 * shared between calls. A nested call opens a second adapter: addMessage calls checkMsgExist,
 * updateNewsItem calls getLastMessage, and readPlatformMessageList calls readPlatformNewsList.
 * Conversations are keyed by userIdx, targetIdx, isGroup and chatType, and isGroup 0 selects
 * tb_msg_friend while any other value selects tb_msg_group.
 */
package org.selrivo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvorio.sqms.items.ChengshiInfo;
import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.items.PlatformMsgItem;
import com.elvorio.sqms.items.PlatformNewsItem;
import com.elvorio.sqms.items.UserItem;

import java.util.ArrayList;

import org.selrivo.MyUtil;

public class DBUtil {
	/**
	 * Returns at most 20 conversation summaries for one user, pinned rows first and then by
	 * descending msgDate. Pinned rows sort by their onTop value, which setTopStatus sets to a
	 * seconds timestamp and clearTopStatus resets to 0. lastDate works as a paging cursor: passing
	 * the msgDate of the last row already shown fetches the next page of strictly older rows.
	 * Without lastDate the newest page is returned. The list is empty, not null, when nothing
	 * matches.
	 */
	public static ArrayList<NewsItem> readNewsList(Context mContext,long userIdx, String lastDate, String keyword) {
		ArrayList<NewsItem> arrNewsItems = new ArrayList<NewsItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String order_str = " order by onTop desc, msgDate desc limit 20";
		String where_str = " userIdx="+userIdx;
		// lastDate is quoted with sqlEscapeString and concatenated into the SQL rather than bound
		// as a parameter.
		if(!MyUtil.isEmpty(lastDate)){
			where_str += " AND msgDate < "+DatabaseUtils.sqlEscapeString(lastDate);
		}
		if(!MyUtil.isEmpty(keyword)){
			// The keyword is wrapped in % on both sides for a substring match on name. Any % or _
			// inside the keyword still act as LIKE wildcards, because sqlEscapeString only quotes
			// the text.
			where_str += " AND name LIKE "+DatabaseUtils.sqlEscapeString("%"+keyword+"%");
		}
		
		// where_str always starts with a space, which is what separates it from the literal
		// "where" in this concatenation.
		String sqlstr = "SELECT * FROM tb_news where"+where_str+order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		// Both branches close the cursor, including a non-null cursor with no rows, before the
		// adapter is closed below.
		if (cursor != null && cursor.getCount() > 0) {					
			while(cursor.moveToNext()){
				NewsItem item = new NewsItem();
				item.setPropertysDB(cursor);
				arrNewsItems.add(item);
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return arrNewsItems;
	}
	
	/**
	 * Inserts or updates the summary row for the item's conversation key. Say a row for user 5,
	 * target 9, isGroup 0, chatType 1 already exists. Then its fileType, msgCount, name, content,
	 * extra and msgDate are overwritten with the item's values. If no such row exists, a new row
	 * is inserted with onTop 0. A null item does nothing.
	 */
	public static void addNews(Context mContext, NewsItem item){
		if(item != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	// count(*) makes this an aggregate query, which returns exactly one row even when
	    	// nothing matches. So the existing-row decision rests on cn, not on getCount. Idx is
	    	// used only when cn is above 0.
	    	String sqlstr = "SELECT count(*) cn, Idx FROM tb_news where userIdx="+item.userIdx+" AND targetIdx="+item.targetIdx+" AND isGroup="+item.isGroup+" AND chatType="+item.chatType;
			Cursor cursor = dbAdapter.execQuery(sqlstr);	
			if (cursor != null && cursor.getCount() > 0) {					
				cursor.moveToNext();
				int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
				int Idx = cursor.getInt(cursor.getColumnIndex("Idx"));
				cursor.close();
				
				if (cnt > 0) {
					// The UPDATE leaves the key columns and onTop alone, so a pinned conversation
					// stays pinned when new content arrives.
					SQLiteStatement statement = dbAdapter.getDB().compileStatement("UPDATE tb_news SET fileType=?,msgCount=?,name=?,content=?,extra=?,msgDate=? where Idx=?");
					statement.bindLong(1, item.fileType);
					statement.bindLong(2, item.msgCount);
					// bindString rejects null, so name, content, extra and msgDate must all be
					// non-null on the item.
					statement.bindString(3, item.name);
					statement.bindString(4, item.content);
					statement.bindString(5, item.extra);
					statement.bindString(6, item.msgDate);
					statement.bindLong(7, Idx);
					statement.execute();
					// The update branch closes the adapter itself because it returns before the
					// shared close at the end.
					dbAdapter.close();
					return;
				}
			}else{
				if(cursor != null){
					cursor.close();
				}
			}
			
			// A newly inserted conversation starts unpinned: onTop is written as the literal 0.
			SQLiteStatement statement = dbAdapter.getDB().compileStatement("INSERT INTO tb_news (userIdx,targetIdx,fileType,msgCount,isGroup,name,content,extra,msgDate,onTop,chatType) values (?,?,?,?,?,?,?,?,?,0,?)");
			statement.bindLong(1, item.userIdx);
			statement.bindLong(2, item.targetIdx);
			statement.bindLong(3, item.fileType);
			statement.bindLong(4, item.msgCount);
			statement.bindLong(5, item.isGroup);
			statement.bindString(6, item.name);
			statement.bindString(7, item.content);
			statement.bindString(8, item.extra);
			statement.bindString(9, item.msgDate);
			statement.bindLong(10, item.chatType);
			statement.execute();
			
			dbAdapter.close();
		}
	}
	
	/**
	 * Same insert-or-update as the two-argument addNews, but the unread count comes from the
	 * msgCount argument, not from the item. A negative msgCount counts one more unread message. A
	 * stored count of 3 becomes 4, and a new row starts at 1. A zero or positive msgCount is
	 * written as given, so passing 0 for a stored 3 resets it to 0.
	 */
	public static void addNews(Context mContext, NewsItem item, int msgCount){
		if(item != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	String sqlstr = "SELECT count(*) cn, Idx FROM tb_news where userIdx="+item.userIdx+" AND targetIdx="+item.targetIdx+" AND isGroup="+item.isGroup+" AND chatType="+item.chatType;
			Cursor cursor = dbAdapter.execQuery(sqlstr);	
			if (cursor != null && cursor.getCount() > 0) {					
				cursor.moveToNext();
				int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
				int Idx = cursor.getInt(cursor.getColumnIndex("Idx"));
				cursor.close();
				
				if (cnt > 0) {
					SQLiteStatement statement;
					SQLiteDatabase db = dbAdapter.getDB();
					// a negative msgCount increments the stored unread count by one
					if(msgCount < 0){
						// The increment happens in SQL (msgCount=msgCount+1), so the value read
						// earlier is not needed.
						statement = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=msgCount+1,name=?,content=?,extra=?,msgDate=? where Idx=?");
						statement.bindLong(1, item.fileType);
						statement.bindString(2, item.name);
						statement.bindString(3, item.content);
						statement.bindString(4, item.extra);
						statement.bindString(5, item.msgDate);
						statement.bindLong(6, Idx);
						statement.execute();
					}else{
						statement = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=?,name=?,content=?,extra=?,msgDate=? where Idx=?");
						statement.bindLong(1, item.fileType);
						statement.bindLong(2, msgCount);
						statement.bindString(3, item.name);
						statement.bindString(4, item.content);
						statement.bindString(5, item.extra);
						statement.bindString(6, item.msgDate);
						statement.bindLong(7, Idx);
						statement.execute();
					}
					
					dbAdapter.close();
					return;
				}
			}else{
				if(cursor != null){
					cursor.close();
				}
			}
			
			SQLiteStatement statement = dbAdapter.getDB().compileStatement("INSERT INTO tb_news (userIdx,targetIdx,fileType,msgCount,isGroup,name,content,extra,msgDate,onTop,chatType) values (?,?,?,?,?,?,?,?,?,0,?)");
			statement.bindLong(1, item.userIdx);
			statement.bindLong(2, item.targetIdx);
			statement.bindLong(3, item.fileType);
			// A new row gets 1 for a negative msgCount, matching the increment rule of the update
			// branch.
			statement.bindLong(4, (msgCount < 0)? 1:msgCount);
			statement.bindLong(5, item.isGroup);
			statement.bindString(6, item.name);
			statement.bindString(7, item.content);
			statement.bindString(8, item.extra);
			statement.bindString(9, item.msgDate);
			statement.bindLong(10, item.chatType);
			statement.execute();
			
			dbAdapter.close();
		}
	}
	
	/**
	 * Deletes the summary row or rows with this conversation key. The messages in tb_msg_friend
	 * and tb_msg_group are left in place.
	 */
	public static void delNews(Context mContext, NewsItem item){
		if(item != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	// The key values are concatenated into the SQL as the numbers held in the item's
	    	// fields.
	    	String sqlstr = "DELETE FROM tb_news where userIdx="+item.userIdx+" AND targetIdx="+item.targetIdx+" AND isGroup="+item.isGroup+" AND chatType="+item.chatType;
			dbAdapter.execRawQuery(sqlstr);
			
			dbAdapter.close();
		}
	}

	/**
	 * Pages through one conversation's messages, newest first by msgIdx. The first call (lastIdx 0
	 * or below) returns the newest 6 messages. Later calls pass the smallest msgIdx already shown
	 * and get up to 20 strictly older ones. For example, lastIdx 100 yields msgIdx 99 downward.
	 * keyword filters on content as a substring match.
	 */
	public static ArrayList<MessageItem> readMessageList(Context mContext,long userIdx, int isGroup, long targetIdx, long lastIdx, String keyword, int chatType) {
		ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String order_str;
    	if(lastIdx>0){
    		order_str = " order by msgIdx desc limit 20";
    	}else{
    		order_str = " order by msgIdx desc limit 6";
    	}
    	String where_str;
    	// In a one-to-one chat, each local row belongs to userIdx but can be sent in either
    	// direction. The OR pair matches both directions, and the parentheses keep the userIdx and
    	// chatType conditions applied to both.
    	if(isGroup == 0){
    		where_str = " userIdx="+userIdx+" and ((senderIdx="+userIdx+" and receiverIdx="+targetIdx+") or (senderIdx="+targetIdx+" and receiverIdx="+userIdx+")) and chatType="+chatType;
    	}else{
    		where_str = " userIdx="+userIdx+" and groupIdx="+targetIdx+" and chatType="+chatType;
    	}
		if(lastIdx > 0){
			where_str += " AND msgIdx < "+lastIdx;
		}
		if(!MyUtil.isEmpty(keyword)){
			where_str += " AND content LIKE "+DatabaseUtils.sqlEscapeString("%"+keyword+"%");
		}
		
		String sqlstr;
		if(isGroup == 0){
			sqlstr = "SELECT * FROM tb_msg_friend where"+where_str+order_str;
		}else{
			sqlstr = "SELECT * FROM tb_msg_group where"+where_str+order_str;
		}
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			while(cursor.moveToNext()){
				MessageItem item = new MessageItem();
				// The two tables have different columns, so friend rows are mapped by
				// setPropertysDB and group rows by setPropertysDB2.
				if(isGroup == 0){
					item.setPropertysDB(cursor);
				}else{
					item.setPropertysDB2(cursor);
				}
				arrItems.add(item);
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return arrItems;
	}
	
	/**
	 * Uses the same conversation filter as readMessageList with limit 1, returning the message
	 * with the highest msgIdx, or null when the conversation has no stored messages.
	 */
	public static MessageItem getLastMessage(Context mContext,long userIdx, int isGroup, long targetIdx, int chatType) {
		MessageItem msgItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String order_str = " order by msgIdx desc limit 1";
    	String where_str;
    	if(isGroup == 0){
    		where_str = " userIdx="+userIdx+" and ((senderIdx="+userIdx+" and receiverIdx="+targetIdx+") or (senderIdx="+targetIdx+" and receiverIdx="+userIdx+")) and chatType="+chatType;
    	}else{
    		where_str = " userIdx="+userIdx+" and groupIdx="+targetIdx+" and chatType="+chatType;
    	}
		
		String sqlstr;
		if(isGroup == 0){
			sqlstr = "SELECT * FROM tb_msg_friend where"+where_str+order_str;
		}else{
			sqlstr = "SELECT * FROM tb_msg_group where"+where_str+order_str;
		}
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			if(cursor.moveToNext()){
				MessageItem item = new MessageItem();
				if(isGroup == 0){
					item.setPropertysDB(cursor);
				}else{
					item.setPropertysDB2(cursor);
				}
				msgItem = item;
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return msgItem;
	}
	
	/**
	 * Reports whether a message with this msgIdx is already stored for the user. type selects the
	 * table: 0 for friend, 1 for group, 2 for platform. Only those three values build a query. For
	 * the platform table, chatType is not part of the filter.
	 */
	public static boolean checkMsgExist(Context mContext,long userIdx, long msgIdx, int type, int chatType) {
		boolean ret = false;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "";
    	String where_str = " userIdx="+userIdx+" and msgIdx="+msgIdx;
    	if(type == 0){
    		sqlstr = "SELECT * FROM tb_msg_friend where"+where_str+" and chatType="+chatType;
		}else if(type == 1){
			sqlstr = "SELECT * FROM tb_msg_group where"+where_str+" and chatType="+chatType;
		}else if(type == 2){
			sqlstr = "SELECT * FROM tb_msg_platform where"+where_str;
		}
		
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			if(cursor.moveToNext()){
				ret = true;
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		
		dbAdapter.close();
		
		return ret;
	}
	
	/**
	 * Returns false for a null item or when the message is already stored, and true once the
	 * insert has run. Duplicates are detected only when msgIdx is positive. A message with msgIdx
	 * 0 or below is therefore always inserted, even if an identical one exists.
	 */
	public static boolean addMessage(Context mContext, MessageItem item) {
		boolean ret = false;
		if(item != null){
			if(item.msgIdx>0){
				if(item.isGroup == 0){
					if(checkMsgExist(mContext,item.userIdx, item.msgIdx, 0, item.chatType)){
						return false;
					}
				}else{
					if(checkMsgExist(mContext,item.userIdx, item.msgIdx, 1, item.chatType)){
						return false;
					}
				}
			}
			
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	SQLiteDatabase db = dbAdapter.getDB();
	    	SQLiteStatement statement;
	    	// Both tables take userIdx, msgIdx, fileType, senderIdx, then one target column in the
	    	// same order. Position 5 is receiverIdx in the friend insert and groupIdx in the group
	    	// insert, so for a group message item.receiverIdx must hold the group id.
	    	if(item.isGroup == 0){
	    		// localPath is stored as an empty string for every new message.
	    		statement = db.compileStatement("INSERT INTO tb_msg_friend (userIdx,msgIdx,fileType,senderIdx,receiverIdx,content,extra,msgDate,localPath,chatType) values (?,?,?,?,?,?,?,?,'',?)");
			}else{
				statement = db.compileStatement("INSERT INTO tb_msg_group (userIdx,msgIdx,fileType,senderIdx,groupIdx,content,extra,msgDate,localPath,senderName,chatType) values (?,?,?,?,?,?,?,?,'',?,?)");
			}
			statement.bindLong(1, item.userIdx);
			statement.bindLong(2, item.msgIdx);
			statement.bindLong(3, item.fileType);
			statement.bindLong(4, item.senderIdx);
			statement.bindLong(5, item.receiverIdx);
			statement.bindString(6, item.content);
			statement.bindString(7, item.extra);
			statement.bindString(8, item.msgDate);
			// The friend insert has 9 placeholders and the group insert has 10, with senderName
			// before chatType. The last bindings differ for that reason.
			if(item.isGroup == 0){
				statement.bindLong(9, item.chatType);
			}else{
				statement.bindString(9, item.senderName);
				statement.bindLong(10, item.chatType);
			}
			statement.execute();
			
			dbAdapter.close();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Returns the sum of msgCount over all of the user's conversation summaries. The aggregate
	 * always yields one row, so the first branch is taken even for a user with no summaries.
	 */
	public static int getTotalUnreadCount(Context mContext,long userIdx){
		int cnt = 0;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT sum(msgCount) cn FROM tb_news where userIdx="+userIdx;

		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			cursor.moveToNext();
			cnt = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			dbAdapter.close();
		}else{
			if(cursor != null){
				cursor.close();
			}			
			dbAdapter.close();
		} 
		
		return cnt;
	}
	
	/**
	 * Returns the conversation's onTop value, which is 0 when the conversation is not pinned or
	 * has no summary row. A non-zero value is the seconds timestamp written by setTopStatus.
	 */
	public static long getTopStatus(Context mContext,long userIdx, int isGroup, long targetIdx, int chatType){
		long ontop = 0;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT onTop FROM tb_news where userIdx="+userIdx+" AND targetIdx="+targetIdx+" AND isGroup="+isGroup+" AND chatType="+chatType;

		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			cursor.moveToNext();
			ontop = cursor.getInt(cursor.getColumnIndex("onTop"));
			cursor.close();
			dbAdapter.close();
		}else{
			if(cursor != null){
				cursor.close();
			}			
			dbAdapter.close();
		} 
		
		return ontop;
	}
	
	/**
	 * Pins a conversation by storing the current time, divided by 1000 and cast to int, in onTop.
	 * readNewsList sorts onTop descending, so pins order by time. A conversation pinned at 2000
	 * appears above one pinned at 1000, and both appear above unpinned rows at 0. The computed
	 * value is returned even when no row matches the key.
	 */
	public static long setTopStatus(Context mContext,long userIdx, int isGroup, long targetIdx, int chatType){
		long ontop = (int) (MyUtil.getNowTimestamp() / 1000);
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_news SET onTop="+ontop+" where userIdx="+userIdx+" AND targetIdx="+targetIdx+" AND isGroup="+isGroup+" AND chatType="+chatType;
    	dbAdapter.execRawQuery(sqlstr);
    	dbAdapter.close();
		
		return ontop;
	}
	
	/**
	 * Unpins by resetting onTop to 0, which sorts the row among the unpinned conversations by
	 * msgDate again.
	 */
	public static void clearTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx, int chatType){
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_news SET onTop=0 where userIdx="+userIdx+" AND targetIdx="+targetIdx+" AND isGroup="+isGroup+" AND chatType="+chatType;
    	dbAdapter.execRawQuery(sqlstr);
    	dbAdapter.close();
	}
	
	/**
	 * Deletes messages of one conversation, using the same direction-agnostic filter as
	 * readMessageList. When msgIdxs passes MyUtil.isValid, it is inserted verbatim into an IN
	 * list, for example "12,15,20", and only those messages go. Otherwise every message of the
	 * conversation is deleted.
	 */
	public static void clearMessageList(Context mContext, long userIdx, int isGroup, long targetIdx, String msgIdxs, int chatType){
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String where_str;
    	if(isGroup == 0){
    		where_str = " userIdx="+userIdx+" AND ((senderIdx="+userIdx+" AND receiverIdx="+targetIdx+") OR (senderIdx="+targetIdx+" AND receiverIdx="+userIdx+")) AND chatType="+chatType;
    	}else{
    		where_str = " userIdx="+userIdx+" AND groupIdx="+targetIdx+" AND chatType="+chatType;
    	}
    	
    	if(MyUtil.isValid(msgIdxs)){
    		where_str += " AND msgIdx IN ("+msgIdxs+")";
    	}
    	
    	String sqlstr;
    	if(isGroup == 0){
    		sqlstr = "DELETE FROM tb_msg_friend where "+where_str;
    	}else{
    		sqlstr = "DELETE FROM tb_msg_group where "+where_str;
    	}
    	dbAdapter.execRawQuery(sqlstr);
    	dbAdapter.close();
	}
	
	/**
	 * Brings a conversation summary back in line with its remaining messages. With isClear, or
	 * when no message is left, the summary row is deleted. Otherwise the summary takes the last
	 * message's fileType, content, extra and msgDate, and msgCount is reset to 0. name and onTop
	 * are kept.
	 */
	public static void updateNewsItem(Context mContext,long userIdx, int isGroup, long targetIdx, int chatType, boolean isClear){
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr;
    	if(!isClear){
			// getLastMessage opens and closes its own adapter while this method's adapter is still
			// open.
			MessageItem lastItem = DBUtil.getLastMessage(mContext,userIdx, isGroup, targetIdx, chatType);
			if(lastItem == null){
				sqlstr = "DELETE FROM tb_news where userIdx="+userIdx+" AND targetIdx="+targetIdx+" AND isGroup="+isGroup+" AND chatType="+chatType;
				dbAdapter.execRawQuery(sqlstr);
			}else{
				SQLiteDatabase db = dbAdapter.getDB();
				// The text fields are bound as parameters, while the key values are concatenated
				// into the SQL.
				SQLiteStatement statement = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=0,content=?,extra=?,msgDate=? where userIdx="+userIdx+" AND targetIdx="+targetIdx+" AND isGroup="+isGroup+" AND chatType="+chatType);
				statement.bindLong(1, lastItem.fileType);
				statement.bindString(2, lastItem.content);
				statement.bindString(3, lastItem.extra);
				statement.bindString(4, lastItem.msgDate);
				statement.execute();
			}
    	}else{
    		sqlstr = "DELETE FROM tb_news where userIdx="+userIdx+" AND targetIdx="+targetIdx+" AND isGroup="+isGroup+" AND chatType="+chatType;
			dbAdapter.execRawQuery(sqlstr);
    	}
    	
		dbAdapter.close();
	}
	
	/**
	 * Pages through the user's platform messages, newest first by msgDate: 6 rows without lastDate
	 * and up to 20 strictly older rows with it. After the adapter is closed, each message with
	 * fileType 10 gets its news entries loaded through readPlatformNewsList. Each such message
	 * costs one more adapter open and query.
	 */
	public static ArrayList<PlatformMsgItem> readPlatformMessageList(Context mContext,long userIdx, String lastDate, String keyword) {
		ArrayList<PlatformMsgItem> arrItems = new ArrayList<PlatformMsgItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String order_str;
		// The page size follows the same rule as readMessageList: a short first page, then longer
		// pages once paging has started.
		if(!MyUtil.isEmpty(lastDate)){
			order_str = " order by msgDate desc limit 20";
		}else{
			order_str = " order by msgDate desc limit 6";
		}
		String where_str = " userIdx="+userIdx;
		if(!MyUtil.isEmpty(lastDate)){
			where_str += " AND msgDate < "+DatabaseUtils.sqlEscapeString(lastDate);
		}
		if(!MyUtil.isEmpty(keyword)){
			where_str += " AND content LIKE "+DatabaseUtils.sqlEscapeString("%"+keyword+"%");
		}
		
		String sqlstr = "SELECT * FROM tb_msg_platform where"+where_str+order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			while(cursor.moveToNext()){
				PlatformMsgItem item = new PlatformMsgItem();
				item.setPropertysDB(cursor);
				arrItems.add(item);
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		// file type 10 messages carry attached news entries
		for(int i=0; i<arrItems.size(); i++){
			PlatformMsgItem item = arrItems.get(i);
			if(item.fileType == 10){
				// Entries are looked up by the message's local Idx, not its msgIdx.
				// addPlatformNewsMessage must therefore store that Idx as parentIdx for the
				// entries to be found here.
				item.arrNews=readPlatformNewsList(mContext,userIdx, item.Idx);
			}
		}
		
		return arrItems;
	}
	
	/**
	 * Returns the news entries attached to one platform message. Entries with a higher mainFlag
	 * come first, then the rest by ascending subIdx. The list is empty when none are stored.
	 */
	public static ArrayList<PlatformNewsItem> readPlatformNewsList(Context mContext,long userIdx, long parentIdx) {
		ArrayList<PlatformNewsItem> arrNewsItems = new ArrayList<PlatformNewsItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String order_str = " order by mainFlag desc, subIdx asc";
		String where_str = " userIdx="+userIdx+" AND parentIdx="+parentIdx;
		
		String sqlstr = "SELECT * FROM tb_msg_platform_news where"+where_str+order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			while(cursor.moveToNext()){
				PlatformNewsItem item = new PlatformNewsItem();
				item.setPropertysDB(cursor);
				arrNewsItems.add(item);
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return arrNewsItems;
	}
	
	/**
	 * Stores a platform message unless one with the same positive msgIdx already exists for the
	 * user, in which case it returns false. The chatType argument 0 passed to checkMsgExist has no
	 * effect for type 2. An exception from compiling, binding or executing is printed. ret still
	 * becomes true once the try block is left, and the adapter is closed either way.
	 */
	public static boolean addPlatformMessage(Context mContext, PlatformMsgItem item) {
		boolean ret = false;
		if(item != null){
			if(item.msgIdx>0){
				if(checkMsgExist(mContext,item.userIdx, item.msgIdx, 2, 0)){
					return false;
				}
			}
			
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	SQLiteStatement statement;
	    	try {
	    		// localPath is written as an empty string. The remaining ten values are bound in
	    		// column order, with adminIdx, adminName and sendType after msgDate.
	    		statement = dbAdapter.getDB().compileStatement("INSERT INTO tb_msg_platform (userIdx,msgIdx,fileType,senderIdx,content,extra,msgDate,localPath, adminIdx,adminName,sendType) values (?,?,?,?,?,?,?,'',?,?,?)");
    	    	statement.bindLong(1, item.userIdx);
    	    	statement.bindLong(2, item.msgIdx);
    	    	statement.bindLong(3, item.fileType);
    	    	statement.bindLong(4, item.senderIdx);
    	    	statement.bindString(5, item.content);
    	    	statement.bindString(6, item.extra);
    	    	statement.bindString(7, item.msgDate);
    	    	statement.bindLong(8, item.adminIdx);
    	    	statement.bindString(9, item.adminName);
    	    	statement.bindLong(10, item.sendType);
    	    	statement.execute();
    	    } catch (Exception ex) {
    	        ex.printStackTrace();
    	    }
	    	
			dbAdapter.close();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Inserts one news entry with no duplicate check. Calling it twice with the same entry stores
	 * two rows. Exceptions are printed, and the adapter is still closed.
	 */
	public static void addPlatformNewsMessage(Context mContext, PlatformNewsItem item) {
		if(item != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	SQLiteStatement statement;
	    	try {
	    		statement = dbAdapter.getDB().compileStatement("INSERT INTO tb_msg_platform_news (userIdx,newsIdx,subIdx,mainFlag,linkFlag,title,content,imagePath,linkPath,makeName,makeDate,parentIdx) values (?,?,?,?,?,?,?,?,?,?,?,?)");
    	    	statement.bindLong(1, item.userIdx);
    	    	statement.bindLong(2, item.newsIdx);
    	    	statement.bindLong(3, item.subIdx);
    	    	statement.bindLong(4, item.mainFlag);
    	    	statement.bindLong(5, item.linkFlag);
    	    	statement.bindString(6, item.title);
    	    	statement.bindString(7, item.content);
    	    	statement.bindString(8, item.imagePath);
    	    	statement.bindString(9, item.linkPath);
    	    	statement.bindString(10, item.makeName);
    	    	statement.bindString(11, item.makeDate);
    	    	statement.bindLong(12, item.parentIdx);
    	    	statement.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			dbAdapter.close();
		}
	}
	
	/**
	 * Returns the platform message most recently inserted for the user, or null when the user has
	 * none.
	 */
	public static PlatformMsgItem getLastPlatformMessage(Context mContext,long userIdx) {
		PlatformMsgItem msgItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String order_str = " order by Idx desc limit 1";
		// The newest is taken by local insert order, not by msgIdx or date.
		String where_str = " userIdx="+userIdx;
		
		String sqlstr = "SELECT * FROM tb_msg_platform where"+where_str+order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			if(cursor.moveToNext()){
				PlatformMsgItem item = new PlatformMsgItem();
				item.setPropertysDB(cursor);
				msgItem = item;
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return msgItem;
	}
	
	/**
	 * Inserts or updates the stored account with the item's userIdx. The update binds 25 fields
	 * and puts userIdx last in the WHERE clause. The insert binds the same fields with userIdx
	 * first, 26 values in all. When save_flag is false, an empty string is stored as the password
	 * in both branches. A null item does nothing.
	 */
	public static void updateUser(Context mContext, UserItem item, boolean save_flag){
		if(item != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	// count(*) always returns one row, so cn decides between update and insert.
	    	String sqlstr = "SELECT count(*) cn FROM tb_user where userIdx="+item.getUserIdx();
			Cursor cursor = dbAdapter.execQuery(sqlstr);	
			if (cursor != null && cursor.getCount() > 0) {					
				cursor.moveToNext();
				int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
				cursor.close();
				
				if (cnt > 0) {
					SQLiteStatement statement = dbAdapter.getDB().compileStatement("UPDATE tb_user SET userName=?,userPhone=?,userPassword=?,userSign=?,"+
		    				"userToken=?,userCode=?,noFriendIdx=?,"+
		    				"userAddress=?,security=?,weixin=?,weixinQR=?,"+
		    				"userSex=?,userState=?,userImages=?,"+
		    				"marryState=?,sendSay=?,comefrom=?,"+
		    				"industryIdx=?,industryName=?,"+
		    				"constellationIdx=?,constellationName=?,"+
		    				"userBirthday=?,isShowAction=?,isAddFriend=?,qrcode=? where userIdx=?");
		    		
			    	statement.bindString(1, item.getUserName());
			    	statement.bindString(2, item.getUserPhone());
			    	// bindString rejects null, so when save_flag is true, getUserPassword must not
			    	// return null. The same applies to every other string getter bound here.
			    	statement.bindString(3, save_flag?item.getUserPassword():"");
			    	statement.bindString(4, item.getUserSign());
			    	statement.bindString(5, item.getUserToken());
			    	// The userCode column receives the value of getParentPhone. The insert below
			    	// keeps the same pairing.
			    	statement.bindString(6, item.getParentPhone());
			    	statement.bindString(7, item.getNoFriendIdx());
			    	statement.bindString(8, item.getUserAddress());
			    	statement.bindLong(9, item.getSecurity());
			    	statement.bindString(10, item.getWeixin());
			    	statement.bindString(11, item.getWeixinQR());
			    	statement.bindLong(12, item.getUserSex());
			    	statement.bindLong(13, item.getUserState());
			    	statement.bindString(14, item.getUserImages());
			    	statement.bindLong(15, item.getMarryState());
			    	statement.bindString(16, item.getSendSay());
			    	statement.bindString(17, item.getComefrom());
			    	statement.bindString(18, item.getIndustryIdx());
			    	statement.bindString(19, item.getIndustryName());
			    	statement.bindString(20, item.getConstellationIdx());
			    	statement.bindString(21, item.getConstellationName());
			    	statement.bindLong(22, item.getUserBirthday());
			    	statement.bindLong(23, item.getShowAction());
			    	statement.bindLong(24, item.getAddFriend());
			    	statement.bindString(25, item.getQrcode());
			    	statement.bindLong(26, item.getUserIdx());
			    	statement.execute();
					dbAdapter.close();
					return;
				}
			}else{
				if(cursor != null){
					cursor.close();
				}
			}
			
			// The column list and the 26 placeholders must stay in step with the binding order
			// below. Adding a column means adding both a name and a question mark.
			SQLiteStatement statement = dbAdapter.getDB().compileStatement("INSERT INTO tb_user (userIdx,userName,userPhone,userPassword,userSign,"+
    				"userToken,userCode,noFriendIdx,"+
    				"userAddress,security,weixin,weixinQR,"+
    				"userSex,userState,userImages,"+
    				"marryState,sendSay,comefrom,"+
    				"industryIdx,industryName,"+
    				"constellationIdx,constellationName,"+
    				"userBirthday,isShowAction,isAddFriend,qrcode) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	    	
	    	statement.bindLong(1, item.getUserIdx());
	    	statement.bindString(2, item.getUserName());
	    	statement.bindString(3, item.getUserPhone());
	    	statement.bindString(4, save_flag?item.getUserPassword():"");
	    	statement.bindString(5, item.getUserSign());
	    	statement.bindString(6, item.getUserToken());
	    	statement.bindString(7, item.getParentPhone());
	    	statement.bindString(8, item.getNoFriendIdx());
	    	statement.bindString(9, item.getUserAddress());
	    	statement.bindLong(10, item.getSecurity());
	    	statement.bindString(11, item.getWeixin());
	    	statement.bindString(12, item.getWeixinQR());
	    	statement.bindLong(13, item.getUserSex());
	    	statement.bindLong(14, item.getUserState());
	    	statement.bindString(15, item.getUserImages());
	    	statement.bindLong(16, item.getMarryState());
	    	statement.bindString(17, item.getSendSay());
	    	statement.bindString(18, item.getComefrom());
	    	statement.bindString(19, item.getIndustryIdx());
	    	statement.bindString(20, item.getIndustryName());
	    	statement.bindString(21, item.getConstellationIdx());
	    	statement.bindString(22, item.getConstellationName());
	    	statement.bindLong(23, item.getUserBirthday());
	    	statement.bindLong(24, item.getShowAction());
	    	statement.bindLong(25, item.getAddFriend());
	    	statement.bindString(26, item.getQrcode());
	    	statement.execute();
			
			dbAdapter.close();
		}
	}
	/**
	 * Replaces the stored phone for one account. A null phone returns without opening the
	 * database.
	 */
	public static void updateUserPhone(Context mContext, long userIdx, String phone){
		if(phone != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	String sqlstr = "UPDATE tb_user SET userPhone="+DatabaseUtils.sqlEscapeString(phone)+" where userIdx="+userIdx;
	    	dbAdapter.execRawQuery(sqlstr);
	    	
	    	dbAdapter.close();
		}
	}
	
	/**
	 * Replaces the stored password with the given text. A null pass does nothing.
	 */
	public static void updateUserPass(Context mContext, long userIdx, String pass){
		if(pass != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	
	    	String sqlstr = "UPDATE tb_user SET userPassword="+DatabaseUtils.sqlEscapeString(pass)+" where userIdx="+userIdx;
	    	dbAdapter.execRawQuery(sqlstr);
	    	
	    	dbAdapter.close();
		}
	}
	
	/**
	 * Only 0 and 1 are written. Any other value returns before the database is opened.
	 */
	public static void updateUserSecurity(Context mContext, long userIdx, int security){
		if(security < 0 || security > 1){
			return;
		}
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_user SET security="+security+" where userIdx="+userIdx;
    	dbAdapter.execRawQuery(sqlstr);
    	
    	dbAdapter.close();
	}
	
	/**
	 * Writes isAddFriend, accepting only 0 or 1, the same way updateUserSecurity handles security.
	 */
	public static void updateUserJiahaoyou(Context mContext, long userIdx, int addFriend){
		if(addFriend < 0 || addFriend > 1){
			return;
		}
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_user SET isAddFriend="+addFriend+" where userIdx="+userIdx;
    	dbAdapter.execRawQuery(sqlstr);
    	
    	dbAdapter.close();
	}
	
	/**
	 * Writes isShowAction, again limited to 0 or 1.
	 */
	public static void updateUserShowAction(Context mContext, long userIdx, int showAction){
		if(showAction < 0 || showAction > 1){
			return;
		}
		
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "UPDATE tb_user SET isShowAction="+showAction+" where userIdx="+userIdx;
    	dbAdapter.execRawQuery(sqlstr);
    	
    	dbAdapter.close();
	}
	
	/**
	 * Returns every stored account, ordered by userIdx, with no per-user filter.
	 */
	public static ArrayList<UserItem> readUserList(Context mContext) {
		ArrayList<UserItem> arrUserItems = new ArrayList<UserItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String order_str = " order by userIdx";
		
		String sqlstr = "SELECT * FROM tb_user "+order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			while(cursor.moveToNext()){
				UserItem item = new UserItem();
				item.setPropertysDB(cursor);
				arrUserItems.add(item);
			}
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return arrUserItems;
	}
	
	/**
	 * Finds an account by exact phone and password match, returning the first matching row or
	 * null. String.valueOf turns a null argument into the text "null", so a null phone or password
	 * matches only a row holding that literal text.
	 */
	public static UserItem getUserInfo(Context mContext, String userPhone, String userPassword) {
		UserItem userItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String where_str = " userPhone="+DatabaseUtils.sqlEscapeString(String.valueOf(userPhone))+" AND userPassword="+DatabaseUtils.sqlEscapeString(String.valueOf(userPassword));
		
		String sqlstr = "SELECT * FROM tb_user where"+where_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			if(cursor.moveToNext()){
				UserItem item = new UserItem();
				item.setPropertysDB(cursor);
				userItem = item;
			}
			
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return userItem;
	}
	
	/**
	 * Deletes only the tb_user row. Conversations and messages stored under the same userIdx
	 * remain.
	 */
	public static void deleteUser(Context mContext, UserItem item){
		if(item != null){
			DBAdapter dbAdapter = new DBAdapter(mContext);
	    	dbAdapter.open();
	    	String sqlstr = "DELETE FROM tb_user where userIdx="+item.getUserIdx();
			dbAdapter.execRawQuery(sqlstr);
			dbAdapter.close();
		}
	}
	
	/**
	 * Returns the highest platform msgIdx stored for the user, read as an int. A user with no
	 * platform messages still gets one aggregate row back.
	 */
	public static int getLastPlatformMsgIdx(Context mContext, long userIdx){
		int cnt = 0;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT MAX(msgIdx) cn FROM tb_msg_platform where userIdx="+userIdx;

		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			cursor.moveToNext();
			cnt = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			dbAdapter.close();
		}else{
			if(cursor != null){
				cursor.close();
			}			
			dbAdapter.close();
		} 
		
		return cnt;
	}
	
	/**
	 * Records that the user has opened a friend. There is no duplicate check, so repeated calls
	 * add rows. The method returns true in every case, and any exception is printed.
	 */
	public static boolean addOpenUserLog(Context mContext, long userIdx, long friendIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	SQLiteStatement statement;
    	try {
    		statement = dbAdapter.getDB().compileStatement("INSERT INTO tb_user_open_log (userIdx,friendIdx) values (?,?)");
    		statement.bindLong(1, userIdx);
    		statement.bindLong(2, friendIdx);
    		statement.execute();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}

		dbAdapter.close();
		
		return true;
	}
	
	/**
	 * Returns true when at least one log row exists for this user and friend pair, and false
	 * otherwise.
	 */
	public static boolean checkOpenUser(Context mContext, long userIdx, long friendIdx) {
		boolean ret = false;
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
    	String sqlstr = "SELECT userIdx FROM tb_user_open_log where userIdx="+userIdx+" AND friendIdx="+friendIdx;

		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			ret = true;
			cursor.close();
			dbAdapter.close();
		}else{
			if(cursor != null){
				cursor.close();
			}			
			dbAdapter.close();
		} 
		
		return ret;
	}
	
	/**
	 * Marks a message as played by setting played to 1. type picks the table: 0 for friend, 1 for
	 * group, 2 for platform. No chatType is applied, so every row in that table with this userIdx
	 * and msgIdx is updated.
	 */
	public static void setMsgRead(Context mContext,long userIdx, long msgIdx, int type){
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String sqlstr = "";
		if(type == 0){
    		sqlstr = "UPDATE tb_msg_friend SET played=1 where userIdx="+userIdx+" AND msgIdx="+msgIdx;
		}else if(type == 1){
			sqlstr = "UPDATE tb_msg_group SET played=1 where userIdx="+userIdx+" AND msgIdx="+msgIdx;
		}else if(type == 2){
			sqlstr = "UPDATE tb_msg_platform SET played=1 where userIdx="+userIdx+" AND msgIdx="+msgIdx;
		}
		
		dbAdapter.execRawQuery(sqlstr);
    	dbAdapter.close();
	}
	
	/**
	 * Renames the group conversation summary with this targetIdx and chatType. Only rows with
	 * isGroup 1 are touched, and a null name is stored as the text "null".
	 */
	public static void updateGroupName(Context mContext,long userIdx, long groupIdx, String groupName, int chatType){
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String sqlstr = "UPDATE tb_news SET name="+DatabaseUtils.sqlEscapeString(String.valueOf(groupName))+" where userIdx="+userIdx+" AND isGroup = 1 and targetIdx="+groupIdx+" AND chatType="+chatType;
		dbAdapter.execRawQuery(sqlstr);
    	dbAdapter.close();
	}
	
	/**
	 * Renames a one-to-one conversation summary. The groupIdx parameter is compared with targetIdx
	 * on rows with isGroup 0, so it carries the friend's id.
	 */
	public static void updateFriendName(Context mContext,long userIdx, long groupIdx, String friendName, int chatType){
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();
    	
		String sqlstr = "UPDATE tb_news SET name="+DatabaseUtils.sqlEscapeString(String.valueOf(friendName))+" where userIdx="+userIdx+" AND isGroup = 0 and targetIdx="+groupIdx+" AND chatType="+chatType;
		dbAdapter.execRawQuery(sqlstr);
    	dbAdapter.close();
	}
	
	/**
	 * Returns the area rows whose parentIdx equals the given value. The value is compared as
	 * quoted text, and a null argument becomes "null". A row is kept only when the ChengshiInfo
	 * built from it has isOk set.
	 */
	public static ArrayList<ChengshiInfo> readChengShiList(Context mContext,String strParentIdx) {
		ArrayList<ChengshiInfo> arrChengshi = new ArrayList<ChengshiInfo>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
    	dbAdapter.open();

		String sqlstr = "SELECT * FROM tb_area where parentIdx="+DatabaseUtils.sqlEscapeString(String.valueOf(strParentIdx));
		Cursor cursor = dbAdapter.execQuery(sqlstr);	
		if (cursor != null && cursor.getCount() > 0) {					
			while(cursor.moveToNext()){
				ChengshiInfo item = new ChengshiInfo(cursor);
				if(item.isOk){
					arrChengshi.add(item);
				}
			}
			
			cursor.close();
		}else{
			if(cursor != null){
				cursor.close();
			}
		}  
		dbAdapter.close();
		
		return arrChengshi;
	}
	
}
