// Stand-in for the Google AdMob SDK ad request.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Test devices and the testing flag are only stored here and never read, whereas AdMob uses
	 * them to request test ads.
	 */
	private final Set<String> mTestDevices = new HashSet<String>();
	private boolean mTesting;

	public void addTestDevice(String device) {
		mTestDevices.add(device);
	}

	public void setTesting(boolean testing) {
		mTesting = testing;
	}
}
