/*
 * Stand-in for the ad service's banner view: the ad service is not served here, so it stays
 * empty. An empty FrameLayout measures to no height, so the banner takes none of the list's room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// No network and no ad to show: the request goes nowhere.
	}
}
