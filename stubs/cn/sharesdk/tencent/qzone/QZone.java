// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZone: the platform's name, shown as the share chooser's title.
package cn.sharesdk.tencent.qzone;

public class QZone {
	public static final String NAME = "QZone";
}
