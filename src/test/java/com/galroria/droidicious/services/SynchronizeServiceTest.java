/*
 * Runs SynchronizeService against accounts on the DeliciousServer and checks what it does to the
 * database, the preferences, the result notification and the main screen. A full refresh downloads
 * every link, rebuilds the tag list and stores the server's update time. A wrong password or a
 * throttled answer leaves the stored links in place and reports the failure. An automatic sync
 * with an unchanged server downloads nothing and reports only because notification_automatic is
 * "always".
 */
package com.galroria.droidicious.services;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.date.ISO8601;
import com.galroria.droidicious.model.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimeZone;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeServiceTest {

	/**
	 * Base timestamp for seeded links; link i is i seconds later, so higher indices are newer.
	 */
	private static final long BASE = 1300000000000L;

	/**
	 * Seeds count links, each tagged "all" plus "even" or "odd" by index, under a logged-in
	 * account; the tests rely on exactly these three tag names.
	 */
	private DeliciousServer.Account seed(int count) {
		DeliciousServer.Account account = login("alice", "secret");
		for (int i = 0; i < count; i++) {
			account.add("http://example.com/" + i, "Link " + i, "", (i % 2 == 0 ? "even" : "odd") + ",all", true, BASE + i * 1000L);
		}
		return account;
	}

	private Notification result() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The sync service posts its result under this tag and id; the same slot holds success and
		// failure messages, so each run replaces the last one.
		return shadowOf(manager).getNotification("SYNC_LINKS_NOTIFICATION", 2);
	}

	@Test
	public void refreshDownloadsEveryPageAndShowsTheTags() throws Exception {
		// 1005 links are seeded so that the refresh must download every page.
		DeliciousServer.Account account = seed(1005);
		ActivityController<DroidiciousActivity> controller = Robolectric.buildActivity(DroidiciousActivity.class).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.action_refresh);

		Intent intent = runNextService(SynchronizeService.class);
		assertEquals("START_UPDATE_ACTION", intent.getAction());

		// The limit of 2000 is above 1005, so the size checks that every link was stored.
		assertEquals(1005, database().getAllLinks(new String[] {"all"}, "timestamp DESC", "", 2000).size());
		ListView tags = (ListView) controller.get().findViewById(R.id.tags_list);
		// The seeded tags give exactly all, even and odd. "all" comes first with count 1005, which
		// shows the open main screen was refreshed with counts.
		assertEquals(3, tags.getAdapter().getCount());
		Tag first = (Tag) tags.getAdapter().getItem(0);
		assertEquals("all", first.getName());
		assertEquals(1005, first.getCount());
		// The stored last_update is the server's update time, which later syncs compare with.
		assertEquals(account.updated(), prefs().getLong("last_update", 0));
		assertEquals("Synchronization successful", shadowOf(result()).getContentText());
	}

	@Test
	public void postTimesAreStoredInUtcWhateverTheDeviceZone() {
		TimeZone zone = TimeZone.getDefault();
		// A device zone away from UTC would shift any time read as local, so the assertion below
		// fails if parsing uses the default zone. The finally block restores the zone so later
		// tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			login("alice", "secret").add("http://utc.org/", "Utc", "", "all", true, 1420070400000L);
			sync();
			// The database holds seconds, so the posted millisecond time divided by 1000 is
			// expected.
			assertEquals(1420070400L, database().getAllLinks(new String[] {"all"}, "timestamp DESC", "", 10).get(0).getTimestamp());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void wrongPasswordKeepsTheOldLinksAndAsksForCredentials() throws Exception {
		seed(3);
		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("START_UPDATE_ACTION"));
		// The main screen is built before the failing sync, so the credentials dialog has an
		// activity to show on.
		ActivityController<DroidiciousActivity> controller = Robolectric.buildActivity(DroidiciousActivity.class).setup();
		prefs().edit().putString("delicious_password", "wrong").commit();

		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("START_UPDATE_ACTION"));

		// An empty tag array here counts every stored link, so all three links survive the failed
		// sync.
		assertEquals(3, database().getAllLinks(new String[0], "timestamp DESC", "", 100).size());
		assertTrue(prefs().getBoolean("delicious_authentication_error", false));
		Notification failed = result();
		assertEquals("Synchronization Failed", shadowOf(failed).getContentTitle());
		assertEquals("Cancel", failed.actions[0].title);
		assertEquals("Retry", failed.actions[1].title);
		// The Retry action's PendingIntent restarts the same update action.
		assertEquals("START_UPDATE_ACTION", shadowOf(failed.actions[1].actionIntent).getSavedIntent().getAction());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Delicious Credentials", shadowOf(dialog).getTitle());
	}

	@Test
	public void throttledAnswerKeepsTheOldLinksAndEndsTheTransaction() {
		DeliciousServer.Account account = seed(3);
		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("START_UPDATE_ACTION"));
		// limitRequests caps the requests the server answers, so the second sync is cut off by a
		// throttling answer; -1 below lifts the cap.
		account.limitRequests(1);

		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("START_UPDATE_ACTION"));

		assertEquals("Connection throttled. Wait some time before retrying.", shadowOf(result()).getContentText());
		assertEquals(3, database().getAllLinks(new String[0], "timestamp DESC", "", 100).size());
		account.limitRequests(-1);
		account.add("http://example.com/new", "New", "", "new", true, BASE + 9000);
		// After the cap is lifted, a further sync adds the new link, so the failed run left the
		// database usable.
		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("START_UPDATE_ACTION"));
		assertEquals(4, database().getAllLinks(new String[0], "timestamp DESC", "", 100).size());
	}

	@Test
	public void automaticSyncOnlyNotifiesWhenTheServerHasNotChanged() throws Exception {
		seed(2);
		prefs().edit().putString("notification_automatic", "always").commit();
		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("AUTOMATIC_UPDATE_ACTION"));
		assertEquals(2, database().getAllLinks(new String[0], "timestamp DESC", "", 100).size());
		// Wiping local links while the server stays unchanged shows the second automatic run
		// downloads nothing, since an automatic sync compares the server's update time with the
		// stored one.
		database().cleanAll();

		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("AUTOMATIC_UPDATE_ACTION"));

		assertEquals("Already up to date", shadowOf(result()).getContentText());
		assertEquals(0, database().getAllLinks(new String[0], "timestamp DESC", "", 100).size());
	}
}
