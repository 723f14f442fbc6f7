// Stand-in for the Amazon Mobile Ads SDK, which no registry serves; there is no ad network here.
package com.amazon.device.ads;

public class AdRegistration {
	static boolean testing, logging;
	static String appKey;

	public static void enableTesting(boolean enable) {
		testing = enable;
	}

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	public static void setAppKey(String key) {
		appKey = key;
	}
}
