/*
 * Shows a group's QR code screen. It reads the group id, name and type from the launching Intent,
 * then loads the group picture and QR image through the image loader, and lets the user save or
 * share the QR code. The share button opens ActionSheetShareActivity with request code 421, and
 * onActivityResult turns the chosen entry into a share via call_share, a browser launch or a
 * clipboard copy. m_strQrcode, set in initData, is the state the save, share, browser and copy
 * paths all read. initImagePath prepares the local image file that the Weibo and QZone shares use.
 */
package com.elvorio.sqms.qun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareSdkItem;
import cn.sharesdk.onekeyshare.ShareSdkItem1;
import cn.sharesdk.onekeyshare.ShareSdkUtil;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.elvorio.sqms.ActionSheetShareActivity;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.UtilsMe;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.selrivo.MyUtil;

public class QunQrActivity extends MyBaseActivity2 {
    private TextView tvName, tvMobile,tvTag;
    private ImageView ivPhoto;
    private ImageView ivQr;

    /**
     * Stays empty when m_nGroupType is anything other than 0 or 1, because initData only assigns
     * it for those two values.
     */
    private String m_strQrcode = "";
    /**
     * Zero is treated as "no group id" in onCreate and closes the screen.
     */
    private long m_lIdx = 0;
    private String m_strQunMingcheng = "";
    /**
     * Only 0 and 1 select a QR URL in initData; -1 is the missing-extra default that closes the
     * screen.
     */
    private int m_nGroupType = 0;

    //------------------------------
    private static final String FILE_NAME = "share_icon.jpg";
    /**
     * Absolute path of the cached share_icon.jpg, or null if preparing that file threw.
     */
    private String strShareImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qun_qr);

        // The defaults 0 and -1 act as sentinels for missing extras, checked just below.
        m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);
        m_strQunMingcheng = getIntent().getStringExtra("IT_KEY_NAME");
        m_nGroupType = getIntent().getIntExtra("IT_KEY_FROME_TYPE",-1);

        // On a missing id or type the activity finishes before any view is looked up, so no field
        // set in initView is used on that path.
        if(m_lIdx==0 || m_nGroupType==-1){
            finish();
        }else {
            initView();
            initData();
            initImagePath();
        }
    }

    void initView() {
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_qun_erweima);

        tvName = (TextView) findViewById(R.id.tvName);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvTag = (TextView) findViewById(R.id.tvTag);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);

        ivQr = (ImageView) findViewById(R.id.ivQr);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) ivQr.getLayoutParams();
        // Width is the screen width minus twice Utils.convertDipToPixels(mContext, 40). If that
        // call returns 120 on a 1080-px-wide screen, the QR view becomes 840 × 840.
        int nQrcodeW = UtilsMe.getScreenW(mContext) - Utils.convertDipToPixels(mContext, 40) * 2;
        param.width = nQrcodeW;
        param.height = nQrcodeW;
        ivQr.setLayoutParams(param);

        // FIT_XY stretches the loaded QR bitmap to fill the square set above.
        ivQr.setScaleType(ImageView.ScaleType.FIT_XY);

        findViewById(R.id.ivQrSave).setOnClickListener(this);
        findViewById(R.id.ivQrShare).setOnClickListener(this);
    }

    void initData() {
        String strHeadUrl = UtilsMe.getGroupImg(m_lIdx, m_nGroupType, false);
        showImageByLoader(strHeadUrl, ivPhoto, optionsPortrait, 0);

        // Group type 0 requests QR kind 3 and type 1 requests kind 4 from UtilsMe.getQrcodeUrl.
        if(m_nGroupType==0)
            m_strQrcode = UtilsMe.getQrcodeUrl(3,m_lIdx);
        else if(m_nGroupType==1) {
            m_strQrcode = UtilsMe.getQrcodeUrl(4, m_lIdx);
        }
        showImageByLoader(m_strQrcode, ivQr, optionsBanner, 1);
        tvName.setText(m_strQunMingcheng);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 421 is the request code used when the share sheet is started in onClick.
        if (requestCode == 421) {
            if (resultCode == RESULT_OK) {
                // Guards against a result arriving after mContext has been cleared.
                if (mContext == null)
                    return;
                int selected = data.getIntExtra("selected", 0);
                if (selected == ActionSheetShareActivity.WECHAT_MOMENT) //朋友圈
                {
                    call_share(ActionSheetShareActivity.WECHAT_MOMENT);
                } else if (selected == ActionSheetShareActivity.SINA)//新浪
                {
                    call_share(ActionSheetShareActivity.SINA);
                } else if (selected == ActionSheetShareActivity.QQ) //qq朋友
                {
                    call_share(ActionSheetShareActivity.QQ);
                } else if (selected == ActionSheetShareActivity.QZONE) //qq空间
                {
                    call_share(ActionSheetShareActivity.QZONE);
                } else if (selected == ActionSheetShareActivity.WECHAT) //微信
                {
                    call_share(ActionSheetShareActivity.WECHAT);
                } else if (selected == ActionSheetShareActivity.BROWSER) //用浏览器入开
                {
                    // Opens the raw QR image URL, not a share link, in whatever app handles
                    // ACTION_VIEW.
                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(m_strQrcode));
                    startActivity(browserIntent);
                } else if (selected == ActionSheetShareActivity.COPYLINK) //复制链接
                {
                    MyUtil.copyToClipboard(mContext, m_strQrcode);
                } else if (selected == ActionSheetShareActivity.REFRESH) {
                }

            }
        }
        // The superclass still receives every result, including ones with other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //----------------- 保存到本地
    private void baocunDaoBendi(){
        // Loading through the image loader first ensures the QR image is in its disc cache before
        // the cached file is copied. A failed load only shows the network error toast.
        imageLoader.loadImage(m_strQrcode, optionsBanner, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The disc cache is keyed by the same URL string that was just loaded.
                File srcFile = imageLoader.getDiscCache().get(m_strQrcode);
                if (!srcFile.exists()) {
                    Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                } else {
                    // Timestamp to the second gives each save its own file name unless two saves
                    // happen within the same second.
                    SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    String picname = "qrcode_" + dtFormat.format(new Date()) + ".jpg";
                    // destPath is built by plain concatenation, so the returned directory has to
                    // end with a path separator.
                    String dir = MyUtil.getMonthPath(mContext,myglobal.user.getUserIdx(),1,0L);
                    String srcPath = srcFile.getAbsolutePath();
                    String destPath = dir + picname;
                    try {
                        MyUtil.copy(srcPath, destPath);
                        Toast.makeText(mContext, getString(R.string.msg_tupian_yibaocundao) + destPath + "", Toast.LENGTH_LONG).show();
                        String[] save_path = new String[]{dir};
                        // Asks the media scanner to index the save directory so the copy becomes
                        // visible to gallery apps.
                        MediaScannerConnection.scanFile(mContext, save_path, null, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves no success message; the user sees only the
                        // save-failed toast.
                        Toast.makeText(mContext, getString(R.string.msg_baocun_shibai), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    // --------- 分享图 ---------------------
    private void initImagePath() {
        try {
            // Fully qualified to reach the ShareSDK tools R class rather than the app's own R.
            String cachePath = com.mob.tools.utils.R.getCachePath(this, null);
            strShareImage = cachePath + FILE_NAME;// 确保SDcard下面存在此张图片
            File file = new File(strShareImage);
            // The icon file is written only once; later launches reuse the existing file as is.
            if (!file.exists()) {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon);
                FileOutputStream fos = new FileOutputStream(file);
                // Encodes the bundled default_icon drawable as a JPEG at quality 100 into the
                // cache file.
                pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            strShareImage = null;
        }
    }

    /**
     * @param share_type 分享类型
     */
    private void call_share(int share_type) {
        // Every platform except WeChat and WeChat Moments shares the QR image URL as its link.
        String linkUrl = m_strQrcode;
        String stitle = getResources().getString(R.string.app_name);
        String sContent = myglobal.user.getUserName();

        // Remote icon used as the image URL by WeChat, Moments, Weibo and QQ; QZone uses the local
        // file instead.
        String shareImg = "http://www.share-host.example:8080/YAChatManage/resources/images/icon_app.png";

        if (share_type == ActionSheetShareActivity.WECHAT) //微信好友
        {
            // WeChat friends get a forwarding link carrying the encrypted third-party user index
            // instead of the QR URL.
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
                    .setTitle(stitle)
                    .setContent(sContent)
                    .setImgUrl(shareImg)
                    .setLinkUrl("http://www.share-host.example/weixinpl/common_shop/jiushop/forward.php?customer_id="+ MyUtil.passport_encrypt(("").toString())
                            + "&user_id=" +MyUtil.passport_encrypt(String.valueOf(myglobal.user.getThird_userIdx())))
                    .setPlatform(Wechat.NAME));
        } else if (share_type == ActionSheetShareActivity.WECHAT_MOMENT) {//微信朋友圈
            // Moments puts the app name and user name together in the title.
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
                    .setTitle(""+stitle + "" + sContent)
                    .setContent(sContent)
                    .setImgUrl(shareImg)
                    .setLinkUrl("http://www.share-host.example/weixinpl/common_shop/jiushop/forward.php?customer_id="+ MyUtil.passport_encrypt(("").toString())
                            + "&user_id=" +MyUtil.passport_encrypt(String.valueOf(myglobal.user.getThird_userIdx())))
                    .setPlatform(WechatMoments.NAME));
        } else if (share_type == ActionSheetShareActivity.SINA) //新浪微博
        {
            // Weibo goes through the second share item type, which takes text, comment and local
            // file paths; the QR link is appended to the text.
            ShareSdkUtil.showShare1(this, ShareSdkItem1.getInstance()
                    .setTitle(stitle)
                    .setComment(""+stitle + "" + sContent + " " + linkUrl)
                    .setText(""+stitle + "" + sContent + " " + linkUrl)
                    .setImagePath(strShareImage)
                    .setFilePath(strShareImage)
                    .setImgUrl(shareImg)
                    .setUrl(linkUrl)
                    .setPlatform(SinaWeibo.NAME)
                    .setSiteUrl(linkUrl));
        } else if (share_type == ActionSheetShareActivity.QZONE) { //qq空间
            // QZone receives the local cached icon path through setImgUrl.
            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
                    .setTitle(stitle)
                    .setContent(sContent)
                    .setImgUrl(strShareImage)
                    .setLinkUrl(linkUrl)
                    .setPlatform(QZone.NAME));
        } else if (share_type == ActionSheetShareActivity.QQ) { //腾讯qq

            ShareSdkUtil.showShare(this, ShareSdkItem.getInstance()
                    .setTitle(stitle)
                    .setContent(sContent)
                    .setImgUrl(shareImg)
                    .setLinkUrl(linkUrl)
                    .setPlatform(QQ.NAME));
        }
    }

    /**
     * Each callback only writes an empty debug log entry under the tag "shareSDk".
     */
    PlatformActionListener shareLst = new PlatformActionListener() {
        @Override
        public void onError(Platform arg0, int arg1, Throwable arg2) {
            Log.d("shareSDk", "");
        }

        @Override
        public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
            Log.d("shareSDk", "");
        }

        @Override
        public void onCancel(Platform arg0, int arg1) {
            Log.d("shareSDk", "");
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.ivQrShare: { // 分享
                Intent it = new Intent(this, ActionSheetShareActivity.class);
                // Tells the action sheet it was opened from the QR code screen.
                it.putExtra("IT_KEY_FROME_TYPE", ActionSheetShareActivity.FROM_TYPE_QRCORD);
                startActivityForResult(it, 421);
            }
                break;
            case R.id.ivQrSave: // 保存到本地
                // Saving starts an asynchronous load; the copy and toasts happen in the loader
                // callbacks.
                baocunDaoBendi();
                break;
        }
    }

}
