/*
 * Renames one tag on the Delicious account in the background and applies the rename to locally
 * stored links. An intent with action START_RENAME_TAG_ACTION and original and renamed string
 * extras reaches onHandleIntent on the IntentService worker thread. That method holds a partial
 * wake lock while renameTag calls the server. Only on success does renameTag rewrite each affected
 * link, broadcast UPDATE_BROADCAST and refresh widgets. An ongoing notice under id 1 tracks
 * progress and a result notice under id 2 reports the outcome; renameTag must build the pending
 * intents before either notice is posted.
 */
package com.galroria.droidicious.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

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

import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

public class RenameTagService extends IntentService {

	/**
	 * Progress and result notices share this tag and differ only by id, so each can be cancelled
	 * on its own.
	 */
	private static String NOTIFICATION_TAG = "RENAME_TAG_NOTIFICATION";
	private static int RUNNING_NOTIFICATION = 1;
	private static int RESULT_NOTIFICATION = 2;
	/**
	 * Visible to other classes as a sign that a rename is in progress; onDestroy reads it to
	 * decide whether to clear the progress notice.
	 */
	public static boolean running = false;
	public static boolean canceled = false;
	
	private final IBinder mBinder = new LocalBinder();
	private NotificationManager mNotificationManager;
	private PowerManager.WakeLock mWakeLock;
	private PendingIntent mContentIntent, mRetryIntent, mCancelIntent;
	private Notification mNotification;

	public RenameTagService() {
		super("RenameTagService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Gives in-process binders direct access to this service instance.
	 */
	public class LocalBinder extends Binder {
		RenameTagService getService() {
			return RenameTagService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU awake through the network call even with the screen
		// off.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MSS");

		Crashlytics.start(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so these flags and the wake lock
		// belong to a single rename.
		mWakeLock.acquire();
		running = true;
		canceled = false;
		// Removes the last outcome notice. The Cancel button's DISMISS_NOTIFICATION_ACTION intent
		// does nothing beyond this, because it fails the action check below.
		mNotificationManager.cancel(NOTIFICATION_TAG, RESULT_NOTIFICATION);

		if (intent.getAction().equals("START_RENAME_TAG_ACTION")) {
			if (intent.getExtras() != null) {
				// Missing extras come back as null and are passed to renameTag unchanged.
				String original = intent.getExtras().getString("com.galroria.droidicious.original");
				String renamed = intent.getExtras().getString("com.galroria.droidicious.renamed");
				renameTag(original, renamed);				
			}
		}

		running = false;
		mWakeLock.release();
	}

	private void renameTag(String original, String renamed) {
		// Rename Tag
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Empty strings stand in for credentials that were never saved.
		String username = settings.getString("delicious_username", "");
		String password = settings.getString("delicious_password", "");
		DatabaseSource database = ((Droidicious)getApplication()).getDatabase();

		//Intent
		Intent notificationIntent = new Intent(this, DroidiciousActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The progress and success notices open the launcher activity, reusing it when it is
		// already on top.
		mContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		//Retry intent
		Intent notificationRetryIntent = new Intent(this, RenameTagService.class);
		notificationRetryIntent.setAction("START_RENAME_TAG_ACTION");
		notificationRetryIntent.putExtra("com.galroria.droidicious.original", original);
		notificationRetryIntent.putExtra("com.galroria.droidicious.renamed", renamed);
		// FLAG_UPDATE_CURRENT with request code 0 overwrites the extras of an existing matching
		// pending intent, so Retry carries the names from the latest run.
		mRetryIntent = PendingIntent.getService(getApplicationContext(), 0, notificationRetryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		//Cancel intent
		Intent notificationCancelIntent = new Intent(this, RenameTagService.class);
		notificationCancelIntent.setAction("DISMISS_NOTIFICATION_ACTION");
		mCancelIntent = PendingIntent.getService(getApplicationContext(), 0, notificationCancelIntent, 0);

		Delicious delicious = new Delicious(username, password, getApplicationContext());

		// Each run starts its own progress notice rather than reusing the last result.
		mNotification = null;
		updateNotification("Droidicious", "Renaming Tag");
		try {
			// Local data changes only when the server reports success; a false return posts a
			// failure notice and leaves the database untouched.
			if(delicious.renameTag(original, renamed)) {
				// The loop runs over a set copied from the query result, so links that compare
				// equal are rewritten once.
				Set<Link> links = new HashSet<Link>(database.getLinksWithTag(original));
				for(Link link : links) {
					link.renameTag(original, renamed);
					// The new tag is inserted once per matching link, so when no link carries the
					// original tag it is never inserted locally.
					database.insertTag(new Tag(renamed));
					database.insertLink(link, true);
					// A broadcast goes out after each saved link, so listeners may refresh several
					// times during one rename.
					sendBroadcast(new Intent("UPDATE_BROADCAST"));
				}
				sendNotification("Tag renamed successfully", false);

				// Widgets refresh once, after the success notice, unlike the per-link broadcast
				// above.
				DroidiciousWidgetProvider.updateAll(getApplicationContext());
			} else {
				sendNotification("Failed to rename tag", true);		
			}

		} catch (NetworkErrorException e) {
			sendNotification("Network error", true);
		} catch (DeliciousParseException e) {
			sendNotification("Fail to parse delicious response", true);
			Crashlytics.logException(e);
		} catch (AuthenticationError e) {
			sendNotification("Authentication error", true);
		} catch (ConnectionThrottled e) {
			sendNotification("Connection throttled. Wait some time and click to retry.", true);
		} catch (SocketTimeoutException e) {
			sendNotification("Connection timed out.", true);
		}

		// Clears only the ongoing progress notice; the outcome notice under the other id remains.
		mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	private void sendNotification(String txt, boolean error) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With the default error, only failures are posted; never suppresses everything, and any
		// other value also posts successes. For example, a success with no preference set is not
		// shown.
		if(!settings.getString("notification_upload", "error").equals("never") && (!settings.getString("notification_upload", "error").equals("error") || error)) {
			// Jelly Bean and later give failures Cancel and Retry buttons. Older versions, and all
			// successes, use the legacy constructor, whose tap target is the retry intent on
			// failure and the activity on success.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && error) {
				mNotification = new Notification.Builder(this)
				.setContentTitle("Rename Tag Failed")
				.setContentText(txt).setSmallIcon(R.drawable.notification_1)
				.setContentIntent(mRetryIntent)
				.addAction(R.drawable.cancel_notification, "Cancel", mCancelIntent)
				.addAction(R.drawable.retry_notification, "Retry", mRetryIntent).build();
			} else {
				mNotification = new Notification(R.drawable.notification_1, "Renaming Tag", System.currentTimeMillis());
				if (error) {
					mNotification.setLatestEventInfo(getApplicationContext(), "Renaming Tag Failed", txt, mRetryIntent);					
				} else {
					mNotification.setLatestEventInfo(getApplicationContext(), "Renaming Tag Successful", txt, mContentIntent);
				}
			}
			// Tapping dismisses the outcome notice; otherwise it stays until the next run clears
			// it.
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_TAG, RESULT_NOTIFICATION, mNotification);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the progress notice if the service is destroyed while a rename is still marked
		// as running.
		if(running) {
			mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
		}
	}

	public void updateNotification(String title, String txt) {
		// The ongoing notice is built only while mNotification is null, and later calls just
		// refresh its text. FLAG_ONGOING_EVENT keeps it in place until renameTag cancels it.
		if (mNotification == null) {
			// No previous notification
			mNotification = new Notification(R.drawable.notification_animation, "Renaming Tag", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.contentIntent = mContentIntent;
		}

		mNotification.setLatestEventInfo(getApplicationContext(), "Renaming Tag", txt, mContentIntent);        
		mNotificationManager.notify(NOTIFICATION_TAG, RUNNING_NOTIFICATION, mNotification);
	}
}
