/*
 * Shows the incoming friend requests and lets the user accept them. The list is fetched from the
 * server when the screen is created, on every resume, and when either of two local broadcasts
 * arrives. Each request is drawn as a row with an accept button or an accepted label. Tapping
 * accept posts to the server and, on success, marks that row as accepted locally without fetching
 * again. arrItems is refilled by TaskGetInfo and read by the adapter and the click handlers.
 * m_bIsGetting stops the resume and broadcast paths from starting overlapping fetches. m_nSelPos
 * passes the tapped row position to TaskTongyi.
 */
package com.elvorio.sqms.haoyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.MyBaseActivity;
import com.elvorio.sqms.R;
import com.elvorio.sqms.TongxunluListActivity;
import com.elvorio.sqms.Utils;
import com.elvorio.sqms.selectMemberActivity;
import com.elvorio.sqms.UtilsMe;
import com.elvorio.sqms.items.MemberListInfo;
import com.elvorio.sqms.qun.LiaotianshiMainActivity;
import com.elvorio.sqms.qun.TuanduiQunListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;

public class HaoyouShenqingListActivity extends MyBaseActivity {
    private PullToRefreshListView lvList;
    private ListView actualListView;
    /**
     * Cleared and refilled on the UI thread each time TaskGetInfo finishes; the adapter reads it
     * directly, so any change must be followed by notifyDataSetChanged.
     */
    public ArrayList<MemberListInfo> arrItems = new ArrayList<>();
    private MyListAdapter adapter = null;
    /**
     * Row position of the most recent accept tap; TaskTongyi reads it only when its reply arrives,
     * so a later tap replaces it before an earlier reply is handled.
     */
    private int m_nSelPos = 0;
    /**
     * True from TaskGetInfo.onPreExecute until its onPostExecute. Only the receiver and onResume
     * check it; the forced fetches in onCreate and onRefresh start regardless.
     */
    private boolean m_bIsGetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_haoyou_shenqing_list);

        // Must run before the first fetch so that lvList and the adapter exist when
        // TaskGetInfo.onPostExecute calls postRefreshComplete and setAdapter.
        initView();

        // 红点置零
        UtilsMe.setXinpengyouBadge(mContext, 0);

        // 首次拉取用户列表
        new TaskGetInfo(true).execute();

        // 新的好友申请或申请被同意时刷新
        IntentFilter itFilter = new IntentFilter("com.elvorio.sqms.broadcast.xinpengyou_shenqing");
        itFilter.addAction("com.elvorio.sqms.broadcast.haoyou_liebiao_refresh");
        // Both actions go to the same receiver; onDestroy unregisters it, which keeps registration
        // paired with this activity's lifetime.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, itFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast during a running fetch is dropped, not queued; the fetch that is already
            // running supplies the data.
            if (!m_bIsGetting) {
                new TaskGetInfo(false).execute();
            }
        }
    };

    @Override
    protected void onResume() {
        // 查询用户列表
        if (!m_bIsGetting) {
            // execute runs onPreExecute synchronously, so the task started in onCreate has already
            // set m_bIsGetting by the first onResume, and no second fetch starts on launch.
            new TaskGetInfo(false).execute();
        }

        super.onResume();
    }

    void initView() {
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.label_haoyou_shenqing));
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);
        // getParent is non-null only when this activity is embedded in a parent activity, for
        // example as a tab, so the back button shows only when it runs on its own.
        findViewById(R.id.btnBack).setVisibility(getParent() == null ? View.VISIBLE : View.GONE); // 作为通讯录标签页时无返回

        lvList = (PullToRefreshListView) findViewById(R.id.lvList);
        // The inner ListView gets the adapter and the item click listener; the wrapper only
        // handles the refresh gesture.
        actualListView = lvList.getRefreshableView();
        lvList.setScrollingWhileRefreshingEnabled(true);

        ((RelativeLayout) findViewById(R.id.loOption)).setVisibility(View.VISIBLE); // 显示右侧选项
        findViewById(R.id.ivIconRight).setVisibility(View.GONE); // 隐藏加号
        ((TextView) findViewById(R.id.tvRight)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvRight)).setText(getString(R.string.label_tianjia));
        ((RelativeLayout) findViewById(R.id.loOption)).setOnClickListener(this);

        findViewById(R.id.liTongxunlu).setOnClickListener(this);
        findViewById(R.id.liHaoyouList).setOnClickListener(this);
        findViewById(R.id.liTuanduiList).setOnClickListener(this);
        findViewById(R.id.liLiaotianshi).setOnClickListener(this);
        findViewById(R.id.liTuanduiQun).setOnClickListener(this);

        // With pull disabled, a pull gesture does not trigger the listener below while this stays
        // false.
        lvList.setPullToRefreshEnabled(false);
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The indicator is closed at once instead of when the task ends. This fetch also
                // shows the progress dialog, because true is passed.
                MyUtil.postRefreshComplete(lvList);

                // 刷新列表
                new TaskGetInfo(true).execute();
            }
        });

        // 监听点击列表项
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Click positions run one ahead of arrItems, so pos 1 maps to arrItems[0], and pos
                // 0 or any position past the end is ignored.
                int nPos = pos - 1;
                if (nPos < 0 || nPos >= arrItems.size()) {
                    return;
                }

                MemberListInfo item = arrItems.get(nPos);
                // Only accepted requests open the profile; tapping a pending row does nothing, and
                // accepting happens through its button.
                if (item.friendStatus == 1) {
                    // 进入用户资料
                    Intent it = new Intent(mContext, YonghuZhiliaoActivity.class);
                    it.putExtra("IT_KEY_IDX", item.userIdx);
                    startActivity(it);
                }
            }
        });

        // 设置适配器
        setAdapter();
    }

    /**
     * 设置适配器
     */
    private void setAdapter() {
        // Creates and attaches the adapter on the first call; later calls only refresh the rows
        // already attached.
        if (adapter == null) {
            adapter = new MyListAdapter(mContext);
            actualListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        super.onDestroy();
    }

    // 好友(1)/团队(0)列表选中的人 → 其资料
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is the nType passed in onClick: 1 (friend list) opens YonghuZhiliaoActivity
        // and 0 (team list) opens TuanduiYonghuZhiliaoActivity. userIdx comes back as a string,
        // and parseLong throws if it is missing or not numeric.
        if (resultCode == RESULT_OK && data != null) {
            Intent it = new Intent(mContext, requestCode == 1 ? YonghuZhiliaoActivity.class : TuanduiYonghuZhiliaoActivity.class);
            it.putExtra("IT_KEY_IDX", Long.parseLong(data.getStringExtra("userIdx")));
            startActivity(it);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Intent it;
        switch (v.getId()) {
            case R.id.liTongxunlu:
                // 进入通讯录
                it = new Intent(mContext, TongxunluListActivity.class);
                startActivity(it);
                break;
            case R.id.liHaoyouList:
            case R.id.liTuanduiList:
                // 好友/团队的 A–Z 列表
                int nType = v.getId() == R.id.liHaoyouList ? 1 : 0;
                it = new Intent(mContext, selectMemberActivity.class);
                it.putExtra("IT_KEY_FROME_TYPE", nType);
                startActivityForResult(it, nType);
                break;
            case R.id.liLiaotianshi:
                startActivity(new Intent(mContext, LiaotianshiMainActivity.class));
                break;
            case R.id.liTuanduiQun:
                startActivity(new Intent(mContext, TuanduiQunListActivity.class));
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.loOption:
                // 跳转到查找好友
                it = new Intent(mContext, HaoyouChazhaoActivity.class);
                startActivity(it);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the outer arrItems directly, with no copy of its own; getCount always reflects the
     * list as it is now.
     */
    public class MyListAdapter extends BaseAdapter {
        Context mContext;

        public MyListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public MemberListInfo getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, and stable ids are not reported, so ids carry no
            // meaning across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new view is inflated only when none is recycled; its child views are cached in a
            // ViewHolder stored as the tag and reused on later calls.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_item_member, null);
                viewHolder = new ViewHolder();
                viewHolder.liFrame = (LinearLayout) v.findViewById(R.id.liFrame);
                viewHolder.vLine = (View) v.findViewById(R.id.vLine);
                viewHolder.ivImg = (RoundedImageView) v.findViewById(R.id.ivImg);
                viewHolder.tvName = (TextView) v.findViewById(R.id.tvName);
                viewHolder.tvParent = (TextView) v.findViewById(R.id.tvParent);
                viewHolder.tvTongyi = (TextView) v.findViewById(R.id.tvTongyi);
                viewHolder.tvYiTongyi = (TextView) v.findViewById(R.id.tvYiTongyi);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            MemberListInfo item = arrItems.get(position);
            // A null entry returns the view unchanged, so a recycled view would keep the previous
            // row's contents.
            if (item == null) {
                return v;
            }

            // 设置图标
            showImageByLoader(UtilsMe.getUserImg(item.userIdx, false), viewHolder.ivImg,
                    optionsPortrait, 0);
            viewHolder.tvName.setText(item.userName);
            // An empty checkInfo falls back to the default request message; otherwise the
            // requester's own text is shown.
            if (item.checkInfo.equals("")) {
                viewHolder.tvParent.setText(getString(R.string.label_qingqiu_jiawei_haoyou));
            } else {
                viewHolder.tvParent.setText(item.checkInfo);
            }
            // 设置同意状态
            if (item.friendStatus == 1) {
                viewHolder.tvTongyi.setVisibility(View.GONE);
                viewHolder.tvYiTongyi.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvTongyi.setVisibility(View.VISIBLE);
                // The item and its position are stored on the button because the holder is reused;
                // the listener reads them at tap time instead of capturing the loop values.
                viewHolder.tvTongyi.setTag(item);
                viewHolder.tvTongyi.setTag(R.string.key_1, position + "");
                viewHolder.tvTongyi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            MemberListInfo info = (MemberListInfo) v.getTag();
                            // The position was stored as a String under key_1, so it is parsed
                            // back here. Any cast or parse failure is caught and printed, and no
                            // request is sent.
                            m_nSelPos = Integer.parseInt((String) v.getTag(R.string.key_1));
                            new TaskTongyi(info.userIdx).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewHolder.tvYiTongyi.setVisibility(View.GONE);
            }
            // 设置分隔线
            if (position == getCount() - 1) {
                viewHolder.vLine.setVisibility(View.GONE);
            } else {
                viewHolder.vLine.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }

    public class ViewHolder {
        LinearLayout liFrame;
        View vLine;
        RoundedImageView ivImg;
        TextView tvName;
        TextView tvParent;
        TextView tvTongyi;
        TextView tvYiTongyi;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 查询用户列表
    private class TaskGetInfo extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        /**
         * Chooses whether a progress dialog covers the fetch; onPostExecute hides it only under
         * the same flag, so show and hide stay paired.
         */
        boolean m_bShow = true;
        /**
         * Left as "" if the post throws; the failure flag, not this value, routes onPostExecute.
         */
        String m_strRep = "";

        public TaskGetInfo(boolean bShow) {
            m_bShow = bShow;
        }

        @Override
        protected void onPreExecute() {
            if (m_bShow) {
                showProgDlg(false);
            }
            // Set on the UI thread before the background work starts, which is what lets onResume
            // see it right after onCreate.
            m_bIsGetting = true;

            // 设置参数
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext,
                    "wsy_getui_cid")));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception, such as a network error, sets m_bIsFailed and is reported in
                // onPostExecute, which runs on the UI thread.
                m_strRep = Utils.postHttpSSL(
                        mContext,
                        "http://www.appserver.example:8080/YAChatManage/clientAPI/requestMsgFriendList",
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
            if (m_bShow) {
                hideProgDlg();
            }
            m_bIsGetting = false;

            // Closes the pull indicator whatever the outcome.
            MyUtil.postRefreshComplete(lvList);

            // The list is emptied before the reply is checked, so a network error, a server error
            // or an unknown result code all leave an empty list shown.
            arrItems.clear();

            if (m_bIsFailed) { // 网络异常
                shortToast(mContext, getResources().getString(R.string.result_error_network));
                setAdapter();
            } else {
                try {
                    JSONObject jsonParam = JSON.parseObject(m_strRep);
                    // "1" fills the list. "-1" only shows a toast. "-103", "-102" and "-104" show
                    // a toast and log the user out. Any other code leaves the list empty without a
                    // message.
                    if (jsonParam.getString("result").equals("1")) { // 获取成功
                        JSONArray jsonArr = (JSONArray) jsonParam.get("list");
                        for (int i = 0; i < jsonArr.size(); i++) {
                            JSONObject jsMyItemObj = (JSONObject) jsonArr.get(i);
                            MemberListInfo item = new MemberListInfo(jsMyItemObj);
                            // Entries whose MemberListInfo marks isOk false are skipped, so the
                            // list can be shorter than the server's array.
                            if (item.isOk) {
                                arrItems.add(item);
                            }
                        }
                    } else if (jsonParam.getString("result").equals("-1")) { // 参数错误
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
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
                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }
                // Runs after both the success and the error branches so that the rows always match
                // the cleared or refilled arrItems.
                setAdapter();
            }
        }
    }

    // 通过操作
    private class TaskTongyi extends AsyncTask<Void, Void, Void> {
        List<NameValuePair> m_paramList;
        boolean m_bIsFailed = false;
        /**
         * userIdx of the requester to accept, taken from the tapped row's item.
         */
        long m_lFIdx = 0;
        String m_strRep = "";

        public TaskTongyi(long lFIdx) {
            m_lFIdx = lFIdx;
        }

        @Override
        protected void onPreExecute() {
            showProgDlg(false);

            // 设置参数
            m_paramList = new ArrayList<NameValuePair>();
            m_paramList.add(new BasicNameValuePair("platformId", "41"));
            m_paramList.add(new BasicNameValuePair("userToken", myglobal.user.getUserToken()));
            m_paramList.add(new BasicNameValuePair("installId", MyUtil.readSecurePrefer(mContext,
                    "wsy_getui_cid")));
            // Sent as a decimal string, since the form parameters are strings.
            m_paramList.add(new BasicNameValuePair("friendIdx", m_lFIdx + ""));

            m_bIsFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                m_strRep = Utils.postHttpSSL(
                        mContext,
                        "http://www.appserver.example:8080/YAChatManage/clientAPI/permitAddMsgFriend",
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
            // The dialog shown in onPreExecute is always hidden here, before any result handling.
            hideProgDlg();

            if (m_bIsFailed) { // 网络异常
                shortToast(mContext, getResources().getString(R.string.result_error_network));
            } else {
                try {
                    JSONObject jsonParam = (JSONObject) JSONObject.parse(m_strRep);

                    // On success only friendStatus flips to 1 in memory; no fetch follows, so the
                    // row changes to the accepted label at once.
                    if (jsonParam.getString("result").equals("1")) { // 修改成功
                        // The bounds check guards against arrItems having been cleared or refilled
                        // since the tap; if it was, the update is skipped. It does not check that
                        // the same request still sits at that position.
                        if (m_nSelPos >= 0 && m_nSelPos <= (arrItems.size() - 1)) {
                            arrItems.get(m_nSelPos).friendStatus = 1;
                            adapter.notifyDataSetChanged();
                        }
                    } else if (jsonParam.getString("result").equals("-1")) { // 参数为空
                        shortToast(mContext, getResources().getString(R.string.result_error_param));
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
                    shortToast(mContext, getResources().getString(R.string.result_error_server));
                    e.printStackTrace();
                }
            }
        }
    }

}
