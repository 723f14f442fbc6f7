/*
 * Checks that the settings screen holds every preference key and that changing preferences has the
 * expected side effects. Changing the sync period schedules or cancels the repeating alarm, and
 * changing the widget tags sends update broadcasts. The second test follows the chain that runs
 * without any screen: the alarm receiver starts an automatic sync, and the boot receiver rebuilds
 * the alarm from the saved period.
 */
package com.galroria.droidicious;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.galroria.droidicious.receivers.AlarmBroadcastReceiver;
import com.galroria.droidicious.receivers.BootBroadcastReceiver;
import com.galroria.droidicious.services.SynchronizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DroidiciousPreferencesTest {

	/**
	 * Every key the settings screen must define; the first test fails and names the key if
	 * findPreference returns null for any of them.
	 */
	private static final String[] KEYS = {"period_sync", "link_sort", "link_count", "tag_sort", "search_on_keypress",
			"long_click_to_select", "comma_tag_separator", "convert_to_lowercase", "roboto_font", "delicious_username",
			"delicious_password", "automatic_links", "automatic_tags", "automatic_private", "automatic_suggested",
			"automatic_suggested_existing", "notification_synchronize", "notification_automatic", "notification_upload",
			"widget_tags", "widget_large_font", "remove_utm"};

	/**
	 * Wraps the app's real AlarmManager in its Robolectric shadow, which records scheduled alarms
	 * instead of firing them.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Deprecation is suppressed because findPreference on a PreferenceActivity is a deprecated
	 * platform API.
	 */
	@Test
	@SuppressWarnings("deprecation")
	public void settingsHoldEveryKeyAndThePeriodSetsTheAlarm() {
		login("mia", "pw");
		DroidiciousActivity main = Robolectric.buildActivity(DroidiciousActivity.class).setup().get();
		// The settings screen is reached the way a user reaches it, through the main screen's
		// menu, so the test also proves the menu entry starts it.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		DroidiciousPreferences settings = Robolectric.buildActivity(DroidiciousPreferences.class, intent).setup().get();
		for (String key : KEYS) {
			assertNotNull(key, settings.findPreference(key));
		}

		Preference period = settings.findPreference("period_sync");
		// The listener is called directly rather than through the UI, so only its side effect on
		// the alarm is tested; returning true lets the new value be saved.
		assertTrue(period.getOnPreferenceChangeListener().onPreferenceChange(period, "day"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The alarm's PendingIntent must target AlarmBroadcastReceiver, which the second test
		// shows starts the automatic sync.
		assertEquals(AlarmBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// With "never" the alarm is cancelled, so the shadow has no scheduled alarm left.
		period.getOnPreferenceChangeListener().onPreferenceChange(period, "never");
		assertNull(alarms().getNextScheduledAlarm());

		Preference widgetTags = settings.findPreference("widget_tags");
		widgetTags.getOnPreferenceChangeListener().onPreferenceChange(widgetTags, "java");
		List<String> actions = new ArrayList<String>();
		// Collects the actions of every broadcast sent so far, so the order of the two broadcasts
		// does not matter.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) actions.add(sent.getAction());
		assertTrue(actions.contains(Droidicious.UPDATE_BROADCAST));
		assertTrue(actions.contains("android.appwidget.action.APPWIDGET_UPDATE"));
	}

	@Test
	public void alarmStartsAnAutomaticSyncAndBootSetsTheSavedPeriodAgain() {
		new AlarmBroadcastReceiver().onReceive(app(), new Intent());
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(SynchronizeService.class.getName(), sync.getComponent().getClassName());
		assertEquals(Droidicious.AUTOMATIC_UPDATE_ACTION, sync.getAction());

		// A half-day period saved before boot must come back as a half-day alarm, which shows the
		// boot receiver reads the stored value rather than a default.
		prefs().edit().putString("period_sync", "halfday").commit();
		new BootBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms().getNextScheduledAlarm().getIntervalMs());
	}
}
