/*
 * Reads one friend record from a fastjson object, with isOk telling whether reading succeeded.
 */
package com.elvorio.sqms.items;

import com.alibaba.fastjson.JSONObject;

public class MemberListInfo
{
	/********************************************************************************************/
	public long userIdx = 0;			//long	关注对象id
	public String userName = "";		//String	关注对象名称
	public String checkInfo = "";		//String	备注信息
	public int friendStatus = 0;		//int 0:未确认   1:确认  2:拒绝  3:删除
	public boolean isOk = true;
	/********************************************************************************************/
	
	public MemberListInfo(JSONObject jObj)
	{
		// A null jObj, or a missing userIdx whose null Long fails to unbox, throws into the catch
		// and clears isOk; getIntValue gives 0 for a missing friendStatus.
		try
		{
			userIdx = jObj.getLong("userIdx");
			userName = jObj.getString("userName");
			checkInfo = jObj.getString("checkInfo");
			friendStatus = jObj.getIntValue("friendStatus");
		}
		catch(Exception e)
		{
			isOk = false;
		}
	}
}
