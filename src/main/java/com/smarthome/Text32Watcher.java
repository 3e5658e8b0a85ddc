package com.smarthome;

import android.text.Editable;
import android.text.TextWatcher;

public class Text32Watcher implements TextWatcher{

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
		// Uses the count field: the snapshot is taken at the start of every edit, not for the
		// replaces made in afterTextChanged, and an oversize edit rolls back to it.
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
				ts = ts.replaceAll(" ", "");
				// Limit is 31 UTF-8 bytes with spaces removed. For example, 11 CJK characters take
				// 33 bytes and are rejected.
				if(ts.getBytes("UTF-8").length <= 31)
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
