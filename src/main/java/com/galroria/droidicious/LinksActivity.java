/*
 * Portrait-only screen that lists links for the tags passed in its intent and shows those tags as
 * chips in a FlowLayout above the list. Search works as on the main screen: the
 * "search_on_keypress" preference decides whether typing filters or only submitting does. A
 * broadcast receiver refreshes the links on UPDATE_BROADCAST and re-checks credentials on
 * AUTHENTICATION_ERROR while the screen is resumed. The add item carries the current tag selection
 * to the add-link screen.
 */
package com.galroria.droidicious;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.fragments.LinksFragment;
import com.galroria.droidicious.layouts.FlowLayout;
import com.galroria.droidicious.services.SynchronizeService;
import com.crashlytics.android.Crashlytics;

public class LinksActivity extends SherlockFragmentActivity {

	private CredentialChecker mCredentialChecker;
	/**
	 * Reloaded from "search_on_keypress" in onResume before the search view can use it.
	 */
	private boolean mSearchOnKeyPress;

	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String search) {
			// Typing filters only when the query is cleared or the preference is on. Submit always
			// filters.
			if (search.equals("") || mSearchOnKeyPress) {
				LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);
				if (links != null && links.isInLayout()) {
					links.update(search);
				}
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String search) {
			LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);
			if (links != null && links.isInLayout()) {
				links.update(search);
			}
			return true;
		}

	};

	/**
	 * Only the links fragment is refreshed, because this layout has no tags fragment.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Droidicious.UPDATE_BROADCAST)) {

				LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);
				if (links != null && links.isInLayout())
					links.update();
			}
			if (intent.getAction().equals(Droidicious.AUTHENTICATION_ERROR)) {
				mCredentialChecker.verifyCredentials();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In landscape the activity finishes before setting content. A finish inside onCreate
		// makes Android skip onStart and onResume, so their unchecked fragment lookup and the
		// still-null mCredentialChecker are never reached.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
		} else {
			Crashlytics.start(this);

			setContentView(R.layout.links_layout);

			mCredentialChecker = new CredentialChecker(this);

			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onStart() {
		// No null check: links_layout must contain the links fragment.
		LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);
		// Selected tags arrive under "com.galroria.droidicious.selected". With no extras, an empty
		// array stands for recent links.
		Bundle extras = getIntent().getExtras();
		String[] selected;

		if (extras != null) {
			selected = extras.getStringArray("com.galroria.droidicious.selected");
		} else {
			selected = new String[0];
		}

		// The fragment and the chip row get the same tags. For example, {"android", "java"} shows
		// two chips, and an empty array shows one "recent links" chip.
		links.update(selected);
		update(selected);

		super.onStart();
	}

	private void update(String[] tags) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		FlowLayout selected = (FlowLayout) findViewById(R.id.selected_tags);
		// Old chips are cleared first, so calling update again on each onStart does not duplicate
		// them.
		selected.removeAllViews();

		if (tags.length == 0) {
			// Inflating with the parent but without attaching gives FlowLayout's layout params.
			// The view is then added explicitly.
			TextView tagView = (TextView) inflater.inflate(R.layout.single_tag_layout, selected, false);
			tagView.setText("recent links");
			selected.addView(tagView);
		}

		for (String tag : tags) {
			TextView tagView = (TextView) inflater.inflate(R.layout.single_tag_layout, selected, false);
			tagView.setText(tag);
			selected.addView(tagView);
		}
	}

	@Override
	protected void onResume() {

		// The receiver is registered under both filters, and the single unregisterReceiver in
		// onPause removes both.
		registerReceiver(mUpdateReceiver, new IntentFilter(Droidicious.UPDATE_BROADCAST));
		registerReceiver(mUpdateReceiver, new IntentFilter(Droidicious.AUTHENTICATION_ERROR));

		mCredentialChecker.verifyCredentials();

		mSearchOnKeyPress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
				"search_on_keypress", false);

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mUpdateReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The search menu is always used because this layout always holds the links fragment.
		inflater.inflate(R.menu.action_bar, menu);

		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(queryListener);
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
		searchView.setQueryHint("Search links...");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Home closes this screen, returning to whatever screen launched it.
			finish();
		}

		if (item.getItemId() == R.id.action_refresh) {
			Intent intentSync = new Intent(getApplicationContext(), SynchronizeService.class);
			intentSync.setAction(Droidicious.START_UPDATE_ACTION);
			startService(intentSync);
		}

		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(getApplicationContext(), DroidiciousPreferences.class);
			startActivity(intent);
		}

		if (item.getItemId() == R.id.action_add) {
			// Uses this class's own getter, not the one on Droidicious.
			Intent intent = new Intent(getApplicationContext(), getAddLinkActivityClass());
			LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);

			if (links != null && links.isInLayout()) {
				// The current tag selection goes to the add screen under
				// "com.galroria.droidicious.tags".
				intent.putExtra("com.galroria.droidicious.tags", links.getSelected());
			}
			startActivity(intent);
		}

		if (item.getItemId() == R.id.action_pending) {
			if (((Droidicious) getApplication()).getDatabase().getToSaveLinks().size() == 0) {
				Toast.makeText(getApplicationContext(), "No links pending upload", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getApplicationContext(), ToSaveActivity.class);
				startActivity(intent);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public Class<?> getAddLinkActivityClass() {
		return AddLinkActivity.class;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		boolean roboto = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true);
		if (roboto)
			FontUtils.setRobotoFont(this, getWindow().getDecorView());
	}

}
