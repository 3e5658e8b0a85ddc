/*
 * Keeps a name field free of spaces and within 15 UTF-8 bytes, restoring the text saved in
 * beforeTextChanged when an edit exceeds that limit. The count field lets beforeTextChanged save
 * the text only once per edit, and afterTextChanged resets it.
 */
package com.smarthome;

import android.text.Editable;
import android.text.TextWatcher;

public class BelterTextWatcher implements TextWatcher {
	//自定义TextWatcher类，用于控制家庭成员名称的长度
	private String lastStr = new String();// 记录上次处理过的文本
	private String before = null;// 记录修改前的文本，超长时用来恢复
	int count = 0;

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (count == 2) {
			count = 0;
		}
		count++;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (this.count == 0) {
			before = s.toString();
			this.count++;
		}
	}

	public void afterTextChanged(Editable s) {
		try {
			String ts = s.toString();
			// 当改变后的s与字符串是同到的话不作处理
				if (!lastStr.equals(ts)) {
					lastStr = new String(ts);// 把改变后的s负值给lastStr
					ts = ts.replaceAll(" ", "");
					// Common Chinese characters take three UTF-8 bytes each, so five fit and a
					// sixth is rejected.
					if (ts.getBytes("UTF-8").length <= 15) {// 当UTF-8字节数不超过15
						s.replace(0, s.length(), ts);// 把s替换
					} else {
						s.replace(0, s.length(), before); //当大于15时候，把之前记录的字符窜赋给改变后的s
					}
				}
		} catch (Exception e) {
			
		}
		count = 0;
	}
}
