/*
 * Builds a three-tab screen in which each tab hosts a separate activity, with custom frame layouts
 * acting as the tab buttons. getViews runs after the layout is set. It binds the views, gives each
 * button a click listener carrying its tab index, and adds the tabs in that same index order. A
 * click switches the tab and repaints all three buttons, so only the chosen one shows the pressed
 * background and selected icon.
 */
package com.smarthome;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

//////////////////////////////////////////////////////////////////////////////////
//分页视图
//////////////////////////////////////////////////////////////////////////////////

public class SmartEyesTabHost extends TabActivity {

	private TabHost tabhost;// 选项卡
	private FrameLayout tab_device;// 选项卡－设备
	private FrameLayout tab_category;// 选项卡－分类
	private FrameLayout tab_scene;// 选项卡－场景
	private ImageView image_device;
	private ImageView image_category;
	private ImageView image_scene;
	public Handler SecurityLogHandler;

	private void getViews() {// 绑定控件
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tab_device = (FrameLayout) findViewById(R.id.FrameLayout_tab_device);
		tab_category = (FrameLayout) findViewById(R.id.FrameLayout_tab_category);
		tab_scene = (FrameLayout) findViewById(R.id.FrameLayout_tab_scene);

		image_device = (ImageView) findViewById(R.id.ImageView_tab_device);
		image_category = (ImageView) findViewById(R.id.ImageView_tab_category);
		image_scene = (ImageView) findViewById(R.id.ImageView_tab_scene);

		// Indexes 0, 1 and 2 follow the order of the addTab calls below, which is the order
		// setCurrentTab uses to pick a tab.
		tab_device.setOnClickListener(new MyOnClickListener(0));
		tab_category.setOnClickListener(new MyOnClickListener(1));
		tab_scene.setOnClickListener(new MyOnClickListener(2));

		// setup must come before addTab on a host found by id.
		tabhost.setup();// 初始化选项卡
		// addTab开始
		tabhost.addTab(tabhost
				.newTabSpec("device_tab")
				.setIndicator(
						getString(R.string.menustyle_name_device))
				.setContent(new Intent(this, SmartEyesTypeActivity.class)));
		// addTab category
		tabhost.addTab(tabhost
				.newTabSpec("category_tab")
				.setIndicator(
						getString(R.string.menustyle_name_area))
				.setContent(
						new Intent(this,
								SmartEyesZoneActivity.class)));

		// addTab scene
		tabhost.addTab(tabhost
				.newTabSpec("scene_tab")
				.setIndicator(
						getString(R.string.firstpage_name_sence))
				.setContent(
						new Intent(this,
								SmartEyesDeviceActivity.class)));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing the fullscreen flag keeps the status bar visible.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.smart_eyes);

		// getViews needs the layout from setContentView in place to find its views.
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public class MyOnClickListener implements View.OnClickListener {// 选项卡点击事件监听器

		/**
		 * Tab position this listener switches to, fixed at construction.
		 */
		private int index = 0;// 选项卡状态

		public MyOnClickListener(int i) {// 构造函数
			index = i;
		}

		public void onClick(View v) {

			// 把所有的背景图片都设置为普通，然后把选中的设置为按下图片

			v.setBackgroundResource(R.drawable.tool_bar_btn2);
			tabhost.setCurrentTab(index);

			// Each case also sets all three icons: selected for the chosen tab and normal for the
			// rest.
			switch (index) {

			case 0:
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);

				image_device
						.setImageResource(R.drawable.tool_icon_category_sel);
				image_category.setImageResource(R.drawable.tool_icon_scene_nor);
				image_scene.setImageResource(R.drawable.tool_icon_collect_nor);
				break;
			case 1:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);

				image_device.setImageResource(R.drawable.tool_icon_category_nor);
				image_category
						.setImageResource(R.drawable.tool_icon_scene_sel);
				image_scene.setImageResource(R.drawable.tool_icon_collect_nor);
				break;
			case 2:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);

				image_device.setImageResource(R.drawable.tool_icon_category_nor);
				image_category.setImageResource(R.drawable.tool_icon_scene_nor);
				image_scene.setImageResource(R.drawable.tool_icon_collect_press_nor);
				break;
			}
		}
	}
}
