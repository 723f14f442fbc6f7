/*
 * Robolectric tests for the home-screen widgets. Each test fills a stub server account with 12
 * bookmarks and syncs them, sets the widget preferences, then creates a widget through the shadow
 * AppWidgetManager. It then checks the rendered title, rows, font size and the intents that clicks
 * fire. The medium widget is re-rendered by delivering updateAll's broadcasts by hand. The list
 * widget's rows are checked through the RemoteViewsFactory of DroidiciousWidgetService, which the
 * test builds and drives itself.
 */
package com.galroria.droidicious.widget;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.services.SynchronizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.delicious.DeliciousServer;

@RunWith(RobolectricTestRunner.class)
public class DroidiciousWidgetProviderTest {

	/**
	 * Creates 12 links whose times rise by one second with i, so Link 11 is the newest. Only Links
	 * 0 to 2 are tagged java; the other nine are tagged other.
	 */
	private void seed() {
		DeliciousServer.Account account = login("nora", "pw");
		for (int i = 0; i < 12; i++) {
			account.add("http://w.org/" + i, "Link " + i, "", i < 3 ? "java" : "other", true, 1300000000000L + i * 1000L);
		}
		sync();
	}

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/**
	 * updateAll, with its broadcasts delivered as the host does: each to its own provider only
	 * (Robolectric hands an explicit broadcast to every receiver whose filter matches).
	 */
	private void updateAll() {
		// Only intents addressed to the medium provider are delivered, so any other broadcast
		// updateAll sends is dropped here.
		DroidiciousWidgetProvider.updateAll(app());
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			if (sent.getComponent() != null && sent.getComponent().getClassName().equals(DroidiciousWidgetProviderMedium.class.getName())) {
				new DroidiciousWidgetProviderMedium().onReceive(app(), sent);
			}
		}
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsTheTenNewestLinksOrThoseOfWidgetTags() {
		seed();
		// No seeded post carries the tag none, so this widget renders no rows, but its title and
		// refresh buttons must still work.
		prefs().edit().putString("widget_tags", "none").commit();
		View empty = widgets().getViewFor(widgets().createWidget(DroidiciousWidgetProviderMedium.class, R.layout.widget_layout));
		assertEquals(0, ((ViewGroup) empty.findViewById(R.id.widget_container)).getChildCount());
		empty.findViewById(R.id.widget_title).performClick();
		assertEquals(DroidiciousActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		empty.findViewById(R.id.widget_refresh).performClick();
		Intent refresh = shadowOf(app()).getNextStartedService();
		assertEquals(SynchronizeService.class.getName(), refresh.getComponent().getClassName());
		assertEquals("START_UPDATE_ACTION", refresh.getAction());

		// An empty widget_tags means no tag filter, so the widget shows the ten newest of the
		// twelve links under the title Recent Links, with Link 11 first.
		prefs().edit().putString("widget_tags", "").commit();
		int id = widgets().createWidget(DroidiciousWidgetProviderMedium.class, R.layout.widget_layout);
		View widget = widgets().getViewFor(id);
		assertEquals("Recent Links", text(widget, R.id.widget_title));
		ViewGroup rows = (ViewGroup) widget.findViewById(R.id.widget_container);
		assertEquals(10, rows.getChildCount());
		assertEquals("Link 11", text(rows.getChildAt(0), R.id.link_description));

		rows.getChildAt(0).findViewById(R.id.link_description).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://w.org/11", open.getDataString());

		// With widget_tags set to java, only Links 0 to 2 match, giving 3 rows with the tag as
		// title. The large-font size read here is compared after the font is switched back.
		prefs().edit().putString("widget_tags", "java").putBoolean("widget_large_font", true).commit();
		updateAll();
		widget = widgets().getViewFor(id);
		assertEquals("java", text(widget, R.id.widget_title));
		rows = (ViewGroup) widget.findViewById(R.id.widget_container);
		assertEquals(3, rows.getChildCount());
		float big = ((TextView) rows.getChildAt(0).findViewById(R.id.link_description)).getTextSize();
		prefs().edit().putBoolean("widget_large_font", false).commit();
		updateAll();
		View small = ((ViewGroup) widgets().getViewFor(id).findViewById(R.id.widget_container)).getChildAt(0);
		assertTrue(big > ((TextView) small.findViewById(R.id.link_description)).getTextSize());
	}

	@Test
	public void listWidgetServesTheLinksAndOpensAClickedRow() {
		seed();
		// Nine posts carry the tag other, so a count of 5 shows that link_count caps the list,
		// with the newest (Link 11) first.
		prefs().edit().putString("link_count", "5").putString("widget_tags", "other").commit();
		int id = widgets().createWidget(DroidiciousWidgetProviderList.class, R.layout.widget_layout_list);
		View widget = widgets().getViewFor(id);
		assertEquals("other", text(widget, R.id.widget_title));
		assertTrue(widget.findViewById(R.id.widget_container) instanceof ListView);

		// The same intent, carrying the widget id, goes to buildService and to onGetViewFactory.
		// onCreate is then called before the count is read, as a host would.
		Intent bind = new Intent(app(), DroidiciousWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(DroidiciousWidgetService.class, bind)
				.create().get().onGetViewFactory(bind);
		factory.onCreate();
		assertEquals(5, factory.getCount());
		// apply inflates the factory's RemoteViews into a real view so the row text can be read.
		View row = factory.getViewAt(0).apply(app(), null);
		assertEquals("Link 11", text(row, R.id.link_description));

		// A list row click reaches the provider as a VIEW_LINK_ACTION broadcast with the URL in
		// URL_DATA, and is expected to start an ACTION_VIEW for that URL.
		new DroidiciousWidgetProviderList().onReceive(app(), new Intent(DroidiciousWidgetProviderList.VIEW_LINK_ACTION)
				.putExtra(DroidiciousWidgetProviderList.URL_DATA, "http://w.org/11"));
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://w.org/11", open.getDataString());
	}
}
