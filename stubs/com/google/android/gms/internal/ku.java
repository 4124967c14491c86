// Stand-in for a class of the ad SDK (not served by any registry here): only what ll uses.
package com.google.android.gms.internal;

import android.content.Context;

/** The player that ll gives to apps that target API level 11 or newer. */
public class ku extends lf {
	public ku(Context context, boolean isLive, boolean setting, ls playerListener, lu surface) {
	}
}
