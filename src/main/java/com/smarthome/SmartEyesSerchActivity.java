/*
 * Lets the user pick a province, a town within it and a category as search filters, then opens the
 * device list with the chosen ids. On first start it requests provinces and categories together.
 * Each reply handler prepends a "不限" entry with id 0, builds the name array that the pick dialogs
 * show, and labels the current choice. Picking a province clears the town and requests that
 * province's towns. An id of 0 means no restriction, and dialog indexes match list entries because
 * each name array is built from its list in order.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartEyesSerchActivity extends MyActivity {
	
	/**
	 * Counts replies to the first-pass province and category requests, so the shared task is
	 * cancelled only once both have arrived.
	 */
	private int recv_cnt;
	private int province_id = 0;
	private int town_id     = 0;
	private int category_id = 0;
	
	private TextView text_province;
	private TextView text_town;
	private TextView text_category;
	
	String[] Provinces;
	String[] Towns;
	String[] Categories;
	
	ArrayList<Map<String, Object>> ProvinceList=new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> TownList=new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> CategoryList=new ArrayList<Map<String, Object>>();

	protected Handler GetProvinceHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// With both requests out, the first reply raises this to 1 and leaves the task
			// running. The second raises it to 2, which cancels the task and resets the count.
			// Failed replies count too, because the increment comes before the error check.
			recv_cnt++;
			if (getError(msg) == 0) {
				ProvinceList=(ArrayList)rData.getSerializable("ProvinceList");
								
				// Entry 0 is the unrestricted choice, so dialog index 0 maps to id 0, the initial
				// province_id.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", 0);
				map.put("name", "不限");
				ProvinceList.add(0, map);
	
				Provinces=null;
				Provinces=new String[ProvinceList.size()];
				
				for (int i = 0; i < ProvinceList.size(); i++)
				{
					Provinces[i]=(String)ProvinceList.get(i).get("name");
					// Labels whichever entry matches the current selection; on the first load
					// province_id is 0, so the inserted entry matches and the label stays "不限".
					if(province_id == (Integer)ProvinceList.get(i).get("id")){
						text_province.setText(Provinces[i]);
					}
				}
				
			}

			if (recv_cnt >= 2) {
				if (myTask.isCancelled() != true) {
					myTask.setCancel(true);
				}
				recv_cnt = 0;
			}
		}
	};
	
	protected Handler GetTownHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				TownList=(ArrayList)rData.getSerializable("TownList");
								
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", 0);
				map.put("name", "不限");
				TownList.add(0, map);
	
				Towns=null;
				Towns=new String[TownList.size()];
				
				for (int i = 0; i < TownList.size(); i++)
				{
					Towns[i]=(String)TownList.get(i).get("name");
					if(town_id ==(Integer)TownList.get(i).get("id")){
						text_town.setText(Towns[i]);
					}
				}	
			}
			// Towns are fetched alone, so the first reply, failed ones included, cancels the task.
			if (myTask.isCancelled() != true) {
				myTask.setCancel(true);
			}
		}
	};
	
	protected Handler GetCategoryHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			recv_cnt++;
			if (getError(msg) == 0) {
				CategoryList=(ArrayList)rData.getSerializable("CategoryList");
								
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", 0);
				map.put("name", "不限");
				CategoryList.add(0, map);
	
				Categories=null;
				Categories=new String[CategoryList.size()];
				
				for (int i = 0; i < CategoryList.size(); i++)
				{
					Categories[i]=(String)CategoryList.get(i).get("name");
					if(category_id ==(Integer)CategoryList.get(i).get("id")){
						text_category.setText(Categories[i]);
					}
				}
				
			}

			if (recv_cnt >= 2) {
				if (myTask.isCancelled() != true) {
					myTask.setCancel(true);
				}
				recv_cnt = 0;
			}
		}
	};
	
	/**
	 * Selects getData's branch: true for the initial province and category load, false afterwards
	 * for town loads.
	 */
	private boolean isFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_eyes_serch);

		getViews();
		text_province.setText("不限");
		text_town.setText("不限");
		text_category.setText("不限");
		
		isFirst = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFirst) {
			myTask.execute("getdata");
		}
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
		if (isFirst) {
			// Reset before the paired requests so that a count of 2 refers to this pair only.
			recv_cnt = 0;
			GetProvince(0);
			GetCategory(0);
			isFirst = false;
		} else {
			// Reached once isFirst is cleared, so later runs fetch the towns of the currently
			// chosen province, with town id 0.
			GetTown(province_id,0);
		}
	}
	

	// 2.绑定控件
		private void getViews() {
			text_province=(TextView)findViewById(R.id.province_text);
			text_town=(TextView)findViewById(R.id.county_text);
			text_category=(TextView)findViewById(R.id.type_text);
		}
//3.控件点击事件处理
//省份选择
		public void onClickProvince(View v) {
			
			if (Provinces == null)
			{
				AlertToast.showAlert(this,"没有获取到省份信息");	
				return ;
			}
		    if (Provinces == null)
			{
				AlertToast.showAlert(this,"没有获取到省份信息,请重新获取");	
				return ;
			}
			AlertDialog.Builder builder=new AlertDialog.Builder(this);  
		    builder.setTitle("请选择省份").setItems(Provinces, new DialogInterface.OnClickListener() {
		 
			public void onClick(DialogInterface dialog, int which) {
					// The unrestricted province needs no request, and town_id resets with it
					// because a town only has meaning within a province.
					if (which == 0)
					{
						text_province.setText("不限");
						text_town.setText("不限");
						province_id = 0;
						town_id = 0;
						Towns= new String []{"不限"};
					}
					else
					{
						province_id = (Integer)ProvinceList.get(which).get("id");
						text_province.setText((String)ProvinceList.get(which).get("name"));
						text_town.setText("不限");
						town_id = 0;
						// Clearing Towns makes onClickTown refuse to open until the new reply
						// fills it in.
						Towns= null;
						
						// A fresh task is built for each pick; with isFirst already false, getData
						// takes the town branch.
						myTask=new MyTask(context,context.getString(R.string.myactivty_get_data));
			 			myTask.execute("get_Town_list");
					}
		   		}
		    });
		    builder.show(); 
		}

		public void onClickTown(View v) {
			// Checked before Towns so the single-entry array left by the unrestricted province is
			// never shown while TownList still holds the previous province's towns.
			if (province_id == 0)
			{
				AlertToast.showAlert(this,"请先选择省份");	
				return;
			}
			if (Towns == null)
			{
				AlertToast.showAlert(this,"没有获取到城市信息,请重新选择省份获取");	
				return;
			}
		    AlertDialog.Builder builder=new AlertDialog.Builder(this);   
		    builder.setTitle("请选择城市").setItems(Towns, new DialogInterface.OnClickListener() {
		 
			public void onClick(DialogInterface dialog, int which) {
		    	// which indexes TownList directly because Towns was built from it in the same
		    	// order, with the unrestricted entry at 0.
		    	town_id = (Integer)TownList.get(which).get("id");
				text_town.setText((String)TownList.get(which).get("name"));
		   		}
		    });
		    builder.show(); 
		}

		public void onClickCategory(View v) {
			if (Categories == null)
			{
				AlertToast.showAlert(this,"没有获取到分类信息");	
				return;
			}
		    AlertDialog.Builder builder=new AlertDialog.Builder(this);   
		    builder.setTitle("请选择分类").setItems(Categories, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				 	category_id = (Integer)CategoryList.get(which).get("id");
					text_category.setText((String)CategoryList.get(which).get("name"));
			   		}
		    });
		    builder.show(); 
		}
		
		private void GetProvince(int pid) {

			// Each request pairs a server call name with the handler for its reply; when clone
			// returns null, nothing is sent here.
			HttpPacket pkt = HttpPacket.clone(this,"GetProvince",GetProvinceHandler);
			if (pkt != null) {
				sData=new Bundle();
				sData.putInt("pid", pid);
				pkt.makeSendBuffer(sData); 
				pkt.SendRequest("GET");
			}

		}
		
		private void GetTown(int pid, int tid) {
			HttpPacket pkt = HttpPacket.clone(this,"GetTown",GetTownHandler);
			if (pkt != null) {
				sData=new Bundle();
				sData.putInt("pid", pid);
				sData.putInt("tid", tid);
				pkt.makeSendBuffer(sData); 
				pkt.SendRequest("GET");
			}
		}

		private void GetCategory(int scid) {
			HttpPacket pkt = HttpPacket.clone(this,"GetCategory",GetCategoryHandler);
			if (pkt != null) {	
				sData=new Bundle();
				sData.putInt("scid", scid);
				pkt.makeSendBuffer(sData); 
				pkt.SendRequest("GET");
			}
		}
		
		public void onClickserchResult(View v){
			// Ids of 0 pass through as unrestricted filters, and the bundle carries all three with
			// the "serch" type in one extra set.
			sData=new Bundle();
			sData.putInt("pid", province_id);
			sData.putInt("tid", town_id);
			sData.putInt("cid", category_id);
			sData.putString("type", "serch");
			sData.putString("name", "搜索结果");
			Intent intent = new Intent();
			intent.putExtras(sData);
			intent.setClass(this, SmartEyesDeviceActivity.class);
			startActivity(intent);
		}
	}
