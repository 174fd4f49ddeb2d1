/*
 * Shows the signed-in user's settings screen: portrait, phone number (masked when the user's
 * security value is 1), the image-loader cache size in megabytes and a fixed version string, all
 * refreshed on every resume. Row taps open other screens, except the version row, which posts
 * request type 47 with the user token, a stored install id and fixed platform fields. The reply
 * comes back through handler, which sorts it into a network failure, unparseable content or parsed
 * JSON. When the server reports a newer version, a dialog can start DownloadFile. DownloadFile
 * writes the package under MyGlobal.cache_path, named after the URL's last path segment, then
 * hands it to the system installer through an ACTION_VIEW intent.
 */
package com.elvorio.sqms.wode;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity2;
import com.elvorio.sqms.R;
import com.elvorio.sqms.accountActivity;
import com.elvorio.sqms.findPassActivity;
import com.elvorio.sqms.helpActivity;
import com.elvorio.sqms.phoneActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;

public class WodeSettingActivity extends MyBaseActivity2 {


    /**
     * These views are bound once in initView and filled in initData, so initData must not run
     * before initView; onCreate and onResume keep that order.
     */
    ImageView ivPhoto;
    TextView tvMobile;
    TextView tvCacheSize;
    TextView tvVersion;

    /**
     * Only builds and binds the views here; the values are filled in by onResume, which always
     * runs after onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_setting);
        initView();
    }

    /**
     * Binds the view fields and routes the back button and every tappable row to onClick, with
     * this activity as the listener for all of them.
     */
    void initView() {
        findViewById(R.id.btnBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.label_shezhi);
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvCacheSize = (TextView) findViewById(R.id.tvCacheSize);
        tvVersion = (TextView) findViewById(R.id.tvVersion);


        findViewById(R.id.llAdminAccount).setOnClickListener(this);
        findViewById(R.id.llMobile).setOnClickListener(this);
        findViewById(R.id.llChangePwd).setOnClickListener(this);
        findViewById(R.id.llCache).setOnClickListener(this);
        findViewById(R.id.llAlarm).setOnClickListener(this);
        findViewById(R.id.llVersion).setOnClickListener(this);
        findViewById(R.id.llGuide).setOnClickListener(this);
    }
    /**
     * Refills the portrait, phone, cache size and version text. The portrait is requested square,
     * with both sides taken from the potraitSize dimension.
     */
    void initData(){
        showImageByLoader(
                MyHttpConnection.getLargePortraitURL(myglobal.user.getUserIdx(), 0,
                        true, (int) getResources().getDimension(R.dimen.potraitSize), (int) getResources()
                        .getDimension(R.dimen.potraitSize)),
                ivPhoto, optionsPortrait, 0);

        tvMobile.setText(myglobal.user.getSecurity()==1?MyUtil.getEncriptPhone(myglobal.user.getUserPhone()):myglobal.user.getUserPhone());
        // The cast to double keeps the fraction when bytes are divided by 1024*1024, e.g.
        // 3,670,016 bytes becomes 3.5 rather than 3, and the result is passed with 2 to
        // MyUtil.getString.
        tvCacheSize.setText(MyUtil.getString(calcCacheCapacity(null)/(double)(1024*1024),2));
        // This is the same literal "2.0" that the handler compares against the server's version.
        tvVersion.setText("2.0");
    }

    /**
     * Reloading on every resume lets the phone number and cache size reflect changes made in the
     * screens opened from here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * 캐쉬용량계산
     */
    private long calcCacheCapacity(File dir) {

        // Sums file lengths depth-first. A null argument means start at the image loader's cache
        // directory, and each subdirectory's total comes from a recursive call that is added in.
        long ret = 0;
        if (dir == null)
            dir = StorageUtils.getCacheDirectory(mContext);
        File[] objs = dir.listFiles();
        // If listFiles yields null, reading objs.length throws and the catch returns 0 for that
        // directory. An exception partway through returns the sum gathered so far.
        try {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i].isDirectory()) {

                    ret += calcCacheCapacity(objs[i]);
                } else {
                    ret += objs[i].length();
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.llAdminAccount:{
                Intent it = new Intent(this,accountActivity.class);
                startActivity(it);
                break;
            }
            case R.id.llMobile: {
                Intent it = new Intent(this, phoneActivity.class);
                startActivity(it);
                break;
            }
            // Passes the integer extra "pwd" with value 2 to findPassActivity.
            case R.id.llChangePwd: {
                Intent it = new Intent(mContext, findPassActivity.class);
                it.putExtra("pwd",2);
                startActivity(it);
                break;
            }

            // The cache row opens WodeWifiSettingActivity, where the image caches are cleared.
            case R.id.llCache:
                Intent it = new Intent(mContext,WodeWifiSettingActivity.class);
                startActivity(it);
                break;
            case R.id.llAlarm:
                Intent it1 = new Intent(this,WodeAlarmSettingActivity.class);
                startActivity(it1);
                break;
            // Posts request 47 with handler as the reply target and shows the waiting view. The
            // handler's case 47 hides the view again whatever the outcome.
            case R.id.llVersion:{
                MyHttpConnection con = new MyHttpConnection();
                RequestParams params = new RequestParams();
                params.put("userToken", myglobal.user.getUserToken());
                params.put("installId", MyUtil.readSecurePrefer(mContext,"wsy_getui_cid"));
                params.put("platformId", "41");
                params.put("iosFlag", "0");
                con.post(mContext, 47, params, handler);
                showWaitingView();
                break;
            }
            case R.id.llGuide:{
                Intent ihelpActivity = new Intent(mContext, helpActivity.class);
                startActivity(ihelpActivity);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 消息处理器
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries type, state and content in its Bundle. State 1 is treated as no
            // connection; any other state means the content is parsed as JSON.
            int msgType = msg.getData().getInt("type");
            int errState = msg.getData().getInt("state");
            String response = msg.getData().getString("content");// 请求的返回结果

            // All handling is skipped once mContext is null.
            if (mContext != null) {
                // err_flag is 0 for parsed JSON, 1 for a network failure and 2 for content that
                // parses to null or throws, e.g. state 0 with non-JSON text ends up as 2.
                int err_flag = 0;
                JSONObject jsContentObj = null;
                if (errState != 1) {
                    try {
                        jsContentObj = JSON.parseObject(response);
                        if (jsContentObj != null){
                            err_flag = 0;
                        }
                        else {
                        	err_flag = 2;
                        }
                    } catch (Exception e) {
                    	err_flag = 2;
                    }
                }
                else {
                	err_flag = 1;
				}

                switch (msgType) {
                    case 47: {
                        String result;
                        String msg_obj;
                        // Done first so that every exit from this case, including the early breaks
                        // below, leaves the flag cleared and the waiting view hidden.
                        setThread_flag(false);
                        hideWaitingView();

                        if (err_flag == 1) {// 网络无连接
                            Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                            break;
                        }                    
                        if (err_flag == 2) {// 返回数据格式不正确
                            Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (err_flag == 0) {
                            result = jsContentObj.getString("result");
                            msg_obj = jsContentObj.getString("msg");

                            // processErrorResult returning true means it has handled the result
                            // itself. Only otherwise is result "1" taken as success and anything
                            // else shown as the server's msg.
                            if (!MyUtil.processErrorResult(mContext, result, msg_obj)) {
                                if (result != null && result.equals("1")) {
                                    JSONObject versionInfo = jsContentObj.getJSONObject("versionInfo");
                                    if (versionInfo != null) {
                                        String content, path, version;

                                        content = MyUtil.getStringFromObj(versionInfo.get("content"));
                                        MyUtil.getIntFromObj(versionInfo.get("idx"));
                                        path = MyUtil.getStringFromObj(versionInfo.get("path"));
                                        MyUtil.getIntFromObj(versionInfo.get("platformIdx"));
                                        version = MyUtil.getStringFromObj(versionInfo.get("version"));
                                        MyUtil.getIntFromObj(versionInfo.get("versionKind"));

                                        // A non-negative comparison of the fixed "2.0" against the
                                        // server version takes the up-to-date branch; a negative
                                        // one offers the update.
                                        if (MyUtil.compareVersion("2.0", version) >= 0) {
                                            Toast.makeText(mContext, getString(R.string.msg_dangqian_yijingshi_zuixinbanben), Toast.LENGTH_SHORT).show();
                                            break;
                                        } else {
                                            // The dialog body is the label, the server version, a
                                            // newline and the server's content text.
                                            String strNewVer = getString(R.string.label_zuixinbanben_maohao) + version
                                                    + "\n" + content;

                                            // Confirming downloads from path. The other button
                                            // closes this whole settings screen, not only the
                                            // dialog.
                                            MyUtil.showQuestionView(mContext, getString(R.string.label_faxian_xinbanben), strNewVer, getString(R.string.label_mashang_gengxin), getString(R.string.label_shaohou_zaisuo), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            upgradeNewVersion(path);
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            finish();
                                                        }
                                                    }
                                            );
                                        }
                                    } else {
                                        // A success reply without versionInfo is also treated as
                                        // already up to date.
                                        Toast.makeText(mContext, "当前已经是最新版本！", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(mContext, msg_obj, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shared between upgradeNewVersion and DownloadFile. It is set before the task starts, so the
     * download and the install intent use the same name.
     */
    String fileName;
    void upgradeNewVersion(String url) {
        // Keeps everything after the last '/', e.g. "a/b/c.apk" gives "c.apk". With no '/',
        // lastIndexOf is -1 and the whole url is kept.
        fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

        // The dialog is built here but shown by onPreExecute, as a non-cancelable horizontal bar
        // scaled from 0 to 100.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);


        DownloadFile downloadFile = new DownloadFile();
        downloadFile.execute(url);
    }

    /**
     * Owned by the activity and shared with DownloadFile, which shows it, updates it and hides it.
     */
    ProgressDialog mProgressDialog;
    /**
     * Downloads on a background thread and reports a percentage through publishProgress. It
     * returns null on success or the exception text on failure, and onPostExecute uses that to
     * choose between an error toast and the install prompt.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        /**
         * Written by doInBackground and read by onProgressUpdate: the bytes received so far and
         * the server-reported length, which is -1 when unknown.
         */
        long g_total = 0;
        int g_length = 0;

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();
                // The raw length is kept before the fallback below, so onProgressUpdate can still
                // tell that the size was unknown.
                g_length = fileLength;

                // An unknown length is replaced by 5 MB, used only as the divisor for the
                // percentage, e.g. 1,048,576 bytes received gives 20.
                if (fileLength==-1)
                    fileLength = 5*1024*1024;

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                // Writes to MyGlobal.cache_path followed by fileName, the file that onPostExecute
                // later offers to the installer.
                OutputStream output = new FileOutputStream(MyGlobal.cache_path+fileName);

                byte data[] = new byte[1024];
                long total = 0;
                int count,percent;
                int i=0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    g_total = total;
                    i+=1;
                    {
                        // total*100 is computed in long arithmetic before the division, e.g.
                        // 512,000 of 2,048,000 bytes gives 25.
                        percent = (int)((total*100)/fileLength);
                        publishProgress(percent);
                    }

                    // writing to file
                    output.write(data, 0, count);
                }

                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                // Any failure while connecting, reading or writing lands here, and the non-null
                // return marks the download as failed.
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog.show();
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            mProgressDialog.setProgress(progress[0]);
            // With an unknown length, only the whole kilobytes received are shown; otherwise
            // received over total, e.g. 1,536,000 of 3,072,000 bytes shows 1500KB/3000KB.
            if (g_length==-1) {
                mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong)+"("+Integer.toString((int)(g_total/1024))+"KB"+")");
            }
            else{
                mProgressDialog.setMessage(getString(R.string.msg_xiazaizhong)+"("+Integer.toString((int)(g_total/1024))+"KB"+"/"+Integer.toString(g_length/1024)+"KB)");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.hide();
            // A non-null result is the exception text from doInBackground, and it is reported with
            // the network error toast.
            if (result != null) {
                Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                setThread_flag(false);
                return;
            }

            // Offers the downloaded file to the system as an APK package; FLAG_ACTIVITY_NEW_TASK
            // starts the installer as a separate task.
            Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(new File(MyGlobal.cache_path,fileName)), "application/vnd.android.package-archive");
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(promptInstall);
            setThread_flag(false);
        }
    }
}
