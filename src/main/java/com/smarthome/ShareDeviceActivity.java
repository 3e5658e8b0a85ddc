/*
 * Shows a form for publishing one device to a shared list with a name, description, province, town
 * and category, or for withdrawing it from that list. On start, HTTP requests fetch the province
 * and category lists, and the town list when a province is already set. Their reply handlers fill
 * the picker arrays, set the preset labels and cancel the loading task. The province, town and
 * category dialogs update the chosen ids. Save and cancel send a CmdDevSharedInfo packet with
 * action 1 or 2, and SharedDeviceHandler updates the cached list in gcfg and closes the screen.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareDeviceActivity extends MyActivity{
	/**
	 * Falls back to dispatchServer.serialNumber when the extras carry no "sn". It is the key used
	 * to find this device in the SharedDevice list.
	 */
	private long devSn;
	private String name;
	private String desc;
	private int type;
	private boolean isShared;
	private EditText edt_name;
	private EditText edt_desc;
	private Button btn_cancle;
	private Button btn_save;
	private String[] Provinces;
	private String[] Towns;
	private String[] Categories;
    private TextView text_province;
    private TextView text_town;
    private TextView text_category;
    /**
     * A value of 0 means nothing is chosen, and onClickSave will not send while any of the three
     * ids is still 0.
     */
    private int province_id = 0;
    private int town_id = 0;
    private int category_id = 0;
	/**
	 * Counts replies from the province and category handlers. For example, a province reply makes
	 * it 1 and a category reply makes it 2, which cancels myTask and resets the count to 0.
	 */
	private int recv_cnt;
    private ArrayList<Map<String, Object>> ProvinceList = new ArrayList<Map<String, Object>>();
    private ArrayList<Map<String, Object>> TownList = new ArrayList<Map<String, Object>>();
    private ArrayList<Map<String, Object>> CategoryList = new ArrayList<Map<String, Object>>();
	/**
	 * Separates the first getData call, which loads every list, from later calls, which reload
	 * only the towns.
	 */
	private boolean isFirst = true;
	/**
	 * Holds the cached list taken from gcfg. SharedDeviceHandler changes it in place and stores it
	 * back.
	 */
	private List<DsProtocol.PublicDevice> SharedDevice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_device);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras!=null)
		{
			devSn = extras.getLong("sn",dispatchServer.serialNumber);
			name = extras.getString("name");
			desc = extras.getString("desc");
			type = extras.getInt("devtype");
			isShared = extras.getBoolean("isShared");
			province_id = extras.getInt("province_id",0);
			town_id = extras.getInt("town_id",0);
			category_id = extras.getInt("category_id",0);
		}
		this.getViews();
		edt_name.setText(name);
		edt_name.setSelection(edt_name.getText().length());
		if(desc!=null && desc.length()>0){
			edt_desc.setText(desc);
			edt_desc.setSelection(desc.length());
		}
		// Unchecked cast of whatever gcfg holds under "SharedDevice". It may be null, so the
		// handler checks for null before looping over it.
		SharedDevice = (ArrayList<DsProtocol.PublicDevice>)gcfg.get("SharedDevice");
		isFirst = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts the loading task. The reply handlers below cancel it once their lists arrive.
		this.myTask.execute("getdata");
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void getData() {
		// recv_cnt is reset before the two counted requests go out. Towns are fetched up front
		// only when the extras gave a province, because the town list depends on it.
		if(isFirst)
		{
			recv_cnt = 0;
			this.GetProvince(0);
			this.GetCategory(0);
			if(province_id > 0){
				this.GetTown(province_id, 0);
			}
			isFirst = false;
		}else{
			this.GetTown(province_id, 0);
		}
	}

	public void getViews(){
		edt_name = (EditText)findViewById(R.id.editText_share_device_name);
		edt_desc = (EditText)findViewById(R.id.editText_share_device_desc);
		btn_cancle = (Button)findViewById(R.id.button_share_device_cancle);
		btn_save = (Button)findViewById(R.id.button_share_device_save);
		text_province = (TextView)findViewById(R.id.province_text);
		text_town = (TextView)findViewById(R.id.county_text);
		text_category = (TextView)findViewById(R.id.type_text);
		// The filter is built with the name text as it stands before onCreate fills the field.
		edt_name.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(),edt_name.getText().toString())});
		edt_name.addTextChangedListener(new DeviceNameTextWatcher());
		edt_desc.addTextChangedListener(new TimerTextWatcher());
		// Only a device that is already shared gets the button for withdrawing it.
		if(isShared){
			btn_cancle.setVisibility(View.VISIBLE);
		}
	}
	private Handler SharedDeviceHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			// On error, both buttons become clickable again so the user can retry, since
			// onClickSave and onClickCancle disabled them.
			if (this.getError(msg) != 0) {
				AlertToast.showAlert(ShareDeviceActivity.this, getErrStr(errNo,
						getString(R.string.info_getdataerr)));
				btn_save.setClickable(true);
				btn_cancle.setClickable(true);
			} else {
				int action = rData.getInt("action");
				if(action==1){//共享成功
					// A newly shared device is not added to the cached list. Only an existing
					// entry with the same sn gets the trimmed name and description, and the loop
					// stops at the first match.
					if(isShared){//修改已经共享的设备
						if(SharedDevice != null)
							for(int i=0;i<SharedDevice.size();i++)
							{
								if(SharedDevice.get(i).sn==devSn)
								{
									SharedDevice.get(i).name = edt_name.getText().toString().trim();
									SharedDevice.get(i).desc = edt_desc.getText().toString().trim();
									break;
								}
							}
					}
					gcfg.put("SharedDevice", SharedDevice);
					AlertToast.showAlert(ShareDeviceActivity.this, getString(R.string.shaer_save));
					btn_save.setClickable(true);
					btn_cancle.setClickable(true);
					finish();
				}else if(action==2){//取消共享成功
					// Removes only the first entry whose sn equals devSn.
					if(SharedDevice != null)
						for(int i=0;i<SharedDevice.size();i++)
						{
							if(SharedDevice.get(i).sn==devSn)
							{
								SharedDevice.remove(i);
								break;
							}
						}
					gcfg.put("SharedDevice", SharedDevice);
					AlertToast.showAlert(ShareDeviceActivity.this, getString(R.string.info_cancle_share));
					btn_save.setClickable(true);
					btn_cancle.setClickable(true);
					finish();
				}
			}
		}
	};

	protected Handler GetProvinceHandler = new MyHandler() {

		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			// The count goes up even when the reply is an error, so a failed request still counts
			// toward cancelling the task.
			recv_cnt ++;
			if (this.getError(msg) == 0) 
			{
				ProvinceList = (ArrayList<Map<String, Object>>) rData
						.getSerializable("ProvinceList");
				Provinces = null;
				Provinces = new String[ProvinceList.size()];
				for (int i = 0; i < ProvinceList.size(); i++) {
					Provinces[i] = (String) ProvinceList.get(i).get("name");
					// The ids are unboxed for the comparison. The label is set only for the entry
					// whose id equals the preset province_id, so with 0 and no id of 0 the label
					// stays as laid out.
					if(province_id == (Integer) ProvinceList.get(i).get("id")){
						text_province.setText(Provinces[i]);
					}
				}
			}
			if(recv_cnt>=2)
			{
				if(!myTask.isCancelled())
					myTask.setCancel(true);
				recv_cnt=0;
			}
		}
	};
	protected Handler GetTownHandler = new MyHandler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			// This handler does not touch recv_cnt, and it cancels the task only when the reply
			// succeeds.
			if (this.getError(msg) == 0) 
			{
				TownList = (ArrayList<Map<String, Object>>) rData
						.getSerializable("TownList");
				Towns = null;
				Towns = new String[TownList.size()];
				for (int i = 0; i < TownList.size(); i++) 
				{
					Towns[i] = (String) TownList.get(i).get("name");
					if(town_id == (Integer) TownList.get(i).get("id")){
						text_town.setText(Towns[i]);
					}
				}
				if(!myTask.isCancelled())
					myTask.setCancel(true);
			}
		}
	};
	protected Handler GetCategoryHandler = new MyHandler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			recv_cnt ++;
			if (this.getError(msg) == 0) 
			{
				CategoryList = (ArrayList<Map<String, Object>>) rData
						.getSerializable("CategoryList");
				Categories = null;
				Categories = new String[CategoryList.size()];
				for (int i = 0; i < CategoryList.size(); i++) {
					Categories[i] = (String) CategoryList.get(i).get("name");
					if(category_id == (Integer) CategoryList.get(i).get("id")){
						text_category.setText(Categories[i]);
					}
				}
			}
			if(recv_cnt>=2)
			{
				if(!myTask.isCancelled())
					myTask.setCancel(true);
				recv_cnt=0;
			}
		}
	};

	public void onClickBack(View v) {
		finish();
	}
    public void onClickSave(View v) {
        // The checks run in order. The first one that fails shows its toast, and nothing is sent.
        if (edt_name.getText().toString().trim().length() <= 0) {
            AlertToast.showAlert(ShareDeviceActivity.this, getString(R.string.info_008_timer_no_name));
        }else if(edt_desc.getText().toString().trim().length() <= 0) {
            AlertToast.showAlert(ShareDeviceActivity.this, getString(R.string.info_share_device_desc));
        }else if(province_id == 0){
            AlertToast.showAlert(ShareDeviceActivity.this, "请选择省份");
        }else if(town_id == 0){
            AlertToast.showAlert(ShareDeviceActivity.this, "请选择城市");
        }else if(category_id == 0){
        	AlertToast.showAlert(ShareDeviceActivity.this, "请选择分类");
        }else {
			// This local list hides the field of the same name and holds the single device being
			// sent.
			ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
			DsProtocol.PublicDevice dev = proto.newPublicDevice();
			dev.master_sn = dispatchServer.serialNumber;
			dev.sn = devSn;
			dev.type = type;
			dev.name = edt_name.getText().toString().trim();
			dev.desc = edt_desc.getText().toString().trim();
	        dev.province_id = province_id;
	        dev.town_id = town_id;
	        dev.category_id = category_id;
			SharedDevice.add(dev);
			SharedDevice(1,SharedDevice); //共享、或者更新信息
			// Both buttons stay disabled until SharedDeviceHandler gets a reply.
			btn_save.setClickable(false);
			btn_cancle.setClickable(false);
        }
	}

	public void onClickCancle(View v) {
			// The withdraw request sets no province, town or category, so it is sent even when
			// they are unset.
			ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
			DsProtocol.PublicDevice dev = proto.newPublicDevice();
			dev.master_sn = dispatchServer.serialNumber;
			dev.sn = devSn;
			dev.type = type;
			dev.name = edt_name.getText().toString().trim();
			dev.desc = edt_desc.getText().toString().trim();
			SharedDevice.add(dev);
			SharedDevice(2,SharedDevice); //取消共享
			btn_save.setClickable(false);
			btn_cancle.setClickable(false);
	}
	public void onClickProvince(View v) {
        if(Provinces == null){
        	AlertToast.showAlert(ShareDeviceActivity.this, "没有获取到省份信息");
        }else if (Provinces == null) {
			AlertToast.showAlert(ShareDeviceActivity.this, "没有获取到省份信息,请重新获取");
		} else {
			new AlertDialog.Builder(ShareDeviceActivity.this).setTitle("请选择省份")
					.setItems(Provinces, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking the same province again keeps the current town. A different
							// province clears town_id and Towns, so onClickTown refuses until the
							// new list arrives, and a new MyTask is started to load it.
							if(province_id != (Integer) ProvinceList.get(which).get("id")){
								province_id = (Integer) ProvinceList.get(which).get("id");
								text_province.setText((String) ProvinceList.get(which).get("name"));
								text_town.setText("请选择城市");
								town_id = 0;
								Towns = null;
	                            myTask =new MyTask(context,context.getString(R.string.myactivty_get_data));
	                            myTask.execute("get_Town_list");
							}
						}
					}).show();
		}
	}
	public void onClickTown(View v) {
        if(province_id == 0){
        	AlertToast.showAlert(ShareDeviceActivity.this, "请先选择省份");
        }else if (Towns == null) {
			AlertToast.showAlert(ShareDeviceActivity.this, "没有获取到城市信息,请重新选择省份获取");
		} else {
			new AlertDialog.Builder(ShareDeviceActivity.this).setTitle("请选择城市")
					.setItems(Towns, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The index which is valid for TownList because Towns was built from
							// it in the same order. The category dialog relies on the same
							// pairing.
							town_id = (Integer) TownList.get(which).get("id");
							text_town.setText((String) TownList.get(which).get("name"));
						}
					}).show();
		}
	}
	public void onClickCategory(View v) {
        if(Categories == null){
        	AlertToast.showAlert(ShareDeviceActivity.this, "没有获取到分类信息");
        }else if (Categories == null) {
			AlertToast.showAlert(ShareDeviceActivity.this, "没有获取到分类信息,请重新获取");
		} else {
			new AlertDialog.Builder(ShareDeviceActivity.this).setTitle("请选择分类")
					.setItems(Categories, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							category_id = (Integer) CategoryList.get(which).get("id");
							text_category.setText((String) CategoryList.get(which).get("name"));
						}
					}).show();
		}
	}
	/**
	 * The "SharedDevice" handle is registered once and reused on later sends. If Packet.clone
	 * returns null, nothing is sent. A non-zero result from makeSendBuffer shows a toast instead
	 * of queuing the packet on rsThread.
	 */
	private void SharedDevice(int action,ArrayList<DsProtocol.PublicDevice> SharedDevice){
		if (this.getHandle("SharedDevice") == null)
			this.pushHandle("SharedDevice", this.getHandle());
		Packet pkt = Packet.clone("CmdDevSharedInfo",
				this.getHandle("SharedDevice").intValue(), SharedDeviceHandler);
		if (pkt != null) {
			sData = new Bundle();
			// "devSn" carries this account's own serial number. Each device's sn travels inside
			// the serialized list.
			sData.putLong("devSn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putSerializable("SharedDevice", SharedDevice);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(ShareDeviceActivity.this, getString(R.string.info_getusrerr));
			} else {
				rsThread.add(pkt);
			}
		}
	}
    /**
     * Sends a GET request, and the reply is delivered to GetProvinceHandler. The result of
     * makeSendBuffer is not checked before sending.
     */
    private void GetProvince(int pid) {
        HttpPacket pkt = HttpPacket.clone(this, "GetProvince",
                GetProvinceHandler);
        if (pkt != null) {
            sData = new Bundle();
            sData.putInt("pid", pid);
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
    }
    /**
     * getData always passes 0 for tid. The reply goes to GetTownHandler, which does not update
     * recv_cnt.
     */
    private void GetTown(int pid, int tid) {
        HttpPacket pkt = HttpPacket.clone(this, "GetTown",
                GetTownHandler);
        if (pkt != null) {
            sData = new Bundle();
            sData.putInt("pid", pid);
            sData.putInt("tid", tid);
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
    }
    /**
     * The reply goes to GetCategoryHandler, which counts it toward the two replies needed to
     * cancel the task.
     */
    private void GetCategory(int scid) {
        HttpPacket pkt = HttpPacket.clone(this, "GetCategory",
                GetCategoryHandler);
        if (pkt != null) {
            sData = new Bundle();
            sData.putInt("scid", scid);
            pkt.makeSendBuffer(sData);
            pkt.SendRequest("GET");
        }
    }
}
