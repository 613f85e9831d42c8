// Stand-in for the share SDK's one-key share (cn.sharesdk.onekeyshare): show() hands the title, text, url and
// image to Android's own share chooser and reports to the callback.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * show() passes the set fields to Android's chooser instead of the SDK's share panel, and calls
 * onComplete with an empty map as soon as the chooser opens, not after sharing.
 */
public class OnekeyShare {
	private PlatformActionListener callback;
	private String title;
	private String text;
	private String imagePath;
	private String url;

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, url == null || "".equals(url) ? text : text + "\n" + url);
		if (imagePath != null && new File(imagePath).exists()) {
			send.setType("image/png");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			send.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(send, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Platform platform = new Platform("Android");
		try {
			context.startActivity(chooser);
			if (callback != null) {
				callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
			}
		} catch (RuntimeException e) {
			if (callback != null) {
				callback.onError(platform, Platform.ACTION_SHARE, e);
			}
		}
	}
}
