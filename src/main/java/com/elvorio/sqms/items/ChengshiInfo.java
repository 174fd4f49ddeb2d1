/*
 * Reads areaIdx and areaName from the cursor's current row.
 */
package com.elvorio.sqms.items;

import android.database.Cursor;

/**
 * 地区信息 (a tb_area row)
 */
public class ChengshiInfo {

	public String areaIdx = "";
	public String areaName = "";

	public boolean isOk = true;

	public ChengshiInfo(Cursor cursor) {
		// A missing column or a failed read logs the stack trace and sets isOk to false instead of
		// throwing.
		try {
			areaIdx = cursor.getString(cursor.getColumnIndex("areaIdx"));
			areaName = cursor.getString(cursor.getColumnIndex("areaName"));
		} catch (Exception e) {
			e.printStackTrace();
			isOk = false;
		}
	}
}
