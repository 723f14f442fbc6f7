/*
 * Exercises the main tags screen of DroidiciousActivity against the stub server. It covers the
 * credentials dialog, tag counting, sorting and prefix search, and selection through the
 * contextual action mode. It also covers the landscape links pane, the rename and delete services
 * with their retry notifications, the change log and the font preference. Most tests start from
 * open(), which builds the activity after four links are synced. The helpers reach the tags
 * ListView, its Tag items and the fragment's private action mode, so tests act as a user would
 * without touch events.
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
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.galroria.droidicious.fragments.LinksFragment;
import com.galroria.droidicious.fragments.TagsFragment;
import com.galroria.droidicious.model.Tag;
import com.galroria.droidicious.services.DeleteTagService;
import com.galroria.droidicious.services.RenameTagService;
import com.galroria.droidicious.services.SynchronizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class DroidiciousActivityTest {

	/**
	 * Kept so tests can pause and resume the same activity, which makes it read the preferences
	 * again.
	 */
	private ActivityController<DroidiciousActivity> controller;

	/** java on 3 links, android on 2, Apple on 1, linux on 1; synchronized, then the main screen. */
	private DeliciousServer.Account open() {
		DeliciousServer.Account account = login("carol", "pw");
		account.add("http://a.org/1", "One", "", "java,android", true, 1300000001000L);
		account.add("http://a.org/2", "Two", "", "java,android,Apple", true, 1300000002000L);
		account.add("http://a.org/3", "Three", "", "java", true, 1300000003000L);
		account.add("http://b.org/4", "Four", "", "linux", true, 1300000004000L);
		sync();
		controller = Robolectric.buildActivity(DroidiciousActivity.class).setup();
		return account;
	}

	private ListView tags() {
		return (ListView) controller.get().findViewById(R.id.tags_list);
	}

	/**
	 * Gives the adapter's tags as name:count strings in display order, and the assertions compare
	 * the whole list.
	 */
	private List<String> tagNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tags().getAdapter().getCount(); i++) {
			Tag tag = (Tag) tags().getAdapter().getItem(i);
			names.add(tag.getName() + ":" + tag.getCount());
		}
		return names;
	}

	private int position(String name) {
		for (int i = 0; i < tags().getAdapter().getCount(); i++) {
			if (((Tag) tags().getAdapter().getItem(i)).getName().equals(name)) return i;
		}
		// An absent tag fails the test with its name instead of with a bad index.
		throw new AssertionError(name + " not listed");
	}

	private void longClick(String name) {
		int position = position(name);
		// The listener is called directly, with no row view and the position as the id.
		tags().getOnItemLongClickListener().onItemLongClick(tags(), null, position, position);
		idle();
	}

	private TagsFragment fragment() {
		return (TagsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tags_fragment);
	}

	private void contextual(int item) {
		ActionMode mode = field(fragment(), "mActionMode");
		ActionMode.Callback callback = field(fragment(), "mContextualCallback");
		// Runs the fragment's contextual callback as if the item were tapped in the action bar.
		callback.onActionItemClicked(mode, mode.getMenu().findItem(item));
		idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void credentialsDialogStoresBothFieldsAndStartsTheSync() {
		// A stored authentication error makes the activity ask for credentials on startup.
		prefs().edit().putBoolean("delicious_authentication_error", true).commit();
		controller = Robolectric.buildActivity(DroidiciousActivity.class).setup();
		AlertDialog dialog = dialog();
		assertEquals("Delicious Credentials", shadowOf(dialog).getTitle());

		((TextView) dialog.findViewById(R.id.edit_username)).setText("dave");
		((TextView) dialog.findViewById(R.id.edit_password)).setText("pass");
		((CheckBox) dialog.findViewById(R.id.checkbox_synchronize)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("dave", prefs().getString("delicious_username", ""));
		assertEquals("pass", prefs().getString("delicious_password", ""));
		// Saving clears the error flag and starts SynchronizeService with the update action.
		assertFalse(prefs().getBoolean("delicious_authentication_error", true));
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(SynchronizeService.class.getName(), sync.getComponent().getClassName());
		assertEquals("START_UPDATE_ACTION", sync.getAction());
	}

	@Test
	public void blankCredentialsAskAgainOnResumeWithoutStackingDialogs() {
		controller = Robolectric.buildActivity(DroidiciousActivity.class).setup();
		AlertDialog first = dialog();
		((TextView) first.findViewById(R.id.edit_username)).setText("  ");
		// A username of only spaces is refused, and no service is started.
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		idle();
		assertNull(shadowOf(app()).getNextStartedService());

		// The first resume shows a new dialog in place of the closed one; the second finds that
		// one showing and keeps it.
		controller.pause().resume();
		AlertDialog second = dialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		controller.pause().resume();
		assertSame(second, dialog());
	}

	@Test
	public void tagsAreCountedSortedAndFilteredByPrefix() {
		open();
		// By default tags are ordered by count, highest first.
		assertEquals(Arrays.asList("java:3", "android:2", "Apple:1", "linux:1"), tagNames());

		prefs().edit().putString("tag_sort", "alpha").commit();
		controller.pause().resume();
		// Alphabetical order ignores case: android comes before Apple, which case-sensitive order
		// would put first.
		assertEquals(Arrays.asList("android:2", "Apple:1", "java:3", "linux:1"), tagNames());

		EditText search = (EditText) controller.get().findViewById(R.id.tags_search);
		search.setText("a");
		// The filter matches only at the start and ignores case, so "a" keeps android and Apple
		// but not java.
		assertEquals(Arrays.asList("android:2", "Apple:1"), tagNames());

		// Back with a filter set clears the filter and is consumed instead of closing the screen.
		assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("", search.getText().toString());
		assertFalse(controller.get().isFinishing());
		assertEquals(4, tagNames().size());

		search.setText("li");
		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		assertEquals("", search.getText().toString());
	}

	@Test
	public void clickOpensTheLinksOfATagAndLongClickSelects() {
		open();
		shadowOf(tags()).performItemClick(position("android"));
		Intent links = shadowOf(app()).getNextStartedActivity();
		assertEquals(LinksActivity.class.getName(), links.getComponent().getClassName());
		assertArrayEquals(new String[] {"android"}, links.getStringArrayExtra("com.galroria.droidicious.selected"));

		longClick("android");
		// Selecting a tag narrows the list to tags on the selected links, counted there: both
		// android links carry java, one carries Apple, and linux drops out.
		assertEquals(Arrays.asList("android:2", "java:2", "Apple:1"), tagNames());
		ActionMode mode = field(fragment(), "mActionMode");
		assertEquals("android", mode.getTitle());
		assertNotNull(mode.getMenu().findItem(R.id.action_edit));

		// With two tags selected, the title counts them and the single-tag edit item is removed.
		longClick("Apple");
		assertEquals("2 tags selected", mode.getTitle());
		assertNull(mode.getMenu().findItem(R.id.action_edit));
		contextual(R.id.action_forward);
		Intent forward = shadowOf(app()).getNextStartedActivity();
		List<String> selected = Arrays.asList(forward.getStringArrayExtra("com.galroria.droidicious.selected"));
		assertTrue(selected.containsAll(Arrays.asList("android", "Apple")) && selected.size() == 2);

		mode.finish();
		idle();
		assertEquals(4, tagNames().size());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheLinksPaneFollowsTheSelection() {
		open();
		LinksFragment links = (LinksFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.links_fragment);
		ListView list = (ListView) links.getView().findViewById(R.id.links_list);
		assertEquals(4, list.getAdapter().getCount());

		// In landscape a click filters the links pane in place instead of opening LinksActivity,
		// and the mode has no forward item.
		shadowOf(tags()).performItemClick(position("android"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(2, list.getAdapter().getCount());
		ActionMode mode = field(fragment(), "mActionMode");
		assertNull(mode.getMenu().findItem(R.id.action_forward));
		com.actionbarsherlock.widget.SearchView search =
				(com.actionbarsherlock.widget.SearchView) mode.getMenu().findItem(R.id.action_search).getActionView();
		// The mode's search narrows the pane further, so "two" keeps only the link titled Two.
		search.setQuery("two", true);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void renameTagOnTheServerAndOnEveryLink() {
		DeliciousServer.Account account = open();
		longClick("java");
		contextual(R.id.action_edit);
		AlertDialog rename = dialog();
		assertEquals("Rename Tag", shadowOf(rename).getTitle());
		((EditText) shadowOf(rename).getView()).setText(" kotlin ");
		// The spaces around the new name are trimmed before the rename.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The rename changes the tag on the server and on all three local links.
		Intent intent = runNextService(RenameTagService.class);
		assertEquals("START_RENAME_TAG_ACTION", intent.getAction());
		assertTrue(account.get("http://a.org/2").tags().contains("kotlin"));
		assertFalse(account.get("http://a.org/2").tags().contains("java"));
		assertEquals(3, database().getLinksWithTag("kotlin").size());
		assertEquals(0, database().getLinksWithTag("java").size());
		((ActionMode) field(fragment(), "mActionMode")).finish();
		idle();
		assertTrue(tagNames().contains("kotlin:3"));

		// Renaming a tag the server lacks fails, and the retry action of notification 2 carries
		// the original name.
		runService(RenameTagService.class, new Intent(app(), RenameTagService.class).setAction("START_RENAME_TAG_ACTION")
				.putExtra("com.galroria.droidicious.original", "nosuch").putExtra("com.galroria.droidicious.renamed", "other"));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent retry = shadowOf(shadowOf(manager).getNotification("RENAME_TAG_NOTIFICATION", 2).actions[1].actionIntent).getSavedIntent();
		assertEquals("nosuch", retry.getStringExtra("com.galroria.droidicious.original"));
	}

	@Test
	public void deleteTagsAfterConfirmationAndNotifyWhatTheServerRefused() {
		DeliciousServer.Account account = open();
		longClick("android");
		contextual(R.id.action_delete);
		// The question is singular for one selected tag and plural for two.
		assertEquals("Are you sure you want to remove this tag from all links?", shadowOf(dialog()).getMessage());
		dialog().dismiss();
		longClick("Apple");
		contextual(R.id.action_delete);
		assertEquals("Are you sure you want to remove these tags from all links?", shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// After confirmation both tags are removed from the server and the local database.
		runNextService(DeleteTagService.class);
		assertFalse(account.get("http://a.org/2").tags().contains("Apple"));
		assertFalse(account.get("http://a.org/1").tags().contains("android"));
		assertEquals(0, database().getLinksWithTag("android").size());
		assertFalse(tagNames().toString().contains("android"));

		// Deleting the android tag, which is now gone, fails and gives a notification whose Retry
		// action resends the same tag array.
		runService(DeleteTagService.class, new Intent(app(), DeleteTagService.class)
				.setAction("START_DELETE_TAGS_ACTION").putExtra("com.galroria.droidicious.tags", new String[] {"android"}));
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification failed = shadowOf(manager).getNotification("DELETE_TAG_NOTIFICATION", 2);
		assertEquals("Failed to delete some tags. Click to Retry.", shadowOf(failed).getContentText());
		assertEquals("Retry", failed.actions[1].title);
		assertArrayEquals(new String[] {"android"}, shadowOf(failed.actions[1].actionIntent).getSavedIntent().getStringArrayExtra("com.galroria.droidicious.tags"));
	}

	@Test
	public void changeLogShowsOnceAfterAnUpdateAndNeverOnAFirstInstall() {
		open();
		// On a first install the running version, 1.0 here, is stored without showing the log.
		assertEquals("1.0", prefs().getString("changelog_version", ""));
		assertNull(dialog());

		prefs().edit().putString("changelog_version", "0.9").commit();
		// An older stored version makes the next start show the log, and Ok stores the running
		// version again.
		Robolectric.buildActivity(DroidiciousActivity.class).setup();
		AlertDialog log = dialog();
		assertEquals("Change Log", shadowOf(log).getTitle());
		assertTrue(shadowOf(log).getMessage().toString().contains("widgets"));
		log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1.0", prefs().getString("changelog_version", ""));
	}

	@Test
	public void robotoFontReachesTheRowsUnlessTurnedOff() {
		open();
		TextView name = (TextView) tags().getAdapter().getView(0, null, tags()).findViewById(R.id.tag_name);
		TextView search = (TextView) controller.get().findViewById(R.id.tags_search);
		// The row text and the search field share the one cached typeface.
		assertSame(field(new com.galroria.droidicious.fonts.FontUtils(), "sRoboto"), name.getTypeface());
		assertSame(name.getTypeface(), search.getTypeface());

		prefs().edit().putBoolean("roboto_font", false).commit();
		// With roboto_font off, a newly built row gets a different typeface, so the preference is
		// read per row without a resume.
		TextView plain = (TextView) tags().getAdapter().getView(0, null, tags()).findViewById(R.id.tag_name);
		assertNotSame(name.getTypeface(), plain.getTypeface());
	}
}
