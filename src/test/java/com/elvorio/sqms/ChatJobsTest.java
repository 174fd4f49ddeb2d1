/*
 * Exercises the chat screen end to end. It covers opening conversations from the Chats tab and
 * paging older messages, and sending text, emoji, photos, voice, video and location. It also
 * covers playing and viewing received media, the Wi-Fi-only media settings, long-press actions,
 * profile links, date headers, blocking and removal from a group. Before each test the second seed
 * account logs in on the server and its token is kept, then the app signs in as user 1, so server
 * calls made with that token act as the peer. Messages reach a chat either from the peer through
 * sendMsgFriend or directly into the local database through addLocal. openChat then writes a news
 * row, taps it in the Chats list, builds the started chattingActivity and waits until its first
 * fetch has finished. Assertions compare chat.arrListItem, rendered rows, the local database and
 * what the peer fetches from the server.
 */
package com.elvorio.sqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.items.MessageItem;
import com.elvorio.sqms.items.NewsItem;
import com.elvorio.sqms.qun.QunZhiliaoActivity;
import com.elvorio.sqms.wode.WodeInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.selrivo.MyGlobal;
import org.selrivo.MyHttpConnection;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.db.DBUtil;

public class ChatJobsTest extends AppTestBase {

	/**
	 * Session token of the peer (user 2), used in every server call made on the peer's side.
	 */
	String bobToken;

	@Before
	public void signInAliceAndBob() throws Exception {
		// The peer logs in first under its own installId, and the app's user signs in after it.
		bobToken = call("loginUser", "phone", "13800000002", "pass", "123456", "installId", "b").getJSONObject("userInfo").getString("userToken");
		signIn("13800000001", "123456");
	}

	/** A conversation in Alice's Chats tab: the row is tapped and the chat opened, its first fetch done. */
	chattingActivity openChat(int isGroup, long targetIdx, int chatType, String name) {
		NewsItem n = new NewsItem();
		n.userIdx = 1;
		n.isGroup = isGroup;
		n.targetIdx = targetIdx;
		n.chatType = chatType;
		n.name = name;
		// Empty strings keep content, extra and date non-null in the news row, which exists only
		// so the Chats list has a row to tap.
		n.content = n.extra = n.msgDate = "";
		DBUtil.addNews(app(), n, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NewsListActivity news = openTab(main, "Chats", NewsListActivity.class);
		ListView lv = news.findViewById(R.id.lvList);
		// Both isGroup and targetIdx are compared because the list holds friend and group
		// conversations alike.
		int i = 0;
		while (news.arrNews.get(i).isGroup != isGroup || news.arrNews.get(i).targetIdx != targetIdx)
			i++;
		// Clicking through a view from the adapter runs the list's item-click handler, which
		// starts the chat.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		chattingActivity chat = Robolectric.buildActivity(chattingActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		// The first load has settled once getThread_flag turns false.
		waitFor(() -> !chat.getThread_flag());
		return chat;
	}

	/** A team group made as CreateGroupActivity makes it, by the owner with the members given. */
	static long makeGroup(String token, String name, String idxList) throws Exception {
		// An empty installId is sent. idxList holds member indices, so "2" adds the peer and "1"
		// adds the signed-in user.
		return call("makeGroup", "userToken", token, "installId", "", "groupName", name, "idxList", idxList).getLongValue("groupIdx");
	}

	chattingActivity openBobChat() {
		// The friend conversation with user 2, using chatType 1.
		return openChat(0, 2, 1, "Bob");
	}

	JSONObject bobSends(int type, String content, String extra) throws Exception {
		// A friend message from the peer to receiver 1. The type comes back as fileType; the tests
		// use 0 for text, 1 for picture, 2 for voice, 3 for video and 4 for location.
		return call("sendMsgFriend", "userToken", bobToken, "content", content, "type", "" + type, "extra", extra, "chatType", "1", "receiverIdx", "1");
	}

	/** What Bob's app fetches of his chat with Alice. */
	JSONArray bobReads() throws Exception {
		// Tests read index 0 of this list as the first message sent and index 1 as the next.
		return call("getFriendChatList", "userToken", bobToken, "chatType", "1", "lastIdx", "0", "senderIdx", "1").getJSONArray("msgList");
	}

	static View row(chattingActivity chat, int i) {
		ListView lv = chat.actualListView;
		// Adapter positions count the list's header views first, so i is shifted by the header
		// count to reach the i-th message. A fresh row view is built on each call.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static void waitSent(chattingActivity chat, int size) {
		// Done when the list has the expected size, its last item is no longer marked as
		// uploading, and no fetch thread is running.
		waitFor(() -> chat.arrListItem.size() == size && chat.arrListItem.get(size - 1).beingUpload == 0 && !chat.getThread_flag());
	}

	static void addLocal(long msgIdx, long sender, String content, long msgDate) {
		MessageItem m = new MessageItem();
		m.userIdx = 1;
		m.msgIdx = msgIdx;
		m.senderIdx = sender;
		// With 3 - sender, sender 2 writes to 1 and sender 1 writes to 2, so both directions land
		// in the same friend chat.
		m.receiverIdx = 3 - sender;
		m.chatType = 1;
		m.content = content;
		// The date is stored as epoch milliseconds in text form.
		m.msgDate = "" + msgDate;
		DBUtil.addMessage(app(), m);
	}

	/** Bob's app uploads a chat picture (as MainActivity uploads videos) and answers its server path. */
	static String bobUploadsPicture() throws Exception {
		// Posts a multipart form to uploadMsgFile with fileType 1 and actionIndex 2. The filePath
		// in the JSON answer is what the peer then sends as the message content.
		File f = new File(MyGlobal.temp_path, "bob.jpg");
		writeJpeg(f);
		HttpPost post = new HttpPost(SERVER + "uploadMsgFile");
		MultipartEntity parts = new MultipartEntity();
		parts.addPart("file", new FileBody(f));
		parts.addPart("fileName", new StringBody("bob.jpg"));
		parts.addPart("fileType", new StringBody("1"));
		parts.addPart("actionIndex", new StringBody("2"));
		post.setEntity(parts);
		return com.alibaba.fastjson.JSON.parseObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("filePath");
	}

	static int served(String path) throws Exception {
		// Requests the path under the server's resources root and returns only the HTTP status, so
		// 200 means the file is there.
		return ((HttpURLConnection) new URL("http://127.0.0.1:8080/YAChatManage/resources/" + path).openConnection()).getResponseCode();
	}

	static void writeJpeg(File f) throws Exception {
		// Parent folders are created first because temp or capture paths may not exist yet. A
		// 40x30 bitmap compressed to JPEG gives a real image file.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void opensAConversationWithLocalThenServerMessages() throws Exception {
		// One local message from an hour ago and one on the server. The chat shows the local one
		// first and appends the fetched one, giving two items. The fetched message also becomes
		// the news row's content and is stored locally.
		addLocal(0, 2, "earlier", System.currentTimeMillis() - 3600000);
		bobSends(0, "hello", "");
		chattingActivity chat = openBobChat();
		assertEquals(2, chat.arrListItem.size());
		assertEquals("earlier", chat.arrListItem.get(0).content);
		assertEquals("hello", ((TextView) row(chat, 1).findViewById(R.id.tvOtherContent)).getText().toString());
		assertEquals("hello", DBUtil.readNewsList(chat, 1, "", "").get(0).content);
		assertEquals(2, DBUtil.readMessageList(chat, 1, 0, 2, 0, "", 1).size());
		// The back button closes the chat.
		chat.findViewById(R.id.btnBack).performClick();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void pullDownLoadsOlderServerMessages() throws Exception {
		// With 25 server messages the first load keeps only the newest 20, m6 to m25. A pull-down
		// then loads the remaining five above them.
		for (int i = 1; i <= 25; i++)
			bobSends(0, "m" + i, "");
		chattingActivity chat = openBobChat();
		assertEquals(20, chat.arrListItem.size());
		assertEquals("m6", chat.arrListItem.get(0).content);
		chat.lvList.setRefreshing();
		waitFor(() -> chat.arrListItem.size() == 25 && !chat.getThread_flag());
		assertEquals("m1", chat.arrListItem.get(0).content);
		assertEquals("m25", chat.arrListItem.get(24).content);
	}

	@Test
	public void sendsTextWithASmallEmoji() throws Exception {
		chattingActivity chat = openBobChat();
		// The first small emoji inserts its text code before the typed word. The server receives
		// that code followed by "hi", and the bubble renders the code as exactly one ImageSpan.
		chat.findViewById(R.id.tvChatbarFace).performClick();
		((GridView) chat.findViewById(R.id.gvChatbarSmall)).performItemClick(null, 0, 0);
		((EditText) chat.findViewById(R.id.etChatbarContent)).append("hi");
		chat.findViewById(R.id.btnChatbarSend).performClick();
		waitSent(chat, 1);
		assertEquals("[smile]hi", bobReads().getJSONObject(0).getString("msgContent"));
		CharSequence shown = ((TextView) row(chat, 0).findViewById(R.id.tvMyContent)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		assertEquals("[smile]hi", DBUtil.readMessageList(chat, 1, 0, 2, 0, "", 1).get(0).content);
		assertEquals("[smile]hi", DBUtil.readNewsList(chat, 1, "", "").get(0).content);
	}

	@Test
	public void sendsABigEmojiToAGroup() throws Exception {
		// The group's second big emoji is sent at once as a picture message whose content is its
		// asset path. The row draws it from the bundled drawable, and the peer's group list
		// reports fileType 1 with the sender's name.
		long g = makeGroup(app().user.getUserToken(), "Team", "2");
		chattingActivity chat = openChat(1, g, 0, "Team");
		chat.findViewById(R.id.tvChatbarFace).performClick();
		chat.findViewById(R.id.tvChatbarTabBig).performClick();
		((GridView) chat.findViewById(R.id.gvChatbarBig)).performItemClick(null, 1, 1);
		waitSent(chat, 1);
		ImageView iv = row(chat, 0).findViewById(R.id.ivMySendPhoto);
		assertEquals(R.drawable.big_thanks, shadowOf(iv.getDrawable()).getCreatedFromResId());
		JSONObject m = call("getGroupChatList", "userToken", bobToken, "chatType", "0", "lastIdx", "0", "groupIdx", "" + g).getJSONArray("msgList").getJSONObject(0);
		assertEquals("images/large/big_thanks.png", m.getString("msgContent"));
		assertEquals(1, m.getIntValue("fileType"));
		assertEquals("Alice", m.getString("senderName"));
	}

	@Test
	public void sendsPhotosFromTheCameraAndTheGallery() throws Exception {
		chattingActivity chat = openBobChat();
		chat.findViewById(R.id.tvChatbarMore).performClick();
		chat.findViewById(R.id.tvChatbarCamera).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// A JPEG is written to the output Uri named in the camera intent, then RESULT_OK is
		// delivered to the chat.
		writeJpeg(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, null);
		waitSent(chat, 1);
		String path = bobReads().getJSONObject(0).getString("msgContent");
		assertEquals(path, chat.arrListItem.get(0).content);
		// The server holds both the sent path and a _raw.jpg variant of it.
		assertEquals(200, served(path));
		assertEquals(200, served(path.replace(".jpg", "_raw.jpg")));

		chat.findViewById(R.id.tvChatbarMore).performClick();
		chat.findViewById(R.id.tvChatbarAlbum).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(MyGlobal.temp_path, "picked.jpg");
		writeJpeg(picked);
		// The gallery result carries the picked file's Uri as its data and is sent as the second
		// message.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitSent(chat, 2);
		assertEquals(chat.arrListItem.get(1).content, bobReads().getJSONObject(1).getString("msgContent"));
		assertEquals(200, served(chat.arrListItem.get(1).content));
	}

	/** Holds the talk button for a clip of this length (ms) and lets go. */
	static void talk(Activity chat, long millis) throws Exception {
		View hold = chat.findViewById(R.id.tvChatbarHoldTalk);
		// Voice mode is switched on only while the hold button is hidden, so repeated calls stay
		// in voice mode.
		if (hold.getVisibility() != View.VISIBLE)
			chat.findViewById(R.id.tvChatbarVoice).performClick();
		hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// the newest recording: its name ends in the time it was started
		File rec = Collections.max(Arrays.asList(new File(MyGlobal.temp_path).listFiles((d, n) -> n.startsWith("voice_record"))));
		// The newest recording is given the requested duration, which the chat then reads as the
		// clip length.
		ShadowMediaMetadataRetriever.addMetadata(rec.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
		Thread.sleep(100);	// the recorder writes frames for the real time held; an empty file is refused by the upload
		// The release event carries eventTime millis after the press.
		hold.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void holdToTalkSendsAVoiceMessage() throws Exception {
		chattingActivity chat = openBobChat();
		// For 3200 ms the expected extra is 4, as if rounded up to whole seconds. A 60000 ms clip
		// stays at 60.
		talk(chat, 3200);
		waitSent(chat, 1);
		JSONObject m = bobReads().getJSONObject(0);
		assertEquals(2, m.getIntValue("fileType"));
		assertEquals("4", m.getString("extra"));
		assertEquals(200, served(m.getString("msgContent")));
		talk(chat, 60000);	// a clip of the full minute keeps its length
		waitSent(chat, 2);
		assertEquals("60", bobReads().getJSONObject(1).getString("extra"));
	}

	@Test
	public void aVoiceClipUnderOneSecondIsNotSent() throws Exception {
		chattingActivity chat = openBobChat();
		// A 300 ms clip is dropped: after idling, nothing has been added to the list.
		talk(chat, 300);
		idle();
		assertTrue(chat.arrListItem.isEmpty());
	}

	@Test
	public void playsAVoiceMessageAndMarksItHeard() throws Exception {
		bobSends(2, "uploads/v.mp3", "3");
		String url = MyHttpConnection.getMediaURL("uploads/v.mp3");
		// The player shadow is told that the voice URL lasts 3000 ms, and each player created
		// afterwards is collected.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		chattingActivity chat = openBobChat();
		View v = row(chat, 0);
		// The unheard marker shows before playing. A tap hides it and stores played as 1 locally.
		assertEquals(View.VISIBLE, v.findViewById(R.id.ivOtherReadCheck).getVisibility());
		ImageView voice = v.findViewById(R.id.ivOtherVoice);
		voice.performClick();
		assertEquals(View.GONE, v.findViewById(R.id.ivOtherReadCheck).getVisibility());
		assertEquals(1, DBUtil.readMessageList(chat, 1, 0, 2, 0, "", 1).get(0).played);
		// After 600 ms of looper time the first player holds the URL and has started, and the
		// voice icon is animating.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(voice.getDrawable() instanceof AnimationDrawable);
	}

	/** what videoCaptureActivity gives back for the save_path it was started with: a 2 s 320x240 video */
	static Intent recordedVideo(Intent capture) throws Exception {
		String path = capture.getStringExtra("save_path");
		try (FileOutputStream out = new FileOutputStream(path)) {
			// 4096 bytes are written to save_path, and width 320, height 240, 2000 ms and a frame
			// at 1 s (1000000 µs) are registered so sizes and a thumbnail can be read.
			out.write(new byte[4096]);
		}
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return new Intent().putExtra("path", path);
	}

	@Test
	public void sendsARecordedVideoWithItsThumbnail() throws Exception {
		chattingActivity chat = openBobChat();
		chat.findViewById(R.id.tvChatbarMore).performClick();
		chat.findViewById(R.id.tvChatbarVideo).performClick();
		ShadowActivity.IntentForResult rec = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(videoCaptureActivity.class.getName(), rec.intent.getComponent().getClassName());
		shadowOf(chat).receiveResult(rec.intent, Activity.RESULT_OK, recordedVideo(rec.intent));
		((EditText) chat.findViewById(R.id.etChatbarContent)).setText("hi");	// a text while the video uploads must not take over the video's row
		chat.findViewById(R.id.btnChatbarSend).performClick();
		// Only one item is expected: the video's row, finished uploading.
		waitFor(() -> chat.arrListItem.size() == 1 && chat.arrListItem.get(0).beingUpload == 0);
		JSONObject m = bobReads().getJSONObject(0);
		// The video is fileType 3 and its extra is 240/320 = 0.75. The server holds the mp4 and a
		// .jpg of the same name.
		assertEquals(3, m.getIntValue("fileType"));
		assertEquals(0.75, m.getDoubleValue("extra"), 0.01);
		assertEquals(200, served(m.getString("msgContent")));
		assertEquals(200, served(m.getString("msgContent").replace(".mp4", ".jpg")));
	}

	@Test
	public void playsAVideo() throws Exception {
		bobSends(3, "uploads/chat/2/9_clip.mp4", "0.75");
		chattingActivity chat = openBobChat();
		// The play button starts the player screen with the full media URL for the content path,
		// and the player stays open.
		row(chat, 0).findViewById(R.id.ivOtherVideoPlay).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		assertEquals(MyHttpConnection.getMediaURL("uploads/chat/2/9_clip.mp4"), it.getStringExtra("url"));
		shipinActivity player = Robolectric.buildActivity(shipinActivity.class, it).setup().get();
		assertFalse(player.isFinishing());
	}

	@Test
	public void sharesMyLocationAndShowsASharedOne() throws Exception {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(31.23);
		loc.setLongitude(121.47);
		loc.setTime(System.currentTimeMillis());
		// A last known GPS fix at 31.23, 121.47 is set and the provider enabled, so the map screen
		// can resolve an address.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		chattingActivity chat = openBobChat();
		chat.findViewById(R.id.tvChatbarMore).performClick();
		chat.findViewById(R.id.tvChatbarLocation).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// The map screen is built from the requested intent. Once an address is shown its confirm
		// is tapped, and its result code and intent are passed back to the chat.
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pick.intent).setup().get();
		waitFor(() -> ((TextView) map.findViewById(R.id.tvLocAddress)).getText().length() > 0);
		map.findViewById(R.id.loOption).performClick();
		shadowOf(chat).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitSent(chat, 1);
		JSONObject m = bobReads().getJSONObject(0);
		assertEquals(4, m.getIntValue("fileType"));
		// The location is sent as fileType 4, with "lat,lng" in extra.
		assertEquals("31.23,121.47", m.getString("extra"));

		// Tapping the sent position opens the map screen showing the message content as the
		// address, together with the coordinates.
		row(chat, 0).findViewById(R.id.tvMyPosition).performClick();
		LocationActivity shown = Robolectric.buildActivity(LocationActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		assertEquals(m.getString("msgContent"), ((TextView) shown.findViewById(R.id.tvLocAddress)).getText().toString());
		assertTrue(((TextView) shown.findViewById(R.id.tvLocCoord)).getText().toString().contains("121.47"));
	}

	@Test
	public void showsTheChatPicturesFullScreen() throws Exception {
		bobSends(1, "uploads/a.jpg", "1");
		bobSends(0, "text", "");
		bobSends(1, "uploads/b.jpg", "1");
		chattingActivity chat = openBobChat();
		// Rows 0 and 2 are pictures and row 1 is text. Tapping row 2 opens the viewer at index 1
		// of a two-picture gallery, so text rows are left out of the list.
		row(chat, 2).findViewById(R.id.ivOtherSendPhoto).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		assertEquals(1, it.getIntExtra("current", -1));
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, it).setup().get();
		org.selrivo.gallery.ScalableGallery gallery = viewer.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
	}

	@Test
	public void wifiOnlySettingsHoldBackFullPicturesAndVideosOverMobileData() throws Exception {
		// Two pictures are really uploaded, so full-size files exist on the server, and a video
		// message is added.
		bobSends(1, bobUploadsPicture(), "1");
		bobSends(1, bobUploadsPicture(), "1");
		bobSends(3, "uploads/chat/2/9_clip.mp4", "0.75");
		chattingActivity chat = openBobChat();
		Activity me = openTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "Me", com.elvorio.sqms.wode.WodeMainActivity.class);
		// The data screen is reached through Me, settings and cache, and both Wi-Fi-only switches
		// are turned on there.
		Activity data = next(next(me, R.id.llSetting), R.id.llCache);
		data.findViewById(R.id.llImgWifi).performClick();
		data.findViewById(R.id.llVideoWifi).performClick();

		// With no Wi-Fi reported, the first picture's full-size file is not cached, and the video
		// player finishes at once with the Wi-Fi toast.
		String over3g = viewPicture(chat, 0);
		assertTrue(next(chat, row(chat, 2), R.id.ivOtherVideoPlay).isFinishing());
		assertEquals(chat.getString(R.string.me_shipin_wifi), ShadowToast.getTextOfLatestToast());

		// Once Wi-Fi is reported connected, the second picture's full file gets cached and the
		// player stays open.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String overWifi = viewPicture(chat, 1);
		waitFor(() -> cached(chat, overWifi));
		assertFalse(cached(chat, over3g));
		assertFalse(next(chat, row(chat, 2), R.id.ivOtherVideoPlay).isFinishing());
	}

	/** Opens the screen that tapping this view of the activity starts. */
	static Activity next(Activity from, int id) {
		return next(from, from.findViewById(id), id);
	}

	static Activity next(Activity from, View root, int id) {
		// Clicks a view inside root, such as a row built outside the activity, and builds whatever
		// class the started intent names. An unknown class fails the test.
		root.findViewById(id).performClick();
		Intent it = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Shows the picture of this chat row full screen; answers the full-size picture's URL. */
	static String viewPicture(chattingActivity chat, int i) {
		ImageViewActivity viewer = (ImageViewActivity) next(chat, row(chat, i), R.id.ivOtherSendPhoto);
		// The current entry of the viewer's image list is mapped to its full-size URL with
		// getRawImagePath.
		return MyHttpConnection.getRawImagePath(viewer.getIntent().getStringArrayListExtra("image_list").get(viewer.getIntent().getIntExtra("current", 0)));
	}

	static boolean cached(chattingActivity chat, String url) {
		// Looks the URL up in the chat image loader's disk cache and checks that the file exists.
		return chat.imageLoader.getDiscCache().get(url).exists();
	}

	@Test
	public void copiesATextMessageAndSavesAPicture() throws Exception {
		bobSends(0, "copy me", "");
		bobSends(1, bobUploadsPicture(), "0.75");
		chattingActivity chat = openBobChat();
		// Long-pressing text offers copy as the first item, and choosing it puts the text on the
		// clipboard.
		row(chat, 0).findViewById(R.id.tvOtherContent).performLongClick();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("复制消息", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		assertEquals("copy me", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// Long-pressing a picture offers saving as the first item. Choosing it writes one
		// non-empty file, whose name starts with chat_, into this conversation's month folder.
		row(chat, 1).findViewById(R.id.ivOtherSendPhoto).performLongClick();
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("保存本地", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		File dir = new File(org.selrivo.MyUtil.getMonthPath(chat, 1, 0, 2));
		waitFor(() -> dir.list().length == 1);
		assertTrue(dir.list()[0].startsWith("chat_"));
		assertTrue(new File(dir, dir.list()[0]).length() > 0);
	}

	@Test
	public void opensTheProfilesOfPeopleInTheChat() throws Exception {
		bobSends(0, "hi", "");
		addLocal(0, 1, "me", System.currentTimeMillis() - 1000);
		chattingActivity chat = openBobChat();
		// Row 0 is the local message from user 1, a second old, and row 1 is the peer's. The
		// peer's avatar opens its profile with index 2, and the own avatar opens the own info
		// screen.
		row(chat, 1).findViewById(R.id.ivOtherPhoto).performClick();
		Intent it = shadowOf(chat).getNextStartedActivity();
		assertEquals(YonghuZhiliaoActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getLongExtra("IT_KEY_IDX", 0));
		row(chat, 0).findViewById(R.id.ivMyPhoto).performClick();
		assertEquals(WodeInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

		long g = makeGroup(app().user.getUserToken(), "Team", "2");
		chattingActivity group = openChat(1, g, 0, "Team");
		// In a group chat the title option opens the group's info screen with the group index.
		group.findViewById(R.id.loOption).performClick();
		it = shadowOf(group).getNextStartedActivity();
		assertEquals(QunZhiliaoActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(g, it.getLongExtra("IT_KEY_IDX", 0));
	}

	@Test
	public void aDateHeaderOpensEachRunOfMessagesThreeMinutesAfterThePrevious() throws Exception {
		// Dates t, t+179999 and t+359999. The second is 1 ms under three minutes after the first,
		// so it gets no header. The third is exactly 180000 ms after the second, so it does.
		long t = System.currentTimeMillis() - 3600000;
		addLocal(11, 2, "a", t);
		addLocal(12, 1, "b", t + 179999);
		addLocal(13, 2, "c", t + 179999 + 180000);
		chattingActivity chat = openBobChat();
		TextView first = row(chat, 0).findViewById(R.id.tvItemTitle);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(org.selrivo.MyUtil.getChatDateTime(chat, new java.util.Date(t)), first.getText().toString());
		assertEquals(View.GONE, row(chat, 1).findViewById(R.id.tvItemTitle).getVisibility());
		assertEquals(View.VISIBLE, row(chat, 2).findViewById(R.id.tvItemTitle).getVisibility());
	}

	@Test
	public void aBlockedFriendIsRefusedTextAndAttachments() throws Exception {
		chattingActivity chat = openBobChat();
		// The peer is blocked after the chat opened. Text send shows a toast, location and camera
		// start nothing, no item is added and the peer receives nothing.
		app().arrBlockFriend.add("2");
		((EditText) chat.findViewById(R.id.etChatbarContent)).setText("hi");
		chat.findViewById(R.id.btnChatbarSend).performClick();
		assertEquals("您已经屏蔽此人！", ShadowToast.getTextOfLatestToast());
		chat.findViewById(R.id.tvChatbarMore).performClick();
		chat.findViewById(R.id.tvChatbarLocation).performClick();
		chat.findViewById(R.id.tvChatbarMore).performClick();
		chat.findViewById(R.id.tvChatbarCamera).performClick();
		assertNull(shadowOf(chat).getNextStartedActivity());
		assertEquals(0, chat.arrListItem.size());
		assertEquals(0, bobReads().size());
	}

	@Test
	public void aGroupSendAnsweredMinus13ClearsTheGroupAndClosesTheChat() throws Exception {
		// Bob's group, which he has removed Alice from
		long g = makeGroup(bobToken, "Old", "1");
		// delFlag 1 removes user 1 from the peer's group.
		call("addDelGroupUser", "userToken", bobToken, "groupIdx", "" + g, "idxList", "1", "delFlag", "1");
		MessageItem m = new MessageItem();
		m.userIdx = 1;
		m.msgIdx = 5;
		m.isGroup = 1;
		m.senderIdx = 2;
		m.receiverIdx = g;
		m.content = "before I left";
		m.msgDate = "" + System.currentTimeMillis();
		DBUtil.addMessage(app(), m);
		chattingActivity chat = openChat(1, g, 0, "Old");
		// The local group message is the only item when the chat opens.
		assertEquals(1, chat.arrListItem.size());
		((EditText) chat.findViewById(R.id.etChatbarContent)).setText("hi");
		// The send is refused by the server. The chat finishes with a toast, and the group's local
		// messages and news row are cleared. The peer's list is empty too, so the text was not
		// stored.
		chat.findViewById(R.id.btnChatbarSend).performClick();
		waitFor(chat::isFinishing);
		assertEquals("您已不是该群成员", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DBUtil.readMessageList(chat, 1, 1, g, 0, "", 0).size());
		assertEquals(0, DBUtil.readNewsList(chat, 1, "", "").size());
		assertEquals(0, call("getGroupChatList", "userToken", bobToken, "chatType", "0", "lastIdx", "0", "groupIdx", "" + g).getJSONArray("msgList").size());
	}

	@Test
	public void olderPagesComeFromTheDatabaseThenFromTheServerByMsgIdx() throws Exception {
		long[] server = new long[3];
		for (int i = 1; i <= 3; i++)
			server[i - 1] = bobSends(0, "s" + i, "").getLongValue("msgIdx");
		for (int i = 101; i <= 108; i++)
			addLocal(i, 2, "d" + i, System.currentTimeMillis());
		chattingActivity chat = openBobChat();
		// The first load shows six local messages, starting at 103.
		assertEquals(6, chat.arrListItem.size());
		assertEquals(103, chat.arrListItem.get(0).msgIdx);
		chat.lvList.setRefreshing();
		// The first pull-down adds the two remaining local ones (8 items). The second fetches the
		// three server messages (11 items), which sort before 101 by msgIdx.
		waitFor(() -> chat.arrListItem.size() == 8 && !chat.getThread_flag());
		chat.lvList.setRefreshing();
		waitFor(() -> chat.arrListItem.size() == 11 && !chat.getThread_flag());
		long[] order = chat.arrListItem.stream().mapToLong(x -> x.msgIdx).toArray();
		assertArrayEquals(new long[] { server[0], server[1], server[2], 101, 102, 103, 104, 105, 106, 107, 108 }, order);
		// A third pull-down adds nothing, and the database then holds all 11.
		chat.lvList.setRefreshing();
		idle();
		assertEquals(11, chat.arrListItem.size());
		assertEquals(11, DBUtil.readMessageList(chat, 1, 0, 2, 200, "", 1).size());
	}
}
