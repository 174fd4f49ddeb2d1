// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShareTheme: the share UI theme (the system chooser has one look).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
