package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.qun.LiaotianshiMainActivity;
import com.elvorio.sqms.qun.QunZhiliaoActivity;
import com.elvorio.sqms.qun.QunZhiliaoGengduoActivity;
import com.elvorio.sqms.qun.TuanduiQunListActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Groups J49–J63, each started with the extras its caller in the app uses. Alice (1) owns, Bob (2) is a member. */
public class GroupsJobsTest extends AppTestBase {

	// Alice signed in, owning a group of this chatType with Bob (and the other idxs given)
	private long aliceGroup(int chatType, String name, String idxList) throws Exception {
		signIn("13800000001", "123456");
		return call(chatType == 0 ? "makeGroup" : "makeMsgGroup", "userToken", app().user.getUserToken(), "installId", "",
				"groupName", name, "idxList", idxList).getLongValue("groupIdx");
	}

	private static String token(String phone) throws Exception {
		return call("loginUser", "phone", phone, "pass", "123456", "installId", "").getJSONObject("userInfo").getString("userToken");
	}

	private static JSONObject info(String phone, long groupIdx) throws Exception {
		return call("getGroupInfo", "userToken", token(phone), "groupIdx", "" + groupIdx);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent it) {
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	// the group profile as the group lists open it, once getGroupInfo has answered
	private static QunZhiliaoActivity profile(int chatType, long groupIdx) {
		QunZhiliaoActivity a = start(QunZhiliaoActivity.class, new Intent(app(), QunZhiliaoActivity.class)
				.putExtra("IT_KEY_FROME_TYPE", chatType).putExtra("IT_KEY_IDX", groupIdx).putExtra("IT_KEY_PAGE_TYPE", false));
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
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	// J49 (reached from the main screen's contacts entry)
	@Test
	public void friendGroupsListFiltersAndOpensProfileOrCreate() throws Exception {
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
		assertEquals(1, next(a, com.elvorio.sqms.qun.CreateGroupActivity.class).getIntExtra("IT_KEY_FROME_TYPE", -1));
	}

	// J50 (reached from the main screen's contacts entry)
	@Test
	public void teamGroupRemovedFromMyContactsStaysMine() throws Exception {
		long team = aliceGroup(0, "Sales team", "2");
		aliceGroup(1, "Friends", "2");
		TuanduiQunListActivity a = start(TuanduiQunListActivity.class, new Intent(app(), TuanduiQunListActivity.class));
		ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.lvList)).getRefreshableView();
		waitFor(() -> a.arrFilteredItems.size() == 1);
		assertEquals("Sales team", a.arrFilteredItems.get(0).groupName);

		lv.performItemClick(null, 1, 1);
		assertEquals(team, next(a, QunZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		confirm();
		waitFor(() -> a.arrFilteredItems.isEmpty());
		assertEquals(0, call("getGroupContactList", "userToken", token("13800000001")).getJSONArray("contactList").size());
		assertEquals(1, info("13800000001", team).getJSONObject("info").getIntValue("isMember"));
	}

	// J52 + J63
	@Test
	public void profileShowsMembersOpensTheirProfilesAndTheChat() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		call("setGroupNews", "userToken", app().user.getUserToken(), "groupIdx", "" + g, "chatType", "1", "groupNews", "Meet at 8");
		QunZhiliaoActivity a = profile(1, g);
		assertEquals("Book club", text(a, R.id.tvQunmingcheng));
		assertEquals("Meet at 8", text(a, R.id.tvGonggao));
		assertEquals("2 members", text(a, R.id.tvChengyuanshu));
		View bob = a.findViewById(R.id.liChengyuanList).findViewWithTag("1");
		bob.performClick();
		assertEquals(2, next(a, com.elvorio.sqms.haoyou.YonghuZhiliaoActivity.class).getLongExtra("IT_KEY_IDX", 0));

		a.findViewById(R.id.btnFasong).performClick();
		com.elvorio.sqms.items.NewsItem chat = next(a, chattingActivity.class).getParcelableExtra("sel_item");
		assertEquals(1, chat.isGroup);
		assertEquals(g, chat.targetIdx);
		assertEquals(1, chat.chatType);
		assertTrue(a.isFinishing());
	}

	// J55
	@Test
	public void ownerRenamesTheGroup() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		a.findViewById(R.id.liQunMingcheng).performClick();
		com.elvorio.sqms.input.InputTextActivity in = start(com.elvorio.sqms.input.InputTextActivity.class, next(a, com.elvorio.sqms.input.InputTextActivity.class));
		((EditText) in.findViewById(R.id.etCont)).setText("Readers");
		in.findViewById(R.id.loOption).performClick();
		shadowOf(a).receiveResult(in.getIntent(), Activity.RESULT_OK, shadowOf(in).getResultIntent());
		waitFor(() -> text(a, R.id.tvQunmingcheng).equals("Readers"));
		assertEquals("Readers", info("13800000002", g).getJSONObject("info").getString("groupName"));
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.elvorio.sqms.action.ChangeGroupInfo".equals(i.getAction())
				&& "Readers".equals(i.getStringExtra("groupName"))));
	}

	// J56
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
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.elvorio.sqms.action.ReadMoreChatMessage".equals(i.getAction())));
	}

	// J59 (owner): profile "more" -> dissolve closes the profile, the group is gone for its members
	@Test
	public void ownerDissolvesTheGroupFromMore() throws Exception {
		long g = aliceGroup(1, "Book club", "2");
		QunZhiliaoActivity a = profile(1, g);
		a.findViewById(R.id.loOption).performClick();
		Intent it = next(a, QunZhiliaoGengduoActivity.class);
		QunZhiliaoGengduoActivity more = start(QunZhiliaoGengduoActivity.class, it);
		assertEquals(more.getString(R.string.label_jiesanqun), text(more, R.id.btnConfirm));
		more.findViewById(R.id.btnConfirm).performClick();
		confirm();
		waitFor(more::isFinishing);
		shadowOf(a).receiveResult(it, Activity.RESULT_OK, shadowOf(more).getResultIntent());
		assertTrue(a.isFinishing());
		assertEquals("-2", info("13800000002", g).getString("result"));
	}

	// J60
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

	// the stand-in server's own state, for what no endpoint answers back
	private static Object serverField(String cls, String name) throws Exception {
		java.lang.reflect.Field f = Class.forName("server." + cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
