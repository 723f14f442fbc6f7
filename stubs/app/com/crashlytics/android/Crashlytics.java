// Stand-in for the Crashlytics crash reporting SDK, which no registry serves and which is not
// rebuilt here: it only writes to the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.d(TAG, "start " + context.getClass().getName());
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}
}
