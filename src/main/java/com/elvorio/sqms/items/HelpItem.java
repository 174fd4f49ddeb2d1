/*
 * Holds one help entry, an int index and a title, filled from a fastjson object and carried as a
 * Parcelable.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import org.selrivo.MyUtil;

public class HelpItem implements Parcelable
{
	/********************************************************************************************/
	public int logIdx = 0;			//int	手机日志Idx
	public String title = "";		//String	标题
	/********************************************************************************************/
	
	public void setPropertys(JSONObject obj)
	{
		// A null object leaves logIdx at 0 and title empty.
		if (obj != null)
		{
			logIdx = MyUtil.getIntFromObj(obj.get("logIdx"));
			title = MyUtil.getStrFromObj(obj.get("title"));
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	public static final Creator<HelpItem> CREATOR = new Creator<HelpItem>()
	{
		@Override
		public HelpItem createFromParcel(Parcel in) 
		{
			// The int is read before the string, as writeToParcel writes them.
			HelpItem info = new HelpItem();
			info.logIdx = in.readInt();
			info.title = in.readString();
			return info; 
		}

		@Override
		public HelpItem[] newArray(int size)
		{
			return new HelpItem[size];
		} 
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(logIdx);
		dest.writeString(title);
	}
}
