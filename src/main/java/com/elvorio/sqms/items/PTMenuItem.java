/*
 * Holds one menu entry, filled from a JSON object or rebuilt from a Parcel. setPropertys maps JSON
 * keys of the same names onto the scalar fields, and writeToParcel and createFromParcel move those
 * ten fields in a shared order. subMenu is set by neither path nor by the constructor, so any
 * caller that uses it must assign it.
 */
package com.elvorio.sqms.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.selrivo.MyUtil;

public class PTMenuItem implements Parcelable  {

	/**
	 * Child entries of the same type. The list starts null and is left out of the parcel, so an
	 * item recreated from a Parcel has a null subMenu.
	 */
	public ArrayList<PTMenuItem> subMenu;
	
	public long adminIdx;
	public String content;
	public String extra;
	
	public int linkFlag;
	public String linkPath;
	
	public long menuIdx;
	public int menuKind;
	
	public long newsIdx;
	public long parentIdx;
	public String title;
	
	public PTMenuItem() {
		adminIdx = 0;
		content = "";
		extra = "";
		
		linkFlag = 0;
		linkPath = "";
		
		menuIdx = 0;
		menuKind = 0;
		
		newsIdx = 0;
		parentIdx = 0;
		title = "";
	}
	
	/**
	 * A null object leaves every field as it was; otherwise each scalar field is overwritten.
	 */
	public void setPropertys(JSONObject json) {
		if (null != json) {
			adminIdx = MyUtil.getLongFromObj(json.get("adminIdx"));
			content = MyUtil.getStrFromObj(json.get("content"));
			extra = MyUtil.getStrFromObj(json.get("extra"));
			
			linkFlag = MyUtil.getIntFromObj(json.get("linkFlag"));
			linkPath = MyUtil.getStrFromObj(json.get("linkPath"));
			
			menuIdx = MyUtil.getLongFromObj(json.get("menuIdx"));
			menuKind = MyUtil.getIntFromObj(json.get("menuKind"));
			
			newsIdx = MyUtil.getLongFromObj(json.get("newsIdx"));
			parentIdx = MyUtil.getLongFromObj(json.get("parentIdx"));
			title = MyUtil.getStrFromObj(json.get("title"));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Ten values in the order long, string, string, int, string, long, int, long, long,
		// string; createFromParcel must read this same sequence.
		dest.writeLong(adminIdx);
		dest.writeString(content);
		dest.writeString(extra);
		
		dest.writeInt(linkFlag);
		dest.writeString(linkPath);
		
		dest.writeLong(menuIdx);
		dest.writeInt(menuKind);
		
		dest.writeLong(newsIdx);
		dest.writeLong(parentIdx);
		dest.writeString(title);
	}
	
	public static final Parcelable.Creator<PTMenuItem> CREATOR = new Parcelable.Creator<PTMenuItem>() {
        //实现从source中创建出类的实例的功能
        @Override  
        public PTMenuItem createFromParcel(Parcel source) {  
            // Starts from the default constructor, so subMenu stays null here.
            PTMenuItem item = new PTMenuItem();
            
            item.adminIdx = source.readLong();
            item.content = source.readString();
            item.extra = source.readString();
            
            item.linkFlag = source.readInt();
            item.linkPath = source.readString();
            
            item.menuIdx = source.readLong();
            item.menuKind = source.readInt();
             
            item.newsIdx = source.readLong();
            item.parentIdx = source.readLong();
            item.title = source.readString();
            
            return item;  
        }  
  
        //创建指定长度的PTMenuItem数组
        @Override  
        public PTMenuItem[] newArray(int size) {  
            return new PTMenuItem[size];  
        }  
    }; 
}
