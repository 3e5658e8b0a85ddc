/*
 * Lets the user pick a device model for a chosen device class and brand, then hands over to
 * AddDeviceActivity. On start, the background task requests the model list over HTTP. The handler
 * turns the reply into title/code rows in mData, caches the raw JSON in preferences and fills the
 * ListView; a failed request falls back to that cache. Tapping a row, or typing a model in the
 * dialog shown when no models exist, forwards the incoming sn, max, type, brand and area values
 * plus the model choice and CodeList, then closes this screen. The scroll position is tracked so
 * each reload of the list restores it.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectModelActivity extends SlaveListActivity {
	private TextView text_title;
	private Button btn_add;;
	private int type;
	/**
	 * scrollPos is the first visible row and scrollTop its pixel offset; both go to
	 * setSelectionFromTop after each adapter reload.
	 */
	private int scrollPos;
	private int scrollTop;
	private long bind_sn;
	private int max;
	private int class_id;
	private int factory_id;
	private int area_id;
	private String area_name;
	private ListView List;
	private List<Map<String, Object>> mData;
	private ArrayList<Map<String, Object>> model_list;
	private Bundle params;
	private String factory_name;
	/**
	 * Collects the code of every model parsed from the JSON, across all brands, and is forwarded
	 * as "code" in every hand-off bundle.
	 */
	private ArrayList<Integer> CodeList=new ArrayList<Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		Intent intent = this.getIntent();
		params = intent.getExtras();
		if (params != null) {
			// Missing extras fall back to 0, or null for the strings; if the Bundle itself is null
			// every field keeps its default.
			bind_sn = params.getLong("sn", 0);
			max = params.getInt("max", 0);
			type = params.getInt("type");
			class_id = params.getInt("class_id");
			factory_id = params.getInt("factory_id", 0);
			factory_name=params.getString("factory_name");
			area_id=params.getInt("area_id", 0);
			area_name=params.getString("area_name");
		}
		getViews();
	}
	@Override
	public void onStart() {
		super.onStart();
		// -------------开始异步任务
		myTask.execute("get_ir_code");
	}
	@Override
	protected void getData() {
		// Invoked by the background task; the reply is delivered to getIrCodeHandler.
		getIrCode();
	}
	@Override
	protected void doTaskError(int ErrNo) {
		// Fall back to the cached model list when the request failed
		if(ihomePref.contains("modle_"+class_id+"_"+factory_id)){
			formatJson(ihomePref.getString("modle_"+class_id+"_"+factory_id, ""));
			if (mData == null)
				mData = new ArrayList<Map<String, Object>>();
			else
				mData.clear();
			// model_list here is whatever formatJson left from the cached JSON.
			for (int i = 0; i < model_list.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", model_list.get(i).get("name"));
				map.put("code", model_list.get(i).get("code"));
				mData.add(map);
			}
			// An empty list skips straight to the manual-entry dialog.
			if (mData.size()==0) {
				AlertToast.showAlert(context, "抱歉，云端暂时没有该厂商对应型号!");
				onClickSave(null);
			}else {
				List.setAdapter(new MyListAdapter(this));
				List.setSelectionFromTop(scrollPos, scrollTop);

			}
			 if (!myTask.isCancelled())
				 myTask.setCancel(true);
		}else {
			// Without a cache for this class and brand, the user only sees the error toast.
			AlertToast.showAlert(this, getString(R.string.err_dev_unlink));
		}
	}
	/**
	 * Expects a JSON array of objects whose "brand_list" is an array of objects, each with a
	 * "model" array of {name, code}. model_list is recreated for every brand entry, so afterwards
	 * it holds only the last brand's models, while CodeList accumulates codes from all of them. A
	 * null response changes nothing.
	 */
	private void formatJson(String response){
		if (response!=null) {
			if (CodeList==null) {
				CodeList=new ArrayList<Integer>();
			}else {
				CodeList.clear();
			}
			try {
				JSONArray jsonArray=new JSONArray(response);
				for (int i = 0; i < jsonArray.length(); i++) {
					
					String brand_list=jsonArray.getJSONObject(i).getString("brand_list");
					JSONArray jsonArray_brand=new JSONArray(brand_list);
					for (int j = 0; j < jsonArray_brand.length(); j++) {
						String models=jsonArray_brand.getJSONObject(j).getString("model");
						model_list = new ArrayList<Map<String, Object>>();
						JSONArray jsonArray_model=new JSONArray(models);
						for (int k = 0; k < jsonArray_model.length(); k++) {
							Map<String, Object> Modelmap = new HashMap<String, Object>();
							JSONObject json_mode=new  JSONObject(jsonArray_model.getString(k));
							Modelmap.put("name", json_mode.getString("name"));
							Modelmap.put("code", json_mode.getInt("code"));
							model_list.add(Modelmap);
							CodeList.add(json_mode.getInt("code"));
						}
					}
				}
				
			} catch (JSONException e) {
				// On a parse error model_list becomes empty, so callers build no rows; CodeList
				// keeps any codes added before the error.
				model_list = new ArrayList<Map<String,Object>>();
				e.printStackTrace();
			}
			
		}
	}
	private void getIrCode() {
		// If clone returns null no request is sent and the handler is never reached.
		HttpPacket pkt = HttpPacket.clone(this, "GetIrCode",
				getIrCodeHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("class_id", class_id);
			// The brand is sent under the key "brand_id".
			sData.putInt("brand_id", factory_id);
    		pkt.makeSendBuffer(sData);
    		pkt.SendRequest("GET");
    	}
    }
	private Handler getIrCodeHandler   = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// A non-zero error leaves the list untouched here.
			if(getError(msg) == 0) {
				formatJson(rData.getString("json"));
				// The rows come from the response's "ModelList"; formatJson's own model_list is
				// overwritten, so on this path it only contributes CodeList.
				model_list = (ArrayList<Map<String, Object>>)rData.getSerializable("ModelList");
				if (mData == null)
					mData = new ArrayList<Map<String, Object>>();
				else
					mData.clear();
				for (int i = 0; i < model_list.size(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", model_list.get(i).get("name"));
					map.put("code", model_list.get(i).get("code"));
					mData.add(map);
				}
				if (mData.size()==0) {
						AlertToast.showAlert(context, "抱歉，云端暂时没有该厂商对应型号!");
					onClickSave(null);
				}else {
					// Stores the raw JSON so doTaskError can rebuild the list offline.
					ihomePref.edit().putString("modle_"+class_id+"_"+factory_id, rData.getString("json")).commit();
					List.setAdapter(new MyListAdapter(SelectModelActivity.this));
					List.setSelectionFromTop(scrollPos, scrollTop);

				}
				 // Once the list is shown or the dialog opened, the running task is marked
				 // cancelled.
				 if (!myTask.isCancelled())
					 myTask.setCancel(true);
			}
		}
	};

	public void onResume() {
		super.onResume();
	}
	public void onStop() {
		super.onStop();
	}

	private void getViews() {
		text_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		text_title.setText("匹配设备型号");
		
		btn_add=(Button)findViewById(R.id.btn_pagestyle2list_save);
		btn_add.setBackgroundResource(R.drawable.add);
		btn_add.setVisibility(View.VISIBLE);

		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setDivider(null);
		// scrollPos changes only when scrolling stops, while scrollTop is re-read on every state
		// change once data exists, taken from the top edge of the first child.
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (mData != null) {
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			}
		});
	}

	public class Holder {
		ImageView img_device;
		TextView text_deviceName;
		View imgup;
		View device_bar;
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the Holder stored as the view tag, so the lookups by id run
		 * only when a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {

				holder = new Holder();
				convertView = mInflater.inflate(R.layout.liststyle_deviceoperate, null);
				holder.img_device = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName = (TextView) convertView.findViewById(R.id.text_deviceOperate_list_title);
				holder.device_bar = convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.img_device.setVisibility(View.GONE);
			holder.text_deviceName.setText((String) mData.get(position).get("title"));
			// The listener is set on every bind because a recycled row may now show a different
			// position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(final Holder holder, final int position) {
			holder.device_bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("type", type);
					bundle.putString("factory_name", factory_name);
					bundle.putInt("factory_id", factory_id);
					bundle.putLong("sn", bind_sn);
					bundle.putSerializable("code", CodeList);
					bundle.putInt("max", max);
					bundle.putInt("area_id", area_id);
					bundle.putString("area_name", area_name);
					bundle.putString("model_name", (String) mData.get(position).get("title"));
					// A row choice sends both model_name and model_code.
					bundle.putInt("model_code", (Integer) mData.get(position).get("code"));
					intent.setClass(SelectModelActivity.this, AddDeviceActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					// Finishing removes this screen, so going back from AddDeviceActivity skips
					// it.
					finish();
				}
			});
		}

	}
	/**
	 * Opens a manual model-entry dialog; the user may type a name or skip.
	 */
	public void onClickSave(View v)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);
		TextView text = (TextView)layout.findViewById(R.id.text_device_chgnick);
		EditText edt_nickname = (EditText)layout.findViewById(R.id.edt_device_nickname);
		edt_nickname.addTextChangedListener(new Text32Watcher());
		// The filter gets the field's text at creation time, before the user types anything.
		edt_nickname.setFilters(new InputFilter[]{new EditModelTextEnterFilter(getBaseContext(),edt_nickname.getText().toString())});
		text.setText("请输入选择电器型号：");
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(SelectModelActivity.this);
		dbuilder.setView(layout);
		// The dialog cannot be dismissed with back or an outside tap; a button must be chosen.
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type", type);
				bundle.putString("factory_name", factory_name);
				bundle.putInt("factory_id", factory_id);
				bundle.putLong("sn", bind_sn);
				bundle.putSerializable("code", CodeList);
				bundle.putInt("max", max);
				bundle.putInt("area_id", area_id);
				bundle.putString("area_name", area_name);
				// The typed name is trimmed, and no model_code is sent on this path.
				bundle.putString("model_name", edt_nickname.getText().toString().trim());
				intent.setClass(SelectModelActivity.this, AddDeviceActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		    }
		}) ;
		// AlertDialog.Builder keeps one negative button, so this call replaces the cancel button
		// set just above and the dialog shows OK and skip.
		dbuilder.setNegativeButton("跳过", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type", type);
				bundle.putString("factory_name", factory_name);
				bundle.putInt("factory_id", factory_id);
				bundle.putLong("sn", bind_sn);
				bundle.putSerializable("code", CodeList);
				bundle.putInt("max", max);
				// Skipping marks isSkip and sends an empty model_name.
				bundle.putBoolean("isSkip", true);
				bundle.putString("model_name","");
				bundle.putInt("area_id", area_id);
				bundle.putString("area_name", area_name);
				intent.setClass(SelectModelActivity.this, AddDeviceActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} }) ;
		dbuilder.show();
	}
	public void onClickBk(View v) {
		finish();
	}
}
