// Stand-in for the share SDK (cn.sharesdk), which no registry here serves: with OnekeyShare it hands a share to Android's own chooser.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** The stand-in needs no set-up: the chooser is Android's own. */
	public static void initSDK(Context context) {
	}
}
