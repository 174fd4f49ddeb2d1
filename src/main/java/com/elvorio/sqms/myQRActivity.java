/*
 * Shows the user's name, portrait and up to two square QR images. ivQR1 is loaded from the user's
 * weixin QR address and shown only when a weixin value is set. ivQR2 is loaded from a server
 * endpoint keyed by the user's idx. initView sizes and shows the views before initData fills them.
 */
package com.elvorio.sqms;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class myQRActivity extends MyBaseActivity {
    RoundedImageView 	iv_photo;
    TextView 			tvName;
    ImageView ivQR1, ivQR2;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr);
        
        initView();
        initData();
    }
	
	void initView()
	{
		((TextView)findViewById(R.id.tvTitle)).setText("我的二维码");
		((RelativeLayout)findViewById(R.id.btnBack)).setOnClickListener(this);
		
        iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
        tvName = (TextView)findViewById(R.id.tvName);
        
        ivQR1 = (ImageView)findViewById(R.id.ivQR1);
        ivQR2 = (ImageView)findViewById(R.id.ivQR2);
        
        // Splits the screen width minus 40dp between the two images. For example, a 1080-pixel
        // screen at density 3 gives (1080 - 120) / 2 = 480 pixels per side.
        int w = (myglobal.SCR_WIDTH-MyUtil.convertDipToPixels(mContext, 40))/2;
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ivQR1.getLayoutParams();
        // Height is set to the same value to keep each image square. The cast assumes the images
        // sit in a LinearLayout.
        if(lp!=null)
        {
        	lp.width = w;
        	lp.height = w;
        	ivQR1.setLayoutParams(lp);
        }
        
        lp = (LinearLayout.LayoutParams)ivQR2.getLayoutParams();
        if(lp!=null)
        {
        	lp.width = w;
        	lp.height = w;
        	ivQR2.setLayoutParams(lp);
        }
        
        if(MyUtil.isValid(myglobal.user.getWeixin()))
        	findViewById(R.id.llWeixin).setVisibility(View.VISIBLE);
        else
        	findViewById(R.id.llWeixin).setVisibility(View.GONE);
	}
	
	void initData()
	{
		tvName.setText(myglobal.user.getUserName());
		
		//头像
        showImageByLoader(MyHttpConnection.getPortraitURL(myglobal.user.getUserIdx(), 0, true, (int)(getResources().getDimension(R.dimen.potraitSize)), (int)(getResources().getDimension(R.dimen.potraitSize))), iv_photo, optionsPortrait, 0);
		
        // Skipped when there is no weixin value, matching the hidden llWeixin row.
        if(MyUtil.isValid(myglobal.user.getWeixin()))
        	showImageByLoader(myglobal.user.getWeixinQR(), ivQR1, optionsBanner, 1);
        
        showImageByLoader("http://www.app-server.example:8080/YAChatManage/clientAPI/checkQRCodeUrl?platformId=41&kind=0&idx="+myglobal.user.getUserIdx(), ivQR2, optionsBanner, 1);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
				
			default: break;
		}
	}
}
