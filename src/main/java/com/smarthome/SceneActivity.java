/*
 * Shows the scenes as a grid of tiles that ends in an add tile, and sends list, run and delete
 * requests through the packet layer. onStart reads the config flags and, when scenes are
 * supported, calls getScenceInfo with action 0. getScenceInfo queues a CmdScenceConfig packet
 * whose reply goes to getScenceHandler, which rebuilds, trims or refetches the list according to
 * the action in the reply. ScenceAdapter draws that list, and its click, long-click and add
 * listeners either open SceneEditActivity or send action 9 and action 2 requests. After the first
 * list reply, Scences and newScences point to one shared list.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol.Scence;
import com.smarthome.proto.Log;

import java.util.ArrayList;

public class SceneActivity extends SlaveListActivity{
	private GridView GridViewScence;
	private Button btn_bk;
	private TextView text_title;
	protected boolean hasAlarm=false;
	boolean support_alarm=false;//是否支持自动布撤防的报警
	/**
	 * Create time of the scene chosen for deletion; it is set before the action 2 request and
	 * matched against the list when the reply arrives, so choosing a second delete before that
	 * reply overwrites it.
	 */
	private int del_create_time;
	/**
	 * Before the first list reply these are two separate empty lists, so the grid shows no tiles,
	 * not even the add tile.
	 */
	private ArrayList<Scence> Scences=new ArrayList<Scence>();
	private ArrayList<Scence> newScences=new ArrayList<Scence>();//最后一个情景模式是添加按钮
	private ScenceAdapter scenceAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		
		getViews();	
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// support_alarm is only ever set to true here; once a start has set it, it stays true for
		// the life of the activity.
		if(gcfg.get("support_alarm")!=null&&gcfg.getString("support_alarm").equals("true"))
			support_alarm=true;
		String isSupportScence=(String)gcfg.get("isSupportScence");
		// The scene list is requested on every start, so coming back from SceneEditActivity
		// reloads it.
		if(isSupportScence!=null&&isSupportScence.equals("true"))
			getScenceInfo(0, 0, 0, null);
		else
			AlertToast.showAlert(context, getString(R.string.learnguide_scence_no));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Called once from onCreate after the layout is set; hides the back button, binds the adapter
	 * to the grid and sets the title.
	 */
	public void getViews(){				
		btn_bk=(Button)findViewById(R.id.button_pagestyle_back);
		btn_bk.setVisibility(View.GONE);
		GridViewScence=(GridView)findViewById(R.id.GridView_pagestyle_list);
		scenceAdapter=new ScenceAdapter(this);
		GridViewScence.setAdapter(scenceAdapter);

		text_title=(TextView)findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_sence));
	}
	
	@Override
	public void onClickBk(View v){
		finish();
	}
		
	 /**
	  * Receives every CmdScenceConfig reply; the action echoed in rData picks the branch: 0
	  * replaces the list, 2 finishes a delete, and 9 (a run) reloads the list with a fresh action
	  * 0 request.
	  */
	 private Handler getScenceHandler = new MyActivity.MyHandler()
	 {
			@Override
			 public void handleMessage(Message msg)
			 {
				if(getError(msg)!=0)
				{
					AlertToast.showAlert(SceneActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				}
				else
				{
					int action=rData.getInt("action",0);
					if(action==0)
					{
						// Clearing first empties the old list, which is also the old Scences,
						// because after the previous reply both fields point to one object.
						if(newScences!=null)newScences.clear();
						Scences=(ArrayList<Scence>) rData.getSerializable("Scences");
						Scence addScence=proto.newScence();
						// Both fields now share one list, so the add entry appended next is also
						// the last item of Scences; code that walks Scences stops at size()-1 for
						// this reason.
						newScences=Scences;
						newScences.add(addScence);
						if(Scences.size()>0)
							scenceAdapter.notifyDataSetChanged();
					}
					else if(action==2)  //删除情景模式的返回信息
					{
						//删除情景模式对应的图片
						String filename= sqlite.remove_scence_img(context, del_create_time,dispatchServer.serialNumber);
						// A null name skips the file delete; otherwise the named file under
						// ihome/scence_imgs is removed.
						if(filename!=null)
						{
							FileHelper filehelper=new FileHelper(context);
							String filePath="ihome/scence_imgs/"+filename;
							filehelper.deleteSDFile(filePath);	
							Log.d("Delete a scence image, file name = " + filename);
						}
						// The bound size()-1 keeps the trailing add entry out of the search, and
						// only the first scene with a matching create time is removed: with [A, B,
						// add] and B matched, the list becomes [A, add].
						for(int k=0;k<Scences.size()-1;k++)
							if(Scences.get(k).create_time==del_create_time){Scences.remove(k);break;}
						scenceAdapter.notifyDataSetChanged();
						//设置界面重绘
					}
					else if(action==9)
					{
						getScenceInfo(0, 0, 0, null);
					}
					// Runs after every successful reply, whatever the action.
					GridViewScence.setScrollingCacheEnabled(true);
				}
			 };
	};
	
	/**
	 * Sends one CmdScenceConfig request: action 0 lists scenes, 2 deletes scene_id, and 9 runs
	 * scene_id with item_num set to its event count.
	 */
	private void getScenceInfo(int action,int scene_id,int item_num,Scence scence)
	{
		// The handle under the key getScenceInfo is registered once and reused by every later
		// request.
		if(getHandle("getScenceInfo")==null)
			pushHandle("getScenceInfo", getHandle());

		Packet pkt=Packet.clone("CmdScenceConfig", getHandle("getScenceInfo"), getScenceHandler, true, 10);
		// When clone returns null the request is dropped without any alert.
		if(pkt!=null)
		{
			// sData is a shared field rebuilt on each call; makeSendBuffer reads it at once,
			// before any later call replaces it.
			sData=new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			sData.putInt("item_num", item_num);
			// A nonzero result means the buffer could not be built; the packet is then not queued
			// and the error text is shown.
			if(pkt.makeSendBuffer(sData)!=0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else {
				rsThread.add(pkt);
			}
		}
	}
	
	//适配器
	private class ScenceAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private Context context;
		public ScenceAdapter(Context context)
		{
			this.context=context;
			mInflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount()
		{
			// Counts the shared list, so the add entry is included: three scenes give four tiles.
			return newScences.size();
		}

		@Override
		public Object getItem(int position)
		{
			return newScences.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
		    // Recycled tiles reuse the ViewHolder stored in their tag instead of looking the views
		    // up again.
		    if (convertView == null ) {
		    	holder = new ViewHolder();
		    	convertView=mInflater.inflate(R.layout.menustyle, null);
		    	holder.img=(ImageView)convertView.findViewById(R.id.imageView_menustyle_img);
		    	holder.img_bk=(ImageView)convertView.findViewById(R.id.imageView_menustyle_bk);
		    	holder.img_last_exe=(ImageView)convertView.findViewById(R.id.imageView_menustyle_status);
		    	holder.title=(TextView)convertView.findViewById(R.id.textView_menustyle_img);
		    	holder.bar=convertView.findViewById(R.id.RelativeLayout_menustyle_img);
			    convertView.setTag(holder);
			} else {
			     holder = (ViewHolder)convertView.getTag();
			}

		    // Only the last position is the add tile; every other position reads Scences, which is
		    // the same list as newScences.
		    if(position!=newScences.size()-1)
			{
		    	// Bit 0x01 of flag decides whether the status image is shown: flag 5 shows it,
		    	// flag 4 hides it.
		    	if((Scences.get(position).flag & 0x01) == 0)
		    		holder.img_last_exe.setVisibility(View.GONE);
		    	else
		    	{
		    		holder.img_last_exe.setImageResource(R.drawable.device_bound_online);
		    		holder.img_last_exe.setVisibility(View.VISIBLE);
		    	}
				holder.img.setVisibility(View.VISIBLE);
				holder.img_bk.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.img.setImageBitmap(ScenceImg(Scences.get(position).image_id, Scences.get(position).create_time));
				holder.title.setText(Scences.get(position).name);
				// Listeners are set again on every bind, so a recycled tile acts for its current
				// position and not the one it was created for.
				addClickListener(holder,position);
			}
			else
			{
				// The add tile hides its images and shows only the add label; a recycled scene
				// tile gets its images back in the other branch.
				holder.img.setVisibility(View.GONE);
				holder.img_bk.setVisibility(View.GONE);
				holder.img_last_exe.setVisibility(View.GONE);
				holder.title.setText(getString(R.string.add));
				addClickAddListener(holder,position);
			}
	        return convertView;
		}
		
		private void addClickListener(final ViewHolder holder,final int position)
		{
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Bit 0x04 of flag decides the click: when it is clear the editor opens, when
					// it is set a dialog asks to run the scene; flag 1 opens the editor, flag 5
					// asks to run.
					if((Scences.get(position).flag & 0x04) == 0 )   //没有使能此情景模式
					{
						// The same image id 3 or 4 check also guards the modify choice in the
						// long-click menu.
						if((!support_alarm && (Scences.get(position).image_id == 3||Scences.get(position).image_id == 4)))  //不支持自动布撤防报警
						{
							AlertToast.showAlert(context, getString(R.string.safelist_not_support));
						}
						else        //支持自动布撤防报警
						{
							AlertToast.showAlert(context, getString(R.string.learnguide_scence_noexe));
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putInt("scence_id", Scences.get(position).scene_id);
							b.putInt("image_id", Scences.get(position).image_id);
							b.putInt("action", 1);
							b.putInt("create_time", Scences.get(position).create_time);
							b.putString("scence_name",Scences.get(position).name);
							i.setClass(SceneActivity.this,SceneEditActivity.class);
							i.putExtras(b);
							startActivity(i);
						}
					}
					else       //已经使能此情景模式  
					{
						//执行此情景模式
						 new AlertDialog.Builder(SceneActivity.this)
						 .setIcon(SceneActivity.this.getResources().getDrawable(
			                        android.R.drawable.ic_dialog_alert))
							.setTitle(new StringBuilder(getString(R.string.learnguide_scence_isexe)).append("“").append(Scences.get(position).name).append("“?").toString()) 
			                .setPositiveButton(getString(R.string.learnguide_scence_exe), new DialogInterface.OnClickListener() 
			                {
			    				public void onClick(DialogInterface dialog, int which) 
			    				{
			    					// Action 9 carries the scene id and its event count; its reply
			    					// makes the handler request the list again.
			    					getScenceInfo(9, Scences.get(position).scene_id,Scences.get(position).ScenceEvents.size(), null);
					    	    }
			    				
			                })
			                .setNegativeButton(getString(R.string.cancel), null)
			                .show();
					}
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v)
				{
					String strs[];
					
					String name=Scences.get(position).name;
					
					strs=new String[]{new StringBuilder(getString(R.string.ac_modify)).append(
										"“").append(name).append("”").toString(), new StringBuilder(getString(R.string.ac_delete)).append(
										"“").append(name).append("”").toString()};

					// Scenes with id 4 or lower get only the modify entry, so which can only be 0
					// for them and the delete branch never runs.
					if(Scences.get(position).scene_id <= 4)  //不可以删除
					{
						strs=new String[]{new StringBuilder(getString(R.string.ac_modify)).append(
								"“").append(name).append("”").toString()};
					}
					else
					{
						strs=new String[]{new StringBuilder(getString(R.string.ac_modify)).append(
															"“").append(name).append("”").toString(), new StringBuilder(getString(R.string.ac_delete)).append(
															"“").append(name).append("”").toString()};
					}
					
					// The dialog title reuses the tile's text, which getView set to the scene
					// name.
					new AlertDialog.Builder(SceneActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
					.setItems(strs,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// which is the index in strs: 0 is modify, 1 is delete.
									if(which==0) {
										if((!support_alarm ) && (Scences.get(position).image_id == 3||Scences.get(position).image_id == 4)) {
											AlertToast.showAlert(context, getString(R.string.safelist_not_support));
										}
										else {
											//修改情景模式
											Intent i = new Intent();
											Bundle b = new Bundle();
											b.putInt("scence_id", Scences.get(position).scene_id);
											b.putInt("image_id", Scences.get(position).image_id);
											b.putInt("action", 1);
											b.putInt("create_time", Scences.get(position).create_time);
											b.putString("scence_name",Scences.get(position).name);
											i.setClass(SceneActivity.this,SceneEditActivity.class);
											i.putExtras(b);
											startActivity(i);
										}
									}
									else if(which==1)
									{
										//删除情景模式
										del_create_time=Scences.get(position).create_time;
										getScenceInfo(2, Scences.get(position).scene_id, 0, null);
										// The tile is dropped when the action 2 reply succeeds, and
										// the grid then redraws.
									}
									dialog.dismiss();
								}
							}).show();
					// Returning true consumes the long press, so the tile's click
					// listener does not run on release.
					return true;
				}
			});
		}
		
		private void addClickAddListener(ViewHolder holder,final int position)
		{
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This count includes the trailing add entry, which is not counted against
					// the limit.
					if(Scences.size()-1>=32)
					{
						// With 32 scenes the list holds 33 entries, 33 - 1 = 32 >= 32, so the
						// limit alert is shown instead of the editor.
						AlertToast.showAlert(context, getString(R.string.scence_max));
					}
					else
					{
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putInt("action", 1);
						// A create_time of 0 with action 1 opens the editor without scene fields,
						// unlike a scene tile, which also passes the id, image and name.
						b.putInt("create_time", 0);
						i.setClass(SceneActivity.this,SceneEditActivity.class);
						i.putExtras(b);
						startActivity(i);
					}
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putInt("action", 1);
					b.putInt("create_time", 0);
					i.setClass(SceneActivity.this,SceneEditActivity.class);
					i.putExtras(b);
					startActivity(i);
					// Returning true consumes the long press, so the click listener does not
					// open the edit screen a second time.
					return true;
				}
			});
		}
	}

	/**
	 * Holds the looked-up views of one tile and is stored as the tile's tag, so recycling skips
	 * findViewById; bar is the area that takes the click and long-click listeners.
	 */
	public final class ViewHolder	{
		ImageView img;
		ImageView img_bk;
		ImageView img_last_exe;
		TextView title;
		View bar;
	}
		
}
