// Stand-in for the app's cn.sharesdk.onekeyshare.ShareSdkItem (kept in ShareSDK's package): what one share carries.
package cn.sharesdk.onekeyshare;

public class ShareSdkItem {
	public boolean showContentEditor;
	public String platform;
	String title, content, imgUrl, linkUrl;

	public static ShareSdkItem getInstance() {
		return new ShareSdkItem();
	}

	public ShareSdkItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem setContent(String content) {
		this.content = content;
		return this;
	}

	/** A web address or a local image file path. */
	public ShareSdkItem setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
		return this;
	}

	public ShareSdkItem setPlatform(String platform) {
		this.platform = platform;
		return this;
	}
}
