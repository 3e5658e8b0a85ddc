/*
 * Lets the user edit a home-automation scene: a name, an icon and a list of events, each a
 * switch-device action (obj_type 1) or a list of remote key codes (obj_type 2). The events live in
 * ScenceEvents, which TaskAdapter renders and which onResume, the row listeners and the server
 * reply handler all change. Rows open chooser activities, and their results arrive in
 * onActivityResult, which stores them in fields that the following onResume folds into
 * ScenceEvents. Saving sends the list with CmdScenceConfig action 1; getScenceHandler then writes
 * the icon bytes under PATH_IMG_SCENCE, records the file name in sqlite and finishes. Loading uses
 * action 3 with the same packet and handler.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Scene ids 3 and 4 are handled specially throughout: the file's comments name them one-key arm
 * and one-key disarm. They cannot be renamed or given a new icon, and their rows show checkboxes
 * instead of arrows.
 */
public class SceneEditActivity extends SlaveListActivity {
	/**
	 * Overwritten by getView whenever a RemoteList entry with dev_type 134 matches a row. It is
	 * read by the scene 3 and 4 row texts and by the checkbox listener.
	 */
	private int alarm_flag = 0;		//如果不为0， 表示有报警状态， 1：表示正在报警， 2：表示正常
	/**
	 * deviceType, AC_position and AC_action are filled from a chooser result in onActivityResult
	 * and consumed by the next onResume. AC_action 2 means the row at AC_position is edited; any
	 * other value appends a new row.
	 */
	private int scence_id, image_id, AC_position, AC_action, deviceType, local_id,
			event_num, time_stamp_id, create_time, sur_local_id;	//create_time用于构建文件名
	/**
	 * ij_sn is the serial of the switch device chosen in a result with deviceType 1. It defaults
	 * to the dispatch server's serial when the result bundle lacks it.
	 */
	private long masterSn, ij_sn;
	private ImageView image_icon;
	private Bundle params;
	private TextView text_title, text_name, text_event_desp;
	/**
	 * ij_name and ij_key_name describe a chosen switch event, and name describes a chosen remote
	 * event. scence_name holds the trimmed name from the rename dialog.
	 */
	private String name, ij_name, ij_key_name, scence_name;
	/**
	 * Filled from a deviceType 2 result. onResume stores these arrays as the event's key ids and
	 * names, and takes key_num from key_id_array.length.
	 */
	private String[] key_id_name;
	private int[] key_id_array;
	private Button btn_save;
	private TaskAdapter taskAdapter;
	private int ij_moduleid, ij_flag;
	private boolean ij_action;
	/**
	 * getView assigns each row it binds, so after a layout pass this holds the last bound row.
	 * onResume reads its obj_type as the starting type of an appended event.
	 */
	private DsProtocol.ScenceEvent item_event;
	private Map<Integer, Integer> States;

	/**
	 * isKeyPage comes from a chooser result. Once it is true, onResume no longer reloads the scene
	 * from the server or seeds a placeholder.
	 */
	private boolean isKeyPage = false, hasSD;
	private AlertDialog dialog;
	private ListView list_task;

	/**
	 * Backing list of TaskAdapter. getCount and getView read the field on every call, so assigning
	 * a new list in the reply handler is picked up by the next notifyDataSetChanged.
	 */
	private ArrayList<DsProtocol.ScenceEvent> ScenceEvents = new ArrayList<DsProtocol.ScenceEvent>();
	/**
	 * After a non-empty action 3 reply, ScenceEvents refers to this same list object.
	 */
	private ArrayList<DsProtocol.ScenceEvent> receiveEvents = new ArrayList<DsProtocol.ScenceEvent>();
	private ArrayList<DsProtocol.RemoteKeyAttri> ChoosedKeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	protected ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
	protected ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttriList = new ArrayList<DsProtocol.RemoteKeyAttri>();

	// 照相机拍照得到的图片
	private File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
	/**
	 * Output file for the gallery crop. It gets a new name, with millisecond time, on each
	 * onClickSetIcon call, and the dialog's listener reads the field at click time.
	 */
	private File sdcardTempFile;
	/**
	 * Width and height in pixels requested from both crop intents, with aspect 1:1, so icons come
	 * back 170 by 170.
	 */
	private int crop = 170;
	// 手机相册选择图片
	public static final int PHOTO_ZOOM = 100;
	private static final int PHOTO_REQUEST_CUT = 3;
	// 相机拍照
	public static final int TAKE_PHOTO = 101;
	// 返回剪切的图片
	public static final int PHOTO_RESULT = 102;

	/**
	 * Icon bytes to be written after a successful save. The picker results set them as JPEG;
	 * onClickSave falls back to a PNG of the shown icon.
	 */
	private byte[] photodata;
	/**
	 * Directory relative to the FileHelper storage root. Saved icons are named formatSn(serial) +
	 * "_" + create_time + ".jpg" inside it.
	 */
	public static final String PATH_IMG_SCENCE = "ihome/scence_imgs/";
	private FileHelper fileHelper;
	/**
	 * Saved by the scroll listener and passed to setSelectionFromTop after each refresh, so the
	 * list does not jump back to the top.
	 */
	private int scrollPos, scrollTop;
	/**
	 * isNoEvent is true while ScenceEvents holds only a placeholder from proto.newScenceEvent().
	 * getView then shows just the add bar, and onClickSave sends item_num 0. isBack is set for a
	 * result code of 0 and stops onResume from reloading or adding.
	 */
	private boolean isNoEvent = true, isBack = false,
			isAlarmType = false, hasDelay = false;
	/**
	 * Cleared when a save starts so repeated taps send nothing. It is set again for an empty name
	 * or an error reply; a successful reply finishes the activity.
	 */
	private boolean allowSave = true;
	private String fName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_sence);
		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			create_time = params.getInt("create_time", 0);

			if (!isKeyPage) {
				scence_id = params.getInt("scence_id", 0);
				image_id = params.getInt("image_id", 0);
				scence_name = params.getString("scence_name");
			}
		}
		// Runs after the extras are read because it uses scence_name, image_id and create_time to
		// fill the title and icon.
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		devList = (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList");
		RemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
	}

	@Override
	public void onResume() {
		super.onResume();
		// When isOutApp is set, the pending result is applied as an edit (AC_action 2) and the
		// flag is cleared.
		if (isOutApp) {
			AC_action = 2;
			isOutApp = false;
		}
		if (!isKeyPage && !isBack) {
			if (scence_id != 0) {
				getScenceInfo(3, scence_id, 0, image_id, scence_name, null);
			} else {
				if (ScenceEvents != null)
					ScenceEvents.clear();
				ScenceEvents.add(proto.newScenceEvent());
				taskAdapter.notifyDataSetChanged();
				list_task.setDivider(null);
				list_task.setSelectionFromTop(scrollPos, scrollTop);
			}
		} else if (ScenceEvents != null) {
			if (deviceType != 0) {
				// When the first row has obj_type 100, the whole list is cleared before the chosen
				// event is written in.
				if (ScenceEvents.get(0).obj_type == 100)
					ScenceEvents.clear();
				if (!isBack) {
					if (AC_action == 2) {
						// getView leaves the last bound row in item_event, so it is set to the
						// tapped row first and the row keeps its own event_id and obj_type.
						item_event = ScenceEvents.get(AC_position);
						ScenceEvents.get(AC_position).event_id = item_event.event_id;
						ScenceEvents.get(AC_position).obj_type = item_event.obj_type;
						// deviceType 1 fills the switch-device part and forces obj_type 1.
						// deviceType 2 fills the remote-code part, forces obj_type 2 and sets
						// key_num from the key array's length.
						if (deviceType == 1) {
							ScenceEvents.get(AC_position).name = ij_name;
							ScenceEvents.get(AC_position).obj_type = 1;
							ScenceEvents.get(AC_position).scenceSwitchDevice.key_name = ij_key_name;
							ScenceEvents.get(AC_position).scenceSwitchDevice.device_sn = ij_sn;
							ScenceEvents.get(AC_position).scenceSwitchDevice.mode_id = ij_moduleid;
							ScenceEvents.get(AC_position).scenceSwitchDevice.flag = ij_flag;
							ScenceEvents.get(AC_position).scenceSwitchDevice.action = ij_action;
						} else if (deviceType == 2) {
							ScenceEvents.get(AC_position).name = name;
							ScenceEvents.get(AC_position).obj_type = 2;
							ScenceEvents.get(AC_position).scenceCodeDevice.local_id = local_id;
							ScenceEvents.get(AC_position).scenceCodeDevice.key_num = key_id_array.length;
							ScenceEvents.get(AC_position).scenceCodeDevice.array_key_id = key_id_array;
							ScenceEvents.get(AC_position).scenceCodeDevice.array_key_name = key_id_name;
						}
					} else {
						// A new event gets event_id 0, and the chosen deviceType decides its
						// obj_type. For example, deviceType 2 with key_id_array {5, 6} gives
						// obj_type 2 and key_num 2.
						DsProtocol.ScenceEvent scenceEvent = proto.newScenceEvent();
						scenceEvent.event_id = 0;
						scenceEvent.obj_type = item_event.obj_type;
						if (deviceType == 1) {
							scenceEvent.name = ij_name;
							scenceEvent.obj_type = 1;
							scenceEvent.scenceSwitchDevice.key_name = ij_key_name;
							scenceEvent.scenceSwitchDevice.device_sn = ij_sn;
							scenceEvent.scenceSwitchDevice.mode_id = ij_moduleid;
							scenceEvent.scenceSwitchDevice.flag = ij_flag;
							scenceEvent.scenceSwitchDevice.action = ij_action;
						} else if (deviceType == 2) {
							scenceEvent.name = name;
							scenceEvent.obj_type = 2;
							scenceEvent.scenceCodeDevice.local_id = local_id;
							scenceEvent.scenceCodeDevice.key_num = key_id_array.length;
							scenceEvent.scenceCodeDevice.array_key_id = key_id_array;
							scenceEvent.scenceCodeDevice.array_key_name = key_id_name;
						}
						ScenceEvents.add(scenceEvent);
					}
					// With a real event present, getView switches from the add-only layout to
					// showing event bars.
					isNoEvent = false;
				}
			}
		}
		taskAdapter.notifyDataSetChanged();
		list_task.setDivider(null);
		list_task.setSelectionFromTop(scrollPos, scrollTop);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The adapter is created before the ListView is found so it can be attached at once. Scene ids
	 * 3 and 4 get their fixed description text here.
	 */
	public void getViews() {
		taskAdapter = new TaskAdapter(this);
		text_title = (TextView) findViewById(R.id.text_pagesence_title);
		text_name = (TextView) findViewById(R.id.txt_sence_name);
		btn_save = (Button) findViewById(R.id.button_pagesence_save);
		if (scence_name != "" && scence_name != null) {
			text_name.setText(scence_name);
			text_title.setText(scence_name);
		}
		image_icon = (ImageView) findViewById(R.id.img_sence);
		// The icon is chosen from image_id and create_time through ScenceImg.
		image_icon.setImageBitmap(ScenceImg(image_id, create_time));
		text_event_desp = (TextView) findViewById(R.id.txt_list);

		if (scence_id == 3)
			text_event_desp.setText(getString(R.string.scenceedit_safe_on));
		else if (scence_id == 4)
			text_event_desp.setText(getString(R.string.scenceedit_safe_off));

		list_task = (ListView) findViewById(R.id.list_sence_task);
		list_task.setAdapter(taskAdapter);

		// The first visible position is saved only when scrolling stops, while the top offset of
		// the first child is taken on every state change. The two values are later used together
		// to restore the scroll.
		list_task.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					scrollPos = list_task.getFirstVisiblePosition();
				if (ScenceEvents != null) {
					View v = list_task.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Builds a CmdScenceConfig packet whose reply goes to getScenceHandler. The callers use action
	 * 3 to load a scene and action 1 to save it. The handle is stored under "getScenceInfo" once
	 * and reused. When makeSendBuffer returns nonzero, an error toast is shown and nothing is
	 * queued; otherwise the packet is added to rsThread.
	 */
	private void getScenceInfo(int action, int scene_id, int item_num, int image_id, String scence_name,
			ArrayList<DsProtocol.ScenceEvent> ScenceEvents) {
		if (getHandle("getScenceInfo") == null) {
			pushHandle("getScenceInfo", getHandle());
		}
		Packet pkt = Packet.clone("CmdScenceConfig", getHandle("getScenceInfo"), getScenceHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			sData.putInt("item_num", item_num);
			sData.putInt("image_id", image_id);
			// The first request stamps create_time with whole seconds, for example 1,234,567 ms
			// gives 1,234. Keeping it in the field means later saves reuse the same value, which
			// names the icon file.
			if (create_time == 0) {
				create_time = (int) (System.currentTimeMillis() / 1000);
			}
			sData.putInt("create_time", create_time);		//作为本地的文件名
			sData.putString("scence_name", scence_name);
			sData.putSerializable("ScenceEvents", ScenceEvents);
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}

	/**
	 * An error reply makes Save usable again. Action 3 replaces the event list, using a
	 * placeholder when the reply is empty. Action 1 replaces the stored icon file and finishes the
	 * activity.
	 */
	private Handler getScenceHandler = new MyHandler() { // getScenceInfo的返回处理
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				btn_save.setClickable(true);
				allowSave = true;
				AlertToast.showAlert(SceneEditActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				int ac_action = rData.getInt("action");
				if (ac_action == 3) {
					if (!isKeyPage) {
						if (ScenceEvents != null)
							ScenceEvents.clear();
						// An empty reply leaves a single placeholder row with isNoEvent true. A
						// non-empty reply becomes the list itself instead of being copied into it.
						receiveEvents = (ArrayList<DsProtocol.ScenceEvent>) rData.getSerializable("scenceEvents");
						if (receiveEvents.size() == 0) {
							ScenceEvents.add(proto.newScenceEvent());
							isNoEvent = true;
						} else {
							ScenceEvents = receiveEvents;
							isNoEvent = false;
						}
						taskAdapter.notifyDataSetChanged();
						list_task.setDivider(null);
						list_task.setSelectionFromTop(scrollPos, scrollTop);
					}
				} else if (ac_action == 1) {
					btn_save.setClickable(true);
					//在网络通信成功的情况下：接下来操作图片，其中create_time作为唯一值，表示自己
					int create_time = rData.getInt("create_time");
					// Looks up the file name stored for this serial and create_time and deletes
					// that file before writing the new one, so only the latest icon file is kept.
					String filename = sqlite.get_scence_img(context, dispatchServer.serialNumber, create_time);
					String path = PATH_IMG_SCENCE;
					FileHelper filehelper = new FileHelper(context);

					fileHelper = new FileHelper(context);
					if (filename != null)
						filehelper.deleteSDFile(path + filename);
					if (photodata != null) {
						// For a create_time of 1234, the name becomes the formatted serial
						// followed by "_1234.jpg", and the same name is recorded in sqlite.
						fName = DsProtocol.getInstance().formatSn(dispatchServer.serialNumber)
								+ "_" + create_time + ".jpg";
						path += fName;
						try {
							fileHelper.createSDFile(path);
						} catch (IOException e) {
							e.printStackTrace();
						}
						writeToFile(photodata, path);
						sqlite.set_scence_img(context, dispatchServer.serialNumber, create_time, fName);
					}
					// Finishes after any successful save reply, whether or not the icon file could
					// be written.
					finish();

				}
			}
		}
	};

	@Override
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Needs a non-empty name. If no new icon was picked, the icon view's drawing cache is
	 * compressed to PNG so that photodata is never null when the request goes out.
	 */
	public void onClickSave(View v) {
		if (allowSave) {
			allowSave = false;
			if (text_name.getText().toString().equals("")) {
				btn_save.setClickable(true);
				allowSave = true;
				AlertToast.showAlert(context, getString(R.string.scenceedit_info_name));
			} else {
				// 将图片转化成为字节类型
				if (photodata == null) {
					image_icon.setDrawingCacheEnabled(true);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					image_icon.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, baos);
					photodata = baos.toByteArray();
				}
				// With only the placeholder, item_num is sent as 0 while the placeholder list is
				// still passed along.
				if (isNoEvent) {
					getScenceInfo(1, scence_id, 0, image_id, text_name.getText().toString(), ScenceEvents);
				} else {
					// In scene 3 a checked box sets key id 0 and an unchecked one sets 1; in scene
					// 4 checked sets 1 and unchecked sets 0. Dropping rows with 1 (scene 3) or 0
					// (scene 4) therefore keeps only the checked rows. remove(i--) keeps the index
					// on the element that moved up, so first keys [0,1,1,0] in scene 3 become
					// [0,0].
					if (scence_id == 3) { // 一键布防布防时，布防取消掉
						for (int i = 0; i < ScenceEvents.size(); i++) {
							if (ScenceEvents.get(i).scenceCodeDevice.array_key_id[0] == 1)
								ScenceEvents.remove(i--);
						}
					} else if (scence_id == 4) { // 一键撤防时，撤防取消掉
						for (int i = 0; i < ScenceEvents.size(); i++) {
							if (ScenceEvents.get(i).scenceCodeDevice.array_key_id[0] == 0)
								ScenceEvents.remove(i--);
						}
					}
					// item_num is counted after the filtering, so it matches the list that is
					// sent.
					getScenceInfo(1, scence_id, ScenceEvents.size(), image_id, text_name.getText().toString(), ScenceEvents);
				}


			}
		}
	}

	// 修改名称
	public void onCLickSetName(View v) {
		if (scence_id == 3)
			AlertToast.showAlert(context, getString(R.string.scenceedit_cannot_name_on));
		else if (scence_id == 4)
			AlertToast.showAlert(context, getString(R.string.scenceedit_cannot_name_off));
		else {
			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = factory.inflate(R.layout.changenick, null);
			TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
			final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
			text.setText(getString(R.string.scenceedit_info_name));
			edt_nickname.setHint(getString(R.string.scenceedit_info_name));
			edt_nickname.setText(scence_name);
			edt_nickname.setSelection(edt_nickname.getText().length());
			edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString()) });
			edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
			edt_nickname.setSingleLine();

			AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
			dbuilder.setView(layout);
			dbuilder.setCancelable(false);
			dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					text_name.setText(edt_nickname.getText().toString());
					scence_name = edt_nickname.getText().toString().trim();
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dbuilder.show();
		}
	}

	// 修改图标
	public void onClickSetIcon(View v) {
		if (scence_id == 3)
			AlertToast.showAlert(context, "一键布防不支持修改图标！");
		else if (scence_id == 4)
			AlertToast.showAlert(context, "一键撤防不支持修改图标！");
		else {
			hasSD = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			if (!hasSD) {
				AlertToast.showAlert(SceneEditActivity.this, getString(R.string.SD_no));
			} else {
				fileHelper = new FileHelper(SceneEditActivity.this);
				String path = PATH_IMG_SCENCE;
				fileHelper.createSDDir(path);
				sdcardTempFile = new File(fileHelper.getSDPATH() + "/" + path, DsProtocol.getInstance().formatSn(dispatchServer.serialNumber) + "_" + System.currentTimeMillis() + ".jpg");

				if (dialog == null) {
					dialog = new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.scenceedit_img_camera), getString(R.string.scenceedit_img_imgs) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Item 0 is the camera; any other item is the gallery picker.
									// Both start activities whose results are handled in
									// onActivityResult.
									if (which == 0) {
										try {
											Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
											startActivityForResult(cameraintent, TAKE_PHOTO);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										try {// 用相片的数据
											Intent intent = new Intent(Intent.ACTION_PICK);
											intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");

											intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));// 指定输出路径和文件名
											intent.putExtra("crop", "true");// 在intent中放置宽高,则直接进入图片剪切界面 aspectX aspectY 是宽高的比例
											intent.putExtra("aspectX", 1);
											intent.putExtra("aspectY", 1);
											intent.putExtra("outputX", crop);// 设置图片大小
											intent.putExtra("outputY", crop);
											startActivityForResult(intent, PHOTO_ZOOM);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}).create();
				}
				if (!dialog.isShowing())
					dialog.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PHOTO_ZOOM) {// 手机相册选择图片
			// decodeFile returns null when the crop produced no file, and the old icon then stays.
			// photodata is set from the new icon, so saving writes the icon shown.
			Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
			if (bmp != null) {
				image_icon.setImageBitmap(bmp);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				photodata = baos.toByteArray();
			}
		} else if (requestCode == TAKE_PHOTO) { // 相机拍照
			// Only a confirmed capture goes on to cropping; a cancelled capture stops here.
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(tempFile));
		} else if (requestCode == PHOTO_RESULT && data != null) {
			sentPicToNext(data);
		}
		if (resultCode == 0) {
			isBack = true;
		} else if (resultCode == 1) {
			// Copies the chosen event into fields that onResume, running next, applies to
			// ScenceEvents.
			Bundle bundle = data.getExtras();
			isKeyPage = bundle.getBoolean("isKeyPage", false);
			deviceType = bundle.getInt("deviceType", 0);
			AC_position = bundle.getInt("AC_position", 0);
			AC_action = bundle.getInt("AC_action", 0);

			if (deviceType == 1) {
				ij_sn = bundle.getLong("ij_sn", dispatchServer.serialNumber);
				ij_name = bundle.getString("ij_name");
				ij_key_name = bundle.getString("key_name");
				ij_moduleid = bundle.getInt("ij_moduleid", 0);
				ij_flag = bundle.getInt("ij_flag", 0);
				ij_action = bundle.getBoolean("ij_action", false);
			} else if (deviceType == 2) {
				masterSn = bundle.getLong("masterSn", dispatchServer.serialNumber);
				name = bundle.getString("name");
				local_id = bundle.getInt("local_id");
				int key_id_num = bundle.getInt("key_id_num", 0);
				key_id_array = new int[key_id_num];
				key_id_name = new String[key_id_num];
				key_id_array = bundle.getIntArray("key_id_array");
				key_id_name = bundle.getStringArray("key_id_name");
			}
			// Cleared so that the following onResume applies the choice.
			isBack = false;
		}
	}

	/**
	 * Asks the system crop screen for a 170 by 170 square of the given image. Because return-data
	 * is true, the bitmap comes back in the "data" extra, which sentPicToNext reads under
	 * PHOTO_RESULT.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");		//设置数据类型
		intent.putExtra("crop", "true");// 在intent中放置宽高
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", crop);// 设置图片大小
		intent.putExtra("outputY", crop);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, PHOTO_RESULT);
	}

	/**
	 * Shows the returned bitmap and compresses it to JPEG at quality 100 into photodata, which the
	 * next successful save writes to storage.
	 */
	private void sentPicToNext(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			if (photo != null)
				image_icon.setImageBitmap(photo);
			// 将bitmap转成byte
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				photodata = baos.toByteArray();
			} catch (Exception e) {
				e.getStackTrace();
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes only when FileHelper reports storage; otherwise nothing is written and no error is
	 * raised. The stream is closed in finally even when write fails, and an IOException is only
	 * logged.
	 */
	private void writeToFile(byte[] jpgdata, String fname) {
		try {

			if (fileHelper.hasSD()) {
				File file = fileHelper.createSDFile(fname);
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					outStream.write(jpgdata);
					outStream.flush();
				} finally {
					outStream.close();
				}
			}
		} catch (IOException ex) {
			Log.v(ex.getMessage());
		}
	}

	// 使用系统当前日期加以调整作为照片的名称
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Adapter over the outer ScenceEvents. getView also starts key-list downloads and fills each
	 * event's key names as it renders.
	 */
	public class TaskAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public TaskAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (ScenceEvents != null) ? ScenceEvents.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return ScenceEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_sence_task, null);
				// 中间态的图边与文字
				holder.img = (ImageView) convertView.findViewById(R.id.list_sence_task_title_img);
				holder.title = (TextView) convertView.findViewById(R.id.list_sence_task_title);
				holder.desp = (TextView) convertView.findViewById(R.id.list_sence_task_desp);
				// 事件所在的栏
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_sence_task);
				// 后面的加号
				holder.bar_add = convertView.findViewById(R.id.RelativeLayout_sence_task);
				// 后面加号的线
				holder.line = (ImageView) convertView.findViewById(R.id.imageView2);

				holder.arrow = (ImageView) convertView.findViewById(R.id.list_sence_task_right_arrow);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.list_sence_task_right_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 最后一个要有不同的显示页
			if (isNoEvent) {
				holder.bar.setVisibility(View.GONE);
				holder.bar_add.setVisibility(View.VISIBLE);
			} else {
				if (position == ScenceEvents.size() - 1) {
					holder.bar.setVisibility(View.VISIBLE);
					holder.bar_add.setVisibility(View.VISIBLE);
				} else {
					holder.bar.setVisibility(View.VISIBLE);
					holder.line.setVisibility(View.VISIBLE);
					holder.bar_add.setVisibility(View.GONE);
				}
			}
			// img_ret stays 0 unless a device or remote lookup matches. dev_type and factory_id
			// are set only for non-alarm remotes and select the numeric key renames below.
			int img_ret = 0, dev_type = 0, factory_id = 0;
			String action = "";
			String event_desp = "";

			// onResume takes the first obj_type of an appended event from this.
			item_event = ScenceEvents.get(position);

			// The icon comes from the devList entry with the same serial, and the last match wins.
			// The 0x04 flag replaces the text from the 0x01 flag instead of adding to it. For
			// example, flag 5 with mode 130 and action true gives the motion text followed
			// directly by the on text.
			if (ScenceEvents.get(position).obj_type == 1) {
				for (int i = 0; devList != null && i < devList.size(); i++) {
					if (ScenceEvents.get(position).scenceSwitchDevice.device_sn == devList.get(i).sn) {
						img_ret = getDeviceImg(devList.get(i).sub_type);
					}
				}
				if (ScenceEvents.get(position).scenceSwitchDevice.mode_id >= 121 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <= 140) { // 小夜灯
					if ((ScenceEvents.get(position).scenceSwitchDevice.flag & 0x01) != 0) {
						action = getString(R.string.scenceedit_ij_rec);
						event_desp += action;
					}
					if ((ScenceEvents.get(position).scenceSwitchDevice.flag & 0x04) != 0) {
						action = getString(R.string.scenceedit_ij_motion);
						event_desp = action;
					}
				} else if (ScenceEvents.get(position).scenceSwitchDevice.mode_id >= 11 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <= 50) { // 插座
					action = getString(R.string.scenceedit_plug);
					event_desp += action;
				}
				if (ScenceEvents.get(position).scenceSwitchDevice.action) {
					if (ScenceEvents.get(position).scenceSwitchDevice.mode_id >= 11 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <= 50) { // 插座
						action = getString(R.string.scenceedit_plug_on);
						event_desp += action;
					} else {
						action = getString(R.string.scenceedit_on);
						event_desp += action;
					}
				} else {
					if (ScenceEvents.get(position).scenceSwitchDevice.mode_id >= 11 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <= 50) {
						action = getString(R.string.scenceedit_plug_off);
						event_desp += action;
					} else {
						action = getString(R.string.scenceedit_off);
						event_desp += action;
					}
				}
				isAlarmType = false;
			} else if (ScenceEvents.get(position).obj_type == 2) {
				if (RemoteList == null)
					RemoteConfig(0, proto.newRemoteAttri());
				else {
					for (int i = 0; i < RemoteList.size(); i++) {
						if (ScenceEvents.get(position).scenceCodeDevice.local_id == RemoteList.get(i).local_id) {
							// A match of type 134 updates alarm_flag and uses the security icon;
							// other types keep dev_type and factory_id for key renaming.
							if (RemoteList.get(i).dev_type == 134) {	//防盗报警设备
								alarm_flag = RemoteList.get(i).alarm_flag;
								img_ret = getRemoteDeviceSecurityImg(RemoteList.get(i).factory_id); // 防盗报警/撤防
								isAlarmType = true;
							} else {
								dev_type = RemoteList.get(i).dev_type;
								factory_id = RemoteList.get(i).factory_id;
								img_ret = getRemoteDeviceImg(RemoteList.get(i).dev_type, RemoteList.get(i).factory_id);
								isAlarmType = false;	//其他类型的设备，都是不是防盗报
							}
						}
					}
				}
				// Each key id 1 adds the alarm-off text and each 0 adds the alarm-on text, every
				// piece after a space.
				if (isAlarmType) { // 防盗类型的场景事件
					for (int i = 0; i < ScenceEvents.get(position).scenceCodeDevice.array_key_id.length; i++) {
						if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 1) {
							action = getString(R.string.scenceedit_alarm_off);
							event_desp += " " + action;
						} else if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 0) {
							action = getString(R.string.scenceedit_alarm_on);
							event_desp += " " + action;
						}
					}
				} else {	//遥控类型的场景事件: 不是防盗类型
					// Key lists are cached in GKeyList under the decimal local id, so local_id 7
					// uses key "7". On a miss, the id is kept in sur_local_id and RemoteKey
					// fetches the keys; its handler refreshes the list and the row is drawn again.
					KeyAttriList = GKeyList.get("" + ScenceEvents.get(position).scenceCodeDevice.local_id);
					if (KeyAttriList != null) {
						// key_id_names runs parallel to array_key_id and is stored on the event,
						// so addClickListener can pass the names to ChooseKeyActivity.
						int key_id_num = ScenceEvents.get(position).scenceCodeDevice.array_key_id.length;
						String[] key_id_names = new String[key_id_num];
						for (int j = 0; j < key_id_num; j++) {
							for (int i = 0; i < KeyAttriList.size(); i++) {
								if (KeyAttriList.get(i).local_id == ScenceEvents.get(position).scenceCodeDevice.local_id
										&& KeyAttriList.get(i).key_id == ScenceEvents.get(position).scenceCodeDevice.array_key_id[j]) {
									// A name with a tab holds two parts: the part after it is used
									// for "zh" and the part before it for "en". For any other
									// language the entry stays null and nothing is added to the
									// text.
									if (KeyAttriList.get(i).name.contains("\t")) {
										if (language.equals("zh")) {
											key_id_names[j] = KeyAttriList.get(i).name.split("\t")[1];
											event_desp += " " + KeyAttriList.get(i).name.split("\t")[1];
										} else if (language.equals("en")) {
											key_id_names[j] = KeyAttriList.get(i).name.split("\t")[0];
											event_desp += " " + KeyAttriList.get(i).name.split("\t")[0];
										}
									} else {
										// The raw name is stored before the renaming below. The
										// renaming changes the cached KeyAttriList entry itself,
										// so it stays in GKeyList. For example, on dev_type 133
										// with factory 10000, "53" stays "53" in key_id_names
										// while the text gets "2路开".
										key_id_names[j] = KeyAttriList.get(i).name;
										// 学习遥控的按键名是数值时，转为各路开关的名称
										if (dev_type == 133 && factory_id == 10000) { // 四路控制器
											if (KeyAttriList.get(i).name.equals("51")) {
												KeyAttriList.get(i).name = "1路开";
											} else if (KeyAttriList.get(i).name.equals("52")) {
												KeyAttriList.get(i).name = "1路关";
											} else if (KeyAttriList.get(i).name.equals("53")) {
												KeyAttriList.get(i).name = "2路开";
											} else if (KeyAttriList.get(i).name.equals("54")) {
												KeyAttriList.get(i).name = "2路关";
											} else if (KeyAttriList.get(i).name.equals("55")) {
												KeyAttriList.get(i).name = "3路开";
											} else if (KeyAttriList.get(i).name.equals("56")) {
												KeyAttriList.get(i).name = "3路关";
											} else if (KeyAttriList.get(i).name.equals("57")) {
												KeyAttriList.get(i).name = "4路开";
											} else if (KeyAttriList.get(i).name.equals("58")) {
												KeyAttriList.get(i).name = "4路关";
											}
										} else if (dev_type == 132 && factory_id == 10000) { // 四路控制器
											if (KeyAttriList.get(i).name.equals("51")) {
												KeyAttriList.get(i).name = "1路通电";
											} else if (KeyAttriList.get(i).name.equals("52")) {
												KeyAttriList.get(i).name = "1路断电";
											} else if (KeyAttriList.get(i).name.equals("53")) {
												KeyAttriList.get(i).name = "2路通电";
											} else if (KeyAttriList.get(i).name.equals("54")) {
												KeyAttriList.get(i).name = "2路断电";
											} else if (KeyAttriList.get(i).name.equals("55")) {
												KeyAttriList.get(i).name = "3路通电";
											} else if (KeyAttriList.get(i).name.equals("56")) {
												KeyAttriList.get(i).name = "3路断电";
											} else if (KeyAttriList.get(i).name.equals("57")) {
												KeyAttriList.get(i).name = "4路通电";
											} else if (KeyAttriList.get(i).name.equals("58")) {
												KeyAttriList.get(i).name = "4路断电";
											}
										} else if (dev_type == 129 && factory_id == 10000) {       // 窗帘
											if (KeyAttriList.get(i).name.equals("1")) {
												KeyAttriList.get(i).name = "开";
											} else if (KeyAttriList.get(i).name.equals("2")) {
												KeyAttriList.get(i).name = "关";
											} else if (KeyAttriList.get(i).name.equals("3")) {
												KeyAttriList.get(i).name = "停";
											}
										}
										event_desp += " " + KeyAttriList.get(i).name;
									}
								}
							}
							// Ids from 0x20000000 to 0x2000012c encode a delay of 0 to 300 seconds
							// as the offset from the base. For example, 0x2000001E adds the delay
							// text with 30 and replaces the key name with the same text.
							if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[j] >= 0x20000000 && ScenceEvents.get(position).scenceCodeDevice.array_key_id[j] <= 0x2000012c) { // 延时
								action = getString(R.string.scenceedit_delay) + (ScenceEvents.get(position).scenceCodeDevice.array_key_id[j] - 0x20000000) + getString(R.string.scenceedit_second);
								event_desp += action;
								key_id_names[j] = getString(R.string.scenceedit_delay) + (ScenceEvents.get(position).scenceCodeDevice.array_key_id[j] - 0x20000000) + getString(R.string.scenceedit_second);
							}
						}
						ScenceEvents.get(position).scenceCodeDevice.array_key_name = key_id_names;
					} else {
						sur_local_id = ScenceEvents.get(position).scenceCodeDevice.local_id;
						RemoteKey(0, null, ScenceEvents.get(position).scenceCodeDevice.local_id);
					}
				}
			}
			holder.img.setImageResource(img_ret);
			if (ScenceEvents.get(position).name.contains("\t")) {
				if (language.equals("zh")) {
					holder.title.setText(ScenceEvents.get(position).name.split("\t")[1]);
				} else if (language.equals("en")) {
					holder.title.setText(ScenceEvents.get(position).name.split("\t")[0]);
				}
			} else {
				holder.title.setText(ScenceEvents.get(position).name);
			}
			holder.title.setText(ScenceEvents.get(position).name);
			// trim removes the leading space that each key name adds.
			holder.desp.setText(event_desp.trim());

			// 如果是场景编辑界面一键布防的场景事件
			if (scence_id == 3) {
				holder.bar_add.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				if (ScenceEvents.get(position).scenceCodeDevice.array_key_id != null) {
					for (int i = 0; i < ScenceEvents.get(position).scenceCodeDevice.array_key_id.length; i++) {
						if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 1) {
							holder.checkbox.setChecked(false);
							if (alarm_flag == 1) { // 报警时的报警撤防的显示
								holder.desp.setText(getString(R.string.scenceedit_safe_off1).replace(getString(R.string.scenceedit_safe_off3), getString(R.string.scenceedit_safe_on3)));
							} else { // 正常情况撤防显示
								holder.desp.setText(getString(R.string.scenceedit_safe_off1));
							}
						} else if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 0) {
							holder.checkbox.setChecked(true);
							if (alarm_flag == 2) { // 报警时的报警布防显示
								holder.desp.setText(getString(R.string.scenceedit_safe_on1).replace(getString(R.string.scenceedit_safe_on3), getString(R.string.scenceedit_safe_off3)));
							} else {
								holder.desp.setText(getString(R.string.scenceedit_safe_on1));
							}
						}
					}
					addClickCheckBoxListener(holder, position);
				} else {
					holder.line.setVisibility(View.GONE);
					AlertToast.showAlert(context, getString(R.string.scenceedit_safe_nodevice));
				}
			} else if (scence_id == 4) { // 如果是场景编辑界面一键撤防的场景事件
				holder.bar_add.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				if (ScenceEvents.get(position).scenceCodeDevice.array_key_id != null) {
					for (int i = 0; i < ScenceEvents.get(position).scenceCodeDevice.array_key_id.length; i++) {
						if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 1) {
							holder.checkbox.setChecked(true);
							if (alarm_flag == 1) { // 报警时的报警撤防的显示
								holder.desp.setText(getString(R.string.scenceedit_safe_off2).replace(getString(R.string.scenceedit_safe_off3), getString(R.string.scenceedit_safe_on3)));
							} else { // 正常情况撤防显示
								holder.desp.setText(getString(R.string.scenceedit_safe_off2));
							}
						} else if (ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 0) {
							holder.checkbox.setChecked(false);
							if (alarm_flag == 2) { // 报警时的报警布防显示
								holder.desp.setText(getString(R.string.scenceedit_safe_on2).replace(getString(R.string.scenceedit_safe_on3), getString(R.string.scenceedit_safe_off3)));
							} else {
								holder.desp.setText(getString(R.string.scenceedit_safe_on2));
							}
						}
					}
					addClickCheckBoxListener(holder, position);
				} else {
					holder.line.setVisibility(View.GONE);
					AlertToast.showAlert(context, getString(R.string.scenceedit_safe_nodevice));
				}
			} else {
				// Only ordinary scenes get edit, add and delete listeners.
				addClickListener(holder, position);
				addClickAddListener(holder, position);
				addLongClickListener(holder, position);
			}
			return convertView;
		}

		// 一键布防和一键撤防的事件，实现自控
		private void addClickCheckBoxListener(final ViewHolder holder, final int position) {
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (scence_id == 3) { // 一键布防时，
						if (holder.checkbox.isChecked()) {
							ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 0;

							if (alarm_flag == 2)
								holder.desp.setText(getString(R.string.scenceedit_safe_on1).replace(getString(R.string.scenceedit_safe_on3), getString(R.string.scenceedit_safe_off3)));
							else
								holder.desp.setText(getString(R.string.scenceedit_safe_on1));
						} else {
							ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 1;

							if (alarm_flag == 1)
								holder.desp.setText(getString(R.string.scenceedit_safe_off1).replace(getString(R.string.scenceedit_safe_off3), getString(R.string.scenceedit_safe_on3)));
							else
								holder.desp.setText(getString(R.string.scenceedit_safe_off1));
						}
					} else if (scence_id == 4) { // 一键撤防时
						if (holder.checkbox.isChecked()) {
							ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 1;

							if (alarm_flag == 1)
								holder.desp.setText(getString(R.string.scenceedit_safe_off2).replace(getString(R.string.scenceedit_safe_off3), getString(R.string.scenceedit_safe_on3)));
							else
								holder.desp.setText(getString(R.string.scenceedit_safe_off2));
						} else {
							ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 0;

							if (alarm_flag == 2)
								holder.desp.setText(getString(R.string.scenceedit_safe_on2).replace(getString(R.string.scenceedit_safe_on3), getString(R.string.scenceedit_safe_off3)));
							else
								holder.desp.setText(getString(R.string.scenceedit_safe_on2));
						}
					}
				}
			});

		}

		/**
		 * Opens ChooseKeyActivity with request code 0 and AC_action 2, passing the row's current
		 * values. Its result then edits this same position in onResume.
		 */
		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isModePage", true);
					bundle.putInt("AC_position", position);
					bundle.putInt("AC_action", 2);
					if (ScenceEvents.get(position).obj_type == 1) {
						bundle.putInt("deviceType", 1);
						bundle.putLong("ij_sn", ScenceEvents.get(position).scenceSwitchDevice.device_sn);
						bundle.putString("ij_name", ScenceEvents.get(position).name);
						bundle.putInt("ij_moduleid", ScenceEvents.get(position).scenceSwitchDevice.mode_id);
						bundle.putInt("ij_flag", ScenceEvents.get(position).scenceSwitchDevice.flag);
						bundle.putBoolean("ij_action", ScenceEvents.get(position).scenceSwitchDevice.action);

					} else if (ScenceEvents.get(position).obj_type == 2) {
						bundle.putInt("deviceType", 2);
						bundle.putString("name", ScenceEvents.get(position).name);
						bundle.putInt("local_id", ScenceEvents.get(position).scenceCodeDevice.local_id);
						bundle.putInt("key_id_num", ScenceEvents.get(position).scenceCodeDevice.key_num);
						bundle.putIntArray("key_id_array", ScenceEvents.get(position).scenceCodeDevice.array_key_id);
						bundle.putStringArray("key_id_names", ScenceEvents.get(position).scenceCodeDevice.array_key_name);
					}
					intent.putExtras(bundle);
					intent.setClass(SceneEditActivity.this, ChooseKeyActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}

		/**
		 * Opens DeviceListActivity to pick a new event unless the list already holds 32 rows, the
		 * placeholder included. Its result is appended in onResume.
		 */
		private void addClickAddListener(ViewHolder holder, int position) {
			holder.bar_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ScenceEvents.size() >= 32) {	//场景事件超过32个
						AlertToast.showAlert(context, getString(R.string.scenceedit_max_event));
					} else {
						Intent intent = new Intent();
						intent.setClass(SceneEditActivity.this, DeviceListActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			});
		}

		/**
		 * The position is the one captured when the row was bound, and notifyDataSetChanged
		 * rebinds every row after the removal. Deleting the last event puts back a placeholder and
		 * sets isNoEvent, which brings back the add-only layout.
		 */
		private void addLongClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final String[] items = { getString(R.string.ac_delete) + "“" + ScenceEvents.get(position).name + "”" + getString(R.string.scenceedit_all_event) };
					new AlertDialog.Builder(SceneEditActivity.this).setIcon(null).setTitle(holder.title.getText().toString()).setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ScenceEvents.remove(position);
								if (ScenceEvents.size() == 0) {
									ScenceEvents.add(proto.newScenceEvent());
									isNoEvent = true;
								}
								taskAdapter.notifyDataSetChanged();
								list_task.setDivider(null);
								list_task.setSelectionFromTop(scrollPos, scrollTop);
							}
							dialog.dismiss();
						}
					}).show();
					return true;
				}
			});
		}
	}

	@Override
	protected void gotSlaveDev() {
		taskAdapter.notifyDataSetChanged();
		list_task.setSelectionFromTop(scrollPos, scrollTop);
	}

	/**
	 * Builds a CmdRemoteKeyConfig packet for the master serial whose reply goes to
	 * RemoteKeyHandler. getView calls it with action 0 and a null Attri, so only mastersn, action
	 * and local_id are sent.
	 */
	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri, int local_id) {
		if (getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}

		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	@SuppressWarnings({ "unchecked" })
	private Handler RemoteKeyHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0)
				AlertToast.showAlert(SceneEditActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			else {
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				if (rData.getInt("action") == 0) {
					GKeyList.put("" + rData.getInt("local_id", sur_local_id), Key);
					gcfg.put("KeyList", GKeyList);
					KeyAttriList = Key;
					taskAdapter.notifyDataSetChanged();
					list_task.setDivider(null);
					list_task.setSelectionFromTop(scrollPos, scrollTop);
				}
			}
		}
	};

	/**
	 * Per-row views kept in the row's tag so recycled rows skip the findViewById calls.
	 */
	public final class ViewHolder {
		ImageView img, line, arrow, status;
		TextView title, desp;
		View bar, bar_add;
		CheckBox checkbox;
	}

}
