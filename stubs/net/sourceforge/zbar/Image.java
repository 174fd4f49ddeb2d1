// Stand-in for ZBar's net.sourceforge.zbar.Image: a camera frame (Y800 luminance, or NV21 whose first plane is Y800).
package net.sourceforge.zbar;

public class Image {
	final int width, height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
