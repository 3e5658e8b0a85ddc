/*
 * Strips spaces from the edited text and, if the result is over 32 bytes in UTF-8, puts back the
 * text captured before the edit. lastStr skips repeat passes over text already seen.
 */
package com.smarthome;

import android.text.Editable;
import android.text.TextWatcher;

public class DeviceNameTextWatcher implements TextWatcher{
	private String lastStr = new String();
	private String before = null;
	int count = 0;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (count == 2) {
			count = 0;
		}
		count = count + 1;
	}  

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,  
			int after)
	{
		// The field stays 1 until afterTextChanged resets it, so changes caused by s.replace keep
		// the earlier text.
		if (this.count == 0) {
			before = s.toString();
			this.count = this.count + 1;
		}
	}  
	@Override
	public void afterTextChanged(Editable s)
	{
		try
		{
			String ts = s.toString();
			if (!lastStr.equals(ts)) {

				lastStr = new String(ts);
				ts = ts.replaceAll(" ", "");
				if (ts.getBytes("UTF-8").length<=32)
				{
					s.replace(0, s.length(), ts); 
				}
				else{
					s.replace(0, s.length(), before); 
				}


			}
		}
		catch(Exception  e){

		}
		count = 0;
	}
}
