// Stand-in for the ad SDK: serves no ads; every call does nothing.
package com.solsavio.choreslistfrgoog.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class AdServer {

	public static void serveAds(String key, ViewGroup adLayout, Activity activity) {
	}

	public static void pauseAd(String key) {
	}

	public static void resumeAd(String key) {
	}

	public static void destroyAd(String key) {
	}
}
