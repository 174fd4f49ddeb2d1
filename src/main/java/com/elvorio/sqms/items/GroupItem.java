/*
 * Holds one group-list entry read from a fastjson object by setPropertys and sent between
 * components as a Parcelable; writeToParcel and createFromParcel move the same five fields in the
 * same order, three longs and two strings, and must be changed together.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class GroupItem implements Parcelable
{
	/********************************************************************************************/
	public long contIdx = 0;		//long	群列表id
	public long groupIdx = 0;		//long	群id
	public String groupName = "";	//String	群名称
	public String makeTime = "";
	public long userIdx = 0;		//long	群建立者
	/********************************************************************************************/
	
	public void setPropertys(JSONObject obj)
	{
		// A null object leaves every field at its default; makeTime is kept as the server's
		// string, not parsed.
		if (obj != null)
		{
			contIdx = MyUtil.getLongFromObj(obj.get("contIdx"));
			groupIdx = MyUtil.getLongFromObj(obj.get("groupIdx"));
			groupName = MyUtil.getStrFromObj(obj.get("groupName"));
			makeTime = MyUtil.getStrFromObj(obj.get("makeTime"));
			userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>()
	{
		@Override
		public GroupItem createFromParcel(Parcel in) 
		{
			// Read order mirrors writeToParcel: contIdx, groupIdx, groupName, makeTime, then
			// userIdx.
			GroupItem info = new GroupItem();
			info.contIdx = in.readLong();
			info.groupIdx = in.readLong();
			info.groupName = in.readString();
			info.makeTime = in.readString();
			info.userIdx = in.readLong();
			return info; 
		}

		@Override
		public GroupItem[] newArray(int size)
		{
			return new GroupItem[size];
		} 
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(contIdx);
		dest.writeLong(groupIdx);
		dest.writeString(groupName);
		dest.writeString(makeTime);
		dest.writeLong(userIdx);
	}
}
