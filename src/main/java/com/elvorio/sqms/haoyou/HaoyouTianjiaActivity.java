/*
 * Sends a friend request with a verification message to the user whose id arrives in the
 * IT_KEY_IDX extra. Tapping OK accepts only non-blank text, hides the keyboard and starts
 * TaskJiaHaoyou. That task posts the token, install id, target id and trimmed message. On success
 * it shows a toast, returns RESULT_OK and closes the screen; every other result code only shows a
 * message, and three of them also log the user out.
 */
package com.elvorio.sqms.haoyou;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.R;
import com.elvorio.sqms.UIBaseActivity;
import com.elvorio.sqms.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;

public class HaoyouTianjiaActivity extends UIBaseActivity {
    Button btnOK;
    EditText etYanzheng;
    /**
     * Target user id. It stays 0 when the intent has no IT_KEY_IDX extra.
     */
    long m_lIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haoyou_tianjiao);

        // 初始化数据
        m_lIdx = getIntent().getLongExtra("IT_KEY_IDX", 0);

        ((Button) findViewById(R.id.btnOK)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        etYanzheng = (EditText) findViewById(R.id.etYanzheng);
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_tianjia_haoyou));
    }

    /**
     * Hides the keyboard whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        // 关闭键盘
        Utils.hideKeyboard(mContext, etYanzheng);

        super.onPause();
    }

    // 验证信息不能为空
    private boolean checkValue() {
        // Trimming makes a message of only spaces count as empty, so OK does nothing.
        return !Utils.isEmpty(etYanzheng.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOK:
                if (checkValue()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Closes the keyboard before the progress dialog appears.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    new TaskJiaHaoyou().execute();
                }
                break;
            case R.id.btnBack:
                finish();
                break;
            default:
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 请求添加好友
    private class TaskJiaHaoyou extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        /**
         * Stays empty unless the request returns.
         */
        String m_strRep = "";

        @Override
        protected void onPreExecute() {
            showProgDlg(false);

            // 设置参数
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("platformId", "41"));
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext,
                    "wsy_getui_cid")));
            m_paramList.add(new BasicNameValuePair("friendIdx", m_lIdx + ""));
            // Trimmed the same way as in checkValue. It is read here on the main thread, before
            // the background request starts.
            m_paramList.add(new BasicNameValuePair("checkInfo", etYanzheng.getText().toString().trim()));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread. Any exception only sets m_bIsFailed, and onPostExecute
                // reports it.
                m_strRep = Utils.postHttpSSL(
                        mContext,
                        "http://www.appserver.example:8080/YAChatManage/clientAPI/requestAddMsgFriend",
                        m_paramList);
            } catch (Exception e) {
                e.printStackTrace();
                m_bIsFailed = true;
            }

            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgDlg();

            if (m_bIsFailed) { // 网络异常
                shortToast(mContext, getResources().getString(R.string.result_error_network));
            } else {
                try {
                    JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

                    if (jsonParam.getString("result").equals("1")) { // 提交成功
                        shortToast(mContext, getResources().getString(R.string.msg_fasong_chenggong));
                        // Tells a caller that used startActivityForResult that the request was
                        // sent.
                        setResult(RESULT_OK);
                        finish();
                    } else if (jsonParam.getString("result").equals("-1")) { // 参数为空
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
                    } else if (jsonParam.getString("result").equals("-2")) { // 该用户不存在
                        shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
                    } else if (jsonParam.getString("result").equals("-3")) { // 平台号不一样
                        shortToast(mContext, getResources().getString(R.string.result_pingtaihao_buyiyang));
                    } else if (jsonParam.getString("result").equals("-4")) { // 已经是好友了
                        shortToast(mContext, getResources().getString(R.string.result_yijing_pengyou));
                    } else if (jsonParam.getString("result").equals("-5")) { // 已经发送过请求了
                        shortToast(mContext, getResources().getString(R.string.result_yijing_fasong_qingqiu));
                    } else if (jsonParam.getString("result").equals("-103")) {
                        shortToast(mContext, getResources().getString(R.string.result_error_bucunzai));
                        MyUtil.processLogout(mContext);
                    } else if (jsonParam.getString("result").equals("-102")) {
                        shortToast(mContext, getResources().getString(R.string.result_error_dongjie));
                        MyUtil.processLogout(mContext);
                    } else if (jsonParam.getString("result").equals("-104")) {
                        shortToast(mContext, getResources().getString(R.string.result_error_other));
                        MyUtil.processLogout(mContext);
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed, or that has no "result", ends here and keeps
                    // the form open.
                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }
            }
        }
    }

}
