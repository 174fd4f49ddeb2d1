/*
 * Lets the user edit one text value and returns it to the calling screen. The caller passes the
 * kind in EDIT_TYPE (EDIT_NICKNAME, EDIT_FRIEND_SEND or EDIT_USER_SIGN) and the current text in
 * EDIT_CONT. initView then sets the title, label and field layout for that kind. Tapping loOption
 * returns non-empty text under EDIT_RES with RESULT_OK, while back closes without a result.
 */
package com.elvorio.sqms.wode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;

import org.selrivo.MyUtil;

/**
 * 编辑文本页面
 */

public class WodeEditTextActivity extends MyBaseActivity2 {
	public static final String EDIT_TYPE = "edit_type";
	public static final String EDIT_CONT = "edit_cont";
	public static final String EDIT_RES = "edit_res";
	
	public static final int EDIT_NICKNAME = 301;// 修改用户使用的名称
	public static final int EDIT_FRIEND_SEND = 302;// 添加好友时发送的宣言
	public static final int EDIT_USER_SIGN =303;//个性签名
	
	TextView tvName;
	EditText etCont;
	
	int editType = 0;
	String editCont = "";
	String resCont = "";
	/**
	 * Label for the current kind, appended to the empty-input prompt.
	 */
	String strName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_edit_text);
	
		editType = getIntent().getIntExtra(EDIT_TYPE, 0);
		editCont = getIntent().getStringExtra(EDIT_CONT);
		// finish() does not stop onCreate, so initView still runs for type 0.
		if(editType==0)finish();
		
		initView();
	}

	void initView(){
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.loOption).setOnClickListener(this);
		tvName=(TextView)findViewById(R.id.tvName);
		etCont=(EditText)findViewById(R.id.etCont);
		
		if(editType==EDIT_NICKNAME){
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_nicheng);
			
			tvName.setText(R.string.label_nicheng);
			etCont.setText(editCont);
			
			strName=getString(R.string.label_nicheng);
		}else if(editType==EDIT_FRIEND_SEND){
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_xiugai_jiayou_xuanyan);
			
			tvName.setText(R.string.label_jiaoyoo_xuanyan);
			etCont.setText(editCont);
			
			strName=getString(R.string.label_jiaoyoo_xuanyan);
		}else if(editType ==EDIT_USER_SIGN){
			((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_gexing_qianming);
			
			tvName.setVisibility(View.GONE);
			etCont.setText(editCont);
			
			strName=getString(R.string.label_gexing_qianming);	
			
			// The signature field is made 150 dp tall and left-aligned; the cast expects etCont to
			// sit inside a LinearLayout.
			LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)etCont.getLayoutParams();
			param.height=MyUtil.convertDipToPixels(this, 150);
			etCont.setLayoutParams(param);
			etCont.setGravity(Gravity.LEFT);
			etCont.setPadding(0, MyUtil.convertDipToPixels(this, 10), MyUtil.convertDipToPixels(this, 15), MyUtil.convertDipToPixels(this, 10));
		}
	}
	@Override
	public void finish() {
		// Hides the keyboard for whichever view holds focus, on every exit path, including the one
		// from result().
		View view = getCurrentFocus();
		if (view != null)
		{
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
		}
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.loOption:
			result();
			break;
		default:
			break;
		}
	}
	private void result(){
		resCont=etCont.getText().toString();
		// Only an empty string is rejected. The text is not trimmed, so a single space is accepted
		// and returned.
		if(resCont.length()<1){
			MyUtil.showToast(getString(R.string.label_qingshuru)+strName, this);
		}else{
			Intent it=new Intent();
			it.putExtra(EDIT_RES, resCont);
			setResult(Activity.RESULT_OK, it);
			finish();
		}
	}
}
