// Stand-in for the Amazon Mobile Ads SDK banner view. There is no ad network here: it shows a
// placeholder with the word "Ad", and every load fails, reported to the listener from the main
// looper after loadAd returns.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView {
	private AdListener mListener;
	private boolean mDestroyed;

	/**
	 * The AdSize is ignored here, whereas the real AdLayout sizes its banner by it.
	 */
	public AdLayout(Activity activity, AdSize size) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFFFF9900);
	}

	public void setListener(AdListener listener) {
		mListener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null && !mDestroyed) {
					mListener.onAdFailedToLoad(AdLayout.this, new AdError());
				}
			}
		});
		return true;
	}

	public void destroy() {
		mDestroyed = true;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
}
