/*
 * Hosts six function pages in one screen: a cover flow of six images fills one layout, and the
 * page for the selected image runs as an embedded activity whose window goes into a second layout.
 * The launching intent supplies the starting position and four capability flags, which are copied
 * into every embedded page's extras. A LocalActivityManager owns the embedded pages, and each
 * lifecycle callback here is forwarded to it so they follow the hub. The cover flow is built once
 * on creation, the page is rebuilt from the remembered position on each start, and it is swapped
 * whenever the selection changes.
 */
package com.smarthome;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FunctionOperateActivity extends MyActivity {

	/**
	 * Position of the page on show; it starts from the "index" extra and is updated on each
	 * selection, so onStart rebuilds the last page chosen rather than the first one.
	 */
	private int index;
	private Bundle params;
	/**
	 * Four capability flags, read once from the extras with a default of false and passed
	 * unchanged to whichever embedded page is started.
	 */
	private boolean isHaveGnet;
	private boolean isHaveBelter;
	private boolean isSupportRemote;
	private boolean isSupportAlarm;
	private CoverFlow cf;
	private RelativeLayout RelativeLayout_main;
	private RelativeLayout RelativeLayout_imge;
	
	/**
	 * Created in single-activity mode, so the embedded pages are run one at a time under this hub.
	 */
	private LocalActivityManager manager;


	/**
	 * Order must match the switch in InitView: position 0 opens the video page, 3 the health page
	 * and 5 the security page.
	 */
	private Integer[] mImageIds = {
            R.drawable.function_vedio,
            R.drawable.function_education,
            R.drawable.function_plug,
            R.drawable.function_health,
            R.drawable.function_appliance,
            R.drawable.function_safety
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2);
		manager = new LocalActivityManager(this, true);
		// Forwards the saved state so the manager can restore its embedded pages.
		manager.dispatchCreate(savedInstanceState);	
		Intent intent = getIntent();
		params = intent.getExtras();
		// A missing "index" extra reads as 0, which selects the video page.
		index = params.getInt("index");
		isHaveGnet = params.getBoolean("isHaveGnet", false);
		isHaveBelter = params.getBoolean("isHaveBelter", false);
		isSupportRemote = params.getBoolean("isSupportRemote", false);
		isSupportAlarm = params.getBoolean("isSupportAlarm", false);
		getViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		InitView(index);
	}

	@Override
	public void onResume() {
		super.onResume();
		manager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing isFinishing() lets the embedded pages know whether the hub is closing or only
		// pausing.
		manager.dispatchPause(isFinishing());
	}
	
	@Override
	public void onStop() {
		// The embedded page stops first, so the hub is still listed as visible while it does.
		manager.dispatchStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		manager.dispatchDestroy(isFinishing());
	}
	
	private void getViews(){
		RelativeLayout_main = (RelativeLayout)findViewById(R.id.RelativeLayout_pagestyle2_main);
		RelativeLayout_imge = (RelativeLayout)findViewById(R.id.RelativeLayout_pagestyle2_imge);
        cf = new CoverFlow(this);
        
        // Selecting an item in the cover flow swaps in the matching function page
        cf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// InitView reads its argument, not the field, so the field only needs updating
				// afterwards for the next onStart.
				InitView(position);
				index = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}  	
        });
        
        ImageAdapter imageAdapter = new ImageAdapter(this);
        imageAdapter.getImgSource(mImageIds);
        cf.setAdapter(imageAdapter);
        // The initial image matches the page InitView builds from the same index in onStart.
        cf.setSelection(index, true);
        cf.setAnimationDuration(1000);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT,
        		RelativeLayout.LayoutParams.FILL_PARENT);
        // Clearing first keeps exactly one cover flow in this layout.
        RelativeLayout_imge.removeAllViews();
        RelativeLayout_imge.addView(cf, params);
	}
	
	/**
	 * Clears the page area, then builds an intent for the given position and adds the started
	 * activity's window. For example, position 2 starts PlugListActivity under the id
	 * "PlugListActivity". A position outside 0 to 5 matches no case and leaves the area empty.
	 */
	public void InitView(int index){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Removing the old window first stops pages from stacking when the selection changes.
        RelativeLayout_main.removeAllViews();
        Intent intent;
		Bundle bundle;
		View view;
        switch(index){
        case 0:
        	intent = new Intent();
        	bundle = new Bundle();
        	bundle.putBoolean("isHaveGnet", isHaveGnet);
        	bundle.putBoolean("isHaveBelter", isHaveBelter);
        	bundle.putBoolean("isSupportRemote", isSupportRemote);
        	bundle.putBoolean("isSupportAlarm", isSupportAlarm);
            intent.setClass(FunctionOperateActivity.this, VideoListActivity.class);
            // With this flag, starting again under an id the manager already holds replaces the
            // earlier activity instead of reusing it, so each selection gets a fresh page with
            // current extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            // The id string only keys the manager's record and is separate from the class name, so
            // it must stay the same for this case to keep replacing its own page.
            view =  manager.startActivity("VedioListActivity", intent).getDecorView();
            RelativeLayout_main.addView(view, params);
             break;
        case 1:
        	intent = new Intent();
        	bundle = new Bundle();
        	bundle.putBoolean("isHaveGnet", isHaveGnet);
        	bundle.putBoolean("isHaveBelter", isHaveBelter);
        	bundle.putBoolean("isSupportRemote", isSupportRemote);
        	bundle.putBoolean("isSupportAlarm", isSupportAlarm);
            intent.setClass(FunctionOperateActivity.this, EducationListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            view =  manager.startActivity("EducationListActivity", intent).getDecorView();
            RelativeLayout_main.addView(view, params);
             break;
        case 2:
        	intent = new Intent();
        	bundle = new Bundle();
        	bundle.putBoolean("isHaveGnet", isHaveGnet);
        	bundle.putBoolean("isHaveBelter", isHaveBelter);
        	bundle.putBoolean("isSupportRemote", isSupportRemote);
        	bundle.putBoolean("isSupportAlarm", isSupportAlarm);
            intent.setClass(FunctionOperateActivity.this, PlugListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            view =  manager.startActivity("PlugListActivity", intent).getDecorView();
            RelativeLayout_main.addView(view, params);
             break;
        case 3:
        	intent = new Intent();
        	bundle = new Bundle();
        	bundle.putBoolean("isHaveGnet", isHaveGnet);
        	bundle.putBoolean("isHaveBelter", isHaveBelter);
        	bundle.putBoolean("isSupportRemote", isSupportRemote);
        	bundle.putBoolean("isSupportAlarm", isSupportAlarm);
            intent.setClass(FunctionOperateActivity.this, HealthListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            view =  manager.startActivity("HealthListActivity", intent).getDecorView();
            RelativeLayout_main.addView(view, params);
             break;
        case 4:
        	intent = new Intent();
        	bundle = new Bundle();
        	bundle.putBoolean("isHaveGnet", isHaveGnet);
        	bundle.putBoolean("isHaveBelter", isHaveBelter);
        	bundle.putBoolean("isSupportRemote", isSupportRemote);
        	bundle.putBoolean("isSupportAlarm", isSupportAlarm);
            intent.setClass(FunctionOperateActivity.this, ApplianceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            view =  manager.startActivity("ApplianceListActivity", intent).getDecorView();
            RelativeLayout_main.addView(view, params);
             break;
        case 5:
        	intent = new Intent();
        	bundle = new Bundle();
        	bundle.putBoolean("isHaveGnet", isHaveGnet);
        	bundle.putBoolean("isHaveBelter", isHaveBelter);
        	bundle.putBoolean("isSupportRemote", isSupportRemote);
        	bundle.putBoolean("isSupportAlarm", isSupportAlarm);
            intent.setClass(FunctionOperateActivity.this, SecurityListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            view =  manager.startActivity("SecurityListActivity", intent).getDecorView();
            RelativeLayout_main.addView(view, params);
             break;
        }
	}
	
	@Override
	public void onClickBk(View view){
		finish();
	}
	
	public void onClickSave(View view){
		// Only shows a short notice; nothing is stored.
		Toast.makeText(this, "save!", Toast.LENGTH_SHORT).show();
	}

}
