// Stand-in for a class of the ad SDK (not served by any registry here): only what ll uses.
package com.google.android.gms.internal;

import android.content.Context;

/** The video player factory that ll implements. */
public abstract class lg {
	public abstract lf a(Context context, lt mediaContext, int playerSize, boolean isLive, amc textureHolder, ls playerListener);
}
