/*
 * Shows an about screen with the app name plus a fixed suffix, and the current user's QR code
 * image with its title when the user's QR value is non-empty; otherwise both are hidden. Views are
 * bound once in onCreate, while the data is filled in on every onResume.
 */
package com.elvorio.sqms.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;

public class WodeAboutUsActivity extends MyBaseActivity2 {
	TextView tvAppName;
	ImageView ivQr;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_about_us);
        initView();
    }
	
	void initView() {
    	findViewById(R.id.btnBack).setOnClickListener(this);
    	((TextView)findViewById(R.id.tvTitle)).setText(R.string.label_guanyu);
    	tvAppName = (TextView) findViewById(R.id.tvAppName);
    	ivQr = (ImageView) findViewById(R.id.ivQr);
	}
	
	void initData() {
		tvAppName.setText(getString(R.string.app_name)+"2.0");
		if(myglobal.user.getQrcode().equals("") ) {
			ivQr.setVisibility(View.GONE);
			findViewById(R.id.tvErweimaTitle).setVisibility(View.GONE);
		} else {
			ivQr.setVisibility(View.VISIBLE);
			findViewById(R.id.tvErweimaTitle).setVisibility(View.VISIBLE);
			showImageByLoader(myglobal.user.getQrcode(), ivQr, optionsPortrait,0);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after onCreate's initView has bound the views, so returning here
		// redraws from the current user record.
		initData();
	}
	
	@Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.btnBack:
    		finish();
    		break;
    	}
	}
}
