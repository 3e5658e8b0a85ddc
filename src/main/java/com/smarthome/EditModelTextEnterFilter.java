/*
 * Input filter that drops a typed newline or space, plus static helpers for a weighted character
 * count.
 */
package com.smarthome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

public class EditModelTextEnterFilter implements InputFilter {
	private Context context;
	private static final EditModelTextEnterFilter NO_FILTER = null;
    public EditModelTextEnterFilter(Context context,String str) { 
        this.context = context;
    }
     
	public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
		boolean keepOriginal = true;
		CharSequence input = src;
		
		// Only input exactly equal to "\n" or " " is dropped, by returning the replaced text
		// unchanged.
		keepOriginal = !(src.equals("\n") || src.equals(" "));
		
		return keepOriginal ? input : dest.subSequence(dstart, dend);
    }
	
	public static int getCharacterNum(String content) {
		return (null == content || "".equals(content)) ? 0
				: content.length() + getChineseNum(content);
	}
	public static int getChineseNum(String s) {
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// A char changes when narrowed to byte and back only outside 0 to 127, so "ab中" counts
			// 1 here and getCharacterNum gives 3 + 2 = 5.
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num*2;
	}
}
