/*
 * Saves a text view's content to shared preferences under one key as the user edits it. It writes
 * only when the text differs from the last saved value, and it ignores the first change
 * notification.
 */
package ru.ixrerel.helpers;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class TextWatchHelper implements TextWatcher {
	
	/**
	 * The first afterTextChanged call only clears this flag and writes nothing.
	 */
	private boolean isFirstChange = true;
	/**
	 * Last text written. It starts empty, so an edit that leaves the view empty writes nothing.
	 */
	private String oldText = "";
	private SharedPreferences prefs;
	private String key;
	private TextView editView;

	public TextWatchHelper(TextView newEditView, SharedPreferences newPref, String newKey) {
		editView = newEditView;
		key = newKey;
		prefs = newPref;
	}

	@Override
	public void afterTextChanged(Editable s) {
		//hack to skip auto invoke afterTextChanged
		if (isFirstChange) {
			isFirstChange = false;
		} else {
			try {
				// Reads the watched view itself rather than the Editable argument.
				String text = editView.getText().toString();
				if (text != null && !text.equals(oldText)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(key, text);
					// commit writes synchronously, and oldText is updated only after it.
					editor.commit();
					oldText = text;
				}
			} catch (Exception e) {
				
			}			
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
