/*
 * Holds one action-sheet entry and carries it across Intents as a Parcelable.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an action sheet: id is returned as "selected", type is the caller's style/position flag.
 */
public class ActionItem implements Parcelable
{
	public int id = 0;
	public String title = "";
	public int type = 0;

	public ActionItem(int id, String title, int type)
	{
		this.id = id;
		this.title = title;
		this.type = type;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so this returns 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Written as id, title, type; createFromParcel reads them back in that order through the
		// constructor, so the two must change together.
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeInt(type);
	}

	public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>()
	{
		@Override
		public ActionItem createFromParcel(Parcel in)
		{
			return new ActionItem(in.readInt(), in.readString(), in.readInt());
		}

		@Override
		public ActionItem[] newArray(int size)
		{
			return new ActionItem[size];
		}
	};
}
