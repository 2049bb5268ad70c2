// Stand-in for the ad service's banner: a blank view of the banner's size that loads and shows
// no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.getWidth() * density),
				(int) (adSize.getHeight() * density)));
	}

	/**
	 * Does nothing in this stub, whereas the ad SDK's AdView requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
