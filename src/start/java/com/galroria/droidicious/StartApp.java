/*
 * Fills an account on the stub server with three links, opens the given main screen, fills in and
 * confirms the credentials dialog, runs the synchronization service, and saves PNG screenshots of
 * the dialog and of the synced screen. Native graphics mode makes view.draw render real pixels
 * into those files. Each test follows this path for one variant of the app.
 */
package com.galroria.droidicious;

import static com.galroria.droidicious.TestSupport.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galroria.droidicious.free.DroidiciousFree;
import com.galroria.droidicious.free.DroidiciousFreeActivity;
import com.galroria.droidicious.services.SynchronizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.delicious.DeliciousServer;

/**
 * The start: runs the app in its host, Robolectric, as a user opens it, against the replacement
 * API server, and saves screenshots of what the screen shows into target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		open(DroidiciousActivity.class, "start");
	}

	@Test
	@Config(application = DroidiciousFree.class)
	public void startFree() throws Exception {
		// The Config annotation uses the free variant's application class for this run only.
		open(DroidiciousFreeActivity.class, "start-free");
	}

	private void open(Class<? extends Activity> screen, String name) throws Exception {
		DeliciousServer.Account demo = DeliciousServer.start().account("demo", "demo");
		long now = System.currentTimeMillis();
		// Timestamps 3, 2 and 1 seconds before now give the links distinct, ordered times.
		demo.add("https://www.debian.org/", "Debian", "The universal operating system", "linux,debian", true, now - 3000);
		demo.add("https://developer.android.com/", "Android Developers", "", "android,java", true, now - 2000);
		demo.add("https://maven.apache.org/", "Maven", "Build tool", "java,build", false, now - 1000);

		Activity activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle();
		// The newest dialog after startup is the credentials dialog, whose fields are filled next.
		AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((TextView) login.findViewById(R.id.edit_username)).setText("demo");
		((TextView) login.findViewById(R.id.edit_password)).setText("demo");
		((CheckBox) login.findViewById(R.id.checkbox_synchronize)).setChecked(true);
		idle();
		save(login.getWindow().getDecorView(), name + "-login");
		// Confirming requests the synchronization, which runNextService then carries out before
		// the second screenshot.
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		TestSupport.runNextService(SynchronizeService.class);
		save(activity.getWindow().getDecorView(), name);
	}

	private static void save(View view, String name) throws Exception {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The start.dir system property picks the output folder and defaults to target; the folder
		// must exist or the stream fails to open.
		File file = new File(System.getProperty("start.dir", "target"), name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file);
	}
}
