package com.smarthome;

import android.text.Editable;
import android.text.TextWatcher;

public class TimerTextWatcher implements TextWatcher{

	private String lastStr = new String();
	private String before = null;
	int count = 0;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		count = count == 2 ? 0: count;
		count ++;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// The count field is 0 only at the start of an edit, so before is captured for every edit
		// but not for the replaces made in afterTextChanged.
		if(this.count == 0)
		{
			before = s.toString();
			this.count ++;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			String ts = s.toString();
			if(!lastStr.equals(ts))
			{
				lastStr = new String(ts);
				// Limit is 63 UTF-8 bytes. Spaces are kept and count toward it.
				if(ts.getBytes("UTF-8").length <= 63)
				{
					s.replace(0, s.length(), ts);
				}
				else
				{
					s.replace(0, s.length(), before);
				}
			}
		} catch (Exception e) {
		}
		count = 0;
	}

	
}
