/*
 * Covers the screen that lists links queued locally for upload, always opened through the main
 * screen's pending menu entry. With nothing queued the menu shows a toast instead. With links
 * queued, opening the screen clears the upload result notification. Delete removes a row and keeps
 * the screen open, while edit, upload and later each close it, edit passing the link on to the
 * add-link screen.
 */
package com.galroria.droidicious;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galroria.droidicious.services.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToSaveActivityTest {

	/**
	 * Opens the pending screen the way a user would and asserts that the menu started
	 * ToSaveActivity. This only happens while at least one link is still queued.
	 */
	private ToSaveActivity pending() {
		DroidiciousActivity main = Robolectric.buildActivity(DroidiciousActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_pending);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(ToSaveActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ToSaveActivity.class, intent).setup().get();
	}

	@Test
	public void nothingPendingGivesAToast() {
		login("kim", "pw");
		DroidiciousActivity main = Robolectric.buildActivity(DroidiciousActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_pending);
		assertEquals("No links pending upload", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void pendingLinksCanBeDeletedEditedOrUploaded() {
		login("lee", "pw");
		database().addToSaveLink("http://one.org/", "One", "", ",a", "yes", "no");
		database().addToSaveLink("http://two.org/", "Two", "", ",b", "yes", "no");
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a fake upload result notification, so the test can show that opening the pending
		// screen cancels it.
		manager.notify(UploadService.NOTIFICATION_TAG, UploadService.RESULT_NOTIFICATION, new Notification());

		ToSaveActivity activity = pending();
		assertNull(shadowOf(manager).getNotification(UploadService.NOTIFICATION_TAG, UploadService.RESULT_NOTIFICATION));
		ListView list = (ListView) activity.findViewById(R.id.to_update_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("One", ((TextView) row.findViewById(R.id.link_description)).getText().toString());
		row.findViewById(R.id.delete_link).performClick();
		// The delete button removes the row from the database and from the adapter, and the screen
		// stays open while a link remains.
		assertNull(database().getToSaveLink("http://one.org/"));
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(activity.isFinishing());

		// Editing the remaining link finishes this screen and hands its URL to AddLinkActivity.
		list.getAdapter().getView(0, null, list).findViewById(R.id.edit_link).performClick();
		assertTrue(activity.isFinishing());
		Intent edit = shadowOf(app()).getNextStartedActivity();
		assertEquals(AddLinkActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("http://two.org/", edit.getStringExtra(Intent.EXTRA_TEXT));

		// The pending screen can be reopened here because editing did not remove "two" from the
		// queue.
		activity = pending();
		activity.findViewById(R.id.button_upload).performClick();
		// The upload button starts UploadService and closes the screen.
		assertEquals("START_UPLOAD_ACTION", shadowOf(app()).getNextStartedService().getAction());
		assertTrue(activity.isFinishing());

		activity = pending();
		activity.findViewById(R.id.button_later).performClick();
		assertTrue(activity.isFinishing());
	}
}
