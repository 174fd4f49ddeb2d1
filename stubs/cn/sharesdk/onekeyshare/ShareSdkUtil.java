// Stand-in for the app's cn.sharesdk.onekeyshare.ShareSdkUtil (kept in ShareSDK's package): opens the share UI for an item.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.io.File;

public class ShareSdkUtil {
	public static void showShare(Context context, ShareSdkItem item) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!item.showContentEditor);
		oks.setPlatform(item.platform);
		oks.setTitle(item.title);
		oks.setTitleUrl(item.linkUrl);
		oks.setText(item.content);
		oks.setUrl(item.linkUrl);
		setImage(oks, item.imgUrl);
		oks.show(context);
	}

	public static void showShare1(Context context, ShareSdkItem1 item) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!item.showContentEditor);
		oks.setPlatform(item.platform);
		oks.setTitle(item.title);
		oks.setTitleUrl(item.Url);
		oks.setText(item.Text);
		oks.setComment(item.comment);
		oks.setUrl(item.Url);
		oks.setSiteUrl(item.siteUrl);
		setImage(oks, item.imgUrl);
		String local = item.imagePath != null ? item.imagePath : item.filePath;
		if (local != null && new File(local).isFile()) {
			oks.setImagePath(local);
		}
		oks.show(context);
	}

	// imgUrl is either a web address or a local file path.
	private static void setImage(OnekeyShare oks, String img) {
		if (img != null && new File(img).isFile()) {
			oks.setImagePath(img);
		} else {
			oks.setImageUrl(img);
		}
	}
}
