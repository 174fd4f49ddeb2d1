/*
 * Drives the group screens: the friend-group and team-group lists, creation, the profile and its
 * "more" page, members, icon, QR code and chat clearing. Groups are made through server calls with
 * Alice as owner; chatType 0 goes to makeGroup (team) and 1 to makeMsgGroup (friend). Each screen
 * is started with the extras its caller passes, then clicked, and the test checks the next intent,
 * the shown text and the server's answers. Server state that no endpoint returns, such as members,
 * pushes and reports, is read straight from classes in the `server` package, which share this JVM.
 * Child-screen results are handed back through `receiveResult`.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.items.GroupMemberItem;
import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.qun.CreateGroupActivity;
import com.elvorio.sqms.qun.LiaotianshiMainActivity;
import com.elvorio.sqms.qun.QunMemberActivity;
import com.elvorio.sqms.qun.QunQrActivity;
import com.elvorio.sqms.qun.QunZhiliaoActivity;
import com.elvorio.sqms.qun.QunZhiliaoGengduoActivity;
import com.elvorio.sqms.qun.TuanduiQunListActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.db.DBUtil;

import server.GroupApi;

/** Groups, each screen started with the extras its caller in the app uses. Alice (1) owns, Bob (2) is a member. */
public class GroupsJobsTest extends AppTestBase {

	// Alice signed in, owning a group of this chatType with Bob (and the other idxs given)
	private long aliceGroup(int chatType, String name, String idxList) throws Exception {
		// Signs Alice into the app first, so `app().user` holds her token for this call and for
		// the screens the test opens afterwards.
		signIn("13800000001", "123456");
		// `idxList` is a comma-separated list of member idxs besides the owner, and the new
		// groupIdx is returned. A refused call has no groupIdx, so 0 comes back.
		return call(chatType == 0 ? "makeGroup" : "makeMsgGroup", "userToken", app().user.getUserToken(), "installId", "",
				"groupName", name, "idxList", idxList).getLongValue("groupIdx");
	}

	private static String token(String phone) throws Exception {
		// Logs in on every call, so the token always belongs to `phone`, whatever user the app has
		// signed in.
		return call("loginUser", "phone", phone, "pass", "123456", "installId", "").getJSONObject("userInfo").getString("userToken");
	}

	private static JSONObject info(String phone, long groupIdx) throws Exception {
		// Asks as `phone`, so the answer is that user's view: members and non-members get
		// different info, and a dissolved group gets result "-2".
		return call("getGroupInfo", "userToken", token(phone), "groupIdx", "" + groupIdx);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent it) {
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	// the group profile as the group lists open it, once getGroupInfo has answered
	private static QunZhiliaoActivity profile(int chatType, long groupIdx) {
		// IT_KEY_PAGE_TYPE false is what the group lists pass.
		QunZhiliaoActivity a = start(QunZhiliaoActivity.class, new Intent(app(), QunZhiliaoActivity.class)
				.putExtra("IT_KEY_FROME_TYPE", chatType).putExtra("IT_KEY_IDX", groupIdx).putExtra("IT_KEY_PAGE_TYPE", false));
		// scrView stays hidden until getGroupInfo has answered and the page is filled.
		waitFor(() -> a.findViewById(R.id.scrView).getVisibility() == View.VISIBLE);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Intent next(Activity a, Class<?> cls) {
		// Removes the intent it returns, so a second call checks the start after it; a null intent
		// fails at `getComponent`.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	// MainActivity's contacts entry -> HaoyouShenqingListActivity "chat rooms" row (joined in the contacts branch)
	@Test
	public void friendGroupsListFiltersAndOpensProfileOrCreate() throws Exception {
		// Two friend groups and one team group. The friend-group list below shows only chatType 1
		// and so settles at two rows.
		long club = aliceGroup(1, "Book club", "2");
		aliceGroup(1, "Hiking", "2");
		aliceGroup(0, "Team", "2");
		LiaotianshiMainActivity a = start(LiaotianshiMainActivity.class, new Intent(app(), LiaotianshiMainActivity.class));
		ListView lv = a.findViewById(R.id.lvList);
		waitFor(() -> lv.getAdapter().getCount() == 2);

		((EditText) a.findViewById(R.id.etKeyword)).setText("Book");
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		Intent it = next(a, QunZhiliaoActivity.class);
		assertEquals(1, it.getIntExtra("IT_KEY_FROME_TYPE", -1));
		assertEquals(club, it.getLongExtra("IT_KEY_IDX", 0));

		a.findViewById(R.id.loOption).performClick();
		// The list's loOption opens group creation as a friend group, with IT_KEY_FROME_TYPE 1.
		assertEquals(1, next(a, CreateGroupActivity.class).getIntExtra("IT_KEY_FROME_TYPE", -1));
	}

	// MainActivity's contacts entry -> HaoyouShenqingListActivity "team groups" row (joined in the contacts branch)
	@Test
	public void teamGroupRemovedFromMyContactsStaysMine() throws Exception {
		long team = aliceGroup(0, "Sales team", "2");
		aliceGroup(1, "Friends", "2");
		TuanduiQunListActivity a = start(TuanduiQunListActivity.class, new Intent(app(), TuanduiQunListActivity.class));
		ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.lvList)).getRefreshableView();
		// Of the two groups only the team one is listed.
		waitFor(() -> a.arrFilteredItems.size() == 1);
		assertEquals("Sales team", a.arrFilteredItems.get(0).groupName);

		// Position 1 because the pull header takes position 0.
		lv.performItemClick(null, 1, 1);
		assertEquals(team, next(a, QunZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
		// Calls the long-click listener directly, then confirms the removal dialog it opens.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		confirm();
		waitFor(() -> a.arrFilteredItems.isEmpty());
		// The group leaves Alice's saved contacts, yet getGroupInfo still reports her as a member.
		assertEquals(0, call("getGroupContactList", "userToken", token("13800000001")).getJSONArray("contactList").size());
		assertEquals(1, info("13800000001", team).getJSONObject("info").getIntValue("isMember"));
	}

	// from the team groups list's "+": tick Bob of my team, name the group -> its chat opens on a new conversation row
	@Test
	public void createGroupFromMyTeamOpensItsChat() throws Exception {
		signIn("13800000001", "123456");
		// IT_KEY_FROME_TYPE 0 makes the picker list Alice's team, which here is Bob alone.
		CreateGroupActivity a = start(CreateGroupActivity.class, new Intent(app(), CreateGroupActivity.class).putExtra("IT_KEY_FROME_TYPE", 0));
		ListView lv = a.findViewById(R.id.lvList);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		// Builds row 0 once, as on-screen layout would, before the row is tapped to tick Bob.
		lv.getAdapter().getView(0, null, lv);
		lv.performItemClick(null, 0, 0);
		a.findViewById(R.id.loOption).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.etValue)).setText("Sales team");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		NewsItem chat = next(a, chattingActivity.class).getParcelableExtra("sel_item");
		// The creation screen finishes and opens the chat of a new team group, chatType 0.
		assertEquals(1, chat.isGroup);
		assertEquals(0, chat.chatType);
		assertEquals(Arrays.asList(1L, 2L), GroupApi.members(chat.targetIdx));
		// A local conversation row, found by the group name, holds the new group's idx and the
		// fixed content string the app writes on creation.
		NewsItem row = DBUtil.readNewsList(app(), 1, "", "Sales team").get(0);
		assertEquals(chat.targetIdx, row.targetIdx);
		assertEquals("创建聊天", row.content);
		// Bob's first push is of type 105.
		assertEquals(105, pushes(2).get(0).getIntValue("type"));
	}

	@Test
	public void profileShowsMembersOpensTheirProfilesAndTheChat() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		// Only the notice is set here; the page's name and member count come from the group
		// itself.
		call("setGroupNews", "userToken", app().user.getUserToken(), "groupIdx", "" + g, "chatType", "1", "groupNews", "Meet at 8");
		QunZhiliaoActivity a = profile(1, g);
		assertEquals("Book club", text(a, R.id.tvQunmingcheng));
		assertEquals("Meet at 8", text(a, R.id.tvGonggao));
		assertEquals("2 members", text(a, R.id.tvChengyuanshu));
		// Member tiles are tagged by position: tag "1" is the second tile, Bob's, and it opens his
		// profile.
		View bob = a.findViewById(R.id.liChengyuanList).findViewWithTag("1");
		bob.performClick();
		assertEquals(2, next(a, com.elvorio.sqms.haoyou.YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));

		// btnFasong opens the group chat with this group as target and closes the profile.
		a.findViewById(R.id.btnFasong).performClick();
		NewsItem chat = next(a, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(1, chat.isGroup);
		assertEquals(g, chat.targetIdx);
		assertEquals(1, chat.chatType);
		assertTrue(a.isFinishing());
	}

	@Test
	public void ownerRenamesTheGroup() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		a.findViewById(R.id.liQunMingcheng).performClick();
		// liQunMingcheng opens the text editor; the editor is built from that intent, so
		// `in.getIntent()` is the request the profile waits on.
		com.elvorio.sqms.input.InputTextActivity in = start(com.elvorio.sqms.input.InputTextActivity.class, next(a, com.elvorio.sqms.input.InputTextActivity.class));
		((EditText) in.findViewById(R.id.etCont)).setText("Readers");
		in.findViewById(R.id.loOption).performClick();
		shadowOf(a).receiveResult(in.getIntent(), Activity.RESULT_OK, shadowOf(in).getResultIntent());
		// The name view changes once the server has taken the new name.
		waitFor(() -> text(a, R.id.tvQunmingcheng).equals("Readers"));
		assertEquals("Readers", info("13800000002", g).getJSONObject("info").getString("groupName"));
		// The rename also goes out as a ChangeGroupInfo broadcast carrying the new groupName, so
		// other screens can update.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.elvorio.sqms.action.ChangeGroupInfo".equals(i.getAction())
				&& "Readers".equals(i.getStringExtra("groupName"))));
	}

	@Test
	public void ownerPostsTheNotice() throws Exception {
		long g = aliceGroup(0, "Sales team", "2");
		QunZhiliaoActivity a = profile(0, g);
		a.findViewById(R.id.liGonggao).performClick();
		com.elvorio.sqms.input.InputTextActivity in = start(com.elvorio.sqms.input.InputTextActivity.class, next(a, com.elvorio.sqms.input.InputTextActivity.class));
		((EditText) in.findViewById(R.id.etCont1)).setText("Targets due Friday");
		in.findViewById(R.id.loOption).performClick();
		shadowOf(a).receiveResult(in.getIntent(), Activity.RESULT_OK, shadowOf(in).getResultIntent());
		waitFor(() -> text(a, R.id.tvGonggao).equals("Targets due Friday"));
		assertEquals("Targets due Friday", info("13800000002", g).getJSONObject("info").getString("news"));
		// Posting the notice sends a ReadMoreChatMessage broadcast.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.elvorio.sqms.action.ReadMoreChatMessage".equals(i.getAction())));
	}

	// the owner: profile "more" -> dissolve closes the profile, the group is gone for its members
	@Test
	public void ownerDissolvesTheGroupFromMore() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		a.findViewById(R.id.loOption).performClick();
		Intent it = next(a, QunZhiliaoGengduoActivity.class);
		QunZhiliaoGengduoActivity more = start(QunZhiliaoGengduoActivity.class, it);
		// For the owner the bottom button reads label_jiesanqun.
		assertEquals(more.getString(R.string.label_jiesanqun), text(more, R.id.btnConfirm));
		more.findViewById(R.id.btnConfirm).performClick();
		confirm();
		waitFor(more::isFinishing);
		// The "more" page's result, returned to the profile, makes the profile finish too.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, shadowOf(more).getResultIntent());
		assertTrue(a.isFinishing());
		// Bob then gets "-2" for the group.
		assertEquals("-2", info("13800000002", g).getString("result"));
	}

	@Test
	public void memberReportsTheGroup() throws Exception {
		long g = aliceGroup(0, "Sales team", "2");
		signIn("13800000002", "123456");
		QunZhiliaoGengduoActivity more = start(QunZhiliaoGengduoActivity.class, new Intent(app(), QunZhiliaoGengduoActivity.class)
				.putExtra("IT_KEY_FROME_TYPE", 0).putExtra("IT_KEY_IDX", g).putExtra("IT_KEY_1", 1L));
		more.findViewById(R.id.liTousu).performClick();
		reportActivity r = start(reportActivity.class, next(more, reportActivity.class));
		((EditText) r.findViewById(R.id.etContent)).setText("Spam links");
		r.findViewById(R.id.btnOK).performClick();
		waitFor(r::isFinishing);
		@SuppressWarnings("unchecked")
		List<JSONObject> reports = (List<JSONObject>) serverField("GroupApi", "reports");
		assertEquals(1, reports.size());
		assertEquals("Spam links", reports.get(0).getString("content"));
		assertEquals(2, reports.get(0).getLongValue("userIdx"));
	}

	// the "+" tile opens the member picker with the current members; its picks are added
	@Test
	public void ownerAddsMembersPickedInThePicker() throws Exception {
		long carol = register("13800000003", "Carol");
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		// With two members, tag "2" is the tile after them, which opens the picker.
		a.findViewById(R.id.liChengyuanList).findViewWithTag("2").performClick();
		Intent pick = next(a, com.elvorio.sqms.qun.SelectMemberActivity.class);
		assertEquals(com.elvorio.sqms.qun.SelectMemberActivity.TYPE_ADD_GROUP_MEMBER, pick.getIntExtra("IT_KEY_TYPE", -1));
		// The picker gets the current members so it can mark them; index 1 is Bob.
		ArrayList<GroupMemberItem> already = pick.getParcelableArrayListExtra("IT_KEY_ARRAY");
		assertEquals(2, already.get(1).userIdx);
		// The picker's answer is the picked idxs as a string in IT_KEY_1, here only Carol's.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("IT_KEY_1", "" + carol));
		waitFor(() -> text(a, R.id.tvChengyuanshu).equals("3 members"));
		assertEquals(Arrays.asList(1L, 2L, carol), GroupApi.members(g));
		// Carol's first push, once added, is of type 105.
		assertEquals(105, pushes(carol).get(0).getIntValue("type"));
	}

	// "group members" row -> the full list; the owner removes a member
	@Test
	public void ownerRemovesAMemberFromTheFullList() throws Exception {
		long carol = register("13800000003", "Carol");
		// Carol is added at creation, so the full list has three members.
		long g = aliceGroup(0, "Sales team", "2," + carol);
		QunZhiliaoActivity a = profile(0, g);
		a.findViewById(R.id.liQunchengyuan).performClick();
		Intent it = next(a, QunMemberActivity.class);
		QunMemberActivity m = start(QunMemberActivity.class, it);
		ListView lv = m.findViewById(R.id.lvList);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("Group members(3)", text(m, R.id.tvTitle));
		// Row 0 is the owner, who has no remove button.
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvRemove).getVisibility());
		View bob = lv.getAdapter().getView(1, null, lv);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.tvName)).getText().toString());
		bob.findViewById(R.id.tvRemove).performClick();
		confirm();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList(1L, carol), GroupApi.members(g));
		// `get(1)` because Bob's first push came when the group was made; removing him adds a type
		// 104 push after it.
		assertEquals(104, pushes(2).get(1).getIntValue("type"));
		// The member page's result makes the profile reload its count.
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		waitFor(() -> text(a, R.id.tvChengyuanshu).equals("2 members"));
	}

	// album -> 1:1 crop -> upload; the new icon is served and blurred into the banner
	@Test
	public void ownerChangesTheGroupIconFromTheAlbum() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		a.findViewById(R.id.liQunTouxiang).performClick();
		Intent sheet = next(a, ActionSheet2Activity.class);
		// Hands back "selected" 1001 from the sheet, which makes the profile start an ACTION_PICK
		// intent.
		shadowOf(a).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("selected", 1001));
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = File.createTempFile("album", ".jpg");
		photo.deleteOnExit();
		// A 300x200 JPEG is written, wider than tall, so the square icons checked below come from
		// the crop.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = next(a, org.selrivo.crop.CropImage.class);
		// The crop screen is asked for a 1:1 aspect.
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		org.selrivo.crop.CropImage c = start(org.selrivo.crop.CropImage.class, crop);
		c.findViewById(R.id.btnCropSave).performClick();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// The banner is set once the upload has finished and the new icon has been blurred into
		// it.
		waitFor(() -> a.findViewById(R.id.ivBanner).getBackground() != null);
		// Both paths are served and must be square; for g = 5 they are group1/group5 and
		// group5/group5.
		for (String path : new String[] { "group1/group" + g, "group" + g % 1000 + "/group" + g }) {
			BufferedImage icon = ImageIO.read(new URL("http://server.example:8080/YAChatManage/resources/uploads/" + path + ".png"));
			assertEquals(icon.getWidth(), icon.getHeight());
		}
	}

	// the QR image is shown, saved to the gallery folder and shared through Android's share sheet
	@Test
	public void groupQrIsShownSavedAndShared() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		a.findViewById(R.id.liQunErweima).performClick();
		QunQrActivity q = start(QunQrActivity.class, next(a, QunQrActivity.class));
		assertEquals("Book club", text(q, R.id.tvName));
		waitFor(() -> ((ImageView) q.findViewById(R.id.ivQr)).getDrawable() != null);

		// The saved toast starts with this string and then gives the file path, which the next
		// lines cut off and open.
		String saved = q.getString(R.string.msg_tupian_yibaocundao);
		q.findViewById(R.id.ivQrSave).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
		File file = new File(ShadowToast.getTextOfLatestToast().substring(saved.length()));
		// The saved file must decode to the same text as the server's QR image for type 4 and this
		// group.
		assertEquals(qrText(UtilsMe.getQrcodeUrl(4, g)), decode(ImageIO.read(file)));

		q.findViewById(R.id.ivQrShare).performClick();
		Intent sheet = next(q, ActionSheetShareActivity.class);
		assertEquals(ActionSheetShareActivity.FROM_TYPE_QRCORD, sheet.getIntExtra("IT_KEY_FROME_TYPE", 0));
		// Choosing a share target sends a chooser whose EXTRA_INTENT is an ACTION_SEND carrying
		// the group's QR URL in its text.
		shadowOf(q).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("selected", ActionSheetShareActivity.QQ));
		Intent send = shadowOf(q).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(UtilsMe.getQrcodeUrl(4, g)));
	}

	// more -> clear chat history: the local group messages go, the server stops returning older ones
	@Test
	public void memberClearsTheGroupChat() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		String bob = token("13800000002");
		call("sendMsgGroup", "userToken", bob, "groupIdx", "" + g, "content", "hi", "type", "0", "extra", "", "chatType", "1");
		MessageItem msg = new MessageItem();
		// Adds Bob's message to the local database as well, with msgIdx 7, so the local clear has
		// a row to remove.
		msg.setPropertys2(JSON.parseObject("{\"msgIdx\":7,\"senderIdx\":2,\"senderName\":\"Bob\",\"groupIdx\":" + g
				+ ",\"msgContent\":\"hi\",\"extra\":\"\",\"msgDate\":\"1\",\"chatType\":1}"), 1);
		DBUtil.addMessage(app(), msg);
		QunZhiliaoGengduoActivity more = start(QunZhiliaoGengduoActivity.class, new Intent(app(), QunZhiliaoGengduoActivity.class)
				.putExtra("IT_KEY_FROME_TYPE", 1).putExtra("IT_KEY_IDX", g).putExtra("IT_KEY_1", 1L));
		more.findViewById(R.id.liQingkong).performClick();
		Intent sheet = next(more, ActionSheetActivity.class);
		// "selected" 1000 is the sheet's confirming choice.
		shadowOf(more).receiveResult(sheet, Activity.RESULT_OK, new Intent().putExtra("selected", 1000));
		waitFor(() -> more.getString(R.string.msg_qingkong_chenggong).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(DBUtil.readMessageList(app(), 1, 1, g, 0, "", 1).isEmpty());
		// After the clear, Alice's server history for the group is empty, while Bob still gets the
		// message. Clearing therefore acts only for the user who clears.
		assertTrue(call("getGroupChatList", "userToken", app().user.getUserToken(), "chatType", "1", "lastIdx", "0", "groupIdx", "" + g).getJSONArray("msgList").isEmpty());
		assertEquals(1, call("getGroupChatList", "userToken", bob, "chatType", "1", "lastIdx", "0", "groupIdx", "" + g).getJSONArray("msgList").size());
	}

	// rules: name, notice, avatar, removing and dissolving are the owner's; adding is the owner's in a friend group only
	@Test
	public void ownerOnlyActionsAreRefusedToAMember() throws Exception {
		long carol = register("13800000003", "Carol");
		long friends = aliceGroup(1, "Book club", "2"), team = aliceGroup(0, "Sales team", "2");
		signIn("13800000002", "123456");
		QunZhiliaoActivity a = profile(1, friends);
		// Bob is a member, so renaming shows the owner-only toast and opens nothing.
		a.findViewById(R.id.liQunMingcheng).performClick();
		assertEquals(a.getString(R.string.msg_qunzhu_zhineng_xiugai_qunmingcheng), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.liGonggao).performClick();
		a.findViewById(R.id.liQunTouxiang).performClick();
		// The notice and icon taps start nothing either.
		assertNull(shadowOf(a).getNextStartedActivity());
		// In a friend group a member gets no "+" tile after the two members, but in a team group
		// he does.
		assertNull(a.findViewById(R.id.liChengyuanList).findViewWithTag("2"));
		assertNotNull(profile(0, team).findViewById(R.id.liChengyuanList).findViewWithTag("2"));

		String bob = app().user.getUserToken(), f = "" + friends;
		// The server refuses every owner action with "-3", and the name and member list stay as
		// they were.
		assertEquals("-3", call("setGroupName", "userToken", bob, "groupIdx", f, "groupName", "Mine").getString("result"));
		assertEquals("-3", call("setGroupNews", "userToken", bob, "groupIdx", f, "groupNews", "x").getString("result"));
		assertEquals("-3", call("addDelMsgGroupUser", "userToken", bob, "groupIdx", f, "idxList", "" + carol, "delFlag", "0").getString("result"));
		assertEquals("-3", call("addDelGroupUser", "userToken", bob, "groupIdx", "" + team, "idxList", "1", "delFlag", "1").getString("result"));
		assertEquals("-3", call("dissolveGroup", "userToken", bob, "groupIdx", f).getString("result"));
		assertEquals("Book club", info("13800000001", friends).getJSONObject("info").getString("groupName"));
		assertEquals(Arrays.asList(1L, 2L), GroupApi.members(friends));
		// In the team group Bob may still add Carol, and she becomes the third member.
		assertEquals("1", call("addDelGroupUser", "userToken", bob, "groupIdx", "" + team, "idxList", "" + carol, "delFlag", "0").getString("result"));
		assertEquals(Arrays.asList(1L, 2L, carol), GroupApi.members(team));
	}

	// rule: at most 100 members, on create and on add
	@Test
	public void groupsHoldAtMostAHundredMembers() throws Exception {
		StringBuilder ids = new StringBuilder("2");
		// Registers users 3 to 101, so `all` holds 100 idxs; with the owner that makes 101.
		for (int i = 3; i <= 101; i++)
			ids.append(',').append(register(String.format("139%08d", i), "U" + i));
		signIn("13800000001", "123456");
		// `but1` drops the last idx, leaving 99 members plus the owner, exactly 100.
		String me = app().user.getUserToken(), all = ids.toString(), but1 = all.substring(0, all.lastIndexOf(','));
		for (String make : new String[] { "makeGroup", "makeMsgGroup" })
			assertEquals("-3", call(make, "userToken", me, "groupName", "Big", "idxList", all).getString("result"));
		// A refused create leaves no group behind.
		assertTrue(call("getGroupList", "userToken", me, "chatType", "1").getJSONArray("list").isEmpty());
		long g = call("makeGroup", "userToken", me, "groupName", "Big", "idxList", but1).getLongValue("groupIdx");
		assertEquals(100, GroupApi.members(g).size());
		String last = all.substring(all.lastIndexOf(',') + 1);
		// Adding the one left out would make 101, so it is refused and the count stays at 100.
		assertEquals("-3", call("addDelGroupUser", "userToken", me, "groupIdx", "" + g, "idxList", last, "delFlag", "0").getString("result"));
		assertEquals(100, GroupApi.members(g).size());
	}

	// rule: a non-member (e.g. from a scanned QR) sees name, count and 9 avatars, no notice, members list, chat or settings
	@Test
	public void nonMemberGetsTheReducedProfile() throws Exception {
		long carol = register("13800000003", "Carol");
		StringBuilder ids = new StringBuilder("2");
		// Eight more users with numbers ending 10 to 17. With Alice and Bob the group has 10
		// members; Carol stays outside it.
		for (int i = 4; i <= 11; i++)
			ids.append(',').append(register("1380000001" + (i - 4), "U" + i));
		long g = aliceGroup(1, "Book club", ids.toString());
		call("setGroupNews", "userToken", app().user.getUserToken(), "groupIdx", "" + g, "groupNews", "Members only");
		signIn("13800000003", "123456");
		QunZhiliaoActivity a = profile(1, g);
		assertEquals("10 members", text(a, R.id.tvChengyuanshu));
		// A non-member sees no notice, although the group has one.
		assertEquals("", text(a, R.id.tvGonggao));
		assertNotNull(a.findViewById(R.id.liChengyuanList).findViewWithTag("8"));
		// Only nine avatars are shown, tags "0" to "8".
		assertNull(a.findViewById(R.id.liChengyuanList).findViewWithTag("9"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loOption).getVisibility());
		for (int id : new int[] { R.id.btnFasong, R.id.liQunTouxiang, R.id.liQunliaoXinxi })
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		a.findViewById(R.id.liQunchengyuan).performClick();
		// The members row starts nothing for a non-member, and the server refuses the member list
		// with "-3".
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("-3", call("getGroupMember", "userToken", token("13800000003"), "groupIdx", "" + g).getString("result"));
		JSONObject member = info("13800000002", g).getJSONObject("info");
		// A member, by contrast, gets all 10 idxs and the notice.
		assertEquals(10, member.getString("members").split(",").length);
		assertEquals("Members only", member.getString("news"));
		assertFalse(GroupApi.members(g).contains(carol));
	}

	// rule: a member leaves (the group goes on without him), the owner cannot leave but dissolves it for everyone
	@Test
	public void leavingKeepsTheGroupDissolvingEndsIt() throws Exception {
		long carol = register("13800000003", "Carol");
		long g = aliceGroup(0, "Sales team", "2," + carol);
		signIn("13800000002", "123456");
		QunZhiliaoGengduoActivity more = start(QunZhiliaoGengduoActivity.class, new Intent(app(), QunZhiliaoGengduoActivity.class)
				.putExtra("IT_KEY_FROME_TYPE", 0).putExtra("IT_KEY_IDX", g).putExtra("IT_KEY_1", 1L));
		assertEquals(more.getString(R.string.label_tuichuqun), text(more, R.id.btnConfirm));
		more.findViewById(R.id.btnConfirm).performClick();
		confirm();
		waitFor(more::isFinishing);
		// Leaving returns RETURN_QUN_TUICHU; Bob is gone from the members and from his contact
		// list, and the group goes on.
		assertEquals(QunZhiliaoGengduoActivity.RETURN_QUN_TUICHU, shadowOf(more).getResultIntent().getIntExtra("IT_KEY_RETURN_RESULT_TYPE", 0));
		assertEquals(Arrays.asList(1L, carol), GroupApi.members(g));
		assertTrue(call("getGroupContactList", "userToken", token("13800000002")).getJSONArray("contactList").isEmpty());

		String alice = token("13800000001");
		// The owner cannot leave, and a member cannot dissolve; only the owner's dissolve
		// succeeds.
		assertEquals("-3", call("outGroup", "userToken", alice, "groupIdx", "" + g).getString("result"));
		assertEquals("-3", call("dissolveGroup", "userToken", token("13800000003"), "groupIdx", "" + g).getString("result"));
		assertEquals("1", call("dissolveGroup", "userToken", alice, "groupIdx", "" + g).getString("result"));
		assertEquals("-2", info("13800000003", g).getString("result"));
		assertTrue(GroupApi.members(g).isEmpty());
		List<JSONObject> told = pushes(carol);
		// Carol's last push is type 106 for this group. Bob, who had left, gets none; the owner,
		// who dissolved it, gets no pushes at all.
		assertEquals(106, told.get(told.size() - 1).getIntValue("type"));
		assertEquals(g, told.get(told.size() - 1).getLongValue("groupIdx"));
		assertTrue(pushes(2).stream().noneMatch(p -> p.getIntValue("type") == 106));
		assertTrue(pushes(1).isEmpty());
	}

	// rule: the server's QR image, read by the app's scanner, opens that group with its chatType; a gone group has no code
	@Test
	public void groupQrRoundTripOpensTheGroup() throws Exception {
		long team = aliceGroup(0, "Sales team", "2"), friends = aliceGroup(1, "Book club", "2");
		shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
		// Each case is {QR type, groupIdx, expected chatType}: type 3 for the team group, 4 for
		// the friend group.
		long[][] cases = { { 3, team, 0 }, { 4, friends, 1 } };
		for (long[] c : cases) {
			org.selrivo.qrcode.QrcordActivity scan = start(org.selrivo.qrcode.QrcordActivity.class, new Intent(app(), org.selrivo.qrcode.QrcordActivity.class));
			// The server's QR image is read over HTTP and fed to the scanner as one camera frame.
			scanFrame(scan, ImageIO.read(new URL(UtilsMe.getQrcodeUrl((int) c[0], c[1]))));
			Intent it = next(scan, QunZhiliaoActivity.class);
			assertEquals(c[1], it.getLongExtra("IT_KEY_IDX", 0));
			assertEquals(c[2], it.getIntExtra("IT_KEY_FROME_TYPE", -1));
		}
		// Asking for the team group's idx with the friend-group type 4 gets a 404.
		assertEquals(404, ((HttpURLConnection) new URL(UtilsMe.getQrcodeUrl(4, team)).openConnection()).getResponseCode());
	}

	private static long register(String phone, String name) throws Exception {
		// "suggest" is left empty; the new user's idx is returned.
		return call("registerUser", "phone", phone, "nickname", name, "pass", "123456", "suggest", "", "installId", "")
				.getJSONObject("userInfo").getLongValue("userIdx");
	}

	@SuppressWarnings("unchecked")
	private static List<JSONObject> pushes(long userIdx) throws Exception {
		// Pushes sit in the server's map keyed by user idx; a user without pushes gets an empty
		// list.
		return ((Map<Long, List<JSONObject>>) serverField("Store", "pushes")).getOrDefault(userIdx, new ArrayList<>());
	}

	// the text of the QR image at this URL
	private static String qrText(String url) throws Exception {
		return decode(ImageIO.read(new URL(url)));
	}

	// a picture as a camera frame: its luminance plane (Y800)
	private static byte[] frame(BufferedImage img) {
		// A Y800 frame is one byte of grey per pixel, width times height bytes.
		byte[] y = new byte[img.getWidth() * img.getHeight()];
		for (int i = 0; i < y.length; i++)
			y[i] = (byte) (img.getRGB(i % img.getWidth(), i / img.getWidth()) & 0xFF);
		return y;
	}

	// decodes a picture with the app's scanner
	private static String decode(BufferedImage img) {
		net.sourceforge.zbar.Image f = new net.sourceforge.zbar.Image(img.getWidth(), img.getHeight(), "Y800");
		f.setData(frame(img));
		net.sourceforge.zbar.ImageScanner scanner = new net.sourceforge.zbar.ImageScanner();
		// `scanImage` returns how many symbols it found, and exactly one is required.
		assertEquals(1, scanner.scanImage(f));
		return scanner.getResults().iterator().next().getData();
	}

	// hands a picture to the scan screen's camera preview callback, as the camera would
	private static void scanFrame(org.selrivo.qrcode.QrcordActivity scan, BufferedImage img) throws Exception {
		Camera cam = (Camera) field(scan, "mCamera");
		Camera.Parameters p = cam.getParameters();
		p.setPreviewSize(img.getWidth(), img.getHeight());
		cam.setParameters(p);
		((Camera.PreviewCallback) field(scan, "previewCb")).onPreviewFrame(frame(img), cam);
		idle();
	}

	private static Object field(Object o, String name) throws Exception {
		// `getDeclaredField` looks only at the runtime class, so a field declared in a superclass
		// is not found.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// the stand-in server's own state, for what no endpoint answers back
	private static Object serverField(String cls, String name) throws Exception {
		java.lang.reflect.Field f = Class.forName("server." + cls).getDeclaredField(name);
		f.setAccessible(true);
		// The fields are static, so they are read with a null instance.
		return f.get(null);
	}
}
