/*
 * Drives AddLinkActivity against a logged-in stub account that holds one stored link. The tests
 * check how the form is filled from stored, queued, shared and new URLs, and what saving, sharing,
 * deleting and backing out do to the local database, the server account and started services.
 * Saving never calls the server itself: it queues a to-save link and starts UploadService, which
 * these tests check without running it.
 */
package com.galroria.droidicious;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.galroria.droidicious.layouts.FlowLayout;
import com.galroria.droidicious.model.Link;
import com.galroria.droidicious.services.DeleteLinkService;
import com.galroria.droidicious.services.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class AddLinkActivityTest {

	/**
	 * A fixed time keeps the stored links' timestamps independent of the clock.
	 */
	private static final long TIME = 1300000000000L;
	private AddLinkActivity activity;
	private DeliciousServer.Account account;

	@Before
	public void setUp() {
		// Every AsyncTask runs at once on the calling thread, so form loading has finished before
		// the assertions; the reset in tearDown keeps this from reaching other tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		account = login("gina", "pw");
		account.add("http://stored.org/", "Stored", "Kept notes", "java,web", false, TIME);
		sync();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(AddLinkActivity.class, intent).setup().get();
		idle();
	}

	private Intent form(String url) {
		Intent intent = new Intent(app(), AddLinkActivity.class);
		// A null url gives a blank form with no EXTRA_TEXT.
		return url == null ? intent : intent.putExtra(Intent.EXTRA_TEXT, url);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void storedLinkFillsEveryFieldAndCanBeDeleted() {
		open(form("http://stored.org/"));
		assertEquals("Stored", text(R.id.add_link_description));
		assertEquals("Kept notes", text(R.id.add_link_extended));
		// Stored tags are listed with the comma separator plus a trailing one, ready for the next
		// tag.
		assertEquals("java, web, ", text(R.id.add_link_tags));
		assertTrue(((CheckBox) activity.findViewById(R.id.private_state)).isChecked());

		assertNotNull(menu(activity).findItem(R.id.action_delete));
		// Delete asks for confirmation, and only its positive button leads to the
		// DeleteLinkService run.
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		assertEquals("Are you sure you want to delete this link?", shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		runNextService(DeleteLinkService.class);
		// Deletion removes the link from both the server account and the local database.
		assertNull(account.get("http://stored.org/"));
		assertNull(database().getLink("http://stored.org/"));

		// Deleting a URL the server lacks fails and posts notification 2 under the delete tag,
		// whose second action carries the URL for a retry.
		runService(DeleteLinkService.class, new Intent(app(), DeleteLinkService.class).setAction("START_DELETE_LINK_ACTION")
				.putExtra("com.galroria.droidicious.url", "http://gone.org/"));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification failed = shadowOf(manager).getNotification("DELETE_LINK_NOTIFICATION", 2);
		assertEquals("http://gone.org/", shadowOf(failed.actions[1].actionIntent).getSavedIntent().getStringExtra("com.galroria.droidicious.url"));
	}

	@Test
	public void newUrlGetsItsTitleItsRedirectTargetAndSuggestedTags() {
		// These two links give suggestion candidates: web is on three links in all, local on one.
		account.add(page("/other"), "Other", "", "web", true, TIME);
		account.add(page("/third"), "Third", "", "local,web", true, TIME);
		open(form(page("/redirect")));
		// The shared address redirects, and the form shows the final page's URL and that page's
		// title.
		assertEquals(page("/page"), text(R.id.add_link_url));
		assertEquals("Caf\u00e9 page", text(R.id.add_link_description));

		// Suggestions are checked only after the main looper has advanced a second, so they come
		// from delayed work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		FlowLayout suggested = (FlowLayout) activity.findViewById(R.id.suggested_tags);
		assertEquals(2, suggested.getChildCount());
		TextView web = (TextView) suggested.getChildAt(0), local = (TextView) suggested.getChildAt(1);
		assertEquals("web", web.getText().toString());
		assertNull(web.getBackground());
		assertEquals("local", local.getText().toString());
		assertNotNull(local.getBackground());

		// Tapping a suggestion moves it into the tags field and removes its chip.
		local.performClick();
		assertEquals("local, ", text(R.id.add_link_tags));
		assertEquals(1, suggested.getChildCount());

		// Saving queues the link, marked not automatic, starts UploadService and closes the form.
		shadowOf(activity).clickMenuItem(R.id.action_ok);
		Link queued = database().getToSaveLink(page("/page"));
		assertEquals("Caf\u00e9 page", queued.getDescription());
		assertEquals("local", queued.getTagList(','));
		assertFalse(queued.isAutomatic());
		assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void queuedLinkFillsTheFormAndStaysQueuedUntilSavedAgain() {
		// The leading comma in the queued tag string yields no empty tag in the field.
		database().addToSaveLink("http://queued.org/", "Queued", "Waiting", ",a,b", "no", "no");
		open(form("http://queued.org/"));
		assertEquals("Queued", text(R.id.add_link_description));
		assertEquals("Waiting", text(R.id.add_link_extended));
		assertEquals("a, b, ", text(R.id.add_link_tags));
		assertTrue(((CheckBox) activity.findViewById(R.id.private_state)).isChecked());
		// Backing out of an unchanged queued link finishes without touching its queued entry.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals("Queued", database().getToSaveLink("http://queued.org/").getDescription());

		open(form("http://queued.org/"));
		type(R.id.add_link_url, "http://moved.org/");
		// Saving under a new URL replaces the queued entry and keeps its description.
		shadowOf(activity).clickMenuItem(R.id.action_ok);
		assertNull(database().getToSaveLink("http://queued.org/"));
		assertEquals("Queued", database().getToSaveLink("http://moved.org/").getDescription());
	}

	@Test
	public void emptyUrlIsRefusedForSavingAndSharing() {
		open(form(null));
		// A URL of only a space counts as empty for both save and share.
		type(R.id.add_link_url, " ");
		shadowOf(activity).clickMenuItem(R.id.action_ok);
		assertEquals("Empty URL", shadowOf(dialog()).getTitle());
		assertTrue(database().getToSaveLinks().isEmpty());
		assertFalse(activity.isFinishing());

		dialog().dismiss();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		assertEquals("URL cannot be empty", shadowOf(dialog()).getMessage());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void shareSendsTheUrlAndDescriptionThroughAChooser() {
		open(form("http://stored.org/"));
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// Share opens a chooser that wraps an ACTION_SEND intent instead of starting a target
		// directly.
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://stored.org/", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Stored", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backAsksBeforeDiscardingChangesOnly() {
		open(form(null));
		// With nothing changed, back is consumed and the form finishes at once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());

		open(form(null));
		type(R.id.add_link_description, "Something");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After an edit, back only asks, and the form finishes once the discard is confirmed.
		assertFalse(activity.isFinishing());
		assertEquals("Discard changes?", shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tagsFromTheLinksScreenAreAppendedAndLoweredWhenSet() {
		open(form("http://stored.org/").putExtra("com.galroria.droidicious.tags", new String[] {"books", "scifi"}));
		// Tags passed from the links screen are appended after the stored ones, and saving stores
		// the whole list sorted.
		assertEquals("java, web, books, scifi, ", text(R.id.add_link_tags));
		shadowOf(activity).clickMenuItem(R.id.action_ok);
		assertEquals("books, java, scifi, web", database().getToSaveLink("http://stored.org/").getTagList(','));

		// With lowercasing on and the comma separator off, the field uses spaces and lowercases
		// text as it is typed.
		prefs().edit().putBoolean("convert_to_lowercase", true).putBoolean("comma_tag_separator", false).commit();
		open(form(null).putExtra("com.galroria.droidicious.tags", new String[] {"java", "web"}));
		assertEquals("java web ", text(R.id.add_link_tags));
		MultiAutoCompleteTextView tags = (MultiAutoCompleteTextView) activity.findViewById(R.id.add_link_tags);
		assertEquals(2, tags.getAdapter().getCount());
		MultiAutoCompleteTextView.Tokenizer tokenizer = field(tags, "mTokenizer");
		// For "java we" with the cursor at 7 the token starts at 5, after the space; a finished
		// token gets one trailing space.
		assertEquals(5, tokenizer.findTokenStart("java we", 7));
		assertEquals("web ", tokenizer.terminateToken("web").toString());
		type(R.id.add_link_tags, "Java Web New");
		assertEquals("java web new", text(R.id.add_link_tags));

		type(R.id.add_link_url, "http://lower.org/");
		shadowOf(activity).clickMenuItem(R.id.action_ok);
		// Saved tags are sorted whatever order they were typed in.
		assertEquals("java, new, web", database().getToSaveLink("http://lower.org/").getTagList(','));
	}

	@Test
	public void sharedTextBecomesTheUrlAndUtmParametersGoWhenSet() {
		prefs().edit().putBoolean("remove_utm", true).commit();
		open(form("Look at this http://utm.org/a?utm_source=x&id=1&utm_medium=y").setAction(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_SUBJECT, "Subject"));
		// The URL is cut out of the surrounding shared text, and with remove_utm the utm_
		// parameters are removed while id=1 stays.
		assertEquals("http://utm.org/a?id=1", text(R.id.add_link_url));
		assertEquals("Subject", text(R.id.add_link_description));

		prefs().edit().putBoolean("remove_utm", false).commit();
		open(form("example.org/b?utm_source=x").setAction(Intent.ACTION_SEND));
		assertEquals("http://example.org/b?utm_source=x", text(R.id.add_link_url));
	}

	@Test
	public void automaticLinksAreQueuedWithoutTheFormUnlessStored() {
		prefs().edit().putBoolean("automatic_links", true).putString("automatic_tags", "auto,later")
				.putBoolean("automatic_private", true).commit();
		open(form("http://auto.org/").setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Auto"));
		// With automatic_links on, a new shared URL is queued with the preset tags and private
		// flag, and the form finishes at once.
		assertTrue(activity.isFinishing());
		Link queued = database().getToSaveLink("http://auto.org/");
		assertEquals("Auto", queued.getDescription());
		assertEquals("auto, later", queued.getTagList(','));
		assertTrue(queued.isPrivate());
		assertTrue(queued.isAutomatic());
		assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// A URL that is already stored opens the form instead of being queued.
		open(form("http://stored.org/").setAction(Intent.ACTION_SEND));
		assertFalse(activity.isFinishing());
		assertEquals("Stored", text(R.id.add_link_description));
	}
}
