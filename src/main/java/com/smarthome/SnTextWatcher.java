package com.smarthome;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public class SnTextWatcher implements TextWatcher{

	
	private String lastStr = new String();
	private String before = null;
	private int count = 0;
	private Handler handler;
	
	public SnTextWatcher()
	{
		
	}
	
	public SnTextWatcher(Handler h)
	{
		this.handler = h;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the parameter is changed here; the count field is left untouched.
		count = count == 2 ? 0: count;
		count ++;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// The count field is 0 only at the start of an edit, so the snapshot is taken for every
		// edit but not for the replaces made in afterTextChanged. It is what oversize input falls
		// back to.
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
			// s.replace re-enters afterTextChanged. The lastStr check stops the loop once the text
			// stops changing.
			if(!lastStr.equals(ts))
			{
				lastStr = new String(ts);
				ts = ts.replaceAll(" ", "");
				// notify that the field has become empty
				if(ts.length() == 0)
					handler.sendEmptyMessage(4660);
				// Length in the default charset exceeds the char count only when some character
				// takes more than one byte.
				if(ts.length() < ts.getBytes().length)
				{	
					if(ts.getBytes("UTF-8").length <= 16)
					{
						s.replace(0, s.length(), ts);
					}
					else
					{
						s.replace(0, s.length(), before);
					}
				}else if(ts.matches("[0-9]+")&&ts.length()<13)
				{
					s.replace(0, s.length(), formatId(ts));
				}
				else
				{
					if(ts.length() > 16)
						s.replace(0, s.length(), before);
					else
						s.replace(0, s.length(), ts);
				}
			}
		} catch (Exception e) {
		}
		count = 0;
	}
	
	// splits the digits into groups of four separated by spaces
	private String formatId(String id)
	{
		String fid = new String();
		
		int cnt = id.length()/4;
		if(id.length()%4 > 0)
			cnt ++;
		
		for (int i = 0; i < cnt; i++) 
		{
			if(i+1 < cnt)
				fid += id.substring(i*4, i*4+4) + " ";
			else
				fid += id.substring(i*4);
		}
		return fid;
	}

}
