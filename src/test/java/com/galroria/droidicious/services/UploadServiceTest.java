/*
 * Runs UploadService on links queued in the local database and checks the server account, the
 * stored links, the queue and the result notification. A successful upload posts each link, stores
 * it locally with its tags, empties the queue and records the server's update time. Automatic
 * links can gain suggested tags, limited to tags already stored locally unless
 * automatic_suggested_existing is turned off. Failures leave links queued and are summed by kind
 * in a notification with Later, Review and retry actions.
 */
package com.galroria.droidicious.services;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galroria.droidicious.ToSaveActivity;
import com.galroria.droidicious.api.Delicious;
import com.galroria.droidicious.model.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	private void upload() {
		// Runs the upload synchronously, so the queue and database can be checked right after.
		runService(UploadService.class, new Intent(app(), UploadService.class).setAction("START_UPLOAD_ACTION"));
	}

	private Notification result() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(UploadService.NOTIFICATION_TAG, UploadService.RESULT_NOTIFICATION);
	}

	@Test
	public void queuedLinksArePostedStoredAndLeaveTheQueue() throws Exception {
		DeliciousServer.Account account = login("hank", "pw");
		sync();
		// Queued tags start with a comma; the stored link shows them as "java, web", so the
		// leading separator produces no empty tag.
		database().addToSaveLink("http://new.org/", "New", "Notes", ",java,web", "no", "no");

		upload();

		assertTrue(account.get("http://new.org/").tags().contains("web"));
		Link stored = database().getLink("http://new.org/");
		assertEquals("Notes", stored.getExtended());
		assertEquals("java, web", stored.getTagList(','));
		assertTrue(stored.isPrivate());
		assertTrue(database().getToSaveLinks().isEmpty());
		assertTrue(database().tagExists("java"));
		// last_update follows the server after an upload, so a plain automatic sync would
		// otherwise see no change.
		assertEquals(account.updated(), prefs().getLong("last_update", 0));

		// A change from another device since the last sync keeps the account due for the next sync.
		new Delicious("hank", "pw", app()).uploadLink(new Link(null, "Elsewhere", "http://elsewhere.org/", null, "", "", 0, "yes", "no"));
		database().addToSaveLink("http://mine.org/", "Mine", "", "", "yes", "no");
		upload();
		// The automatic sync must still download the link posted from elsewhere, so the upload's
		// update of last_update must not hide changes made before it.
		runService(SynchronizeService.class, new Intent(app(), SynchronizeService.class).setAction("AUTOMATIC_UPDATE_ACTION"));
		assertNotNull(database().getLink("http://elsewhere.org/"));
	}

	@Test
	public void automaticLinksGetTheSuggestedTagsThatExistLocally() {
		DeliciousServer.Account account = login("ivy", "pw");
		// "known" reaches the local database through the sync below, while "unknown" is added
		// afterwards and exists only on the server.
		account.add("http://site.org/a", "A", "", "known", true, 1300000000000L);
		sync();
		account.add("http://site.org/b", "B", "", "unknown", true, 1300000001000L);
		prefs().edit().putBoolean("automatic_suggested", true).commit();
		database().addToSaveLink("http://site.org/c", "C", "", ",auto", "yes", "yes");

		upload();

		// Only "known" is added to the suggestions, because automatic_suggested_existing left at
		// its default keeps suggested tags to those already stored locally.
		assertEquals("auto, known", database().getLink("http://site.org/c").getTagList(','));

		prefs().edit().putBoolean("automatic_suggested_existing", false).commit();
		database().addToSaveLink("http://site.org/d", "D", "", "", "yes", "yes");
		upload();
		// With the local-existence filter off, the server-only tag "unknown" is attached too.
		assertTrue(account.get("http://site.org/d").tags().contains("unknown"));
	}

	@Test
	public void failuresAreCountedByKindWithLaterReviewAndRetry() {
		DeliciousServer.Account account = login("jack", "pw");
		// A queued link with an empty URL fails for a reason other than throttling and is counted
		// as unknown.
		database().addToSaveLink("", "No url", "", "", "yes", "no");
		database().addToSaveLink("http://late.org/", "Late", "", "", "yes", "no");
		// With a cap of 2 answered requests the second link is throttled.
		account.limitRequests(2);

		upload();

		Notification failed = result();
		String text = shadowOf(failed).getContentText().toString();
		// Each failing link is counted by kind, and the kinds may be listed in either order, so
		// both texts are accepted.
		assertTrue(text, text.equals("Failed to upload 2 links (unknown throttled).") || text.equals("Failed to upload 2 links (throttled unknown)."));
		assertEquals("Later", failed.actions[0].title);
		assertEquals("Review", failed.actions[1].title);
		// Review opens the pending-links screen, and the third action retries the upload.
		assertEquals(ToSaveActivity.class.getName(), shadowOf(failed.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("START_UPLOAD_ACTION", shadowOf(failed.actions[2].actionIntent).getSavedIntent().getAction());
		// Failed links stay queued so they can be retried.
		assertEquals(2, database().getToSaveLinks().size());

		prefs().edit().putString("delicious_password", "wrong").commit();
		upload();
		// A wrong password fails every link as one authentication failure, replacing the earlier
		// notification.
		assertEquals("Failed to upload 2 links (authentication).", shadowOf(result()).getContentText());
	}
}
