/*
 * Places a 320x50 dp banner at the bottom centre of an activity's FrameLayout. It requests an
 * Amazon ad first and, if that load fails, adds a Google AdMob banner to the same layout. The
 * views live in static fields, so callers pair showAd in onCreate with destroyAd in onDestroy, and
 * destroyAd tears down whichever views were created last. Test and logging modes follow
 * BuildConfig.DEBUG.
 */
package com.galroria.droidicious.free;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class AdSelector 
{
	/**
	 * Drives both SDKs' test and logging switches, so builds where DEBUG is false request live
	 * ads.
	 */
	private final static boolean TESTING = BuildConfig.DEBUG;
	
	/**
	 * Static so destroyAd can reach the views without an activity reference; each showAd call
	 * replaces the stored reference, and destroyAd clears it.
	 */
	private static AdView mGoogleAdView;
	private static AdLayout mAmazonAdView;
	
	/**
	 * Registers the app with the Amazon SDK on every call. When layout is null, the banner is
	 * still created and stored but is never attached or loaded.
	 */
	private static void showAmazonAd(final Activity activity, final FrameLayout layout)
	{
		AdRegistration.enableTesting(TESTING);
		AdRegistration.enableLogging(TESTING);
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		
		mAmazonAdView = new AdLayout(activity, AdSize.SIZE_320x50);

		LayoutParams lp = getLayoutParams(activity);

		if(layout != null)
		{
			layout.addView(mAmazonAdView,lp);
			mAmazonAdView.loadAd(new AdTargetingOptions());
			// This listener is the only route to the Google banner: a failed Amazon load adds the
			// AdMob view to the same layout as well.
			mAmazonAdView.setListener(new AdListener(){
				@Override
				public void onAdCollapsed(AdLayout view) {}
				@Override
				public void onAdExpanded(AdLayout view) {}
				@Override
				public void onAdFailedToLoad(AdLayout view, AdError error) 
				{
					// fall back to Google ads when Amazon has nothing to show
					showGoogleAd(activity,layout);
				}
				@Override
				public void onAdLoaded(AdLayout view, AdProperties properties) {}
			});
		}
	}
	
	private static void showGoogleAd(final Activity activity, final FrameLayout layout)
	{
		mGoogleAdView = new AdView(activity, com.google.ads.AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		final AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adRequest.setTesting(TESTING);

		LayoutParams lp = getLayoutParams(activity);

		if(layout != null)
		{
			layout.addView(mGoogleAdView,lp);
			mGoogleAdView.loadAd(adRequest);
		}
	}

	private static LayoutParams getLayoutParams(Activity activity) 
	{
		// Converts 320x50 dp to pixels for the screen density, e.g. 640x100 px at density 2.0,
		// matching the banner sizes both SDKs are asked for.
		LayoutParams lp = new LayoutParams(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, activity.getResources().getDisplayMetrics()),
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()));
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return lp;
	}
	
	/**
	 * Always starts with Amazon, so Google is reached only through the failure callback.
	 */
	public static void showAd(Activity activity, FrameLayout layout)
	{
		showAmazonAd(activity,layout);
	}

	public static void destroyAd() 
	{
		if(mAmazonAdView != null)
		{
			mAmazonAdView.destroy();
			mAmazonAdView = null;
		}
		if(mGoogleAdView != null)
		{
			mGoogleAdView.destroy();
			mGoogleAdView = null;
		}
	}
}
