/*
 * Shows and edits the settings of one conversation, passed in as the parcelable "sel_item", which
 * is either a friend chat (isGroup 0) or a group chat (isGroup 1). On creation it builds the
 * views, registers a close receiver, fills the pin and block/mute switches from the local database
 * and the in-memory lists in myglobal, and then posts a request for the friend's or group's
 * details. Every network request made here passes the same handler, which dispatches on the
 * request type and normalises the reply state to 0, 1 or 2. Taps open detail, member, log and file
 * screens, or toggle pinning, blocking or muting, or start clearing the history, leaving the group
 * or dissolving it. Fields such as makerIdx, title and content are filled in by replies and read
 * later by the click handlers, so their values depend on whether the detail reply has arrived yet.
 */
package com.elvorio.sqms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.ActionItem;
import com.elvorio.sqms.items.NewsItem;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.selrivo.MyHttpConnection;
import org.selrivo.MyUtil;
import org.selrivo.db.DBUtil;
import org.selrivo.imageview.round.RoundedImageView;

/**
 * The activity is its own click listener: initView registers this for every clickable view, and
 * onClick switches on the view id.
 */
public class chattingSettingActivity extends MyBaseActivity {
    /**
     * The conversation being configured, read once from the launching intent; nearly every method
     * reads it, so it must not be null after onCreate.
     */
    NewsItem sel_item = null;
    /**
     * The pin value from DBUtil; any value above 0 counts as pinned, and 0 means not pinned.
     */
    long top = 0;
    /**
     * Two switch images whose drawable (on or off) is the only visible record of the current pin
     * and block/mute state.
     */
    ImageView ivChatTop, ivBlockThis;
    /**
     * Records whether the last friend block toggle set (true) or cleared (false) the block, so the
     * request type 10 reply can pick the matching success toast.
     */
    boolean isSet = false;
    Button btnOut;
    TextView tvName, tvMemberCount;
    RoundedImageView iv_photo;
    /**
     * Kept so that onDestroy can unregister the same receiver instance that initReciever
     * registered.
     */
    MyBroadcastReceiver finishReceiver;

    /**
     * Group size from the group detail reply; it stays 0 for friend chats.
     */
    int groupCount = 0;
    /**
     * Creator id of the group from the detail reply. Until that reply arrives it is 0, which is
     * why btnOut stays hidden until then, since leave-versus-dissolve is chosen by comparing this
     * value with the current user.
     */
    long makerIdx;
    /**
     * Detail values from the friend or group reply; they are forwarded to the detail screens and
     * chosen between when the displayed name is set.
     */
    String groupName = "", content, title, userName;

    /**
     * The order matters: initView must run first because initData and the handler write into the
     * views it looks up, and getTargetInfo shows the waiting box that initView sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting_setting);

        // There is no fallback if the extra is missing; the later calls dereference sel_item
        // directly.
        sel_item = getIntent().getParcelableExtra("sel_item");

        initView();
        initReciever();
        initData();
        getTargetInfo();
    }

    /**
     * Wires every clickable view to this activity and changes the layout for group chats: the
     * member row and the exit button listener are added only when isGroup is 1.
     */
    void initView() {
        waitingBox = (RelativeLayout) findViewById(R.id.section_progress);
        waitingBox.bringToFront();
        // The progress overlay starts hidden and is brought to the front so that showWaitingView
        // can later cover the whole screen.
        waitingBox.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText("聊天设置");

        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        btnOut = (Button) findViewById(R.id.btnOut);
        // Hidden for both chat kinds here; only a successful group detail reply (type 18) makes it
        // visible.
        btnOut.setVisibility(View.GONE);

        // For groups the shared switch label reads as do-not-disturb, and for friends it reads as
        // block this person; ivBlockThis serves both roles.
        if (sel_item.isGroup == 1) {
            ((LinearLayout) findViewById(R.id.llChatGroup)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.llChatGroup)).setOnClickListener(this);
            ((TextView) findViewById(R.id.tvBlockThis)).setText("消息免打扰");
            btnOut.setOnClickListener(this);
        } else {
            ((LinearLayout) findViewById(R.id.llChatGroup)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvBlockThis)).setText("屏蔽此人");
        }
        ((LinearLayout) findViewById(R.id.llChatLog)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.llChatFile)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.llClearChatLog)).setOnClickListener(this);

        ivChatTop = (ImageView) findViewById(R.id.ivChatTop);
        ivChatTop.setOnClickListener(this);

        ivBlockThis = (ImageView) findViewById(R.id.ivBlockThis);
        ivBlockThis.setOnClickListener(this);

        tvName = (TextView) findViewById(R.id.tvName);
        tvMemberCount = (TextView) findViewById(R.id.tvMemberCount);

        iv_photo = (RoundedImageView) findViewById(R.id.iv_photo);
        iv_photo.setOnClickListener(this);
    }

    /**
     * Listens for two actions. MyBroadcastReceiver acts only on ChatSettingClose, which finishes
     * this screen.
     */
    void initReciever() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.elvorio.sqms.action.ChatSettingClose");
        myIntentFilter.addAction("com.elvorio.sqms.action.ChangeGroupInfo");

        finishReceiver = new MyBroadcastReceiver();
        // Registered here in onCreate and released in onDestroy, so the receiver lives for the
        // whole activity.
        registerReceiver(finishReceiver, myIntentFilter);
    }

    /**
     * Fills the screen from local data before the network reply arrives: the name from sel_item,
     * an empty member count, the portrait, and the two switch states.
     */
    void initData() {
        tvName.setText(sel_item.name);
        tvMemberCount.setText("");

        // The same portrait dimension is passed as both width and height, so a square image is
        // requested at the portrait size.
        showImageByLoader(MyHttpConnection.getPortraitURL(sel_item.targetIdx, sel_item.isGroup, true, (int) getResources().getDimension(R.dimen.potraitSize), (int) getResources().getDimension(R.dimen.potraitSize)), iv_photo, optionsPortrait, 0);

        // The pin state is kept per user, per chat kind, per target and per chatType, so the same
        // target can have different pin states under different chatType values.
        top = DBUtil.getTopStatus(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType);
        if (top > 0) {
            ivChatTop.setImageResource(R.drawable.icon_switch_on);
        } else {
            ivChatTop.setImageResource(R.drawable.icon_switch_off);
        }

        // The block list (friends) and the mute list (groups) store target ids as strings, so the
        // long id is turned into a string before lookup; for example, targetIdx 42 is looked up as
        // "42".
        if (sel_item.isGroup == 0) {
            if (myglobal.arrBlockFriend.contains(sel_item.targetIdx + "")) {
                ivBlockThis.setImageResource(R.drawable.icon_switch_on);
            } else {
                ivBlockThis.setImageResource(R.drawable.icon_switch_off);
            }
        } else {
            if (myglobal.arrNoNotifyGroup.contains(sel_item.targetIdx + "")) {
                ivBlockThis.setImageResource(R.drawable.icon_switch_on);
            } else {
                ivBlockThis.setImageResource(R.drawable.icon_switch_off);
            }
        }
    }

    /**
     * Requests details for the target. Type 20 is sent with friendIdx and type 18 with groupIdx,
     * and the reply reaches the handler cases with the same numbers. It is also called again from
     * onActivityResult after the group detail or member screens close.
     */
    void getTargetInfo() {
        if (sel_item.isGroup == 0) {
            MyHttpConnection con = new MyHttpConnection();
            RequestParams params = new RequestParams();
            params.put("userToken", myglobal.user.getUserToken());
            params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
            params.put("friendIdx", "" + sel_item.targetIdx);
            // The numeric first argument is the request type; the reply message carries it back as
            // "type", and that is how the handler tells the two requests apart.
            con.post(mContext, 20, params, handler);
            showWaitingView();
        } else {
            MyHttpConnection con = new MyHttpConnection();
            RequestParams params = new RequestParams();
            params.put("userToken", myglobal.user.getUserToken());
            params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
            params.put("groupIdx", "" + sel_item.targetIdx);
            con.post(mContext, 18, params, handler);
            showWaitingView();
        }
    }

    /**
     * Every action here either opens another screen, toggles a local or remote setting, or asks
     * for confirmation before a request; the results come back through onActivityResult or the
     * handler.
     */
    @Override
    public void onClick(View v) {
        Intent it;

        switch (v.getId()) {
            case R.id.iv_photo:
                // Friends open a detail screen with request code 22. Groups open a remark screen
                // with code 21 and receive the title, content, makerIdx and groupName last loaded
                // by the type 18 reply.
                if (sel_item.isGroup == 0) {
                    it = new Intent(mContext, friendDetailActivity.class);
                    it.putExtra("friendIdx", sel_item.targetIdx);
                    it.putExtra("sel_item", sel_item);
                    startActivityForResult(it, 22);
                } else {
                    it = new Intent(mContext, remarkInfoActivity.class);
                    it.putExtra("targetIdx", sel_item.targetIdx);
                    it.putExtra("isGroup", sel_item.isGroup);
                    it.putExtra("title", title);
                    it.putExtra("content", content);
                    it.putExtra("makerIdx", makerIdx);
                    it.putExtra("groupName", groupName);
                    // Request code 21 makes onActivityResult call getTargetInfo again whatever the
                    // result code, so changes made on that screen are shown here.
                    startActivityForResult(it, 21);
                }
                break;
            case R.id.llChatGroup:
                it = new Intent(mContext, groupMemberActivity.class);
                it.putExtra("makerIdx", makerIdx);
                it.putExtra("groupIdx", sel_item.targetIdx);
                // makerIdx is passed on as loaded; if the group reply has not arrived yet it is
                // still 0. Returning with code 23 also reloads the details.
                startActivityForResult(it, 23);
                break;
            case R.id.llChatLog:
                it = new Intent(mContext, chattingLogActivity.class);
                it.putExtra("sel_item", sel_item);
                startActivity(it);
                break;
            case R.id.llChatFile:
                it = new Intent(mContext, recentFileActivity.class);
                it.putExtra("sel_item", sel_item);
                startActivity(it);
                break;
            case R.id.ivChatTop:
                // Pinning is stored only in the local database, with no server call. Clearing sets
                // top back to 0, and setting stores the value DBUtil returns, so the next tap sees
                // the new state.
                if (top > 0) {
                    DBUtil.clearTopStatus(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType);
                    top = 0;
                    ivChatTop.setImageResource(R.drawable.icon_switch_off);
                } else {
                    top = DBUtil.setTopStatus(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType);
                    ivChatTop.setImageResource(R.drawable.icon_switch_on);
                }

                // Other screens are told to redraw message counts after every pin toggle,
                // whichever way it went.
                it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
                mContext.sendBroadcast(it);             //重新显示消息数

                break;
            // Friends and groups are handled differently: blocking a friend updates the memory
            // list, the preferences and the server (type 10), while muting a group updates only
            // the memory list and the preferences.
            case R.id.ivBlockThis:
                if (sel_item.isGroup == 0) {
                    MyHttpConnection con = new MyHttpConnection();
                    RequestParams params = new RequestParams();
                    params.put("userToken", myglobal.user.getUserToken());
                    params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                    params.put("friendIdx", "" + sel_item.targetIdx);
                    // The toggle is decided from the in-memory list, not from the switch image.
                    // The list is changed first, and then the state sent to the server follows:
                    // "0" to unblock, "1" to block.
                    if (myglobal.arrBlockFriend.contains(sel_item.targetIdx + "")) {
                        myglobal.arrBlockFriend.remove(sel_item.targetIdx + "");
                        ivBlockThis.setImageResource(R.drawable.icon_switch_off);
                        // Set before the request is posted so that the type 10 reply can report
                        // the direction of the change.
                        isSet = false;
                        params.put("state", "0");
                    } else {
                        myglobal.arrBlockFriend.add(sel_item.targetIdx + "");
                        ivBlockThis.setImageResource(R.drawable.icon_switch_on);
                        isSet = true;
                        params.put("state", "1");
                    }
                    // The list and the switch image are already changed when this request is sent;
                    // the reply handler only shows a toast and does not change them back on
                    // failure.
                    con.post(mContext, 10, params, handler);
                    showWaitingView();

                    //内存和配置中都保存
                    String ids = "";
                    // Joins the whole block list with commas and no trailing separator; for
                    // example, ["5","9"] becomes "5,9" and an empty list becomes "". The result
                    // replaces the stored value each time.
                    for (int i = 0; i < myglobal.arrBlockFriend.size(); i++) {
                        if (i == 0) {
                            ids = myglobal.arrBlockFriend.get(0);
                        } else {
                            ids += "," + myglobal.arrBlockFriend.get(i);
                        }
                    }
                    // The friend block list is stored under one fixed key, while the group mute
                    // list below uses a key that includes the user id.
                    MyUtil.putStringPreferences(mContext, "noFriendIdx", ids);
                } else {
                    // For groups only the local state changes: no request is posted, so no waiting
                    // view is shown.
                    if (myglobal.arrNoNotifyGroup.contains(sel_item.targetIdx + "")) {
                        myglobal.arrNoNotifyGroup.remove(sel_item.targetIdx + "");
                        ivBlockThis.setImageResource(R.drawable.icon_switch_off);
                    } else {
                        myglobal.arrNoNotifyGroup.add(sel_item.targetIdx + "");
                        ivBlockThis.setImageResource(R.drawable.icon_switch_on);
                    }

                    //内存和配置中都保存
                    String ids = "";
                    // Uses the same comma join as the block list; for example, one muted group "7"
                    // is stored as "7".
                    for (int i = 0; i < myglobal.arrNoNotifyGroup.size(); i++) {
                        if (i == 0) {
                            ids = myglobal.arrNoNotifyGroup.get(0);
                        } else {
                            ids += "," + myglobal.arrNoNotifyGroup.get(i);
                        }
                    }
                    // The user id in the key keeps mute lists from different accounts on the same
                    // device separate; for example, user 3 is stored under "noGroupIdx_3".
                    MyUtil.putStringPreferences(mContext, "noGroupIdx_" + myglobal.user.getUserIdx(), ids);
                }
                break;
            // Opens an action sheet with one entry, id 1000. Only that selection, returned under
            // request code 421, sends the clear request from onActivityResult.
            case R.id.llClearChatLog:
                it = new Intent(this, ActionSheetActivity.class);
                ArrayList<ActionItem> actionList = new ArrayList<>();
                actionList.add(new ActionItem(1000, getString(R.string.label_qingkong_liaotian), 2));
                it.putParcelableArrayListExtra("actionList", actionList);
                // The same list is put under the same key twice; the second put writes the same
                // value again.
                it.putExtra("actionList", actionList);
                startActivityForResult(it, 421);
                break;
            case R.id.btnOut:
                // The creator of the group gets the dissolve confirmation (request type 60), and
                // anyone else gets the leave confirmation (type 59). This depends on makerIdx
                // having been loaded, which is why btnOut is shown only after the type 18 reply.
                if (makerIdx == myglobal.user.getUserIdx()) {
                    MyUtil.showQuestionView(mContext, "提示", "你要确定解散该群吗？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is sent only from the positive button; the negative
                            // button has a null listener, so cancelling does nothing. The thread
                            // flag set here is cleared again at the start of the matching handler
                            // case.
                            setThread_flag(true);
                            MyHttpConnection con = new MyHttpConnection();
                            RequestParams params = new RequestParams();
                            params.put("userToken", myglobal.user.getUserToken());
                            params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                            params.put("groupIdx", "" + sel_item.targetIdx);
                            con.post(mContext, 60, params, handler);
                            showWaitingView();
                        }
                    }, null);
                } else {
                    MyUtil.showQuestionView(mContext, "提示", "你要确定退出该群吗？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setThread_flag(true);
                            MyHttpConnection con = new MyHttpConnection();
                            RequestParams params = new RequestParams();
                            params.put("userToken", myglobal.user.getUserToken());
                            params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                            params.put("groupIdx", "" + sel_item.targetIdx);
                            con.post(mContext, 59, params, handler);
                            showWaitingView();
                        }
                    }, null);
                }
                break;
            case R.id.btnBack:
                finish();
                break;
        }
    }

    /*************************************************************************************处理返回的数据*********************************************************/
    public Handler handler = new Handler() {
        // Each reply is dispatched on "type". The raw state is first normalised: 1 stays 1 and
        // shows the network error; any other value makes the code parse "content", giving 0 for a
        // parsed JSON object and 2 if parsing fails or returns null. Cases 19 and 24 share one
        // body.
        public void handleMessage(Message msg) {
            JSONObject jsContentObj = null;
            int type = msg.getData().getInt("type");
            int state = msg.getData().getInt("state");               //返回的请求状态，是否成功
            String response = msg.getData().getString("content");   //返回的数据

            // A reply that arrives when there is no context is dropped before any view or toast is
            // touched.
            if (mContext == null) {
                return;
            }

            // The exception is swallowed on purpose, because state was already preset to 2, so a
            // bad body ends up as a content error and not a crash.
            if (state != 1) {
                state = 2;
                try {
                    jsContentObj = JSON.parseObject(response);
                    if (jsContentObj != null) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } catch (Exception ex) {
                }
            }

            String result, msgText;
            JSONObject jsObj;
            // In each case below, state 0 means jsContentObj is not null, so its getString calls
            // are reached only after a successful parse.
            switch (type) {
                case 10:       //屏蔽或取消屏蔽该好友
                    setThread_flag(false);
                    hideWaitingView();
                    // State 1 is the network error and state 2 is the content error; only state 0
                    // goes on to read "result" and "msg".
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        msgText = jsContentObj.getString("msg");
                        // When processErrorResult reports that it dealt with the reply, the case
                        // returns at once and shows no further toast.
                        if (MyUtil.processErrorResult(mContext, result, msgText)) {
                            return;
                        }
                        // Success is the string "1" in "result". Any other value, including a
                        // missing one, shows the server's "msg" text.
                        if (result != null && result.equals("1")) {
                            if (isSet) {
                                Toast.makeText(mContext, "屏蔽成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, "屏蔽取消成功！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 18:        //获取群资料
                    setThread_flag(false);
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        msgText = jsContentObj.getString("msg");
                        if (MyUtil.processErrorResult(mContext, result, msgText)) {
                            return;
                        }
                        if (result != null && result.equals("1")) {
                            // A missing "info" object leaves the earlier values and views as they
                            // were, with no toast.
                            jsObj = jsContentObj.getJSONObject("info");
                            if (jsObj != null) {
                                groupCount = MyUtil.getIntFromObj(jsObj.get("groupCount"));
                                makerIdx = MyUtil.getLongFromObj(jsObj.get("makerIdx"));
                                groupName = MyUtil.getStringFromObj(jsObj.get("groupName"));
                                content = MyUtil.getStringFromObj(jsObj.get("content"));
                                title = MyUtil.getStringFromObj(jsObj.get("title"));

                                // The member count shows with a suffix unit; for example,
                                // groupCount 12 is shown as "12人".
                                tvMemberCount.setText(groupCount + "人");
                                tvName.setText(MyUtil.isValid(title) ? title : groupName);
                                // The exit button text is chosen by comparing makerIdx with the
                                // current user. Because the button becomes visible only here, the
                                // choice in onClick always sees a loaded makerIdx.
                                if (makerIdx == myglobal.user.getUserIdx()) {
                                    btnOut.setText("解散群");
                                } else {
                                    btnOut.setText("退出群");
                                }
                                btnOut.setVisibility(View.VISIBLE);
                            }
                            // This break skips the member-count reset below, so only failed or
                            // unusable replies blank the count.
                            break;
                        } else {
                            Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Reached after a network, content or server error: the count label is cleared
                    // so that no stale value stays on screen.
                    tvMemberCount.setText("");
                    break;
                // Type 19 is posted for a friend and 24 for a group, and both replies share this
                // body. Each error branch breaks early, so only a state 0 reply with result "1"
                // reaches the local clear below.
                case 19:        //清空聊天记录
                case 24:
                    setThread_flag(false);
                    hideWaitingView();

                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                        break;
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                        break;
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        msgText = jsContentObj.getString("msg");
                        if (MyUtil.processErrorResult(mContext, result, msgText)) {
                            return;
                        }

                        // Unlike the other cases, a failed result breaks out here, so the local
                        // history is kept when the server did not confirm the clear.
                        if (result == null || !result.equals("1")) {
                            Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }

                    // The local messages are deleted first and the news item updated afterwards;
                    // then two broadcasts tell other screens to redraw the message counts and this
                    // conversation's messages, with sel_item attached.
                    DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, null, sel_item.chatType);
                    DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), sel_item.isGroup, sel_item.targetIdx, sel_item.chatType, true);
                    Toast.makeText(mContext, R.string.msg_qingkong_chenggong, Toast.LENGTH_SHORT).show();

                    Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
                    mContext.sendBroadcast(it);             //重新显示消息数
                    Intent it1 = new Intent("com.elvorio.sqms.action.RedrawChatMessage");
                    it1.putExtra("newsItem", sel_item);
                    mContext.sendBroadcast(it1);             //重新显示聊天消息

                    break;
                case 20:        //获取好友资料
                    setThread_flag(false);
                    hideWaitingView();
                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        msgText = jsContentObj.getString("msg");
                        if (MyUtil.processErrorResult(mContext, result, msgText)) {
                            return;
                        }
                        // Only the friend's name, title and content are read; the member count and
                        // exit button stay hidden for friend chats.
                        if (result != null && result.equals("1")) {
                            jsObj = jsContentObj.getJSONObject("info");
                            if (jsObj != null) {
                                userName = MyUtil.getStringFromObj(jsObj.get("userName"));
                                content = MyUtil.getStringFromObj(jsObj.get("content"));
                                title = MyUtil.getStringFromObj(jsObj.get("title"));

                                // A valid title takes priority over the user's name when setting
                                // the displayed name; the same rule is applied again when the
                                // friend detail screen returns.
                                tvName.setText(MyUtil.isValid(title) ? title : userName);
                            }
                        } else {
                            Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // On success the local group history is cleared and the screen is closed. On
                // failure both stay as they are and the server message is shown.
                case 59:      //退出群
                    setThread_flag(false);
                    hideWaitingView();

                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        msgText = jsContentObj.getString("msg");
                        if (MyUtil.processErrorResult(mContext, result, msgText)) {
                            return;
                        }
                        // clearChatLog must run before closeGroup, because closeGroup calls
                        // finish.
                        if (result != null && result.equals("1")) {
                            Toast.makeText(mContext, "退出群成功！", Toast.LENGTH_SHORT).show();

                            //清空聊天记录
                            clearChatLog();

                            //关闭群聊天窗
                            closeGroup();
                        } else {
                            Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // Follows the same path as type 59 but is reached only from the dissolve
                // confirmation, which only the group's creator sees.
                case 60:      //解散群
                    setThread_flag(false);
                    hideWaitingView();

                    if (state == 1) {
                        Toast.makeText(mContext, R.string.error_msg_network, Toast.LENGTH_SHORT).show();
                    } else if (state == 2) {
                        Toast.makeText(mContext, R.string.error_msg_content, Toast.LENGTH_SHORT).show();
                    } else if (state == 0) {
                        result = jsContentObj.getString("result");
                        msgText = jsContentObj.getString("msg");
                        if (MyUtil.processErrorResult(mContext, result, msgText)) {
                            return;
                        }
                        // Success clears the local history and closes any open chat window for
                        // this group before this screen finishes.
                        if (result != null && result.equals("1")) {
                            Toast.makeText(mContext, "解散群成功！", Toast.LENGTH_SHORT).show();

                            //清空聊天记录
                            clearChatLog();

                            //关闭群聊天窗
                            closeGroup();
                        } else {
                            Toast.makeText(mContext, msgText, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    //清空聊天记录
    void clearChatLog() {
        // The group flag is fixed at 1, because this is only reached from the leave and dissolve
        // replies; the GroupListRefresh broadcast then lets the group list drop the group.
        DBUtil.clearMessageList(mContext, myglobal.user.getUserIdx(), 1, sel_item.targetIdx, null, sel_item.chatType);
        DBUtil.updateNewsItem(mContext, myglobal.user.getUserIdx(), 1, sel_item.targetIdx, sel_item.chatType, true);

        Intent it = new Intent("com.elvorio.sqms.action.RedrawMessageCount");
        mContext.sendBroadcast(it);             //重新显示消息数

        Intent it1 = new Intent("com.elvorio.sqms.action.GroupListRefresh");
        mContext.sendBroadcast(it1);      //刷新组列表
    }

    //关闭群窗口
    void closeGroup() {
        // The message is sent to the chat window only when it is open on this same group; a window
        // showing another chat or a friend chat is left alone.
        if (myglobal.chatWindow != null && myglobal.chat_item != null && myglobal.chat_item.isGroup == 1 && myglobal.chat_item.targetIdx == sel_item.targetIdx) { //如果群聊天窗口还存在，则要求其关闭。
            MyUtil.gotoHandler(502, 0, null, myglobal.chatWindow.handler);
        }
        // This screen finishes whether or not a chat window was told to close.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 21 and 23 reload the details even when the user backs out without RESULT_OK, so
        // this check comes before the result-code test.
        if (requestCode == 21 || requestCode == 23) {    //从群资料或群成员页面返回后重新获取资料
            getTargetInfo();
            return;
        }

        // Codes 22 and 421 act only on RESULT_OK; any other result, such as a cancelled sheet, is
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 22:     //从好友资料页返回
                    // When the friend detail screen reports that the user went on to the chat,
                    // this settings screen closes; otherwise the edited title and content are kept
                    // here.
                    boolean isGotoChat = data.getBooleanExtra("isGotoChat", false);
                    if (isGotoChat) {
                        finish();
                    } else {
                        title = data.getStringExtra("title");
                        content = data.getStringExtra("content");
                        // Falls back to userName, which was loaded by the type 20 reply, when the
                        // returned title is not valid.
                        tvName.setText(MyUtil.isValid(title) ? title : userName);
                    }
                    break;
                case 421:
                    // Only the action id 1000 added in the action sheet case triggers the clear; a
                    // missing extra defaults to 0 and does nothing.
                    int selected = data.getIntExtra("selected", 0);
                    if (selected == 1000) {
                        MyHttpConnection con = new MyHttpConnection();
                        RequestParams params = new RequestParams();
                        params.put("userToken", myglobal.user.getUserToken());
                        params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
                        // Friends are cleared with request type 19 (friendIdx) and groups with
                        // type 24 (groupIdx); both replies run the same handler body.
                        if (sel_item.isGroup == 0) {
                            params.put("friendIdx", "" + sel_item.targetIdx);
                            con.post(mContext, 19, params, handler);
                            showWaitingView();
                        } else {
                            params.put("groupIdx", "" + sel_item.targetIdx);
                            con.post(mContext, 24, params, handler);
                            showWaitingView();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Checked because the field is set only once initReciever has run.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    /**
     * Finishes this screen when another component broadcasts ChatSettingClose. The other
     * registered action, ChangeGroupInfo, is received but has no branch here.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each part is checked before comparing the action, so an intent without an action, or
            // a missing context, is ignored.
            if (intent != null && intent.getAction() != null && mContext != null) {
                if (intent.getAction().equals("com.elvorio.sqms.action.ChatSettingClose")) {
                    finish();
                }
            }
        }
    }
}
