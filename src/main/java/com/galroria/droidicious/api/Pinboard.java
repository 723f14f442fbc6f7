/*
 * Runs every Delicious API call against Pinboard by overwriting the host, base URL and user agent
 * after construction.
 */
package com.galroria.droidicious.api;

import android.content.Context;

public class Pinboard extends Delicious {
	public Pinboard(String username, String password, Context context) {
		super(username, password, context);
		API_HOST = "api.pinboard.in";
		API_BASE = "https://api.pinboard.in/v1/";
		API_NAME = "Droidicious/1.0 (Android)";
	}
}
