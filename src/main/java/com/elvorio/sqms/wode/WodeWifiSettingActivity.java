/*
 * Lets the user toggle two boolean preferences, picMode3G and vidMode3G, each shown by the
 * visibility of a check image, and clear the image loader's memory and disk caches. initData loads
 * both flags after initView binds the images. Each tap flips the field, updates its image and
 * writes the new value back at once, so the field, the image and the stored preference stay in
 * step.
 */
package com.elvorio.sqms.wode;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;

import org.selrivo.MyUtil;

public class WodeWifiSettingActivity extends MyBaseActivity2 {

    /**
     * These defaults are true, but initData overwrites both from preferences before any tap can
     * happen, so the stored values always win.
     */
    boolean picMode3G = true, vidMode3G = true;
    ImageView ivImgWifi,ivVideoWifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_wifi_setting);
        initView();
        initData();
    }

    void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_shuju_he_huancun);
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        findViewById(R.id.llImgWifi).setOnClickListener(this);
        findViewById(R.id.llVideoWifi).setOnClickListener(this);
        findViewById(R.id.btnClear).setOnClickListener(this);
        ivImgWifi = (ImageView) findViewById(R.id.ivImgWifi);
        ivVideoWifi = (ImageView) findViewById(R.id.ivVideoWifi);
    }

    /**
     * Must run after initView because it sets visibility on the bound image views; a visible image
     * means the flag is true.
     */
    void initData() {
        picMode3G = MyUtil.getBooleanPreferences(mContext, "picMode3G");
        vidMode3G = MyUtil.getBooleanPreferences(mContext, "vidMode3G");

        if (picMode3G) {
            ivImgWifi.setVisibility(View.VISIBLE);
        } else {
            ivImgWifi.setVisibility(View.GONE);
        }
        if (vidMode3G) {
            ivVideoWifi.setVisibility(View.VISIBLE);
        } else {
            ivVideoWifi.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.llImgWifi:
                picMode3G = !picMode3G;
                if (picMode3G) {
                    ivImgWifi.setVisibility(View.VISIBLE);
                } else {
                    ivImgWifi.setVisibility(View.GONE);
                }

                MyUtil.putBooleanPreferences(mContext, "picMode3G", picMode3G);
                break;
            case R.id.llVideoWifi:
                vidMode3G = !vidMode3G;
                if (vidMode3G) {
                    ivVideoWifi.setVisibility(View.VISIBLE);
                } else {
                    ivVideoWifi.setVisibility(View.GONE);
                }

                MyUtil.putBooleanPreferences(mContext, "vidMode3G", vidMode3G);
                break;
            // Both caches are cleared on the UI thread before the tap returns, and the
            // confirmation toast is posted to appear one second later.
            case R.id.btnClear: {
                imageLoader.clearMemoryCache();
                imageLoader.clearDiscCache();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WodeWifiSettingActivity.this, getString(R.string.msg_qingchu_tupian_chuncun_chenggong), Toast.LENGTH_SHORT).show();
                    }
                }, 1000);

                break;
            }
            default:
                break;
        }
    }
}
