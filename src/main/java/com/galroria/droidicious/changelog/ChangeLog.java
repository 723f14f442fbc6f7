/*
 * Decides whether the change log is due by comparing the version name stored in the default shared
 * preferences with the running package's version name. The constructor reads both once. Callers
 * check firstRunEver and firstRun, then store the running version either directly or through the
 * Ok button of getFullLogDialog. Until it is stored, every new instance still reports firstRun.
 */
package com.galroria.droidicious.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galroria.droidicious.R;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Keeps the last version the user has seen in the preferences and shows the change log, read from
 * res/raw/changelog, once after the app's version changes.
 */
public class ChangeLog {

	private static final String VERSION_KEY = "changelog_version";

	private final Context mContext;
	private final SharedPreferences mPreferences;
	private final String mThisVersion;
	private String mLastVersion;

	public ChangeLog(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// firstRunEver tests for this empty default when nothing has been stored.
		mLastVersion = mPreferences.getString(VERSION_KEY, "");
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// With no readable version name, firstRun stays true against any stored non-empty
			// version.
			version = "";
		}
		mThisVersion = version;
	}

	/** No version has been stored yet: the app was just installed. */
	public boolean firstRunEver() {
		return mLastVersion.equals("");
	}

	/** The stored version differs from the running one. */
	public boolean firstRun() {
		return !mLastVersion.equals(mThisVersion);
	}

	public void updateVersionInPreferences() {
		mLastVersion = mThisVersion;
		mPreferences.edit().putString(VERSION_KEY, mThisVersion).commit();
	}

	public AlertDialog getFullLogDialog() {
		InputStream in = mContext.getResources().openRawResource(R.raw.changelog);
		// The \\A delimiter matches only at the start of input, so next() returns the whole
		// resource as one token; an empty resource has no token and gives an empty message.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String log = scanner.hasNext() ? scanner.next() : "";
		scanner.close();

		return new AlertDialog.Builder(mContext)
				.setTitle("Change Log")
				.setMessage(log)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the Ok button stores the version, so dismissing the log any other
						// way leaves firstRun true.
						updateVersionInPreferences();
					}
				})
				.create();
	}
}
