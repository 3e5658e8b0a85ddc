package com.smarthome;

import android.os.Bundle;
import android.view.View;

/**
 * @brief 设备操作页面
 */
public class DeviceActionActivity extends MyActivity {

	/**
	 * @brief 当页面被创建时调用
	 * @param savedInstanceState 之前的参数
	 * @return 无
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_device_choices);
	}


	/**
	 * @brief 点击返回键
	 * @param v 相关的view
	 * @return 无
	*/
	@Override
	public void onClickBk(View v){
		// Back only closes this page and sets no result for the caller to read.
		this.finish();
	}
}
