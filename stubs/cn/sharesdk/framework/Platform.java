// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: only used as a listener parameter type.
package cn.sharesdk.framework;

public abstract class Platform {
}
