/*
 * Holds one like, the liking user's index and name, parsed from JSON; the transient view fields
 * are skipped when it is serialized.
 */
package com.elvorio.sqms.items;

import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 点赞信息
 *
 */
public class ZanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public long userIdx;
	public String userName = "";

	public boolean isOk = true;

	// 显示用 (不序列化)
	public transient int width;
	public transient View v;
	public transient LinearLayout liFrame;

	public ZanInfo() {

	}

	public ZanInfo(JSONObject jObj) {

		try {
			userIdx = jObj.getLongValue("userIdx");
			userName = jObj.getString("userName");
		} catch (Exception e) {
			// isOk starts true and turns false only here, so callers can drop entries whose JSON
			// failed to parse.
			isOk = false;
		}
	}
}
