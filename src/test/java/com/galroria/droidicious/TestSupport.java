/*
 * Shared helpers for the Robolectric tests. They log in to a DeliciousServer account by storing
 * its credentials in the default preferences, run the app's IntentServices synchronously on the
 * test thread, and then drain the main looper so UI work posted by a service is done before
 * assertions run. They also serve local HTML pages over HTTP for title fetching, build an
 * activity's options menu without an action bar, and read private fields by reflection.
 */
package com.galroria.droidicious;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import stubs.delicious.DeliciousServer;

/** What the tests share: the replacement server, the stored credentials and running services. */
public class TestSupport {

	/**
	 * Starts the DeliciousServer through its start method; any checked failure becomes an
	 * IllegalStateException so tests need not declare it.
	 */
	public static DeliciousServer server() {
		try {
			return DeliciousServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new account on the replacement server whose credentials the app has stored. */
	public static DeliciousServer.Account login(String user, String password) {
		DeliciousServer.Account account = server().account(user, password);
		// commit writes the preferences synchronously, so a service run right after this sees the
		// new credentials.
		prefs().edit().putString("delicious_username", user).putString("delicious_password", password).commit();
		return account;
	}

	/** Downloads the account into the database as menu Refresh does. */
	public static void sync() {
		// Runs the sync on the calling thread, so the database is filled by the time this returns.
		runService(com.galroria.droidicious.services.SynchronizeService.class,
				new Intent(app(), com.galroria.droidicious.services.SynchronizeService.class).setAction("START_UPDATE_ACTION"));
	}

	/** Reads a private field of the app's own object, for state that no view shows. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField searches only the runtime class itself, so a field inherited from a
			// superclass is not found and the lookup fails with IllegalStateException.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static com.galroria.droidicious.database.DatabaseSource database() {
		return ((Droidicious) app()).getDatabase();
	}

	/** The next service the app started, checked for its class, run as the host would run it. */
	public static Intent runNextService(Class<? extends IntentService> service) {
		// Takes the next queued start-service intent off Robolectric's record, so each call
		// consumes one start.
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null || !intent.getComponent().getClassName().equals(service.getName())) {
			throw new AssertionError("expected " + service.getSimpleName() + " to be started, got " + intent);
		}
		runService(service, intent);
		return intent;
	}

	public static void runService(Class<? extends IntentService> service, Intent intent) {
		// create() runs the service's onCreate, but IntentService would normally hand the intent
		// to its own worker thread. Calling the protected onHandleIntent by reflection runs the
		// work synchronously on the test thread instead.
		IntentService instance = Robolectric.buildService(service, intent).create().get();
		try {
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(instance, intent);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Runs any tasks the service posted to the main looper, such as notifying open screens,
		// before the caller asserts.
		idle();
	}

	/**
	 * HTTP server for page, created lazily on first use and kept for the rest of the run.
	 */
	private static com.sun.net.httpserver.HttpServer sPages;

	/**
	 * A page on this machine: /page has a title in ISO-8859-1, /redirect sends to /page, any other
	 * path is a page without title.
	 */
	public static synchronized String page(String path) {
		try {
			// The method is synchronized, so concurrent first calls still create only one server.
			// Port 0 lets the system choose a free port, which is read back when each URL is
			// built.
			if (sPages == null) {
				sPages = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
				sPages.createContext("/", exchange -> {
					String name = exchange.getRequestURI().getPath();
					if (name.equals("/redirect")) {
						// The redirect target is built by calling page again, which only formats a
						// URL because the server already exists at this point.
						exchange.getResponseHeaders().add("Location", page("/page"));
						// A length of -1 tells the server the 302 response has no body.
						exchange.sendResponseHeaders(302, -1);
						exchange.close();
						return;
					}
					String html = name.equals("/page")
							? "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"><title>Caf\u00e9 page</title></head><body></body></html>"
							: "<html><body>" + name + "</body></html>";
					// The body is encoded in ISO-8859-1 to match the charset declared in the meta
					// tag, so a reader that honours the declared charset decodes the title
					// correctly.
					byte[] bytes = html.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
					// The Content-Length is the encoded byte count, not the string length, because
					// these differ once characters are encoded.
					exchange.sendResponseHeaders(200, bytes.length);
					exchange.getResponseBody().write(bytes);
					exchange.close();
				});
				sPages.start();
			}
			return "http://localhost:" + sPages.getAddress().getPort() + path;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The options menu as the screen builds it for its action bar. */
	public static com.actionbarsherlock.view.Menu menu(android.app.Activity activity) {
		// Builds a fresh MenuBuilder and fills it through the activity's public
		// onCreateOptionsMenu, so items and their action views, such as the SearchView, exist even
		// though Robolectric shows no action bar.
		com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(activity);
		try {
			activity.getClass().getMethod("onCreateOptionsMenu", com.actionbarsherlock.view.Menu.class).invoke(activity, menu);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return menu;
	}

	public static void idle() {
		// Runs every task queued on Robolectric's main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
