/*
 * Returns no object when the app's targetSdkVersion is below 11. Otherwise it builds a ku from the
 * context, live flag, listener and an lu made from media-context values and the texture holder.
 * Missing ApplicationInfo counts as not below 11.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;

@ayl
public final class ll extends lg
{
	@Override
	public final lf a(Context context, lt mediaContext, int playerSize, boolean isLive, amc textureHolder, ls playerListener)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		boolean legacyTarget = false;
		if (applicationInfo != null)
			legacyTarget = applicationInfo.targetSdkVersion < 11;
		if (legacyTarget)
			return null;
		return new ku(context, isLive, mediaContext.s().d(), playerListener, new lu(context, mediaContext.i(), mediaContext.g(), textureHolder, mediaContext.c()));
	}
}
