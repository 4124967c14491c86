// Stand-in for a class of the ad SDK (not served by any registry here): only what ll uses.
package com.google.android.gms.internal;

/** A video player made by the factory. */
public abstract class lf {
}
