// Stand-in for a class of the ad SDK (not served by any registry here): only what ll uses.
package com.google.android.gms.internal;

import android.content.Context;

/** The surface and texture side of a player. */
public class lu {
	public lu(Context context, String version, String url, amc textureHolder, String[] codecs) {
	}
}
