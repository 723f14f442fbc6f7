/*
 * Checks FlowLayout's measuring and layout: children are placed left to right, each advancing by
 * its width plus right margin, and a child that would pass the row width starts a new row below
 * the tallest child of the row before.
 */
package com.galroria.droidicious.layouts;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

	/**
	 * Each chip has a 10-pixel right margin, so it takes its width plus 10 across a row.
	 */
	private View chip(int width, int height) {
		View view = new View(RuntimeEnvironment.getApplication());
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
		params.rightMargin = 10;
		view.setLayoutParams(params);
		return view;
	}

	@Test
	public void childrenFlowLeftToRightAndWrapWhenTheRowIsFull() {
		FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication());
		View a = chip(100, 20), b = chip(100, 30), c = chip(100, 20), d = chip(300, 20);
		flow.addView(a);
		flow.addView(b);
		flow.addView(c);
		flow.addView(d);
		// The exact width of 250 limits each row, and the unspecified height lets the layout
		// report the height it needs.
		flow.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		flow.layout(0, 0, 250, flow.getMeasuredHeight());

		assertEquals(0, a.getLeft());
		// a takes 100 + 10, so b starts at 110 and ends at 220; with its margin the row is then at
		// 230.
		assertEquals(110, b.getLeft());
		assertEquals(0, b.getTop());
		assertEquals(0, c.getLeft());
		// c would need 230 + 100 = 330, more than 250, so it wraps. The new row starts at 30, the
		// height of b, the tallest child of the first row.
		assertEquals(30, c.getTop());
		assertEquals(0, d.getLeft());
		// d is 300 wide, wider than the whole layout, yet it still goes on its own row at left 0,
		// below c's row at 30 + 20 = 50.
		assertEquals(50, d.getTop());
		// Three rows of heights 30, 20 and 20 give 70.
		assertEquals(70, flow.getMeasuredHeight());
	}
}
