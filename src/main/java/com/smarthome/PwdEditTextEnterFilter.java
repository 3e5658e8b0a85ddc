/*
 * Limits password input: an insertion is rejected when the text would exceed 32 as counted by
 * getCharacterNum, and accepted only when it is a single letter, digit or listed symbol.
 */
package com.smarthome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PwdEditTextEnterFilter implements InputFilter {

	private Context context;
	public PwdEditTextEnterFilter(Context context, String allstr)
	{
		this.context = context;
	}


	private static final EditTextEnterFilter StringUtils = null;  
	
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Counts the text that would remain after the replaced range is removed, so replacing
		// characters is not counted twice.
		int destNum = StringUtils.getCharacterNum(dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString());
		int sourceNum = StringUtils.getCharacterNum(source.toString());

		
		if(destNum + sourceNum > 32)//限制英文字符个数
		{
			return "";
		}
        String regex;  
        regex = "^[A-Za-z0-9!@#$%^*?><':_+`]";

		Pattern p = Pattern.compile(regex);  

		Matcher m = p.matcher(source);  

		// matches() needs the whole source to match a one-character class, so a paste of two or
		// more characters returns "" and is dropped.
		if (m.matches()) {  

			return dest.subSequence(dstart, dstart) + source.toString(); 
		} else {  

		return "";
		} 
	}
}
