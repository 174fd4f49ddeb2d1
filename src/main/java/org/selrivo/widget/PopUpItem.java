/*
 * Holds one popup row's title, icon resource and tag in public, mutable fields; MyPopUpWindow
 * reads all three.
 */
package org.selrivo.widget;

// one row of a MyPopUpWindow: label, optional icon (0 = none), tag handed back on selection
public class PopUpItem
{
	public String title;
	public int iconRes;
	public String tag;

	public PopUpItem(String title, int iconRes, String tag)
	{
		this.title = title;
		this.iconRes = iconRes;
		this.tag = tag;
	}
}
