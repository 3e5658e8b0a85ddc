/*
 * Input filter that rejects newline, backslash, quote, percent and space with an alert, plus
 * static helpers for a weighted character count.
 */
package com.smarthome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

public class EditTextEnterFilter implements InputFilter {
	private Context context;
	private static final EditTextEnterFilter NO_FILTER = null;
    public EditTextEnterFilter(Context context,String str) {
        this.context = context;
    }
     
	public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
		boolean keepOriginal = true;
		
		// Only input exactly equal to one of these strings matches; the replaced text is returned,
		// so the field stays as it was.
		keepOriginal = !(src.equals("\n") || src.equals("\\") || src.equals("'")|| src.equals("\"")|| src.equals("%")|| src.equals(" "));
		if (!keepOriginal) {
			AlertToast.showAlert(context,
					context.getString(R.string.info_nickerr));
			src = dest.subSequence(dstart, dend);
	    }
		return src;
    }
	
	public static int getCharacterNum(String content) {
		return (null == content || "".equals(content)) ? 0
				: content.length() + getChineseNum(content);
	}
	public static int getChineseNum(String s) {
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// Counts each char outside 0 to 127, found by narrowing to byte and back, then doubles
			// it, so getCharacterNum weighs each such char as 3.
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num*2;
	}
}
