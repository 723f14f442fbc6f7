/*
 * Loads one typeface from the assets and walks a view tree, setting it on every TextView and
 * recursing into each ViewGroup's children.
 */
package com.galroria.droidicious.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies the Roboto typeface from the app's assets to every TextView of a view tree.
 */
public class FontUtils {

	/**
	 * After the first call it is cached for the process, so later calls reuse it whatever Context
	 * they pass.
	 */
	private static Typeface sRoboto;

	public static void setRobotoFont(Context context, View view) {
		if (sRoboto == null) {
			sRoboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		}
		setFont(view, sRoboto);
	}

	private static void setFont(View view, Typeface typeface) {
		// Buttons and edit fields are TextViews too, so they get the typeface as well.
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited depth-first; views that are neither TextViews nor groups are
			// left unchanged.
			for (int i = 0; i < group.getChildCount(); i++) {
				setFont(group.getChildAt(i), typeface);
			}
		}
	}
}
