// Stand-in for the Google AdMob SDK banner view, which no registry serves; there is no ad network
// here, so it only shows a placeholder with the word "Ad".
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private boolean mDestroyed;

	/**
	 * The size and publisher ID are ignored here, where the real AdView uses them to size and
	 * request its banner.
	 */
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF4285F4);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
		mDestroyed = true;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
}
