/*
 * Stand-in for the ad service's full-screen ad: the ad service is not served here, so a load
 * never completes, isLoaded stays false and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	/**
	 * The unit ID is ignored here; the library's InterstitialAd throws from loadAd when no unit ID
	 * was set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest request) {
		// No network and no ad to serve: the load never finishes, so the listener is not called.
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
