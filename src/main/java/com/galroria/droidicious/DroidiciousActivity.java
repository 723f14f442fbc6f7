/*
 * Main screen that holds a tags fragment and, in some layouts, a links fragment. The action bar
 * search view filters the links fragment. One broadcast receiver refreshes both fragments on
 * UPDATE_BROADCAST and re-checks credentials on AUTHENTICATION_ERROR; it is registered in onResume
 * and unregistered in onPause, so it acts only while the screen is in front. Menu items start the
 * sync service, settings, the add and recent screens, or the pending-uploads list.
 */
package com.galroria.droidicious;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.galroria.droidicious.changelog.ChangeLog;
import com.galroria.droidicious.fonts.FontUtils;
import com.galroria.droidicious.fragments.LinksFragment;
import com.galroria.droidicious.fragments.TagsFragment;
import com.galroria.droidicious.services.SynchronizeService;
import com.crashlytics.android.Crashlytics;

public class DroidiciousActivity extends SherlockFragmentActivity {

	private CredentialChecker mCredentialChecker;
	/**
	 * Read from the "search_on_keypress" preference in onCreate and again in onResume, so a change
	 * made in settings applies as soon as this screen returns.
	 */
	private boolean mSearchOnKeyPress;

	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String search) {
			// With the preference off, typing filters only when the query becomes empty, which
			// restores the full list. Typing "and" does nothing until it is submitted, and submit
			// always filters.
			if (search.equals("") || mSearchOnKeyPress) {
				LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);
				// Each fragment lookup is checked for null and isInLayout because the current
				// layout may not contain the links fragment.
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

	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Droidicious.UPDATE_BROADCAST)) {
				TagsFragment tags = (TagsFragment) getSupportFragmentManager().findFragmentById(R.id.tags_fragment);
				if (tags != null && tags.isInLayout())
					tags.update();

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

		// Crashlytics starts before the layout is inflated, so failures during setup are reported
		// too.
		Crashlytics.start(this);

		setContentView(R.layout.main_layout);

		mCredentialChecker = new CredentialChecker(this);

		getSupportActionBar().setHomeButtonEnabled(true);

		mSearchOnKeyPress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
				"search_on_keypress", false);

		// On a first run ever, the version is stored before firstRun is asked. The full change log
		// dialog is shown only to an authenticated user.
		ChangeLog cl = new ChangeLog(this);
		if (cl.firstRunEver()) {
			cl.updateVersionInPreferences();
		}
		if (mCredentialChecker.isAuthenticated() && cl.firstRun())
			cl.getFullLogDialog().show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// One receiver is registered under two filters. The single unregisterReceiver in onPause
		// removes both registrations.
		registerReceiver(mUpdateReceiver, new IntentFilter(Droidicious.UPDATE_BROADCAST));
		registerReceiver(mUpdateReceiver, new IntentFilter(Droidicious.AUTHENTICATION_ERROR));

		// Credentials are checked again on every return to the screen, not only at creation.
		mCredentialChecker.verifyCredentials();

		mSearchOnKeyPress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
				"search_on_keypress", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mUpdateReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LinksFragment links = (LinksFragment) getSupportFragmentManager().findFragmentById(R.id.links_fragment);
		MenuInflater inflater = getSupportMenuInflater();

		// Only a layout that holds the links fragment gets the menu with the search view. The
		// other menu has no search item, so the listener setup is skipped.
		if (links != null && links.isInLayout()) {
			inflater.inflate(R.menu.action_bar, menu);

			SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			searchView.setOnQueryTextListener(queryListener);
			// Keeps the keyboard from opening its full-screen edit view and shows a search action
			// key.
			searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
			searchView.setQueryHint("Search links...");
		} else {
			inflater.inflate(R.menu.action_bar_links, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home clears the tag selection in the tags fragment.
		if (item.getItemId() == android.R.id.home) {
			TagsFragment tags = (TagsFragment) getSupportFragmentManager().findFragmentById(R.id.tags_fragment);
			if (tags != null && tags.isInLayout())
				tags.reset();
		}

		// Refresh only starts the sync service. The fragments are redrawn later, when an
		// UPDATE_BROADCAST reaches the receiver above.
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
			Intent intent = new Intent(getApplicationContext(), ((Droidicious) getApplicationContext()).getAddLinkActivityClass());
			startActivity(intent);
		}

		if (item.getItemId() == R.id.action_recent) {
			Intent intent = new Intent(getApplicationContext(), ((Droidicious) getApplicationContext()).getLinksActivityClass());
			startActivity(intent);
		}

		if (item.getItemId() == R.id.action_pending) {
			// With zero pending links a toast is shown instead. ToSaveActivity closes itself only
			// when its list changes, so it would otherwise open empty.
			if (((Droidicious) getApplication()).getDatabase().getToSaveLinks().size() == 0) {
				Toast.makeText(getApplicationContext(), "No links pending upload", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getApplicationContext(), ToSaveActivity.class);
				startActivity(intent);
			}
		}

		// Each id is tested on its own and every path falls through to the superclass, which also
		// handles items not matched here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the tags fragment first. When backPressed returns true it has used the
		// key, and the activity stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			TagsFragment tags = (TagsFragment) getSupportFragmentManager().findFragmentById(R.id.tags_fragment);
			if (tags != null && tags.isInLayout()) {
				if (tags.backPressed())
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Defaults to true. The font is applied in onPostCreate, after setContentView, so the
		// decor view already holds the inflated views.
		boolean roboto = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("roboto_font", true);
		if (roboto)
			FontUtils.setRobotoFont(this, getWindow().getDecorView());
	}
}
