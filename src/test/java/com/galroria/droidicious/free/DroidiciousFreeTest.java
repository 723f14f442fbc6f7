/*
 * Runs the free build, with DroidiciousFree as the application, and checks that its main, links
 * and add-link screens each end with two banners and link to each other's free versions. The tags
 * list opens the free links screen, and the add menu opens the free add-link screen. From the
 * links screen the add menu also passes the selected tag. Destroying the add-link screen destroys
 * both of its banners.
 */
package com.galroria.droidicious.free;

import static com.galroria.droidicious.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.amazon.device.ads.AdLayout;
import com.galroria.droidicious.R;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = DroidiciousFree.class)
public class DroidiciousFreeTest {

	/** The banners at the bottom of main_layout: Amazon's first, Google's once Amazon's failed. */
	private View[] banners(Activity activity) {
		// The two banners are taken as the last two children of main_layout, so any view added
		// after them would break this helper.
		FrameLayout main = (FrameLayout) activity.findViewById(R.id.main_layout);
		View amazon = main.getChildAt(main.getChildCount() - 2), google = main.getChildAt(main.getChildCount() - 1);
		assertTrue(amazon instanceof AdLayout);
		assertTrue(google instanceof AdView);
		// The gravity keeps the Google banner at the bottom centre, over the content.
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) google.getLayoutParams()).gravity);
		return new View[] {amazon, google};
	}

	@Test
	public void freeScreensShowABannerAndOpenTheFreeScreens() {
		// One synced link gives the main screen a single tag, java, at position 0 of the tags
		// list.
		login("olga", "pw").add("http://free.org/", "Free", "", "java", true, 1300000000000L);
		sync();
		ActivityController<DroidiciousFreeActivity> main = Robolectric.buildActivity(DroidiciousFreeActivity.class).setup();
		banners(main.get());

		shadowOf((ListView) main.get().findViewById(R.id.tags_list)).performItemClick(0);
		Intent links = shadowOf(app()).getNextStartedActivity();
		assertEquals(LinksFreeActivity.class.getName(), links.getComponent().getClassName());
		shadowOf(main.get()).clickMenuItem(R.id.action_add);
		assertEquals(AddLinkFreeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		ActivityController<LinksFreeActivity> linksScreen = Robolectric.buildActivity(LinksFreeActivity.class, links).setup();
		// Posted main-looper work is run before the banners are checked.
		idle();
		banners(linksScreen.get());
		shadowOf(linksScreen.get()).clickMenuItem(R.id.action_add);
		Intent add = shadowOf(app()).getNextStartedActivity();
		assertEquals(AddLinkFreeActivity.class.getName(), add.getComponent().getClassName());
		// The links screen passes its selected tag to the add screen, so a new link starts with
		// java.
		assertArrayEquals(new String[] {"java"}, add.getStringArrayExtra("com.galroria.droidicious.tags"));
		linksScreen.pause().stop().destroy();

		ActivityController<AddLinkFreeActivity> addScreen = Robolectric.buildActivity(AddLinkFreeActivity.class, add).setup();
		idle();
		// The banner references are kept before the screen is destroyed, so their state can still
		// be checked afterwards.
		View[] addBanners = banners(addScreen.get());
		addScreen.pause().stop().destroy();
		assertTrue(((AdLayout) addBanners[0]).isDestroyed());
		assertTrue(((AdView) addBanners[1]).isDestroyed());

	}
}
