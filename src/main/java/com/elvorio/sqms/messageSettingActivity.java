/*
 * Shows six on/off switches (sound, vibrate and Logout for chat, and the same three for PT), each
 * backed by a boolean preference whose key equals the field name. initData reads every preference
 * with MyUtil.getBooleanPreferences1 and sets the matching switch icon. Each click flips its
 * field, writes it back with MyUtil.putBooleanPreferences and redraws the icon, so the field, the
 * stored value and the icon stay in step.
 */
package com.elvorio.sqms;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyUtil;

public class messageSettingActivity extends MyBaseActivity {
	
	ImageView ivChatSetSound, ivChatSetVibrate, ivChatSetLogout;
	ImageView ivPTSetSound, ivPTSetVibrate, ivPTSetLogout;
	
	/**
	 * These initial values are overwritten from preferences in initData before any click can
	 * happen, so they never decide what the screen shows.
	 */
	boolean chatSetSound = true, chatSetVibrate = true, chatSetLogout = false;
	boolean PTSetSound = true, PTSetVibrate = true, PTSetLogout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_setting);
		// initView must come first, because initData sets images on the views that initView
		// stores.
		initView();
		initData();
	}
	
	void initView() {
		((TextView) findViewById(R.id.tvTitle)).setText("消息设置");
		((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
		
		// The activity itself listens, and onClick dispatches by view id; the same views are then
		// stored in the fields below.
		findViewById(R.id.ivChatSetSound).setOnClickListener(this);
		findViewById(R.id.ivChatSetVibrate).setOnClickListener(this);
		findViewById(R.id.ivChatSetLogout).setOnClickListener(this);
		
		findViewById(R.id.ivPTSetSound).setOnClickListener(this);
		findViewById(R.id.ivPTSetVibrate).setOnClickListener(this);
		findViewById(R.id.ivPTSetLogout).setOnClickListener(this);
		
		ivChatSetSound = (ImageView)findViewById(R.id.ivChatSetSound);
		ivChatSetVibrate = (ImageView)findViewById(R.id.ivChatSetVibrate);
		ivChatSetLogout = (ImageView)findViewById(R.id.ivChatSetLogout);
		ivPTSetSound = (ImageView)findViewById(R.id.ivPTSetSound);
		ivPTSetVibrate = (ImageView)findViewById(R.id.ivPTSetVibrate);
		ivPTSetLogout = (ImageView)findViewById(R.id.ivPTSetLogout);
	}
	
	void initData() {
		// Each key must match the one written in the corresponding onClick case, or a toggle would
		// be saved under one key and read back from another.
		chatSetSound = MyUtil.getBooleanPreferences1(mContext, "chatSetSound");
		if(chatSetSound)
			ivChatSetSound.setImageResource(R.drawable.icon_switch_on);
		else
			ivChatSetSound.setImageResource(R.drawable.icon_switch_off);

		chatSetVibrate = MyUtil.getBooleanPreferences1(mContext, "chatSetVibrate");
		if(chatSetVibrate)
			ivChatSetVibrate.setImageResource(R.drawable.icon_switch_on);
		else
			ivChatSetVibrate.setImageResource(R.drawable.icon_switch_off);
		
		chatSetLogout = MyUtil.getBooleanPreferences1(mContext, "chatSetLogout");
		if(chatSetLogout)
			ivChatSetLogout.setImageResource(R.drawable.icon_switch_on);
		else
			ivChatSetLogout.setImageResource(R.drawable.icon_switch_off);
		
		
		PTSetSound = MyUtil.getBooleanPreferences1(mContext, "PTSetSound");
		if(PTSetSound)
			ivPTSetSound.setImageResource(R.drawable.icon_switch_on);
		else
			ivPTSetSound.setImageResource(R.drawable.icon_switch_off);
		
		PTSetVibrate = MyUtil.getBooleanPreferences1(mContext, "PTSetVibrate");
		if(PTSetVibrate)
			ivPTSetVibrate.setImageResource(R.drawable.icon_switch_on);
		else
			ivPTSetVibrate.setImageResource(R.drawable.icon_switch_off);
		
		PTSetLogout = MyUtil.getBooleanPreferences1(mContext, "PTSetLogout");
		if(PTSetLogout)
			ivPTSetLogout.setImageResource(R.drawable.icon_switch_on);
		else
			ivPTSetLogout.setImageResource(R.drawable.icon_switch_off);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivChatSetSound:
			// Flip, persist, then redraw: the stored preference always holds the state now shown,
			// so nothing is lost if the screen closes right after.
			chatSetSound = !chatSetSound;
			MyUtil.putBooleanPreferences(mContext, "chatSetSound", chatSetSound);
			if(chatSetSound)
				ivChatSetSound.setImageResource(R.drawable.icon_switch_on);
			else
				ivChatSetSound.setImageResource(R.drawable.icon_switch_off);
			break;
		case R.id.ivChatSetVibrate:
			chatSetVibrate = !chatSetVibrate;
			MyUtil.putBooleanPreferences(mContext, "chatSetVibrate", chatSetVibrate);
			if(chatSetVibrate)
				ivChatSetVibrate.setImageResource(R.drawable.icon_switch_on);
			else
				ivChatSetVibrate.setImageResource(R.drawable.icon_switch_off);
			break;
		case R.id.ivChatSetLogout:
			chatSetLogout = !chatSetLogout;
			MyUtil.putBooleanPreferences(mContext, "chatSetLogout", chatSetLogout);
			if(chatSetLogout)
				ivChatSetLogout.setImageResource(R.drawable.icon_switch_on);
			else
				ivChatSetLogout.setImageResource(R.drawable.icon_switch_off);
			break;
		case R.id.ivPTSetSound:
			PTSetSound = !PTSetSound;
			MyUtil.putBooleanPreferences(mContext, "PTSetSound", PTSetSound);
			if(PTSetSound)
				ivPTSetSound.setImageResource(R.drawable.icon_switch_on);
			else
				ivPTSetSound.setImageResource(R.drawable.icon_switch_off);
			break;
		case R.id.ivPTSetVibrate:
			PTSetVibrate = !PTSetVibrate;
			MyUtil.putBooleanPreferences(mContext, "PTSetVibrate", PTSetVibrate);
			if(PTSetVibrate)
				ivPTSetVibrate.setImageResource(R.drawable.icon_switch_on);
			else
				ivPTSetVibrate.setImageResource(R.drawable.icon_switch_off);
			break;
		case R.id.ivPTSetLogout:
			PTSetLogout = !PTSetLogout;
			MyUtil.putBooleanPreferences(mContext, "PTSetLogout", PTSetLogout);
			if(PTSetLogout)
				ivPTSetLogout.setImageResource(R.drawable.icon_switch_on);
			else
				ivPTSetLogout.setImageResource(R.drawable.icon_switch_off);
			break;

		// Every toggle is saved at the moment it is clicked, so leaving needs no save step.
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
