package com.smarthome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filter for the alarm SMS text. Like EditTextEnterFilter, but spaces and double quotes are kept,
 * because the message text may hold both.
 */
public class EditSMSTextEnterFilter implements InputFilter {
	private Context context;

	public EditSMSTextEnterFilter(Context context, String str) {
		this.context = context;
	}

	public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
		// Rejects an insert that is exactly newline, backslash, quote or percent; longer pasted
		// text passes.
		boolean keepOriginal = !(src.equals("\n") || src.equals("\\") || src.equals("'") || src.equals("%"));
		if (!keepOriginal) {
			AlertToast.showAlert(context, context.getString(R.string.info_nickerr));
			src = dest.subSequence(dstart, dend);
		}
		return src;
	}
}
