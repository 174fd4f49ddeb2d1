/*
 * Holds one group member's id, name, address and phone, filled from a fastjson object by
 * setPropertys and carried as a Parcelable whose write and read steps handle the four fields in
 * the same order.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class GroupMemberItem implements Parcelable
{
	/********************************************************************************************/
	public long userIdx = 0;			//long	用户idx
	public String userName = "";	//String	用户名
	public String userAddress = "";		//String	用户所在地址
	public String userPhone = "";		//String	用户手机号
	/********************************************************************************************/
	
	public void setPropertys(JSONObject obj)
	{
		// A null object changes nothing; userIdx is read as a long, unlike the int userIdx in
		// AddressItem.
		if (obj != null)
		{
			userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
			userName = MyUtil.getStrFromObj(obj.get("userName"));
			userAddress = MyUtil.getStrFromObj(obj.get("userAddress"));
			userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public static final Creator<GroupMemberItem> CREATOR = new Creator<GroupMemberItem>()
	{
		@Override
		public GroupMemberItem createFromParcel(Parcel in) 
		{
			// The long id is read first and the three strings follow, matching writeToParcel; any
			// change to one side needs the same change to the other.
			GroupMemberItem info = new GroupMemberItem();
			info.userIdx = in.readLong();
			info.userName = in.readString();
			info.userAddress = in.readString();
			info.userPhone = in.readString();
			return info; 
		}

		@Override
		public GroupMemberItem[] newArray(int size)
		{
			return new GroupMemberItem[size];
		} 
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeLong(userIdx);
		dest.writeString(userName);
		dest.writeString(userAddress);
		dest.writeString(userPhone);
	}
}
