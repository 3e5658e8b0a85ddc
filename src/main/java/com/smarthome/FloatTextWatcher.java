package com.smarthome;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps numeric input short. Without a dot it allows up to 3 characters, and with a dot up to 5.
 */
public class FloatTextWatcher implements TextWatcher {
	private String lastStr = new String();
	private String before = null;
	int count = 0;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		count = (count == 2 ? 0 : count) + 1;

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// The count field is 0 only at the start of an edit, so the text is saved for every edit
		// but not for the replaces made in afterTextChanged.
		if (this.count == 0) {
			before = s.toString();
			this.count++;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			String ts = s.toString();
			// Each replace below re-enters this method, and text that was already handled is
			// skipped.
			if (!lastStr.equals(ts)) {
				lastStr = new String(ts);

				if (ts.contains(".") && (ts.length() > 5)) {
					s.replace(0, s.length(), before);
				} else if ((!ts.contains(".")) && (ts.length() > 3)) {
					s.replace(0, s.length(), before);
				} else {
					if (ts.charAt(0) == '.') {
						s.replace(0, s.length(), "0.");
					} else if (ts.length() > 1 && (ts.charAt(0) == '0')
							&& !ts.contains(".")) {
						// This strips the leading zero, so "07" becomes "7".
						s.replace(0, s.length(), ts.substring(1));
					}

					// A dot third from the end means two decimals, so "1.25" is reverted.
					if ((ts.contains(".") && (ts.charAt(ts.length() - 3) == '.'))) {
						s.replace(0, s.length(), before);
					}
				}
			}
		} catch (Exception e) {

		}
		count = 0;
	}

}
