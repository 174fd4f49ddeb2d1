/*
 * Holds one contact record built from a fastjson object by setPropertys and passed between
 * components as a Parcelable. The parcel carries nine fields, including userEnName and isNew;
 * isParent, isCheck and ivCheck are not written, so a copy rebuilt from a parcel has them at
 * false, 0 and null.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class FriendItem implements Parcelable
{
	/********************************************************************************************/
	public String patName = "";			//String	病人姓名
	public String parentPhone = "";		//String	家长手机号
	public long userIdx = 0;			//long	用户idx
	public String userName = "";		//String	用户昵称
	public String title = "";			//String	亲简称
	public String userPhone = "";		//String	用户手机号
	public String userSign = "";		//String	个性签名
	/********************************************************************************************/
	public int isNew = 0;
	public String userEnName = "";
	public boolean isParent = false;
	public int isCheck = 0;
	public ImageView ivCheck = null;
	/********************************************************************************************/
	
	public void setPropertys(JSONObject obj)
	{
		if (obj != null)
		{
			patName = MyUtil.getStrFromObj(obj.get("patName"));
			// userEnName holds the pinyin value upper-cased, so "zhang" becomes "ZHANG".
			userEnName = MyUtil.getStrFromObj(obj.get("pinyin")).toUpperCase();
			parentPhone = MyUtil.getStrFromObj(obj.get("parentPhone"));
			userIdx = MyUtil.getLongFromObj(obj.get("userIdx"));
			title = MyUtil.getStrFromObj(obj.get("title"));
			userName = MyUtil.getStrFromObj(obj.get("userName"));
			userPhone = MyUtil.getStrFromObj(obj.get("userPhone"));
			userSign = MyUtil.getStrFromObj(obj.get("userSign"));
			isNew = MyUtil.getIntFromObj(obj.get("is_new"));
			// When MyUtil.isValid rejects the name, the phone number takes its place, so a contact
			// with no nickname shows its phone.
			if (!MyUtil.isValid(userName))
			{
				userName = userPhone;
			}
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public static final Creator<FriendItem> CREATOR = new Creator<FriendItem>()
	{
		@Override
		public FriendItem createFromParcel(Parcel in) 
		{
			// Reads follow writeToParcel's order exactly, which differs from declaration order:
			// userEnName and isNew come last.
			FriendItem info = new FriendItem();
			info.patName = in.readString();
			info.parentPhone = in.readString();
			info.userIdx = in.readLong();
			info.userName = in.readString();
			info.title = in.readString();
			info.userPhone = in.readString();
			info.userSign = in.readString();
			info.userEnName = in.readString();
			info.isNew = in.readInt();
			return info; 
		}

		@Override
		public FriendItem[] newArray(int size)
		{
			return new FriendItem[size];
		} 
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(patName);
		dest.writeString(parentPhone);
		dest.writeLong(userIdx);
		dest.writeString(userName);
		dest.writeString(title);
		dest.writeString(userPhone);
		dest.writeString(userSign);
		dest.writeString(userEnName);
		dest.writeInt(isNew);
	}
}
