/*
 * Holds one address record, filled from a fastjson object by setPropertys and passed between
 * Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel handle the same
 * eight fields in the same order, and both must change together when a field is added.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class AddressItem implements Parcelable
{
	/********************************************************************************************/
	public int addressIdx = 0;			//int	地址Idx
	public int defaultFlag = 0;			//int	默认标志:0:不是默认地址 1:默认地址
	public String detailAddress = "";	//String	详细地址
	public String userAddress = "";		//String	用户所在地址
	public String userEmail = "";		//String	用户邮箱
	public int userIdx = 0;				//int	用户idx
	public String userName = "";		//String	用户名
	public String userPhone = "";		//String	用户手机号
	/********************************************************************************************/
	
	public void setPropertys(JSONObject obj)
	{
		// A null object leaves every field at its default; otherwise each field is taken by key
		// through MyUtil, which decides what a missing key becomes.
		if (obj != null)
		{
			addressIdx = MyUtil.getIntFromObj(obj.get("addressIdx"));
			defaultFlag = MyUtil.getIntFromObj(obj.get("defaultFlag"));
			detailAddress = MyUtil.getStrFromObj(obj.get("detailAddress"));
			userAddress = MyUtil.getStrFromObj(obj.get("userAddress"));
			userEmail = MyUtil.getStrFromObj(obj.get("userEmail"));
			userIdx = MyUtil.getIntFromObj(obj.get("userIdx"));
			userName = MyUtil.getStrFromObj(obj.get("userName"));
			userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
		}
	}

	@Override
	public int describeContents() 
	{
		// Returns the usual 0, as no CONTENTS_ flag bit applies.
		return 0;
	}

	public static final Creator<AddressItem> CREATOR = new Creator<AddressItem>()
	{
		@Override
		public AddressItem createFromParcel(Parcel in) 
		{
			// Fields are read back in exactly the order writeToParcel wrote them, ints and strings
			// interleaved; swapping two reads would put data in the wrong field or misread the
			// stream.
			AddressItem info = new AddressItem();
			info.addressIdx = in.readInt();
			info.defaultFlag = in.readInt();
			info.detailAddress = in.readString();
			info.userAddress = in.readString();
			info.userEmail = in.readString();
			info.userIdx = in.readInt();
			info.userName = in.readString();
			info.userPhone = in.readString();
			return info; 
		}

		@Override
		public AddressItem[] newArray(int size)
		{
			return new AddressItem[size];
		} 
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(addressIdx);
		dest.writeInt(defaultFlag);
		dest.writeString(detailAddress);
		dest.writeString(userAddress);
		dest.writeString(userEmail);
		dest.writeInt(userIdx);
		dest.writeString(userName);
		dest.writeString(userPhone);
	}
}
