/*
 * Drives the moments screens end to end under Robolectric against the app's API. Each test sets up
 * server state with API calls, then clicks through the activities and checks both what is shown
 * and what the API answers afterwards. The first group walks through user jobs: feed, publishing,
 * likes, comments, deleting, cover, notices, detail, album and photos. The second group pins rules
 * such as paging by ten, day grouping in the album, result codes for a deleted moment and album
 * visibility. Sign-in state is shared: post, feedOf and feed all sign in, so after any of them the
 * current user is the last phone it used.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.pengyouqun.*;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.wode.WodeMainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selrivo.MyGlobal;
import org.selrivo.crop.CropImage;

/**
 * The very tall screen gives the lists room to lay out many rows at once, which row() and the list
 * version of open() rely on, since they read laid-out children by position.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class MomentsJobsTest extends AppTestBase {

	// --- the jobs ---

	@Test
	public void feedShowsMineAndMyTeamsAndPullReloads() throws Exception {
		// Bob posts before Alice, so Alice's own post must come out on top of the newest-first
		// feed, with Bob's post below it.
		post("13800000002", "from Bob", "");
		post("13800000001", "from Alice", "");
		// feed signs in as Alice, so tvYonghuming in the header must show her name.
		PengyouquanMainActivity feed = feed("13800000001");
		assertEquals(Arrays.asList("from Alice", "from Bob"), contents(feed));
		assertEquals("Alice", text(feed, R.id.tvYonghuming));
		// This post is made after the list has loaded, so it appears only after the pull reload
		// that setRefreshing starts, and it must then lead a list of three.
		post("13800000002", "Bob again", "");
		list(feed).setRefreshing();
		waitFor(() -> contents(feed).size() == 3);
		assertEquals("Bob again", contents(feed).get(0));
	}

	@Test
	public void publishWithPicturesThenTextOnly() throws Exception {
		PengyouquanMainActivity feed = feed("13800000001");
		// A short click on loOption opens the picker for a result; pick answers it with two
		// generated PNGs and builds the publish screen that starts next.
		feed.findViewById(R.id.loOption).performClick();
		PengyouquanFabuActivity fabu = pick(feed, PengyouquanFabuActivity.class, image("a.png", 40, 30), image("b.png", 30, 40));
		// The first row of liImgList holds three children for two picked pictures, so it has one
		// cell beyond the pictures.
		assertEquals(3, ((ViewGroup) ((ViewGroup) fabu.findViewById(R.id.liImgList)).getChildAt(0)).getChildCount());
		((EditText) fabu.findViewById(R.id.etCont)).setText("two pictures");
		// Sending finishes the publish screen, and the feed must then reload to show the one new
		// post.
		fabu.findViewById(R.id.loOption).performClick();
		waitFor(fabu::isFinishing);
		waitFor(() -> contents(feed).size() == 1);
		// feedOf signs in as Alice again and reads page 1 straight from the API.
		JSONObject p = feedOf("13800000001").getJSONObject(0);
		assertEquals("two pictures", p.getString("content"));
		// imagePath joins the uploaded names with commas. The second name must serve exactly the
		// bytes of b.png, which image() rewrites at the same size.
		String[] images = p.getString("imagePath").split(",");
		assertEquals(2, images.length);
		assertArrayEquals(Files.readAllBytes(image("b.png", 30, 40).toPath()), get(UtilsMe.getImgUrl(images[1])));

		// A long click goes straight to the publish screen without the picker, and the resulting
		// text-only post stores an empty imagePath.
		feed.findViewById(R.id.loOption).performLongClick();
		fabu = next(feed, PengyouquanFabuActivity.class);
		((EditText) fabu.findViewById(R.id.etCont)).setText("just words");
		fabu.findViewById(R.id.loOption).performClick();
		waitFor(() -> contents(feed).size() == 2);
		assertEquals("", feedOf("13800000001").getJSONObject(0).getString("imagePath"));
	}

	@Test
	public void likeAndUnlike() throws Exception {
		// Feed rows carry view tags such as zan_0, where the suffix is the post's position in the
		// feed; here row 0 is Bob's post.
		long idx = post("13800000002", "like me", "");
		PengyouquanMainActivity feed = feed("13800000001");
		list(feed).findViewWithTag("zan_0").performClick();
		// The like is checked through likeCount from the API, not only on screen.
		waitFor(() -> info(idx).getIntValue("likeCount") == 1);
		// The zanliebiao_0 section lists the likers, and its first title must be Alice.
		waitFor(() -> list(feed).findViewWithTag("zanliebiao_0").isShown());
		assertEquals("Alice", ((TextView) list(feed).findViewWithTag("zanliebiao_0").findViewById(R.id.tvTitle)).getText().toString());
		// Tapping the same button again removes the like; with no likes left, the whole
		// zanlayout_0 section stops showing.
		list(feed).findViewWithTag("zan_0").performClick();
		waitFor(() -> info(idx).getIntValue("likeCount") == 0);
		waitFor(() -> !list(feed).findViewWithTag("zanlayout_0").isShown());
	}

	@Test
	public void commentWithAnEmoji() throws Exception {
		long idx = post("13800000002", "say something", "");
		PengyouquanMainActivity feed = feed("13800000001");
		list(feed).findViewWithTag("pinglun_0").performClick();
		// With emoji set to true, the first emoji of the grid is appended after "nice ".
		send(feed, "nice ", true);
		waitFor(() -> comments(feed, 0).size() == 1);
		JSONObject c = info(idx).getJSONArray("reviewList").getJSONObject(0);
		// The emoji is stored as the text [smile], and toUserIdx stays 0 for a plain comment that
		// is not a reply.
		assertEquals("nice [smile]", c.getString("content"));
		assertEquals(0, c.getIntValue("toUserIdx"));
		assertEquals("Alice: nice [smile]", comments(feed, 0).get(0));
		// On screen, the stored code is rendered back as exactly one ImageSpan inside tvComment.
		CharSequence shown = ((TextView) list(feed).findViewWithTag("pinglunliebiao_0").findViewById(R.id.tvComment)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void deleteMyMomentAfterConfirming() throws Exception {
		long idx = post("13800000001", "oops", "");
		PengyouquanMainActivity feed = feed("13800000001");
		// The shanchu_0 delete button is present because row 0 is Alice's own post; the positive
		// dialog button confirms the delete.
		list(feed).findViewWithTag("shanchu_0").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> contents(feed).isEmpty());
		// After deletion getActionInfo answers -2, the same code the rules test expects for a
		// removed moment.
		assertEquals("-2", call("getActionInfo", "userToken", app().user.getUserToken(), "actionIdx", "" + idx).getString("result"));
	}

	@Test
	public void changeMyCover() throws Exception {
		PengyouquanMainActivity feed = feed("13800000001");
		// Tapping the header frame asks the picker for exactly one image.
		list(feed).findViewById(R.id.reHeaderFrame).performClick();
		Intent picker = shadowOf(feed).getNextStartedActivityForResult().intent;
		assertEquals(1, picker.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
		// Returning an 800 by 800 picture makes the feed start a crop activity whose aspectX is
		// 720.
		shadowOf(feed).receiveResult(picker, Activity.RESULT_OK, picked(image("cover.png", 800, 800)));
		Intent crop = shadowOf(feed).getNextStartedActivityForResult().intent;
		assertEquals(720, crop.getIntExtra("aspectX", 0));
		// The crop screen is built from the crop intent and really saves, and its result intent is
		// handed back to the feed as the system would.
		CropImage c = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		c.findViewById(R.id.btnCropSave).performClick();
		shadowOf(feed).receiveResult(crop, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// dest-path names the cropped file. getOrNull returns null while the banner of user 1
		// cannot be fetched, so waitFor keeps polling until the exact cropped bytes are served.
		byte[] cropped = Files.readAllBytes(new File(crop.getStringExtra("dest-path")).toPath());
		waitFor(() -> Arrays.equals(cropped, getOrNull(UtilsMe.getUserPengyouquanBannerUrl(1, false))));
	}

	@Test
	public void noticesOfLikesAndCommentsThenClear() throws Exception {
		long idx = post("13800000001", "mine", "");
		signIn("13800000002", "123456");
		// Bob likes and comments on Alice's post through the API, so Alice should see two notices.
		call("setActionLike", "userToken", app().user.getUserToken(), "actionIdx", "" + idx, "type", "1");
		call("setActionComment", "userToken", app().user.getUserToken(), "actionIdx", "" + idx, "toUserIdx", "0", "content", "hi");
		PengyouquanMainActivity feed = feed("13800000001");
		waitFor(() -> list(feed).findViewById(R.id.reXiaoxi).isShown());
		// The badge counts one notice for the like and one for the comment, giving 2.
		assertEquals("2", ((TextView) list(feed).findViewById(R.id.tvItemBadge)).getText().toString());
		PengyouquanNewsListActivity news = open(list(feed).findViewById(R.id.reXiaoxi), feed, PengyouquanNewsListActivity.class);
		ListView lv = list(news).getRefreshableView();
		waitFor(() -> lv.getAdapter().getCount() == 3);
		// Row 1 of the news list is Bob's comment "hi" and row 2 is the like with ivZan visible.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("hi", ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
		assertEquals(View.VISIBLE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.ivZan).getVisibility());
		// Opening the news list has already brought Alice's unread count back to 0.
		assertEquals(0, count());
		// Tapping the comment row opens its moment, passed as IT_KEY_IDX.
		lv.performItemClick(row, 1, 1);
		assertEquals(idx, shadowOf(news).getNextStartedActivity().getLongExtra("IT_KEY_IDX", 0));
		// Here loOption clears the notices; the list drops to one row and page 1 of getCommentList
		// comes back empty.
		news.findViewById(R.id.loOption).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(0, call("getCommentList", "userToken", app().user.getUserToken(), "pageNum", "1").getJSONArray("list").size());
	}

	@Test
	public void momentInDetailLikeAndComment() throws Exception {
		long idx = post("13800000002", "details", "");
		PengyouquanMainActivity feed = feed("13800000001");
		// Row 0's ivImg opens Bob's album, which holds his one post and no today tile.
		PengyouquanGerenActivity album = album(row(feed, 0).findViewById(R.id.ivImg), feed, 1);
		ListView lv = list(album).getRefreshableView();
		// Position 2 is the first row past the album list's headers, which is the post, and it
		// opens in the detail screen.
		PengyouquanXiangqingActivity d = open(lv, 2, album, PengyouquanXiangqingActivity.class);
		waitFor(() -> d.findViewById(R.id.scrView).isShown());
		assertEquals("details", text(d, R.id.tvNeirong));
		assertEquals("Bob", text(d, R.id.tvYonghuming));
		// tvShanchu is hidden because the viewer, Alice, is not the author.
		assertEquals(View.GONE, d.findViewById(R.id.tvShanchu).getVisibility());
		d.findViewById(R.id.ivZan).performClick();
		waitFor(() -> d.findViewById(R.id.liZanLayout).isShown());
		d.findViewById(R.id.ivPinglun).performClick();
		send(d, "great", false);
		waitFor(() -> info(idx).getJSONArray("reviewList").size() == 1);
		// Both actions are checked through the API: one review is stored and isLike is 1 for
		// Alice.
		assertEquals(1, info(idx).getIntValue("isLike"));
		d.onBackPressed();
		// Leaving the detail screen must report RESULT_OK to the album that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
	}

	@Test
	public void myAlbumTodayTilePublishesThePickedPictures() throws Exception {
		post("13800000001", "older", "");
		PengyouquanMainActivity feed = feed("13800000001");
		// Alice's own album shows a today tile before her posts, so one post gives two rows.
		PengyouquanGerenActivity album = album(list(feed).findViewById(R.id.ivYonghu), feed, 2);
		ListView lv = list(album).getRefreshableView();
		// Item 2 is the today tile; clicking it opens the picker, and the picked picture goes to
		// the publish screen.
		lv.performItemClick(null, 2, 2);
		PengyouquanFabuActivity fabu = pick(album, PengyouquanFabuActivity.class, image("c.png", 20, 20));
		fabu.findViewById(R.id.loOption).performClick();
		// A count of 5 means the album reloaded with the new post next to the older one, and the
		// new post stores exactly one image name.
		waitFor(() -> lv.getAdapter().getCount() == 5);
		assertEquals(1, feedOf("13800000001").getJSONObject(0).getString("imagePath").split(",").length);
	}

	@Test
	public void photosOfAMomentLikeAndSave() throws Exception {
		String img = "images/splash.png";
		// The post's images are two server-relative paths joined by a comma.
		long idx = post("13800000002", "look", img + ",images/tab_mall.png");
		PengyouquanMainActivity feed = feed("13800000001");
		PengyouquanGerenActivity album = album(row(feed, 0).findViewById(R.id.ivImg), feed, 1);
		ListView lv = list(album).getRefreshableView();
		// Tapping the post in Bob's album starts the photo viewer for a result, opened on the
		// first of its two pictures.
		lv.performItemClick(null, 2, 2);
		Intent it = shadowOf(album).getNextStartedActivityForResult().intent;
		PengyouquanImageActivity photos = Robolectric.buildActivity(PengyouquanImageActivity.class, it).setup().get();
		assertEquals("1 of 2", text(photos, R.id.tvTitle));
		ImageView zan = photos.findViewById(R.id.ivZan);
		// Liking in the viewer swaps ivZan to icon_like_yes and records isLike 1 for Alice on the
		// server.
		zan.performClick();
		waitFor(() -> shadowOf(zan.getDrawable()).getCreatedFromResId() == R.drawable.icon_like_yes);
		assertEquals(1, info(idx).getIntValue("isLike"));
		ShadowToast.reset();
		photos.findViewById(R.id.loOption).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The save toast is msg_tupian_yibaocundao followed by the saved path. Cutting the prefix
		// off leaves the file, whose bytes must equal the server image.
		String saved = ShadowToast.getTextOfLatestToast().substring(getString(R.string.msg_tupian_yibaocundao).length());
		assertArrayEquals(get(UtilsMe.getImgUrl(img)), Files.readAllBytes(new File(saved).toPath()));
		photos.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
	}

	// --- the rules ---

	@Test
	public void feedPagesByTenOnScrollAndLeavesOutStrangers() throws Exception {
		// Twelve posts alternate between Alice (even i) and Bob (odd i), so all of them belong in
		// Alice's feed.
		for (int i = 1; i <= 12; i++)
			post(i % 2 == 0 ? "13800000001" : "13800000002", "post " + i, "");
		// The stranger's post is made too, and it must never show in Alice's feed.
		stranger("13800000003", "stranger's");
		PengyouquanMainActivity feed = feed("13800000001");
		// All twelve appear newest first, from post 12 down to post 1, which takes a second page.
		waitFor(() -> contents(feed).size() == 12);
		assertEquals("post 12", contents(feed).get(0));
		assertEquals("post 1", contents(feed).get(11));
		// Once the last row, index 11, is laid out it shows secEnd, so no further page is offered.
		waitFor(() -> row(feed, 11) != null && row(feed, 11).findViewById(R.id.secEnd).isShown());
		String token = app().user.getUserToken();
		// The API pages by ten: 10 posts, then 2, then an empty page 3.
		assertEquals(10, call("getActionList", "userToken", token, "pageNum", "1").getJSONArray("list").size());
		assertEquals(2, call("getActionList", "userToken", token, "pageNum", "2").getJSONArray("list").size());
		assertEquals(0, call("getActionList", "userToken", token, "pageNum", "3").getJSONArray("list").size());
	}

	@Test
	public void albumShowsEachDayOnceNewestFirst() throws Exception {
		// backdate moves the stored logDate back by whole days, so these two posts land three days
		// ago and yesterday.
		backdate(post("13800000001", "long ago", ""), 3);
		backdate(post("13800000001", "yesterday", ""), 1);
		post("13800000001", "this morning", "");
		post("13800000001", "just now", "");
		PengyouquanMainActivity feed = feed("13800000001");
		// Five rows: the today tile plus four posts.
		PengyouquanGerenActivity album = album(list(feed).findViewById(R.id.ivYonghu), feed, 5);
		ListView lv = list(album).getRefreshableView();
		List<String> days = new ArrayList<String>(), months = new ArrayList<String>(), texts = new ArrayList<String>();
		// Positions 2 to 6 are the five rows after the list headers.
		for (int i = 2; i < 7; i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			days.add(text(v, R.id.tvDay));
			months.add(text(v, R.id.tvMonth));
			texts.add(text(v, R.id.tvContent));
		}
		// ago repeats backdate's three-day shift, so the expected day and month come from that
		// same instant.
		long ago = System.currentTimeMillis() - 3 * 86400000L;
		assertEquals(Arrays.asList("", "just now", "this morning", "yesterday", "long ago"), texts);
		// Only the first row of each day carries a label. The tile says Today, yesterday's row
		// says Yesterday, older days show the day number, and the abbreviated English month
		// appears only for those older days.
		assertEquals(Arrays.asList("Today", "", "", "Yesterday", new SimpleDateFormat("dd").format(ago)), days);
		assertEquals(Arrays.asList("", "", "", "", new SimpleDateFormat("MMM", Locale.ENGLISH).format(ago)), months);
	}

	@Test
	public void pullingAnAlbumDownReloadsItFromTheTop() throws Exception {
		post("13800000001", "first", "");
		PengyouquanMainActivity feed = feed("13800000001");
		PengyouquanGerenActivity album = album(list(feed).findViewById(R.id.ivYonghu), feed, 2);
		// This post is made after the album has loaded, so it can only appear through the pull
		// reload.
		post("13800000001", "second", "");
		list(album).setRefreshing();
		ListView lv = list(album).getRefreshableView();
		waitFor(() -> lv.getAdapter().getCount() == lv.getHeaderViewsCount() + 3);
		// Reloading from the top puts the newer post first after the tile, at headers + 1.
		assertEquals("second", text(lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, null, lv), R.id.tvContent));
	}

	@Test
	public void aDeletedMomentAnswersMinusTwoAndItsDetailCloses() throws Exception {
		long gone = post("13800000002", "soon gone", ""), kept = post("13800000002", "kept", "");
		PengyouquanMainActivity feed = feed("13800000001");
		PengyouquanGerenActivity album = album(row(feed, 0).findViewById(R.id.ivImg), feed, 2);
		ListView lv = list(album).getRefreshableView();
		String alice = app().user.getUserToken();
		// Alice may not remove Bob's post and gets -2. Bob's own removal answers 1, and repeating
		// it answers -3.
		assertEquals("-2", call("removeAction", "userToken", alice, "actionIdx", "" + kept).getString("result"));
		signIn("13800000002", "123456");
		String bob = app().user.getUserToken();
		assertEquals("1", call("removeAction", "userToken", bob, "actionIdx", "" + gone).getString("result"));
		assertEquals("-3", call("removeAction", "userToken", bob, "actionIdx", "" + gone).getString("result"));
		// Each row holds a call name followed by its extra key and value pairs.
		for (String[] c : new String[][] { { "getActionInfo" }, { "setActionLike", "type", "1" }, { "setActionComment", "toUserIdx", "0", "content", "x" } }) {
			List<String> args = new ArrayList<String>(Arrays.asList("userToken", alice, "actionIdx", "" + gone));
			args.addAll(Arrays.asList(c).subList(1, c.length));
			// All three calls are sent as Alice for the removed moment and must answer -2; the
			// call name is the assertion message.
			assertEquals(c[0], "-2", call(c[0], args.toArray(new String[0])).getString("result"));
		}
		ShadowToast.reset();
		// The album loaded before the removal, so position 3 still shows the removed post. Its
		// detail screen must close itself with the msg_fabu_shibai toast.
		PengyouquanXiangqingActivity d = open(lv, 3, album, PengyouquanXiangqingActivity.class);
		assertEquals(gone, d.getIntent().getLongExtra("IT_KEY_IDX", 0));
		waitFor(d::isFinishing);
		assertEquals(getString(R.string.msg_fabu_shibai), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAlbumIsHiddenFromStrangersWhileShowActionIsOffAndFromThoseTheOwnerHidesItFrom() throws Exception {
		// stranger leaves Carol signed in, so carolToken is hers.
		long carol = stranger("13800000003", "carol's");
		String carolToken = app().user.getUserToken();
		signIn("13800000001", "123456");
		String alice = app().user.getUserToken();
		assertEquals(1, albumSize(alice, carol));
		// An updateUserInfo with type 7 and content 0 hides Carol's album from Alice, who is not
		// her friend yet. Carol also gets nothing from Bob's album, idx 2.
		call("updateUserInfo", "userToken", carolToken, "type", "7", "content", "0");
		assertEquals(0, albumSize(alice, carol));
		assertEquals(0, albumSize(carolToken, 2));
		// Once Carol accepts Alice's friend request, Alice sees the album again and Carol's post
		// tops Alice's feed.
		call("requestAddMsgFriend", "userToken", alice, "friendIdx", "" + carol, "checkInfo", "hi");
		call("permitAddMsgFriend", "userToken", carolToken, "friendIdx", "1");
		assertEquals(1, albumSize(alice, carol));
		assertEquals("carol's", feedOf("13800000001").getJSONObject(0).getString("content"));
		// With isShowMe 1 for friend 1, Alice, Carol's album and posts are hidden from Alice,
		// while Carol still sees her own album.
		call("setShowMeAction", "userToken", carolToken, "friendIdx", "1", "isShowMe", "1");
		assertEquals(0, albumSize(alice, carol));
		assertEquals(0, feedOf("13800000001").size());
		assertEquals(1, albumSize(carolToken, carol));

		YonghuZhiliaoActivity profile = Robolectric.buildActivity(YonghuZhiliaoActivity.class,
				new Intent(app(), YonghuZhiliaoActivity.class).putExtra("IT_KEY_IDX", carol)).setup().get();
		settle();
		PengyouquanGerenActivity album = open(profile.findViewById(R.id.ivPengyouquan), profile, PengyouquanGerenActivity.class);
		// The profile opens the album with IT_KEY_3 set to true.
		assertTrue(album.getIntent().getBooleanExtra("IT_KEY_3", false));
		settle();
		// Subtracting the two header rows leaves no post rows, so Alice sees an empty album from
		// the profile.
		assertEquals(0, list(album).getRefreshableView().getAdapter().getCount() - 2);
	}

	@Test
	public void aReplyGoesToThePostOfTheTappedCommentAndNamesItsAuthor() throws Exception {
		long first = post("13800000002", "first", "");
		post("13800000002", "second", "");
		signIn("13800000001", "123456");
		call("setActionComment", "userToken", app().user.getUserToken(), "actionIdx", "" + first, "toUserIdx", "0", "content", "hello");
		PengyouquanMainActivity bob = feed("13800000002");
		// In Bob's feed, row 1 is the first post because the second is newer. Tapping Alice's
		// comment under it sets the input hint to "@Alice:".
		list(bob).findViewWithTag("pinglunliebiao_1").findViewById(R.id.liFrame).performClick();
		assertEquals("@Alice:", ((EditText) bob.findViewById(R.id.etChatbarBInput)).getHint().toString());
		send(bob, "hi back", false);
		waitFor(() -> info(first).getJSONArray("reviewList").size() == 2);
		JSONObject reply = info(first).getJSONArray("reviewList").getJSONObject(1);
		// The reply is stored on the tapped comment's post with toUserIdx 1, Alice, and type 1,
		// and the feed shows it as Bob@Alice.
		assertEquals(1, reply.getIntValue("toUserIdx"));
		assertEquals(1, reply.getIntValue("type"));
		waitFor(() -> comments(bob, 1).size() == 2);
		assertEquals("Bob@Alice: hi back", comments(bob, 1).get(1));

		// Bob's own album has the today tile plus his two posts, so position 4 is the older post,
		// the first one.
		PengyouquanGerenActivity album = album(row(bob, 1).findViewById(R.id.ivImg), bob, 3);
		ListView lv = list(album).getRefreshableView();
		PengyouquanXiangqingActivity d = open(lv, 4, album, PengyouquanXiangqingActivity.class);
		waitFor(() -> d.findViewById(R.id.scrView).isShown());
		ViewGroup reviews = d.findViewById(R.id.liPinglunLiebiao);
		// Tapping Alice's comment in the detail screen makes the next send a reply to her, shown
		// as the third review.
		reviews.getChildAt(0).findViewById(R.id.liFrame).performClick();
		send(d, "once more", false);
		waitFor(() -> reviews.getChildCount() == 3);
		assertEquals("Bob@Alice", text(reviews.getChildAt(2), R.id.tvName));

		String token = app().user.getUserToken();
		// A toUserIdx that names the sender is stored as 0, and an unknown user 99 answers -1.
		call("setActionComment", "userToken", token, "actionIdx", "" + first, "toUserIdx", "2", "content", "to myself");
		assertEquals(0, info(first).getJSONArray("reviewList").getJSONObject(3).getIntValue("toUserIdx"));
		assertEquals("-1", call("setActionComment", "userToken", token, "actionIdx", "" + first, "toUserIdx", "99", "content", "x").getString("result"));
		// Bob has one unread notice, Alice's comment. Alice has two, the replies to her, and the
		// latest reply, "once more", heads her list.
		assertEquals(1, count());
		signIn("13800000001", "123456");
		assertEquals(2, count());
		assertEquals("once more", call("getCommentList", "userToken", app().user.getUserToken(), "pageNum", "1").getJSONArray("list").getJSONObject(0).getString("content"));
	}

	// --- helpers ---

	private PengyouquanMainActivity feed(String phone) throws Exception {
		// Signs in, builds MainActivity, switches to the Me tab and taps llFriend to open the
		// feed.
		signIn(phone, "123456");
		WodeMainActivity me = openTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "Me", WodeMainActivity.class);
		PengyouquanMainActivity feed = open(me.findViewById(R.id.llFriend), me, PengyouquanMainActivity.class);
		// Waiting for the loading dialog to close leaves the first page on screen before the tests
		// read it.
		settle();
		return feed;
	}

	private static void settle() {
		// Settled means either no dialog was ever shown or the latest one is no longer showing.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static View row(Activity feed, int i) {
		ListView lv = list(feed).getRefreshableView();
		// Only laid-out rows exist as children, so the adapter position is turned into a child
		// index by adding the headers and subtracting the first visible position. Rows outside the
		// laid-out range give null.
		return lv.getChildAt(lv.getHeaderViewsCount() + i - lv.getFirstVisiblePosition());
	}

	/** The comment lines under a feed post. */
	private static List<String> comments(Activity feed, int i) {
		List<String> out = new ArrayList<String>();
		// The comment block under post i carries the tag pinglunliebiao_ followed by i.
		ViewGroup g = (ViewGroup) list(feed).findViewWithTag("pinglunliebiao_" + i);
		for (int k = 0; k < g.getChildCount(); k++)
			out.add(text(g.getChildAt(k), R.id.tvComment));
		return out;
	}

	private static int count() throws Exception {
		// The unread notice count of whoever is signed in.
		return call("getCommentCount", "userToken", app().user.getUserToken()).getIntValue("count");
	}

	private static <T extends Activity> T open(ListView lv, int pos, Activity from, Class<T> cls) {
		// Item i must be laid out; its child index is the position minus the first visible one.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
		return next(from, cls);
	}

	private static <T extends Activity> T open(View v, Activity from, Class<T> cls) {
		v.performClick();
		return next(from, cls);
	}

	/** Taps an avatar that opens an album and waits for its rows (the "today" tile and the posts). */
	private static PengyouquanGerenActivity album(View avatar, Activity from, int rows) {
		PengyouquanGerenActivity album = open(avatar, from, PengyouquanGerenActivity.class);
		ListView lv = list(album).getRefreshableView();
		// rows counts adapter rows past the headers, so for example 2 means the today tile and one
		// post.
		waitFor(() -> lv.getAdapter().getCount() == lv.getHeaderViewsCount() + rows);
		return album;
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		// Fails unless the last started activity targets cls, then builds it through setup so its
		// lifecycle runs up to resumed.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Answers the picker the screen opened with these files, then opens the screen it starts. */
	private static <T extends Activity> T pick(Activity from, Class<T> cls, File... files) {
		Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
		// Checks that the started activity is the multi-image picker before answering it.
		assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(from).receiveResult(picker, Activity.RESULT_OK, picked(files));
		return next(from, cls);
	}

	private static Intent picked(File... files) {
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : files)
			paths.add(f.getPath());
		// The paths go back under EXTRA_RESULT, in the order the files were given.
		return new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths);
	}

	private static File image(String name, int w, int h) throws Exception {
		// Writes a blank ARGB PNG of w by h into MyGlobal.cache_path; calling it again with the
		// same arguments rewrites the same file.
		File f = new File(MyGlobal.cache_path, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static PullToRefreshListView list(Activity a) {
		// Every list screen used here keeps its pull list under the id lvList.
		return (PullToRefreshListView) a.findViewById(R.id.lvList);
	}

	/** The texts of the feed's posts, top down. */
	private static List<String> contents(Activity feed) {
		List<String> out = new ArrayList<String>();
		ListView lv = list(feed).getRefreshableView();
		// Rows are built fresh from the adapter, skipping the headers, so posts that are not laid
		// out on screen still count.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++)
			out.add(text(lv.getAdapter().getView(i, null, lv), R.id.tvNeirong));
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String getString(int id) {
		return app().getString(id);
	}

	/** Types into the comment bar (cursor at the end), adds the first emoji if asked, sends. */
	private static void send(Activity a, String text, boolean emoji) {
		EditText et = a.findViewById(R.id.etChatbarBInput);
		et.setText(text);
		// The cursor at the end makes an emoji land after the typed text.
		et.setSelection(et.length());
		if (emoji) {
			a.findViewById(R.id.ivChatbarBEmoji).performClick();
			((GridView) a.findViewById(R.id.gvChatbarBEmoji)).performItemClick(null, 0, 0);
		}
		a.findViewById(R.id.btnChatbarBSend).performClick();
	}

	/** Posts a moment as this user through the API, answers its actionIdx. */
	private static long post(String phone, String content, String images) throws Exception {
		signIn(phone, "123456");
		// createAction must answer 1. The new moment's actionIdx is then read from the top of the
		// poster's feed, since the feed is newest first.
		assertEquals("1", call("createAction", "userToken", app().user.getUserToken(), "content", content, "images", images).getString("result"));
		return feedOf(phone).getJSONObject(0).getLongValue("actionIdx");
	}

	/** Registers someone outside Alice's team who posts a moment; answers the new userIdx. */
	private static long stranger(String phone, String content) throws Exception {
		// Carol is registered with the same password the other helpers sign in with.
		assertEquals("1", call("registerUser", "phone", phone, "pass", "123456", "nickname", "Carol", "installId", "").getString("result"));
		post(phone, content, "");
		// post left Carol signed in, so the current user's idx is hers.
		return app().user.getUserIdx();
	}

	/** Moves a moment that many days back, as if posted then. */
	private static void backdate(long idx, int days) throws Exception {
		// Reaches the static actions list of server.MomentsApi by reflection and edits the entries
		// in place.
		Field list = Class.forName("server.MomentsApi").getDeclaredField("actions");
		list.setAccessible(true);
		for (Object a : (List<?>) list.get(null)) {
			Field f = a.getClass().getDeclaredField("idx"), d = a.getClass().getDeclaredField("logDate");
			f.setAccessible(true);
			d.setAccessible(true);
			if (f.getLong(a) == idx)
				d.setLong(a, d.getLong(a) - days * 86400000L);
		}
	}

	private static int albumSize(String token, long owner) throws Exception {
		// Counts page 1 of owner's album as seen through the given token.
		return call("getMyActionList", "userToken", token, "targetIdx", "" + owner, "pageNum", "1").getJSONArray("list").size();
	}

	private static JSONArray feedOf(String phone) throws Exception {
		// Signs in as phone first, which changes the current user for later calls.
		signIn(phone, "123456");
		return call("getActionList", "userToken", app().user.getUserToken(), "pageNum", "1").getJSONArray("list");
	}

	private static JSONObject info(long idx) {
		try {
			// Reads the moment as the current user, with checked exceptions wrapped so that
			// lambdas passed to waitFor can call it.
			return call("getActionInfo", "userToken", app().user.getUserToken(), "actionIdx", "" + idx).getJSONObject("info");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] get(String url) throws Exception {
		// Fetches the URL's whole body as bytes.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static byte[] getOrNull(String url) {
		try {
			// Answers null on any failure, so polling can retry until the file is served.
			return get(url);
		} catch (Exception e) {
			return null;
		}
	}
}
