/*
 * Holds the app's one DatabaseSource: it is created and opened at startup and closed on terminate,
 * and every screen reaches it by casting the application object. It also holds the intent action
 * strings shared by activities, services and receivers, and the two getters that pick the links
 * and add-link screen classes.
 */
package com.galroria.droidicious;

import android.app.Application;

import com.galroria.droidicious.database.DatabaseSource;

public class Droidicious extends Application {

	public static final String AUTOMATIC_UPDATE_ACTION = "AUTOMATIC_UPDATE_ACTION";
	public static final String START_UPDATE_ACTION = "START_UPDATE_ACTION";
	public static final String START_RENAME_TAG_ACTION = "START_RENAME_TAG_ACTION";
	public static final String START_DELETE_TAGS_ACTION = "START_DELETE_TAGS_ACTION";
	public static final String START_UPLOAD_ACTION = "START_UPLOAD_ACTION";
	public static final String START_DELETE_LINK_ACTION = "START_DELETE_LINK_ACTION";

	public static final String UPDATE_BROADCAST = "UPDATE_BROADCAST";
	public static final String AUTHENTICATION_ERROR = "AUTHENTICATION_ERROR";

	public static final String DISMISS_NOTIFICATION_ACTION = "DISMISS_NOTIFICATION_ACTION";

	private DatabaseSource database;

	@Override
	public final void onCreate() {
		super.onCreate();

		// Application.onCreate runs before any activity is created, so getDatabase already returns
		// an opened source when the screens ask for it.
		database = new DatabaseSource(this);
		getDatabase().open();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// Android does not call onTerminate on production devices, so this close may never run
		// there.
		getDatabase().close();
	}

	public DatabaseSource getDatabase() {
		return database;
	}

	/**
	 * DroidiciousActivity starts the recent-links and add-link screens through these getters
	 * instead of naming the classes itself.
	 */
	public Class<?> getLinksActivityClass() {
		return LinksActivity.class;
	}

	public Class<?> getAddLinkActivityClass() {
		return AddLinkActivity.class;
	}

}
