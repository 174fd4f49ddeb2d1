// Stand-in for ShareSDK's cn.sharesdk.wechat.moments.WechatMoments: the platform's name, shown as the share chooser's title.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}
