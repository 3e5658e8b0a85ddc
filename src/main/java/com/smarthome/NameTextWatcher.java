/*
 * Limits a name field: on each change it removes spaces and keeps the result only if it fits in 32
 * UTF-8 bytes, otherwise restoring the text saved before the edit began.
 */
package com.smarthome;

import android.text.Editable;
import android.text.TextWatcher;

public class NameTextWatcher implements TextWatcher {

	private String lastStr = new String();
	private String before = null;
	/**
	 * Zero means the next beforeTextChanged call should save a snapshot; afterTextChanged sets it
	 * back to zero.
	 */
	int count = 0;

	public NameTextWatcher() {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (count == 2) {
			count = 0;
		}
		count++;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (this.count == 0) {
			before = s.toString();
			this.count++;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			String ss = s.toString();
			// Skips text it has just handled, so the replace calls below, which fire the watcher
			// again, do not loop.
			if (lastStr.equals(ss)) {
				return;
			}
			lastStr = new String(ss);
			// Example: "ab c" becomes "abc", 3 bytes, and is kept; eleven characters of three
			// UTF-8 bytes each make 33 and revert.
			ss = ss.replaceAll(" ", "");
			int len = ss.getBytes("UTF-8").length;
			if (len <= 32) {
				s.replace(0, s.length(), ss);
			} else {
				s.replace(0, s.length(), before);
			}
		} catch (Exception e) {
		}
		// Not reached on the early return above, so the saved snapshot then stays as it was.
		count = 0;
	}
}
