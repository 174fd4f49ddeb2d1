// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ: the platform's name, shown as the share chooser's title.
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
