// Stand-in for the app's cn.sharesdk.onekeyshare.ShareSdkItem1 (kept in ShareSDK's package): a Weibo-style share with text, image path and link.
package cn.sharesdk.onekeyshare;

public class ShareSdkItem1 {
	public boolean showContentEditor;
	public String platform, title, Url, Text, imgUrl;
	String comment, imagePath, filePath, siteUrl;

	public static ShareSdkItem1 getInstance() {
		return new ShareSdkItem1();
	}

	public ShareSdkItem1 setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem1 setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public ShareSdkItem1 setText(String text) {
		this.Text = text;
		return this;
	}

	public ShareSdkItem1 setImagePath(String imagePath) {
		this.imagePath = imagePath;
		return this;
	}

	public ShareSdkItem1 setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public ShareSdkItem1 setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem1 setUrl(String url) {
		this.Url = url;
		return this;
	}

	public ShareSdkItem1 setPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	public ShareSdkItem1 setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
		return this;
	}
}
