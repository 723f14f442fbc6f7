/*
 * Uploads the links queued for saving to the Delicious account one at a time and mirrors each
 * accepted link into the local database. onHandleIntent runs on the IntentService worker thread
 * under a partial wake lock, and only START_UPLOAD_ACTION starts uploadLinks. For each queued
 * link, uploadLinks may first add server-suggested tags, then uploads the link, fetches the
 * server's copy, stores it with its tags and drops it from the queue. Failures are counted and
 * grouped by reason into one summary notice. The stored sync timestamp is then advanced so the
 * sync service does not redownload because of these uploads.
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

import com.galroria.droidicious.Droidicious;
import com.galroria.droidicious.DroidiciousActivity;
import com.galroria.droidicious.R;
import com.galroria.droidicious.ToSaveActivity;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UploadService extends IntentService {

	/**
	 * The tag and the two ids keep the progress notice and the result notice apart, so posting one
	 * leaves the other in place.
	 */
	public static String NOTIFICATION_TAG = "UPLOAD_LINK_NOTIFICATION";
	private static int RUNNING_NOTIFICATION = 1;
	public static int RESULT_NOTIFICATION = 2;

	private PendingIntent mContentIntent;
	private PendingIntent mRetryIntent;
	private PendingIntent mReviewIntent;
	private PendingIntent mLaterIntent;
	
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

	public UploadService() {
		super("UploadService");
	}

	/******************* SERVICE METHODS *******************/
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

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
		// The partial wake lock keeps the CPU running during the uploads with the screen off, and
		// it is released only after uploadLinks returns.
		mWakeLock.acquire();

		running = true;
		canceled = false;

		// Clearing first means the DISMISS_NOTIFICATION_ACTION sent by the Later button removes
		// the failure notice. That action matches no branch below, so nothing is uploaded.
		mNotificationManager.cancel(NOTIFICATION_TAG, RESULT_NOTIFICATION);

		if (intent.getAction().equals("START_UPLOAD_ACTION"))
			uploadLinks();

		running = false;
		mWakeLock.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (running)
			mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	/******************* UPLOAD METHODS *******************/
	
	private void uploadLinks() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user = preferences.getString("delicious_username", "");
		String pass = preferences.getString("delicious_password", "");

		DatabaseSource database = ((Droidicious)getApplication()).getDatabase();

		Intent notificationIntent = new Intent(this, DroidiciousActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Intent notificationRetryIntent = new Intent(this, UploadService.class);
		notificationRetryIntent.setAction("START_UPLOAD_ACTION");
		// The service intents all use request code 0 but differ by action or target, so the system
		// keeps them as separate pending intents.
		mRetryIntent = PendingIntent.getService(getApplicationContext(), 0, notificationRetryIntent, 0);
		
		Intent notificationReviewIntent = new Intent(this, ToSaveActivity.class);
		// Review opens ToSaveActivity, while Later goes back to this service with the dismiss
		// action.
		mReviewIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationReviewIntent, 0);
		
		Intent notificationLaterIntent = new Intent(this, UploadService.class);
		notificationLaterIntent.setAction("DISMISS_NOTIFICATION_ACTION");
		mLaterIntent = PendingIntent.getService(getApplicationContext(), 0, notificationLaterIntent, 0);
		
		Delicious delicious = new Delicious(user, pass, getApplicationContext());
		// Each run starts its own progress notice rather than reusing the last result.
		mNotification = null;
		updateNotification("Droidicious Upload", "Uploading Links");

		// Read before the uploads, so that changes made elsewhere since the last sync are not
		// marked as downloaded below.
		long before = -1;
		try {
			before = delicious.getLastUpdate();
		} catch(Exception e) {}

		// Only links in the local to-save queue are sent. A link leaves the queue only after a
		// successful upload, so failed ones stay for the next run.
		List<Link> links = database.getToSaveLinks();
		Set<String> failures = new HashSet<String>();
		
		int failCount = 0;

		for (Link link : links) {

			try {
				// Suggested tags are fetched only for links marked automatic, and only when the
				// user enabled this. By default they are narrowed to tags already stored locally:
				// suggestions a, b and c with only b stored add just b. Any error here is ignored,
				// and the link is uploaded with its own tags.
				if (link.isAutomatic() && preferences.getBoolean("automatic_suggested", false)) {
					List<String> allTags = delicious.getSuggestedTags(link.getHref());
					List<String> existingTags = allTags;
					
					if (preferences.getBoolean("automatic_suggested_existing", true)) {
						existingTags = new ArrayList<String>();
						for (String tag : allTags) {
							if (database.tagExists(tag)) {
								existingTags.add(tag);
							}
						}
					}
						
					link.addTags(existingTags);
				}
			} catch (Exception exception) {}

			try {
				// After the server accepts the link, its copy is fetched back and that copy is
				// stored locally, not the link object that was sent.
				if (delicious.uploadLink(link)) {		
					Link updatedLink = delicious.getLinkInfo(link.getHref());			
					
					for (String tag : updatedLink.getTags())
						database.insertTag(new Tag(tag));

					database.insertLink(updatedLink, false);
					database.removeToSaveLink(link);
					// The success notice, the broadcast and the widget refresh are issued after
					// each uploaded link, not once for the whole batch.
					sendNotification("Links uploaded successfully", false);
					this.sendBroadcast(new Intent("UPDATE_BROADCAST"));
					DroidiciousWidgetProvider.updateAll(getApplicationContext());
				} else {
					// A false return from uploadLink is counted as an unknown failure.
					failCount++;
					failures.add("unknown");
				}
			} catch (NetworkErrorException e) {
				failCount++;
				failures.add("network");
			} catch (DeliciousParseException e) {
				failCount++;
				failures.add("rejected");
                Crashlytics.logException(e);
			} catch (AuthenticationError e) {
				failCount++;
				failures.add("authentication");
			} catch (ConnectionThrottled e) {
				failCount++;
				failures.add("throttled");
			} catch (SocketTimeoutException ex) {
                // The timeout notice goes out right away under the result id, and the summary
                // posted later under the same id replaces it.
                sendNotification("Connection timed out.", true);
                failCount++;
                failures.add("timeout");
            }
		}
		
		// Reasons are kept in a set, so repeats collapse. Two network failures and one throttled
		// give "Failed to upload 3 links (network throttled)." with the reasons in set order,
		// which may vary.
		if (failCount > 0) {
			String failureList = "";
			for (String failure: failures) {
				if (!failureList.equals(""))
					failureList += " ";
				failureList += failure;
			}
			
			sendNotification("Failed to upload " + failCount + " links (" + failureList + ").", true);
		}
		
		try {
			// Storing the server timestamp here makes SynchronizeService treat the account as up
			// to date. Its next automatic run then won't redownload everything just because of
			// these uploads. It is stored only when the account was up to date before them, so
			// changes made elsewhere are still downloaded. Read errors are ignored.
			long published = delicious.getLastUpdate();
			// If the first read failed, before stays -1, which normally does not match the stored
			// value, so nothing is written.
			if (before == preferences.getLong("last_update", 0)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("last_update", published);
				editor.commit();
			}
		} catch(Exception e) {}

		mNotificationManager.cancel(NOTIFICATION_TAG, RUNNING_NOTIFICATION);
	}

	/******************* NOTIFICATION METHODS *******************/
	
	@SuppressLint("NewApi")
	private void sendNotification(String text, boolean error) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// notification_upload defaults to "error". "never" hides every result, "error" shows
		// failures only, and any other value shows successes too.
		if (preferences.getString("notification_upload", "error").equals("never"))
			return;
		if (preferences.getString("notification_upload", "error").equals("error") && !error)
			return;

		// On Jelly Bean and later, failures get Later, Review and Retry buttons, and tapping the
		// notice retries. Otherwise a plain notice retries when tapped after a failure and opens
		// the app after a success.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && error) {
			mNotification = new Notification.Builder(this)
			.setContentTitle("Upload Link Failed")
			.setContentText(text)
			.setSmallIcon(R.drawable.notification_1)
			.setContentIntent(mRetryIntent)
			.addAction(R.drawable.later_notification, "Later", mLaterIntent)
			.addAction(R.drawable.review_notification, "Review", mReviewIntent)
			.addAction(R.drawable.retry_notification, "Retry", mRetryIntent)
			.build();
		} else {
			mNotification = new Notification(R.drawable.notification_1, "Uploading Links", System.currentTimeMillis());
			if (error) {
                mNotification.setLatestEventInfo(getApplicationContext(), "Upload Failed", text, mRetryIntent);
            } else {
                mNotification.setLatestEventInfo(getApplicationContext(), "Upload Successful", text, mContentIntent);
            }
		}
		
		// In both branches the notice clears itself once tapped.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_TAG, RESULT_NOTIFICATION, mNotification);
	}

	public void updateNotification(String title, String subtitle) {
		// Created once a run and reused. Unlike the sync progress, it is updated without throttling.
		if (mNotification == null) {
			// Marked ongoing so the user cannot swipe it away. The cancel at the end of
			// uploadLinks or in onDestroy removes it.
			mNotification = new Notification(R.drawable.notification_animation, "Uploading Links", System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.contentIntent = mContentIntent;
		}

		mNotification.setLatestEventInfo(getApplicationContext(), "Uploading Links", subtitle, mContentIntent);
		mNotificationManager.notify(NOTIFICATION_TAG, RUNNING_NOTIFICATION, mNotification);
	}


	/**
	 * Lets a client bound in the same process get the service instance directly.
	 */
	public class LocalBinder extends Binder {
		UploadService getService() {
			return UploadService.this;
		}
	}
}
