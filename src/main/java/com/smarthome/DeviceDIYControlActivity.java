/*
 * Shows the custom remote keys of one device (local_id) as a grid and lets the user add, rename,
 * delete, learn and send them. getData asks for the key list with a CmdRemoteKeyConfig request
 * (action 0); RemoteKey also sends adds (1), renames (2) and deletes (3). RemoteKeyHandler applies
 * each reply to KeyAttri and mData. MyDiyControlAdapter draws one cell per mData row and looks up
 * the matching KeyAttri entry by key_id to choose the cell's look and what a tap does, so the two
 * lists must be kept in step. Tapping a learned key sends CmdRemoteCtrl; tapping an unlearned key
 * opens LearnGuideActivity.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDIYControlActivity extends MyActivity {
	private long masterSn;
	private String name;
	private int local_id;
	private GridView gridview;
	private Button btn_add_diy;
	private MyDiyControlAdapter MyAdapter;
	private Bundle params;
	private boolean isLearnPage;
	private Map<Integer, Integer> States;
	private int ways=1;
	/**
	 * Full key list from the last reply, searched by key_id; the valid flag marks keys that
	 * already have a learned code.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Backing list of the grid, in display order: one map per cell with "name" (String) and
	 * "key_id" (Integer).
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Passed unchanged as the RemoteState argument of every control command this screen sends.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	private String strNewDIYName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_diy);

		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			// Falls back to the server's own serial number when the caller gave no masterSn.
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			States = (Map<Integer, Integer>) params.getSerializable("state");
			// When true, tapping a key opens the learn guide at once instead of asking first.
			isLearnPage = params.getBoolean("LearnPage", false);
		}
		getViews();
	}

	public void onStart() {
		super.onStart();
		myTask.execute("getkey");
	}

	public void onClickBk(View v) {
		finish();
	}

	public void onClickAddDIY(View v) {
		ShowDialogNewName();
	}

	protected void getData() {
		RemoteKey(0, null);
	}

	private void ShowDialogNewName() {
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changenick, null);
		TextView textName = ((TextView) layout.findViewById(R.id.text_device_chgnick));
		textName.setText(getString(R.string.diycontrol_input_desp));
		final EditText editName = ((EditText) layout.findViewById(R.id.edt_device_nickname));
		editName.setHint(getString(R.string.diycontrol_input_hint));
		editName.setSelection(editName.getText().length());
		editName.addTextChangedListener(new DeviceNameTextWatcher());
		editName.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), editName.getText().toString()) });
		editName.setSingleLine();
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// All spaces are removed, so a name made only of spaces counts as empty and the
				// dialog just closes without adding a key.
				strNewDIYName = editName.getText().toString().replace(" ", "");
				if (strNewDIYName.length() == 0) {
					return;
				} else {
					// custom keys get ids above 256
					int max_id = 256;
					// The new id is one above the larger of 256 and every existing key_id: with
					// ids 1, 257 and 300 it is 301; with no keys it is 257.
					for (int i = 0; i < KeyAttri.size(); i++) {
						max_id = max_id < KeyAttri.get(i).key_id ? KeyAttri.get(i).key_id : max_id;
					}
					// The key is created unlearned (valid false) and appears in the grid only when
					// the action 1 reply arrives.
					DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(++max_id, local_id, false, strNewDIYName);
					RemoteKey(1, Attri);
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	protected void doTaskOk() {
		MyAdapter.notifyDataSetChanged();
	}

	private void getViews() {
		TextView text_title = (TextView) this.findViewById(R.id.text_controller_diy_title);
		text_title.setText(name);
		gridview = (GridView) this.findViewById(R.id.GridView_control_diy);
		btn_add_diy = ((Button) this.findViewById(R.id.btn_control_diy_add));
		new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.learn_start));
		MyAdapter = new MyDiyControlAdapter(this);
		gridview.setAdapter(MyAdapter);
	}

	private Handler RemoteKeyHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceDIYControlActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				// The reply carries the affected keys; for action 0 this is the whole list.
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// Action 0 replaces both lists, so mData is rebuilt from scratch in KeyAttri
				// order.
				if (rData.getInt("action") == 0) {
					KeyAttri = Key;

					ArrayList<DsProtocol.RemoteKeyAttri> LearnedKeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
					if (mData != null)
						mData.clear();
					for (int i = 0; i < KeyAttri.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", KeyAttri.get(i).name);
						map.put("key_id", KeyAttri.get(i).key_id);
						mData.add(map);
						// Only learned keys are stored in GKeyList under the local_id string, and
						// that map is saved into gcfg as "KeyList".
						if (KeyAttri.get(i).valid)
							LearnedKeyAttri.add(KeyAttri.get(i));
					}

					GKeyList.put("" + local_id, LearnedKeyAttri);
					gcfg.put("KeyList", GKeyList);
				} else if (rData.getInt("action") == 1) {
					for (int i = 0; i < Key.size(); i++) {
						KeyAttri.add(Key.get(i));
					}
					for (int i = 0; i < Key.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", Key.get(i).name);
						map.put("key_id", Key.get(i).key_id);
						mData.add(map);
					}
					MyAdapter.notifyDataSetChanged();
				}
				// Any successful reply, including renames and deletes, stops the running task.
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				MyAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Successful control replies change nothing on screen; only errors are shown.
	 */
	protected Handler RemoteCtrlHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceDIYControlActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};

	public class MyDiyControlAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyDiyControlAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.diybtnstyle, null);
				// img and bar point at the same layout, so the background and both listeners sit
				// on one view.
				holder.img = convertView.findViewById(R.id.RelativeLayout_diybtn);
				holder.name = (TextView) convertView.findViewById(R.id.text_diybtn_desp);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_diybtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText((String) mData.get(position).get("name"));
			boolean isValid = false;
			boolean isFind = false;
			// Linear search by key_id; if no entry matches, isFind stays false and isValid stays
			// false.
			for (int i = 0; i < KeyAttri.size(); i++) {
				if (KeyAttri.get(i).key_id == (Integer) mData.get(position).get("key_id")) {
					isValid = KeyAttri.get(i).valid;
					isFind = true;
					break;
				}
			}

			if (isValid == true) {
				holder.img.setBackgroundResource(R.drawable.remoter_btn_diy_selector2);
			} else {
				holder.img.setBackgroundResource(R.drawable.remoter_btn_diy_selector);
			}
			// Listeners are set again on every call because recycled cells would otherwise keep
			// the previous row's key_id and position.
			final int key_id = (Integer) mData.get(position).get("key_id");
			addOnClickListener(isFind, isValid, holder, key_id, position);
			return convertView;
		}

		private void addOnClickListener(boolean isFind, boolean isValid, final ViewHolder holder, final int key_id, final int position) {
			// Three tap behaviours: no KeyAttri entry means learn; learned key outside learn mode
			// means send; anything else (unlearned, or learn mode) means learn as well. Outside
			// learn mode, learning first asks for confirmation, and on a public device it is
			// refused with a message.
			if (isFind == false)
				holder.bar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isLearnPage)
							LearnKey(key_id, (String) mData.get(position).get("name"));
						else {
							// The "X" in the prompt text is replaced by the cell's current label.
							new AlertDialog.Builder(DeviceDIYControlActivity.this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).setTitle(getString(R.string.is_learn)).setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
								  .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
													 public void onClick(DialogInterface dialog, int which) {
														 if (isPublic) {
															 AlertToast.showAlert(DeviceDIYControlActivity.this, getString(R.string.info_share_cannt_learn));
														 } else {
															 LearnKey(key_id, (String) mData.get(position).get("name"));
														 }
													 }
												 }).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			else if (!isLearnPage && isValid == true)
				holder.bar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RemoteCtrl(key_id, RemoteState);
					}
				});
			else {
				holder.bar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isLearnPage)
							LearnKey(key_id, (String) mData.get(position).get("name"));
						else
							new AlertDialog.Builder(DeviceDIYControlActivity.this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).setTitle(getString(R.string.is_learn)).setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
								  .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
													 public void onClick(DialogInterface dialog, int which) {
														 if (isPublic) {
															 AlertToast.showAlert(DeviceDIYControlActivity.this, getString(R.string.info_share_cannt_learn));
														 } else {
															 LearnKey(key_id, (String) mData.get(position).get("name"));
														 }
													 }
												 }).setNegativeButton(getString(R.string.no), null).show();
					}
				});
			}
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// On a public device the long press is consumed and no menu appears.
					if (isPublic) {
						return true;
					}
					new AlertDialog.Builder(DeviceDIYControlActivity.this).setTitle(holder.name.getText().toString()).setItems(
							new String[]{getString(R.string.rename_device), getString(R.string.device_btn_longac), getString(R.string.delete_device_key)},
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										DsProtocol.RemoteKeyAttri rename_key = null;
										// If key_id is no longer in KeyAttri, rename_key stays
										// null; pos defaults to 0 when no mData row matches.
										for (int i = 0; i < KeyAttri.size(); i++) {
											if (KeyAttri.get(i).key_id == key_id) {
												rename_key = KeyAttri.get(i);
												break;
											}
										}
										int pos = 0;
										for (int i = 0; i < mData.size(); i++) {
											if ((Integer) mData.get(i).get("key_id") == key_id) {
												pos = i;
												break;
											}
										}
										showChangeKeyName(rename_key, pos);

									} else if (which == 1) {
										// LearnKey clears this flag again once the guide has been
										// started.
										isLearnPage = true;
										LearnKey(key_id, (String) mData.get(position).get("name"));

									} else if (which == 2) {
										// The key is removed locally before the delete request is
										// sent; the request carries the removed attribute, or null
										// if the key was not found.
										DsProtocol.RemoteKeyAttri del = null;
										for (int i = 0; i < KeyAttri.size(); i++) {
											if (KeyAttri.get(i).key_id == key_id) {
												del = KeyAttri.get(i);
												KeyAttri.remove(i);
												break;
											}
										}
										RemoteKey(3, del);

										// The row is found by key_id rather than position, since
										// KeyAttri and mData are searched separately.
										for (int i = 0; i < mData.size(); i++) {
											if ((Integer) mData.get(i).get("key_id") == key_id) {
												mData.remove(i);
												break;
											}
										}
										MyAdapter.notifyDataSetChanged();

									}
								}
							}).show();
					// Returning true consumes the long press, so the normal click does not
					// also fire when the finger is lifted.
					return true;
				}
			});
		}
	}

	public final class ViewHolder {
		View img, bar;
		TextView name;
	}

	/**
	 * Opens LearnGuideActivity with the device, key id and a fixed type of 254, then resets
	 * isLearnPage so later taps on this screen ask before learning.
	 */
	public void LearnKey(int key_id, String name) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", 254);
		bundle.putInt("key_id", key_id);
		intent.setClass(this, LearnGuideActivity.class);
        intent.putExtras(bundle);
		startActivity(intent);
		isLearnPage = false;

	}

	/**
	 * The handle is registered under "RemoteKey" only once, then reused for every request. Attri
	 * is null only for the action 0 list request. If the packet cannot be cloned nothing is sent;
	 * if encoding fails the error is shown and nothing is queued. sData is shared and rebuilt on
	 * each call.
	 */
	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri) {
		if (getHandle("RemoteKey") == null)
			pushHandle("RemoteKey", getHandle());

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
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceDIYControlActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}

	}

	/**
	 * Same send pattern as RemoteKey but for CmdRemoteCtrl, with repeat fixed at 0 so the key is
	 * sent once.
	 */
	protected void RemoteCtrl(int key_id, ArrayList<DsProtocol.RemoteState> RemoteState) {
		if (getHandle("RemoteCtrl") == null)
			pushHandle("RemoteCtrl", getHandle());

		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceDIYControlActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * The new name is checked in order: empty, unchanged, or exactly 12 digits once spaces are
	 * removed (for example "1234 5678 9012"); each of these shows a message and keeps the old
	 * name. Unlike new keys, spaces are kept in the stored name.
	 */
	private void showChangeKeyName(final DsProtocol.RemoteKeyAttri key, final int position) {
		View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changenick, null);

		TextView text = ((TextView) layout.findViewById(R.id.text_device_chgnick));
		final EditText edt_nickname = ((EditText) layout.findViewById(R.id.edt_device_nickname));
		text.setText(getString(R.string.changenick_input_title));
		edt_nickname.setText(key.name);
		edt_nickname.setSelection(edt_nickname.getText().length());
		edt_nickname.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())});
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		edt_nickname.setSingleLine();

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newName = edt_nickname.getText().toString();
				if (newName.equals(""))
					AlertToast.showAlert(DeviceDIYControlActivity.this, getString(R.string.device_no_name));
				else if (newName.equals(key.name))
					AlertToast.showAlert(DeviceDIYControlActivity.this, getString(R.string.info_samenick));
				else if (newName.replaceAll(" ", "").length() == 12 && newName.replaceAll(" ", "").matches("[0-9]+"))
					AlertToast.showAlert(DeviceDIYControlActivity.this, getString(R.string.info_illegal_nick));
				else {
					// The KeyAttri entry is changed in place, because key is the same object held
					// in the list, so the grid and the rename request (action 2) both use the new
					// name.
					key.name = edt_nickname.getText().toString();
					RemoteKey(2, key);
					// position is the mData index found by the long-press handler for this key_id.
					mData.get(position).put("name", edt_nickname.getText().toString());
					MyAdapter.notifyDataSetChanged();
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}
}
