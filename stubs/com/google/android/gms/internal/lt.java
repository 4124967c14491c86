// Stand-in for a class of the ad SDK (not served by any registry here): only what ll uses.
package com.google.android.gms.internal;

/** The media context handed to the factory; s() gives the settings whose d() the player reads. */
public class lt {
	public lt s() {
		return this;
	}

	public boolean d() {
		return false;
	}

	public String i() {
		return "";
	}

	public String g() {
		return "";
	}

	public String[] c() {
		return new String[0];
	}
}
