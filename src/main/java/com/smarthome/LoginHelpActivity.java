/*
 * Shows the login help layout, and the back button simply closes it.
 */
package com.smarthome;

import android.os.Bundle;
import android.view.View;

public class LoginHelpActivity extends MyActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_help);
	}

	/**
	 * 退出当前Activity，返回上一个Activity
	 */
	@Override
	public void onClickBk(View v) {
		finish();
	}
}
