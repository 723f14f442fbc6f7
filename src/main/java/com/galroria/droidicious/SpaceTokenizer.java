/*
 * Lets a MultiAutoCompleteTextView complete space-separated tags: the two scans find the token
 * around the cursor, and terminateToken adds one space so typing goes on with a new token.
 */
package com.galroria.droidicious;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer for the tags field when tags are separated by spaces: a token runs between spaces,
 * and a completed tag is followed by a space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	public int findTokenStart(CharSequence text, int cursor) {
		int i = cursor;
		// For "java we" with the cursor at 7, the scan stops at the space at index 4 and returns
		// 5.
		while (i > 0 && text.charAt(i - 1) != ' ') {
			i--;
		}
		return i;
	}

	public int findTokenEnd(CharSequence text, int cursor) {
		int i = cursor;
		while (i < text.length() && text.charAt(i) != ' ') {
			i++;
		}
		return i;
	}

	public CharSequence terminateToken(CharSequence text) {
		if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
			return text;
		}
		return text + " ";
	}
}
