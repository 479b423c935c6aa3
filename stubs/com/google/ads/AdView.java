package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad network's banner view, which no registry serves: an empty view that takes
 * the game's calls and shows no ad.
 */
public class AdView extends RelativeLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// Size and ad unit id are ignored, unlike the real view.
		super(activity);
	}

	/**
	 * The ad network is not reached: no ad is loaded
	 */
	public void loadAd(AdRequest adRequest) {
	}

}
