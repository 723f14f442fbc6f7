/*
 * Downloads the full bookmark list from the Delicious account and replaces the local database with
 * it inside one database transaction. onHandleIntent runs on the IntentService worker thread,
 * holds a partial wake lock and picks a manual or an automatic run from the intent action.
 * deliciousSync pages through the links and stores each page's tags before its links.
 * updateNotification shows a throttled ongoing progress notice under one id, and sendNotification
 * posts the outcome under a second id, filtered by the user's notification preference. The static
 * running flag is shared with onDestroy, and the server timestamp kept in preferences lets
 * automatic runs skip when nothing changed.
 */
package com.galroria.droidicious.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.api.Delicious;
import com.galroria.droidicious.database.DatabaseSource;
import com.galroria.droidicious.exceptions.AuthenticationError;
import com.galroria.droidicious.exceptions.ConnectionThrottled;
import com.galroria.droidicious.exceptions.DeliciousParseException;
import com.galroria.droidicious.exceptions.NetworkErrorException;
import com.galroria.droidicious.model.Link;
import com.galroria.droidicious.model.Tag;
import com.galroria.droidicious.widget.DroidiciousWidgetProvider;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SynchronizeService extends IntentService {

	/**
	 * Minimum gap in milliseconds between two refreshes of the progress notice.
	 */
	private static final long UPDATE_FREQUENCY = 1000;
	
	/**
	 * Both notices share this tag, and the two ids keep the progress notice and the result notice
	 * apart, so posting one leaves the other in place.
	 */
	private static String NOTIFICATION_TAG = "SYNC_LINKS_NOTIFICATION";
	private static int RUNNING_NOTIFICATION = 1;
	private static int RESULT_NOTIFICATION = 2;
	
	private PendingIntent mContentIntent;
	private PendingIntent mRetryIntent;
	private PendingIntent mCancelIntent;
	
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Set for the length of onHandleIntent and read by onDestroy to clear a progress notice left
	 * behind.
	 */
	public static boolean running = false;
	public static boolean canceled = false;

	private final IBinder mBinder = new LocalBinder();

	public SynchronizeService() {
		super("SynchronizeService");
	}
	
	/******************* SERVICE METHODS *******************/
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Runs once per service instance, before any intent is handled, so the notification manager
	 * and the wake lock are ready for onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Service.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MSS");
		
		Crashlytics.start(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The partial wake lock keeps the CPU running while the download goes on with the screen
		// off, and it is released only after the sync returns.
		mWakeLock.acquire();
		
		running = true;
		canceled = false;
		
		// Clearing the previous result first means any intent removes an old result notice,
		// including the DISMISS_NOTIFICATION_ACTION sent by the Cancel button. That action matches
		// neither branch below, so nothing else happens for it.
		mNotificationManager.cancel(NOTIFICATION_TAG, RESULT_NOTIFICATION);

		// A manual start always downloads, while an automatic one may stop early when the server
		// timestamp matches the stored one.
		if (intent.getAction().equals("START_UPDATE_ACTION"))
			deliciousSync(false);

		if (intent.getAction().equals("AUTOMATIC_UPDATE_ACTION"))
			deliciousSync(true);

		running = false;
		mWakeLock.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (running)
			mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	/******************* SYNC METHODS *******************/
	
	private void deliciousSync(boolean automatic) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user = preferences.getString("delicious_username", "");
		String pass = preferences.getString("delicious_password", "");
		
		DatabaseSource database = ((Droidicious)getApplication()).getDatabase();
		
		Intent notificationIntent = new Intent(this, DroidiciousActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		Intent notificationRetryIntent = new Intent(this, SynchronizeService.class);
		notificationRetryIntent.setAction("START_UPDATE_ACTION");
		// The retry and cancel intents share request code 0 but differ by action, so the system
		// keeps them as two separate pending intents.
		mRetryIntent = PendingIntent.getService(getApplicationContext(), 0, notificationRetryIntent, 0);
		
		Intent notificationCancelIntent = new Intent(this, SynchronizeService.class);
		notificationCancelIntent.setAction("DISMISS_NOTIFICATION_ACTION");
		mCancelIntent = PendingIntent.getService(getApplicationContext(), 0, notificationCancelIntent, 0);
		
		long lastServerUpdate = 0;
		Delicious delicious = new Delicious(user, pass, getApplicationContext());
		
		// If reading a timestamp throws, the error is swallowed and the full download goes ahead.
		// If the server read was the one that failed, lastServerUpdate stays 0, which later keeps
		// the timestamp from being saved.
		try {
			long lastClientUpdate = preferences.getLong("last_update", 0);
			lastServerUpdate = delicious.getLastUpdate();

			// Only automatic runs skip here. For example, with 1700 stored and 1700 on the server,
			// an automatic run ends at this point, while a manual run with the same values
			// downloads everything again.
			if (lastClientUpdate == lastServerUpdate && automatic) {
				sendNotification("Already up to date", false, automatic, false);
				mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
				return;
			}
		} catch (Exception e) {}
		
		// Each run starts its own progress notice rather than reusing the last result.
		mNotification = null;
		
		try {
			// cleanAll runs inside the transaction, so a failure anywhere in the download rolls
			// back to the old data instead of leaving an empty or partial database.
			database.startTransaction();
			updateNotification("Droidicious Synchronization", "Cleaning Database");
			database.cleanAll();
			
			int start = 0;
			// Pages are requested by offset in steps of 1000, and the first empty page ends the
			// loop. With 2500 links, offsets 0, 1000 and 2000 return data and 3000 returns none.
			// Each page's tags are stored before that page's links.
			while (true) {
				updateNotification("Droidicious Synchronization", "Downloading Links");
				List<Link> links = delicious.getLinks(start);
				
				if (links.size() <= 0)
					break;

				updateNotification("Droidicious Synchronization", "Extracting Links");
				List<Tag> tags = extractTagsFromLinks(links);
				
				updateNotification("Droidicious Synchronization", "Updating Tags");
				for (Tag tag : tags) {
					database.insertTag(tag);
				}
				
				updateNotification("Droidicious Synchronization", "Updating Links");
				for (Link link : links) {
					database.insertLink(link, false);
				}
	
				start += 1000;
			}
			
			database.endTransaction();
			// The broadcast and the widget refresh happen only on the success path, after
			// endTransaction, so failed runs send neither.
			this.sendBroadcast(new Intent("UPDATE_BROADCAST"));
			sendNotification("Synchronization successful", false, automatic, true);
			
			// A zero means the server timestamp could not be read earlier. Nothing is stored then,
			// so the next automatic run downloads again.
			if (lastServerUpdate != 0) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("last_update", lastServerUpdate);
				editor.commit();
			}
			
			DroidiciousWidgetProvider.updateAll(getApplicationContext());
		} catch (NetworkErrorException e) {
			Log.e("Droidicious", "Network error", e);
			database.rollback();
			sendNotification("Network error", true, automatic, false);
		} catch (DeliciousParseException e) {
			database.rollback();
			sendNotification("Fail to parse delicious response", true, automatic, false);
            Crashlytics.logException(e);
		} catch (AuthenticationError e) {
			database.rollback();
			sendNotification("Authentication error", true, automatic, false);
		} catch (ConnectionThrottled e) {
			database.rollback();
			sendNotification("Connection throttled. Wait some time before retrying.", true, automatic, false);
		} catch (Exception e) {
			database.rollback();
			sendNotification("Unknown error", true, automatic, false);
            Crashlytics.logException(e);
		}
		
		mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	/******************* NOTIFICATION METHODS *******************/
	
	@SuppressLint("NewApi")
	private void sendNotification(String text, boolean error, boolean auto, boolean change) {
		// Manual runs read notification_synchronize (default "always") and automatic runs read
		// notification_automatic (default "change"). "error" shows failures only, "change" shows
		// only runs that changed data, "errorchange" shows either, and any other value shows
		// everything. For example, a failed automatic run under the default passes error true but
		// change false, so it is suppressed.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String notificationPref = preferences.getString("notification_synchronize", "always");
		if (auto) { notificationPref = preferences.getString("notification_automatic", "change"); }
		
		if (notificationPref.equals("never") || 
			(notificationPref.equals("error") && !error) ||
			(notificationPref.equals("change") && !change) ||
			(notificationPref.equals("errorchange") && !error && !change)) { 
			return;
		}

		// On Jelly Bean and later, a failure gets Cancel and Retry buttons, and tapping the notice
		// also retries. Otherwise the older constructor shows the text, opens the app when tapped
		// and clears itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && error) {
			mNotification = new Notification.Builder(this)
			.setContentTitle("Synchronization Failed")
			.setContentText(text)
			.setSmallIcon(R.drawable.notification_1)
			.setContentIntent(mRetryIntent)
			.addAction(R.drawable.cancel_notification, "Cancel", mCancelIntent)
			.addAction(R.drawable.retry_notification, "Retry", mRetryIntent)
			.build();
		} else {
			mNotification = new Notification(R.drawable.notification_1, "Droidicious Synchronization", System.currentTimeMillis());
			mNotification.setLatestEventInfo(getApplicationContext(), "Droidicious Synchronization", text, mContentIntent);
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		
		mNotificationManager.notify(NOTIFICATION_TAG, RESULT_NOTIFICATION, mNotification);
	}
	
	private long mLastNotificationUpdate = 0;
	public void updateNotification(String title, String subtitle) {
		// The notification object is created once a run and reused for every refresh.
		if (mNotification == null) {
			// The ongoing flag stops the user from swiping the notice away during the sync, so
			// only the explicit cancel calls remove it.
			mNotification = new Notification(R.drawable.notification_animation, "Droidicious Synchronization", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.contentIntent = mContentIntent;
		}

		// Refreshes closer than UPDATE_FREQUENCY to the previous one are dropped, so some
		// subtitles never appear. With calls at 0, 400 and 1200 ms after the last refresh, only
		// the one at 1200 ms is shown. The timestamp is an instance field and carries over between
		// runs.
		if (System.currentTimeMillis() - mLastNotificationUpdate > UPDATE_FREQUENCY) {
			mNotification.setLatestEventInfo(getApplicationContext(), "Droidicious Synchronization", subtitle, mContentIntent);
			mNotificationManager.notify(NOTIFICATION_TAG, RUNNING_NOTIFICATION, mNotification);
			mLastNotificationUpdate = System.currentTimeMillis();
		}
	}

	/******************* TAG EXTRACTION *******************/
	
	private List<Tag> extractTagsFromLinks(List<Link> links) {
		// Keyed by tag name, so a tag used by several links in the page becomes one Tag. The
		// returned list follows the HashMap's order, which is unspecified.
		HashMap<String, Tag> tags = new HashMap<String, Tag>();

		for (Link link : links) {
			for (String tag : link.getTags()) {
				if (!tags.containsKey(tag)) {
					tags.put(tag, new Tag(tag));
				}
			}
		}

		return new ArrayList<Tag>(tags.values());
	}

	/**
	 * Lets a client bound in the same process get the service instance directly.
	 */
	public class LocalBinder extends Binder {
		SynchronizeService getService() {
			return SynchronizeService.this;
		}
	}
}
