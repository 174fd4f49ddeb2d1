// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare: hands the shared content to Android's ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class OnekeyShare {
	private String platform, title, titleUrl, text, comment, url, imagePath, imageUrl;
	private boolean imageOnly;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/** Shares the image alone, without text (text is still sent if there is no image). */
	public void setShareImgType() {
		imageOnly = true;
	}

	// The system chooser has no editor, theme, dialog, SSO or site/venue options.
	public void setSilent(boolean silent) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		Uri image = localImage(context);
		if (!imageOnly || image == null) {
			String body = text != null ? text : comment;
			String link = url != null ? url : titleUrl;
			if (link != null && (body == null || !body.contains(link))) {
				body = body == null ? link : body + " " + link;
			}
			if (title != null) {
				send.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			if (body != null) {
				send.putExtra(Intent.EXTRA_TEXT, body);
			} else if (imageUrl != null) {
				send.putExtra(Intent.EXTRA_TEXT, imageUrl);
			}
		}
		if (image != null) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, image);
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		Intent chooser = Intent.createChooser(send, platform != null ? platform : title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	// A local image is copied into a new MediaStore row, so that no file:// Uri leaves the app.
	private Uri localImage(Context context) {
		File file = imagePath != null ? new File(imagePath) : null;
		if (file == null || !file.isFile()) {
			return null;
		}
		ContentResolver cr = context.getContentResolver();
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			String mime = URLConnection.guessContentTypeFromName(file.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, mime != null ? mime : "image/jpeg");
			Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				return null;
			}
			InputStream in = new FileInputStream(file);
			OutputStream out = cr.openOutputStream(uri);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			return uri;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
