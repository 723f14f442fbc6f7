/*
 * Settings screen built from R.xml.preferences. Changing the sync period cancels the repeating
 * alarm for AlarmBroadcastReceiver and, unless the period is "never", schedules it again. Changing
 * either widget preference sends UPDATE_BROADCAST so open screens refresh, then redraws all
 * widgets. The widgets are also redrawn on pause and destroy, so they show the settings as they
 * were when the user left.
 */
package com.galroria.droidicious;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.receivers.AlarmBroadcastReceiver;
import com.galroria.droidicious.widget.DroidiciousWidgetProvider;

public class DroidiciousPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		final Preference periodicSync = findPreference("period_sync");
		periodicSync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is one of the list strings that the checks below compare against:
				// "never", "hour", "halfday" or "day".
				String period = (String) newValue;
				AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

				Intent intentBroadcast = new Intent(getApplicationContext(), AlarmBroadcastReceiver.class);
				// A request code of 0 and the same target intent give a PendingIntent that matches
				// the one from an earlier schedule, so cancel removes the old alarm before a new
				// one is set.
				PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intentBroadcast, 0);

				mgr.cancel(pi);

				if (!period.equals("never")) {
					// Any value not matched below keeps the hourly default. For example, "day"
					// gives INTERVAL_DAY.
					long interval = AlarmManager.INTERVAL_HOUR;

					if (period.equals("hour"))
						interval = AlarmManager.INTERVAL_HOUR;
					if (period.equals("halfday"))
						interval = AlarmManager.INTERVAL_HALF_DAY;
					if (period.equals("day"))
						interval = AlarmManager.INTERVAL_DAY;

					// ELAPSED_REALTIME does not wake a sleeping device. The first trigger is now,
					// so a sync fires soon after the choice, and inexact timing lets the system
					// batch later alarms.
					mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, pi);
				}

				// Returning true lets the preference store the new value.
				return true;
			}
		});

		final Preference widgetTags = findPreference("widget_tags");
		widgetTags.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The broadcast makes open screens refresh their fragments. Then every widget is
				// redrawn.
				sendBroadcast(new Intent(Droidicious.UPDATE_BROADCAST));
				DroidiciousWidgetProvider.updateAll(getApplicationContext());
				return true;
			}
		});

		final Preference widgetFontSize = findPreference("widget_large_font");
		widgetFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sendBroadcast(new Intent(Droidicious.UPDATE_BROADCAST));
				DroidiciousWidgetProvider.updateAll(getApplicationContext());
				return true;
			}
		});

	}

	@Override
	protected void onDestroy() {
		DroidiciousWidgetProvider.updateAll(getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Widgets are redrawn each time the screen leaves the foreground, not only when it is
		// destroyed.
		DroidiciousWidgetProvider.updateAll(getApplicationContext());
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		boolean roboto = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true);
		if (roboto)
			FontUtils.setRobotoFont(this, getWindow().getDecorView());
	}

}
