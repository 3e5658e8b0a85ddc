/*
 * Shows the app's five main screens as tabs of one TabActivity, each tab hosting its own activity,
 * with a custom bottom bar of five frames that switch tabs and redraw which button looks selected.
 * A Handler put into the shared ObjectMap under "SecurityLog" lets other code update a badge on
 * the security button, and onStart redraws that badge from the "SecurityLogRemind" count. The
 * opening tab comes from an optional "class" extra in the launch intent.
 */
package com.smarthome;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class MyTabHost extends TabActivity {
	private TabHost tabhost;
	private TabWidget tabwidget;
	/**
	 * Clickable frames forming the bottom bar, one per tab.
	 */
	private FrameLayout tab_device, tab_category, tab_scene, tab_security,
			tab_more;
	/**
	 * Icons inside the bar frames; each has a "_sel" and a "_nor" image.
	 */
	private ImageView image_device, image_category, image_scene, image_security,
			image_more;
	private Bundle params;
	/**
	 * Badge over the security button showing the pending security log count, capped at 99.
	 */
	private TextView text_security_remind;

	public Handler SecurityLogHandler;

	/**
	 * Must run after setContentView, since every lookup here reads the inflated layout.
	 */
	private void getViews() {
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabwidget = (TabWidget) findViewById(android.R.id.tabs);
		tab_device = (FrameLayout) findViewById(R.id.FrameLayout_tab_device);
		tab_category = (FrameLayout) findViewById(R.id.FrameLayout_tab_category);
		tab_scene = (FrameLayout) findViewById(R.id.FrameLayout_tab_scene);
		tab_security = (FrameLayout) findViewById(R.id.FrameLayout_tab_safe);
		tab_more = (FrameLayout) findViewById(R.id.FrameLayout_tab_more);
		image_device = (ImageView) findViewById(R.id.ImageView_tab_device);
		image_category = (ImageView) findViewById(R.id.ImageView_tab_category);
		image_scene = (ImageView) findViewById(R.id.ImageView_tab_scene);
		image_security = (ImageView) findViewById(R.id.ImageView_tab_safe);
		image_more = (ImageView) findViewById(R.id.ImageView_tab_more);
		text_security_remind = (TextView) findViewById(R.id.TextView_tab_safe_remind);
		// Listener indices must match the order tabs are added below: 0 device, 1 category, 2
		// scene, 3 security, 4 more.
		tab_device.setOnClickListener(new MyOnClickListener(0));
		tab_category.setOnClickListener(new MyOnClickListener(1));
		tab_scene.setOnClickListener(new MyOnClickListener(2));
		tab_security.setOnClickListener(new MyOnClickListener(3));
		tab_more.setOnClickListener(new MyOnClickListener(4));
		// A TabHost found by id needs setup() before addTab.
		tabhost.setup();
		tabhost.addTab(tabhost
				.newTabSpec("device_tab")
				.setIndicator(getString(R.string.menustyle_name_device))
				.setContent(new Intent(this, DeviceActivity.class)));
		tabhost.addTab(tabhost
				.newTabSpec("category_tab")
				.setIndicator(getString(R.string.menustyle_name_area))
				.setContent(new Intent(this, AreaActivity.class)));
		tabhost.addTab(tabhost
				.newTabSpec("scene_tab")
				.setIndicator(getString(R.string.firstpage_name_sence))
				.setContent(new Intent(this, SceneActivity.class)));
		tabhost.addTab(tabhost
				.newTabSpec("tab_security")
				.setIndicator(getString(R.string.menustyle_name_security))
				.setContent(new Intent(this, SecurityActivity.class)));
		tabhost.addTab(tabhost
				.newTabSpec("more_tab")
				.setIndicator(getString(R.string.menustyle_name_more))
				.setContent(new Intent(this, MoreActivity.class)));

	}

	/**
	 * Selects the tab at a fixed index and repaints the bar so only the clicked frame and its icon
	 * look selected.
	 */
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// The clicked frame gets the selected background; the switch then resets the other
			// four frames and sets every icon, so exactly one button appears active.
			v.setBackgroundResource(R.drawable.tool_bar_btn2);
			tabhost.setCurrentTab(index);
			switch (index) {
			case 0:
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_device_sel);
				image_category
						.setImageResource(R.drawable.tool_icon_category_nor);
				image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
				image_security
						.setImageResource(R.drawable.tool_icon_security_nor);
				image_more.setImageResource(R.drawable.tool_icon_more_nor);
				break;
			case 1:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_device_nor);
				image_category
						.setImageResource(R.drawable.tool_icon_category_sel);
				image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
				image_security
						.setImageResource(R.drawable.tool_icon_security_nor);
				image_more.setImageResource(R.drawable.tool_icon_more_nor);
				break;
			case 2:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_device_nor);
				image_category
						.setImageResource(R.drawable.tool_icon_category_nor);
				image_scene.setImageResource(R.drawable.tool_icon_scene_sel);
				image_security
						.setImageResource(R.drawable.tool_icon_security_nor);
				image_more.setImageResource(R.drawable.tool_icon_more_nor);
				break;
			case 3:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_more.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_device_nor);
				image_category
						.setImageResource(R.drawable.tool_icon_category_nor);
				image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
				image_security
						.setImageResource(R.drawable.tool_icon_security_sel);
				image_more.setImageResource(R.drawable.tool_icon_more_nor);
				break;
			case 4:
				tab_device.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_category.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_scene.setBackgroundResource(R.drawable.tool_bar_btn);
				tab_security.setBackgroundResource(R.drawable.tool_bar_btn);
				image_device.setImageResource(R.drawable.tool_icon_device_nor);
				image_category
						.setImageResource(R.drawable.tool_icon_category_nor);
				image_scene.setImageResource(R.drawable.tool_icon_scene_nor);
				image_security
						.setImageResource(R.drawable.tool_icon_security_nor);
				image_more.setImageResource(R.drawable.tool_icon_more_sel);
				break;
			// Only indices 0 to 4 are ever passed in, so this branch does nothing.
			default:
				break;
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears the fullscreen flag on this window so the status bar is shown.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mytabs);

		getViews();

		// Created on the main thread, so handleMessage runs there and may touch the badge view
		// directly.
		SecurityLogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg1 only decides show or hide; the number itself is read from ObjectMap, so a
				// value must be stored under "SecurityLogRemind" whenever arg1 is positive, or
				// unboxing fails.
				if (msg.arg1 > 0) {
					int count = (Integer) (ObjectMap.getInstance()
							.get("SecurityLogRemind"));
					// Keeps the badge at most two digits: a count of 150 is shown as "99".
					if (count > 99) {
						count = 99;
					}
					text_security_remind.setText("" + count);
					text_security_remind.setVisibility(View.VISIBLE);
				} else {
					text_security_remind.setVisibility(View.INVISIBLE);
				}
			}
		};
		// Other code can fetch this handler under "SecurityLog" to send badge updates.
		ObjectMap.getInstance().put("SecurityLog", SecurityLogHandler);

		Intent intent = this.getIntent();
		params = intent.getExtras();
		String className = null;
		if (params != null) {
			className = params.getString("class");
		}
		// With no extras or no "class" extra, the device tab opens; a class name matching none of
		// the five leaves the bar with no button highlighted.
		if (params == null || className == null) {
			// performClick runs the listener at once, so the tab switch and the bar highlight
			// happen together.
			tab_device.performClick();
		} else if (className.equals(DeviceActivity.class.getName())) {
			tab_device.performClick();
		} else if (className.equals(AreaActivity.class.getName())) {
			tab_category.performClick();
		} else if (className.equals(SceneActivity.class.getName())) {
			tab_scene.performClick();
		} else if (className.equals(SecurityActivity.class.getName())) {
			tab_security.performClick();
		} else if (className.equals(MoreActivity.class.getName())) {
			tab_more.performClick();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so the badge matches the stored count even if
		// no message was sent; unlike the handler, it checks for a missing value first.
		if (ObjectMap.getInstance().get("SecurityLogRemind") != null
				&& (Integer) (ObjectMap.getInstance()
						.get("SecurityLogRemind")) > 0) {
			text_security_remind.setText(""
					+ Math.min(99, (Integer) (ObjectMap.getInstance()
							.get("SecurityLogRemind"))));
			text_security_remind.setVisibility(View.VISIBLE);
		} else {
			text_security_remind.setVisibility(View.INVISIBLE);
		}
	}
}
