/*
 * Drives the screen that lists the links for the selected tags, using four links seeded on the
 * server and synced into the database. The tests check which links appear and in what order, how
 * each row shows its fields, how the sort and count preferences and the no-tag "recent links" mode
 * change the list, how tap and long press behave, and when search filters. The helper open must
 * run first in each test because it sets the activity field that list and descriptions read.
 */
package com.galroria.droidicious;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.galroria.droidicious.layouts.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class LinksActivityTest {

	/**
	 * Base timestamp for the seeded links; each link is offset from it by whole seconds, which
	 * fixes the newest-first order Delta, Charlie, Bravo, Alpha.
	 */
	private static final long TIME = 1300000000000L;
	private LinksActivity activity;

	/**
	 * Seeds four links and syncs them before the screen is built, so the list is filled from the
	 * local database. With no tags given the intent has no selected extra, and the screen falls
	 * back to recent links.
	 */
	private void open(String... tags) {
		DeliciousServer.Account account = login("erin", "pw");
		account.add("http://b.org/", "Bravo", "", "java", true, TIME + 1000);
		account.add("http://a.org/", "Alpha", "Notes", "java,web", false, TIME);
		// Charlie's notes are a single space, which the first test uses to show that blank notes
		// hide the notes line.
		account.add("http://c.org/", "Charlie", " ", "java,web", true, TIME + 2000);
		account.add("http://d.org/", "Delta", "", "linux", true, TIME + 3000);
		sync();
		Intent intent = new Intent(app(), LinksActivity.class);
		if (tags.length > 0) intent.putExtra("com.galroria.droidicious.selected", tags);
		activity = Robolectric.buildActivity(LinksActivity.class, intent).setup().get();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.links_list);
	}

	/**
	 * Joins the descriptions of the adapter's items with single spaces, so a whole list order can
	 * be checked in one assertion, for example "Charlie Alpha".
	 */
	private String descriptions() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			text.append(text.length() == 0 ? "" : " ").append(((com.galroria.droidicious.model.Link) list().getAdapter().getItem(i)).getDescription());
		}
		return text.toString();
	}

	private TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void linksOfAllSelectedTagsNewestFirstWithEveryField() {
		open("java", "web");
		FlowLayout strip = (FlowLayout) activity.findViewById(R.id.selected_tags);
		assertEquals("java", ((TextView) strip.getChildAt(0)).getText().toString());
		assertEquals("web", ((TextView) strip.getChildAt(1)).getText().toString());
		// Only Alpha and Charlie carry both java and web, so a link must have every selected tag;
		// Charlie (TIME + 2000) comes before Alpha (TIME) because the default order is newest
		// first.
		assertEquals("Charlie Alpha", descriptions());

		// Position 1 is Alpha: it has non-blank notes and was added with false, so its notes line
		// and private marker are both visible.
		View row = list().getAdapter().getView(1, null, list());
		assertEquals("http://a.org/", text(row, R.id.link_href).getText().toString());
		assertEquals("java, web", text(row, R.id.link_tags).getText().toString());
		assertEquals("Notes", text(row, R.id.link_extended).getText().toString());
		assertEquals(View.VISIBLE, text(row, R.id.link_extended).getVisibility());
		// The date is formatted in the device's default time zone with the same pattern, so the
		// check holds in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(TIME)), text(row, R.id.link_date).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.link_private).getVisibility());
		View blank = list().getAdapter().getView(0, null, list());
		assertEquals(View.GONE, text(blank, R.id.link_extended).getVisibility());
		// Charlie was added with true, and its marker is INVISIBLE rather than GONE, so it keeps
		// its space in the row.
		assertEquals(View.INVISIBLE, blank.findViewById(R.id.link_private).getVisibility());
	}

	@Test
	public void sortAndCountFollowThePreferencesAndRecentLinksTakeNoTag() {
		prefs().edit().putString("link_sort", "description").putString("link_count", "2").commit();
		open("java");
		// Of the three java links (Alpha, Bravo, Charlie), sorting by description and capping at 2
		// leaves Alpha Bravo.
		assertEquals("Alpha Bravo", descriptions());

		// The preferences written above still apply. With no selected extra the screen shows the
		// newest two links of any tag, Delta then Charlie, so the description sort does not reach
		// recent links.
		activity = Robolectric.buildActivity(LinksActivity.class).setup().get();
		FlowLayout strip = (FlowLayout) activity.findViewById(R.id.selected_tags);
		assertEquals("recent links", ((TextView) strip.getChildAt(0)).getText().toString());
		assertEquals("Delta Charlie", descriptions());
	}

	@Test
	public void tapOpensTheLinkAndLongPressEditsIt() {
		open("linux");
		View row = list().getAdapter().getView(0, null, list());
		row.performClick();
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://d.org/", view.getDataString());

		row.performLongClick();
		Intent edit = shadowOf(app()).getNextStartedActivity();
		assertEquals(AddLinkActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("http://d.org/", edit.getStringExtra(Intent.EXTRA_TEXT));

		// With checkActivities on, Robolectric throws for intents that no activity resolves, so
		// the second tap fails and must end in the toast instead of a crash.
		shadowOf(app()).checkActivities(true);
		row.performClick();
		assertEquals("Failed to open link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFiltersOnSubmitOrOnEveryKeyWithSearchOnKeypress() {
		open("java");
		SearchView search = (SearchView) menu(activity).findItem(R.id.action_search).getActionView();
		// Typing without submitting leaves the list unfiltered while search_on_keypress is off.
		search.setQuery("b.org", false);
		assertEquals("Charlie Bravo Alpha", descriptions());
		search.setQuery("b.org", true);
		// Only Bravo's href contains "b.org", so the submitted query filters on the URL.
		assertEquals("Bravo", descriptions());
		search.setQuery("", false);
		assertEquals("Charlie Bravo Alpha", descriptions());

		prefs().edit().putBoolean("search_on_keypress", true).commit();
		activity = Robolectric.buildActivity(LinksActivity.class, activity.getIntent()).setup().get();
		search = (SearchView) menu(activity).findItem(R.id.action_search).getActionView();
		// "note" matches Alpha's notes "Notes", so the keypress filter also searches the notes
		// field and ignores case.
		search.setQuery("note", false);
		assertEquals("Alpha", descriptions());
	}
}
