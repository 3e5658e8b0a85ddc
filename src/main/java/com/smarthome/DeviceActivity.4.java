package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.smarthome.proto.DsProtocol;
import java.util.List;
import java.util.Map;

/**
 * The device list screen. A long press on a row opens a menu whose items depend on the device's
 * state. Each click handler maps the chosen index back by repeating the same tests that built the
 * list.
 */
public class DeviceActivity extends SlaveListActivity {
    /**
     * Inside the dialog handlers, the parameter which shadows this field, so the handlers only
     * ever see the tapped index.
     */
    private int which;
    /**
     * The adapter that is notified after a remote row is removed from mDataDevice.
     */
    private DeciceAdapter DeviceAdapter;
    /**
     * Each row is a map keyed by "img", "type" and "dev". A "type" of 1 means "dev" holds a
     * DsProtocol.SubDevice; any other value means a DsProtocol.RemoteAttri. "type" must hold an
     * Integer, since it is unboxed for the comparison.
     */
    private List<Map<String, Object>> mDataDevice;

    /**
     * This stays null until it is filled in. Every menu with a share item is built only after a
     * non-null check. One entry whose sn equals dispatchServer.serialNumber switches several menus
     * to their shorter layout.
     */
    private List<DsProtocol.PublicDevice> SharedDevice = null;
    /**
     * This activity-wide flag governs remote rows only. SubDevice rows use each device's own
     * supportArea.
     */
    private boolean SupportArea = false;
    /**
     * This flag and spport_001E must both be true before any remote row offers
     * device_connect_001e.
     */
    private boolean has001E = false;
    private boolean spport_001E = false;

    /**
     * The adapter for the device list. Its long-press menus are built and dispatched here.
     */
    private class DeciceAdapter extends BaseAdapter {

        /**
         * The listener goes on holder.bar. position is captured when the listener is attached, and
         * every later lookup in the dialogs uses that index.
         */
        private void addLongClickListener(ViewHolder holder, final int position){
           holder.bar.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        if (mDataDevice.get(position).get("img")==null || isPublic)
                            return true;
                        if (((Integer) mDataDevice.get(position).get("type")) == 1) {
                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                    .get(position).get("dev");
                            if (ij_dev.sn == dispatchServer.serialNumber
                                    && ij_dev.status == 3)
                                return true;

                            // Sub types 204, 214 and 203 skip every branch below. They show no
                            // dialog and fall through to the final return false.
                            if(ij_dev.sub_type != 204 && ij_dev.sub_type != 214 && ij_dev.sub_type != 203)
                            {
                                if (ij_dev.sub_type == 3)
                                {
                                    if(ij_dev.supportArea)
                                    {
                                        // This menu is built only when SharedDevice is non-null
                                        // and status is 2. SharedDevice.size() and get() below
                                        // rely on that check.
                                        if (SharedDevice != null
                                                && ij_dev.status == 2) {
                                            String[] item02 = null;
                                            String str_share = getString(R.string.share_device);
                                            // The label switches to modify_share_info on the first
                                            // sn match in SharedDevice. An empty list keeps
                                            // share_device.
                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                    str_share = getString(R.string.modify_share_info);
                                                    break;
                                                }
                                            }

                                            if (ij_dev.status == 2) {
                                                // 1 << 2 is the mask 4. A flag of 4 or 5 (binary
                                                // 100, 101) has the bit set; a flag of 3 (binary
                                                // 011) does not. In every list in this adapter the
                                                // bit adds rec_timer_set and
                                                // motion_detection_setting together, in that order,
                                                // after the share item and before reboot.
                                                if ((ij_dev.flag & (1 << 2)) != 0 )
                                                {
                                                    // Where device_reboot_desp appears it is always the
                                                    // last item, so its index is the list length minus
                                                    // one. Example: six items means reboot is at 5.
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)
                                                        };
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share,
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share
                                                        };
                                                    }
                                                }
                                                // When SharedDevice holds exactly one entry whose sn
                                                // equals dispatchServer.serialNumber and this device
                                                // has a different sn, the share item is dropped and
                                                // every item after device_mod_area moves up one
                                                // index. Example with flag bit 2 set and reboot
                                                // support: the full list has seven items (info,
                                                // edit, area, share, timer, motion, reboot) with
                                                // reboot at 6. This list has six (info, edit, area,
                                                // timer, motion, reboot), so rec_timer_set sits at
                                                // 3, motion_detection_setting at 4 and reboot at 5.
                                                // The click handler below repeats this same test to
                                                // tell the two layouts apart, so the two tests must
                                                // change together.
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber) {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting),
                                                                        getString(R.string.device_reboot_desp)};
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting)
                                                                };
                                                            }
                                                        } else {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area)
                                                                };
                                                            }
                                                        }
                                                    }
                                                }

                                                // The title comes from the row's title view at
                                                // long-press time, so it shows the text on screen
                                                // rather than ij_dev.name.
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        // The device is read again from mDataDevice at
                                                                        // position when an item is tapped, not reused from
                                                                        // the long press. If the list changed while the
                                                                        // dialog was open, this picks up whatever entry sits
                                                                        // at that index at tap time. Every dialog handler in
                                                                        // this adapter reads it the same way.
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        // "sn" is put before the branches so every intent
                                                                        // built below carries it. The area branch puts the
                                                                        // same value again, which only overwrites the key.
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            // DeviceEditActivity gets sn, devtype, name, status
                                                                            // and Exflag from every menu in this adapter. The
                                                                            // key strings, including the capitalised "Exflag",
                                                                            // are what that activity receives, so a key renamed
                                                                            // in one copy alone no longer reaches it.
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            // The area screen always gets action 4 and obj_type
                                                                            // 1 together with sn and area_id for SubDevice rows.
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        }
                                                                        if (which == 3) {
                                                                            // This test is the exact negation of the case that
                                                                            // dropped the share item: one SharedDevice entry
                                                                            // equal to dispatchServer.serialNumber and a device
                                                                            // sn that differs. When it holds, index 3 is the
                                                                            // share item. Otherwise index 3 is whatever followed
                                                                            // device_mod_area in the shortened list.
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                // The scan stops at the first SharedDevice entry
                                                                                // whose sn matches, and that entry supplies name,
                                                                                // desc and the three ids; later duplicates are
                                                                                // ignored. With no match, the share screen gets the
                                                                                // device's own name, an empty desc, ids of 0 and
                                                                                // isShared false.
                                                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                // RecTimerListActivity always receives sn, name and
                                                                                // moduleid, and VideoSensitActivity gets the same
                                                                                // three keys.
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            // In the shortened list, index 4 is
                                                                            // motion_detection_setting, which exists only when
                                                                            // flag bit 2 is set. In the full list, index 4 is
                                                                            // rec_timer_set when bit 2 is set. When bit 2 is
                                                                            // clear and reboot is supported, index 4 is reboot
                                                                            // (info, edit, area, share, reboot).
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 5) {
                                                                            // Index 5 exists only with flag bit 2 set. In the
                                                                            // shortened list it is reboot when supported (info,
                                                                            // edit, area, timer, motion, reboot). In the full
                                                                            // list it is motion_detection_setting, and reboot
                                                                            // moves on to index 6.
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                if ((ij_dev.flag & (1 << 2)) != 0 && ij_dev.supportReboot)
                                                                                {
                                                                                    StartReboot(ij_dev.sn);
                                                                                }
                                                                                else
                                                                                {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }

                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 6) {
                                                                            // Only the seven-item list has an index 6: share
                                                                            // item present, flag bit 2 set and reboot supported.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        // AlertDialog item lists close themselves when an
                                                                        // item is picked. So this handler, and the handlers
                                                                        // below that never call dismiss(), all end with the
                                                                        // dialog closed.
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                if ((ij_dev.flag & (1 << 2)) != 0)
                                                {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            str_share,
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)};

                                                }
                                                else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            str_share};
                                                }
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber)
                                                    {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    getString(R.string.rec_timer_set),
                                                                    getString(R.string.motion_detection_setting)};
                                                        }
                                                        else
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)
                                                            };
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        int i;
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        } else {
                                            // This branch is reached when SharedDevice is null or
                                            // status is not 2. With status 2 here, SharedDevice is
                                            // null, so there is no share item. The order is info,
                                            // edit, area, then timer and motion when flag bit 2 is
                                            // set, then reboot.
                                            if (ij_dev.status == 2)
                                            {
                                                String[] item02 = null;
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)
                                                        };
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area)
                                                        };
                                                    }
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }

                                                                        if (which == 1) {
                                                                            bundle.putInt(
                                                                                    "devtype",
                                                                                    ij_dev.sub_type);
                                                                            bundle.putString("name",
                                                                                    ij_dev.name);
                                                                            bundle.putInt("status",
                                                                                    ij_dev.status);
                                                                            bundle.putInt("Exflag",
                                                                                    ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 2) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        } else if (which == 3) {
                                                                            // Without flag bit 2, a reboot-capable device lists
                                                                            // info, edit, area, reboot, so index 3 is reboot.
                                                                            // With the bit set, index 3 is rec_timer_set.
                                                                            if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            // Index 4 exists only with flag bit 2 set, and there
                                                                            // it is motion_detection_setting.
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 5) {
                                                                            // Only the six-item list (flag bit 2 and reboot
                                                                            // support) has an index 5.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                String[] item02 = null;
                                                // A status other than 2 gives no info, share or
                                                // reboot items: edit, area, then timer and motion
                                                // when flag bit 2 is set. The handler maps 0 edit, 1
                                                // area, 2 timer, 3 motion.
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)};
                                                }
                                                else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area)};
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        if (which == 0) {
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        else if(which == 1) {
                                                                            bundle.putInt("action",4);
                                                                            bundle.putInt("obj_type",1);
                                                                            bundle.putLong("sn",ij_dev.sn);
                                                                            bundle.putInt("area_id",ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                        else if(which == 2)
                                                                        {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        }
                                                                        else if(which == 3)
                                                                        {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }

                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Without per-device area support the lists match the
                                        // supportArea branch minus device_mod_area, so every item
                                        // after edit_device sits one index lower. Example: flag
                                        // bit 2 set with reboot gives info, edit, share, timer,
                                        // motion, reboot, with reboot at 5 instead of 6.
                                        if (SharedDevice != null
                                                && ij_dev.status == 2) {
                                            String[] item02 = null;
                                            String str_share = getString(R.string.share_device);
                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                    str_share = getString(R.string.modify_share_info);
                                                    break;
                                                }
                                            }

                                            if (ij_dev.status == 2) {
                                                if ((ij_dev.flag & (1 << 2)) != 0)
                                                {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)};
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share,
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share};
                                                    }
                                                }
                                                // The same single-entry rule applies here. A device
                                                // whose sn differs from dispatchServer.serialNumber
                                                // loses the share item, so flag bit 2 with reboot
                                                // gives info, edit, timer, motion, reboot, with
                                                // reboot at 4.
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber)
                                                    {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting),
                                                                        getString(R.string.device_reboot_desp)};
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting)
                                                                };
                                                            }
                                                        }
                                                        else {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device)
                                                                };
                                                            }
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            bundle.putInt(
                                                                                    "devtype",
                                                                                    ij_dev.sub_type);
                                                                            bundle.putString("name",
                                                                                    ij_dev.name);
                                                                            bundle.putInt("status",
                                                                                    ij_dev.status);
                                                                            bundle.putInt("Exflag",
                                                                                    ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            // When this test fails the share item is absent, so
                                                                            // index 2 is reboot for flag bit 2 clear with reboot
                                                                            // (info, edit, reboot). With bit 2 set it is
                                                                            // rec_timer_set.
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            // In the shortened list with flag bit 2, index 3 is
                                                                            // motion_detection_setting. In the full list it is
                                                                            // rec_timer_set with bit 2 set, or reboot with bit 2
                                                                            // clear (info, edit, share, reboot).
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            // In the shortened list, index 4 is reboot when flag
                                                                            // bit 2 and reboot support are both present (info,
                                                                            // edit, timer, motion, reboot). In the full list
                                                                            // with bit 2 it is motion_detection_setting.
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                if ((ij_dev.flag & (1 << 2)) != 0 && ij_dev.supportReboot) {
                                                                                    StartReboot(ij_dev.sn);
                                                                                } else {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 5) {
                                                                            // Only the full six-item list (share, flag bit 2,
                                                                            // reboot) has an index 5.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                if ((ij_dev.flag & (1 << 2)) != 0)
                                                {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            str_share,
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)};

                                                }
                                                else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            str_share};
                                                }
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber)
                                                    {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.rec_timer_set),
                                                                    getString(R.string.motion_detection_setting)};
                                                        }
                                                        else
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device)
                                                            };
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        } else {
                                            // SharedDevice is null and status is 2 here, so there
                                            // is no share item and no area item: info, edit, then
                                            // timer and motion with flag bit 2, then reboot.
                                            if (ij_dev.status == 2)
                                            {
                                                String[] item02 = null;
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)
                                                        };
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device)
                                                        };
                                                    }
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }

                                                                        if (which == 1) {
                                                                            bundle.putInt(
                                                                                    "devtype",
                                                                                    ij_dev.sub_type);
                                                                            bundle.putString("name",
                                                                                    ij_dev.name);
                                                                            bundle.putInt("status",
                                                                                    ij_dev.status);
                                                                            bundle.putInt("Exflag",
                                                                                    ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 2) {
                                                                            // With flag bit 2 clear and reboot support, the list
                                                                            // is info, edit, reboot, so index 2 is reboot. With
                                                                            // the bit set, index 2 is rec_timer_set.
                                                                            if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            // Index 3 exists only with flag bit 2 set, and there
                                                                            // it is motion_detection_setting.
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 4) {
                                                                            // Only the five-item list (flag bit 2 and reboot)
                                                                            // has an index 4.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                String[] item02 = null;
                                                // A status other than 2 leaves edit_device alone,
                                                // plus timer and motion when flag bit 2 is set. The
                                                // handler maps 0 edit, 1 timer, 2 motion.
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)
                                                    };

                                                } else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device)
                                                    };
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        else if(which == 1)
                                                                        {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        }
                                                                        else if(which == 2)
                                                                        {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        }
                                    }
                                }
                                else if (ij_dev.sub_type == 0x0001)
                                {
                                    String[] item02 = null;
                                    // This reads the same object as ij_dev, so it tests
                                    // ij_dev.status.
                                    if (((DsProtocol.SubDevice) mDataDevice.get(position).get("dev")).status == 2) {
                                        // For sub_type 0x0001, status 2 gives info, edit, then
                                        // area if supported, then reboot if supported. Any other
                                        // status gives edit, then area if supported. The handler
                                        // tells these apart by status and supportArea alone.
                                        if (ij_dev.supportArea)
                                        {
                                            if(ij_dev.supportReboot) {
                                                item02 = new String[]{
                                                        getString(R.string.device_item_info),
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_mod_area),
                                                        getString(R.string.device_reboot_desp)
                                                };
                                            }
                                            else
                                            {
                                                item02 = new String[]{
                                                        getString(R.string.device_item_info),
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_mod_area)
                                                };
                                            }
                                        }
                                        else
                                        {
                                            if(ij_dev.supportReboot) {
                                                item02 = new String[]{
                                                        getString(R.string.device_item_info),
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_reboot_desp)
                                                };
                                            }
                                            else
                                            {
                                                item02 = new String[]{
                                                    getString(R.string.device_item_info),
                                                    getString(R.string.edit_device)
                                                };
                                            }
                                        }
                                    }
                                    else {
                                        if (ij_dev.supportArea)
                                        {
                                            item02 = new String[]{
                                                    getString(R.string.edit_device),
                                                    getString(R.string.device_mod_area)};
                                        }
                                        else
                                        {
                                            item02 = new String[]{
                                                    getString(R.string.edit_device)};
                                        }
                                    }

                                    new AlertDialog.Builder(DeviceActivity.this)
                                            .setIcon(null)
                                            .setTitle(holder.title.getText().toString())
                                            .setItems(item02,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                    .get(position).get(
                                                                            "dev");
                                                            Intent intent = new Intent();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putLong("sn", ij_dev.sn);
                                                            // With status 2, index 0 is device_item_info.
                                                            // Otherwise the list starts at edit_device, so index
                                                            // 0 opens an edit screen instead.
                                                            if (which == 0) {
                                                                if (ij_dev.status == 2) {
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(
                                                                            DeviceActivity.this,
                                                                            GatewayInfoActivity.class);
                                                                    startActivity(intent);
                                                                } else if (ij_dev.sub_type != 3
                                                                        && ij_dev.sn == dispatchServer.serialNumber
                                                                        && ij_dev.module_id > 0) {
                                                                    // ModuleEditActivity is chosen only when sub_type is
                                                                    // not 3, the sn equals dispatchServer.serialNumber
                                                                    // and module_id is above 0. A module_id of 0 or
                                                                    // below, or any other sn, goes to
                                                                    // DeviceEditActivity.
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(
                                                                            DeviceActivity.this,
                                                                            ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else {
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(
                                                                            DeviceActivity.this,
                                                                            DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                            if (which == 1) {
                                                                // With status 2, index 1 is edit_device. Otherwise
                                                                // it is device_mod_area, which exists only when
                                                                // supportArea is true.
                                                                if (ij_dev.status == 2) {
                                                                    if (ij_dev.sub_type != 3
                                                                            && ij_dev.sn == dispatchServer.serialNumber
                                                                            && ij_dev.module_id > 0) {
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(
                                                                                DeviceActivity.this,
                                                                                ModuleEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(
                                                                                DeviceActivity.this,
                                                                                DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else {
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    DeviceActivity.this.startActivity(intent);
                                                                }
                                                            } else if (which == 2) {
                                                                // With supportArea set, index 2 is device_mod_area
                                                                // (info, edit, area, reboot). Without area support
                                                                // it is reboot (info, edit, reboot). A device with
                                                                // neither has two items and never reaches this
                                                                // branch.
                                                                if (ij_dev.supportArea) {
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    DeviceActivity.this.startActivity(intent);
                                                                } else if (ij_dev.supportReboot) {
                                                                    StartReboot(ij_dev.sn);
                                                                }
                                                            } else if (which == 3) {
                                                                // Only the four-item list, status 2 with both area
                                                                // and reboot support, has an index 3.
                                                                StartReboot(ij_dev.sn);
                                                            }
                                                        }
                                                    }).show();
                                }
                                else if (ij_dev.sub_type != 2 && ij_dev.sub_type != 3 && ij_dev.sub_type != 6
                                        && ij_dev.sub_type != 0 && ij_dev.sub_type != 8)
                                {
                                    // Sub types outside 0, 1, 2, 3, 6, 8, 203, 204 and 214 get a
                                    // single edit_device item. It opens ModuleEditActivity with
                                    // sn, name and moduleid.
                                    if (ij_dev.supportArea) {
                                        new AlertDialog.Builder(DeviceActivity.this)
                                                .setIcon(null)
                                                .setTitle(holder.title.getText().toString())
                                                .setItems(new String[]{getString(R.string.edit_device)},
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 1) {
                                                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                    } else {
                                        new AlertDialog.Builder(DeviceActivity.this)
                                                .setIcon(null)
                                                .setTitle(holder.title.getText().toString())
                                                .setItems(new String[]{getString(R.string.edit_device)},
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                    }
                                }
                                else
                                {
                                    // The branches above have already taken sub types 1 and 3, so
                                    // sub_type here is 2, 6, 0 or 8.
                                    String[] item02 = null;
                                    // Devices passing this test never get a share item. Status 2
                                    // gives info, edit, then area and reboot if supported; any
                                    // other status gives edit, then area if supported.
                                    if (ij_dev.sub_type != 3
                                            && ij_dev.sn == dispatchServer.serialNumber
                                            && ij_dev.module_id > 0) {
                                        if (((DsProtocol.SubDevice) mDataDevice.get(position).get("dev")).status == 2) {
                                            if (ij_dev.supportReboot) {
                                                if (ij_dev.supportArea) {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            getString(R.string.device_reboot_desp)
                                                    };
                                                } else {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_reboot_desp)
                                                    };
                                                }
                                            }
                                            else
                                            {
                                                if (ij_dev.supportArea) {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area)
                                                    };
                                                } else {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device)
                                                            };
                                                }
                                            }
                                        } else {
                                            if (ij_dev.supportArea) {
                                                item02 = new String[]{
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_mod_area)};
                                            } else {
                                                item02 = new String[]{getString(R.string.edit_device)};
                                            }
                                        }
                                    } else {
                                        if (SharedDevice != null
                                                && ij_dev.status == 2) {
                                            String str_share = getString(R.string.share_device);
                                            // Outside the single-entry case the share item is
                                            // always present, and its label depends only on
                                            // whether the sn is already in SharedDevice.
                                            if (SharedDevice.size() != 1
                                                    || SharedDevice.get(0).sn != dispatchServer.serialNumber) {
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share
                                                            };
                                                        } else {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                            if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                str_share = getString(R.string.modify_share_info);
                                                                break;
                                                            }
                                                        }
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share};
                                                    } else {
                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                            if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                str_share = getString(R.string.modify_share_info);
                                                                break;
                                                            }
                                                        }
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                str_share
                                                        };
                                                    }
                                                }
                                            } else if (ij_dev.sn == dispatchServer.serialNumber) {
                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        break;
                                                    }
                                                }
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share
                                                        };
                                                    } else {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                str_share
                                                        };
                                                    }
                                                }
                                            } else {
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device)
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area)
                                                        };
                                                    } else {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device)
                                                        };
                                                    }
                                                }
                                            }
                                        } else {
                                            // This branch is reached with SharedDevice set and a
                                            // status other than 2.
                                            if (SharedDevice != null) {
                                                boolean IsFound = false;
                                                String str_share = getString(R.string.share_device);
                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                    if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        IsFound = true;
                                                        break;
                                                    }
                                                }

                                                // A device already in SharedDevice gets a
                                                // modify_share_info item after edit and area. One
                                                // not in SharedDevice gets no share item.
                                                if (IsFound) {
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        str_share,
                                                                        getString(R.string.device_reboot_desp)
                                                                };

                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        str_share,
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        str_share
                                                                };
                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        str_share
                                                                };
                                                            }
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    str_share
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area)};
                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device)
                                                                };
                                                            }
                                                        }

                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)};
                                                        } else {
                                                            item02 = new String[]{getString(R.string.edit_device)};
                                                        }
                                                    }
                                                }
                                            } else {
                                                // This branch is reached when SharedDevice is null,
                                                // so no share item is offered. The status read here
                                                // is ij_dev.status, since it is the same object.
                                                if (((DsProtocol.SubDevice) mDataDevice
                                                        .get(position).get("dev")).status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {

                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device)
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area)
                                                        };
                                                    } else {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device)
                                                        };
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The handler is picked by status, supportReboot and
                                    // supportArea only. The item02 built by whichever branch ran
                                    // above is passed to it as is.
                                    if (((DsProtocol.SubDevice) mDataDevice.get(position).get("dev")).status == 2) {
                                        if (ij_dev.supportReboot) {
                                            if (ij_dev.supportArea) {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        int i;
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            // In these menus GatewayInfoActivity also receives
                                                                            // "Exflag", while the sub_type 3 menus pass it only
                                                                            // sn.
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            // This repeats the ModuleEditActivity test used when
                                                                            // the list was built: sub_type not 3, sn equal to
                                                                            // dispatchServer.serialNumber and module_id above 0.
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this,	DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn",ij_dev.sn);
                                                                            bundle.putInt("area_id",ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            if (which == 3) {
                                                                                // The share screen opened from these menus also
                                                                                // receives "Exflag" alongside the fields copied from
                                                                                // the first matching SharedDevice entry.
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if (which == 4) {
                                                                                StartReboot(ij_dev.sn);
                                                                            }
                                                                        }
                                                                    }
                                                                }).show();

                                            } else {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        int i;
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);

                                                                        if (which == 0) {
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("moduleid",
                                                                                        ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                bundle.putInt(
                                                                                        "devtype",
                                                                                        ij_dev.sub_type);
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("status",
                                                                                        ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else {
                                                                            if (which == 2) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt(
                                                                                        "devtype",
                                                                                        ij_dev.sub_type);
                                                                                bundle.putString("name",
                                                                                        name);
                                                                                bundle.putString("desc",
                                                                                        desc);
                                                                                bundle.putInt(
                                                                                        "province_id",
                                                                                        province_id);
                                                                                bundle.putInt("town_id",
                                                                                        town_id);
                                                                                bundle.putInt(
                                                                                        "category_id",
                                                                                        category_id);
                                                                                bundle.putInt("status",
                                                                                        ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if (which == 3) {
                                                                                StartReboot(ij_dev.sn);
                                                                            }
                                                                        }
                                                                    }
                                                                }).show();
                                            }
                                        } else {
                                            if (ij_dev.supportArea) {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get(
                                                                                            "dev");
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("moduleid",
                                                                                        ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        ModuleEditActivity.class);
                                                                                startActivity(intent);

                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype",
                                                                                        ij_dev.sub_type);
                                                                                bundle.putLong("sn",
                                                                                        ij_dev.sn);
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("status",
                                                                                        ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get(
                                                                                            "dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id",ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else if (which == 3) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            boolean IsShared = false;
                                                                            String name = ij_dev.name;
                                                                            String desc = "";
                                                                            int province_id = 0, town_id = 0, category_id = 0;
                                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                    IsShared = true;
                                                                                    name = SharedDevice.get(i).name;
                                                                                    desc = SharedDevice.get(i).desc;
                                                                                    province_id = SharedDevice.get(i).province_id;
                                                                                    town_id = SharedDevice.get(i).town_id;
                                                                                    category_id = SharedDevice.get(i).category_id;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", name);
                                                                            bundle.putString("desc", desc);
                                                                            bundle.putInt("province_id", province_id);
                                                                            bundle.putInt("town_id", town_id);
                                                                            bundle.putInt("category_id", category_id);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            bundle.putBoolean("isShared", IsShared);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                }).show();
                                            } else {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            boolean IsShared = false;
                                                                            String name = ij_dev.name;
                                                                            String desc = "";
                                                                            int province_id = 0, town_id = 0, category_id = 0;
                                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                    IsShared = true;
                                                                                    name = SharedDevice.get(i).name;
                                                                                    desc = SharedDevice.get(i).desc;
                                                                                    province_id = SharedDevice.get(i).province_id;
                                                                                    town_id = SharedDevice.get(i).town_id;
                                                                                    category_id = SharedDevice.get(i).category_id;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", name);
                                                                            bundle.putString("desc", desc);
                                                                            bundle.putInt("province_id", province_id);
                                                                            bundle.putInt("town_id", town_id);
                                                                            bundle.putInt("category_id", category_id);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            bundle.putBoolean("isShared", IsShared);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                }).show();
                                            }
                                        }
                                    } else {
                                        if (ij_dev.supportArea) {
                                            new AlertDialog.Builder(DeviceActivity.this)
                                                    .setIcon(null)
                                                    .setTitle(holder.title.getText().toString())
                                                    .setItems(item02, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    if (which == 0) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber
                                                                                && ij_dev.module_id > 0) {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 1) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("action", 4);
                                                                        bundle.putInt("obj_type", 1);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("area_id", ij_dev.area_id);
                                                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    } else if (which == 2) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        boolean IsShared = false;
                                                                        String name = ij_dev.name;
                                                                        String desc = "";
                                                                        int province_id = 0, town_id = 0, category_id = 0;
                                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                                            if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                IsShared = true;
                                                                                name = SharedDevice.get(i).name;
                                                                                desc = SharedDevice.get(i).desc;
                                                                                province_id = SharedDevice.get(i).province_id;
                                                                                town_id = SharedDevice.get(i).town_id;
                                                                                category_id = SharedDevice.get(i).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putBoolean("isShared", IsShared);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                            }).show();
                                        } else {
                                            new AlertDialog.Builder(DeviceActivity.this)
                                                    .setIcon(null)
                                                    .setTitle(holder.title.getText().toString())
                                                    .setItems(item02, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {

                                                                    if (which == 0)
                                                                    {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber
                                                                                && ij_dev.module_id > 0)
                                                                        {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn",ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid",ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        else
                                                                        {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                    else if (which == 1) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");

                                                                        boolean IsShared = false;
                                                                        String name = ij_dev.name;
                                                                        String desc = "";
                                                                        int province_id = 0,town_id = 0,category_id = 0;
                                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                                            if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                IsShared = true;
                                                                                name = SharedDevice.get(i).name;
                                                                                desc = SharedDevice.get(i).desc;
                                                                                province_id = SharedDevice.get(i).province_id;
                                                                                town_id = SharedDevice.get(i).town_id;
                                                                                category_id = SharedDevice.get(i).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putBoolean("isShared", IsShared);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                            }).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Rows whose "type" is not 1 hold a RemoteAttri under "dev". This
                            // final reference is used only to build the list; the click handler
                            // reads the row again.
                            final DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                            String[] item02 = null;
                            // The layout is rename, then area if SupportArea, then connect_001e if
                            // the 001E test passes, then delete. Example: both true gives four
                            // items with delete at 3; both false gives rename and delete, with
                            // delete at 1. Rename is always at 0 and delete is always last.
                            if (SupportArea) {
                                // The 001E item needs has001E, spport_001E and a dev_type of 10,
                                // 11, 12 or 13. The click handler repeats this test word for word
                                // to map indices back, so any change must go into both places.
                                if (has001E && spport_001E &&
                                        (remote_dev.dev_type == 10||
                                                remote_dev.dev_type == 11||
                                                remote_dev.dev_type == 12||
                                                remote_dev.dev_type == 13)) {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.device_mod_area),
                                            getString(R.string.device_connect_001e),
                                            getString(R.string.delete_device)
                                    };
                                } else {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.device_mod_area),
                                            getString(R.string.delete_device)
                                    };
                                }
                            } else {
                                if (has001E && spport_001E &&
                                        (remote_dev.dev_type == 10||
                                                remote_dev.dev_type == 11||
                                                remote_dev.dev_type == 12||
                                                remote_dev.dev_type == 13)) {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.device_connect_001e),
                                            getString(R.string.delete_device)
                                    };
                                } else {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.delete_device)
                                    };
                                }
                            }
                            new AlertDialog.Builder(DeviceActivity.this)
                                    .setIcon(null)
                                    .setTitle(holder.title.getText().toString())
                                    .setItems(item02,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
                                                            .get(position).get("dev");
                                                    // Index 0 is always rename_device in every remote
                                                    // layout.
                                                    if (which == 0) {
                                                        // The displayed title is written into the
                                                        // RemoteAttri instance that mDataDevice itself
                                                        // holds, not a copy, before showChangeRemoteName
                                                        // runs. So the row's object carries the on-screen
                                                        // text as its current name.
                                                        remote_dev.name = holder.title.getText().toString();
                                                        showChangeRemoteName(remote_dev, position);
                                                    } else if (which == 1) {
                                                        if (SupportArea) {
                                                            Intent intent = new Intent();
                                                            Bundle bundle = new Bundle();
                                                            // Remote rows use obj_type 2 and identify themselves
                                                            // by local_id. SubDevice rows use obj_type 1 with sn
                                                            // instead.
                                                            bundle.putInt("action", 4);
                                                            bundle.putInt("obj_type", 2);
                                                            bundle.putInt("local_id",remote_dev.local_id);
                                                            bundle.putInt("area_id",remote_dev.area_id);
                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                            intent.putExtras(bundle);
                                                            startActivity(intent);
                                                        } else if (has001E && spport_001E &&
                                                                (remote_dev.dev_type == 10 ||
                                                                        remote_dev.dev_type == 11 ||
                                                                        remote_dev.dev_type == 12 ||
                                                                        remote_dev.dev_type == 13)) {
                                                            ChangeIrRepeater();
                                                        } else {
                                                            DelRemoteDevice();
                                                        }
                                                    } else if (which == 2) {
                                                        // Index 2 is connect_001e only when SupportArea and
                                                        // the 001E test both hold. With only one of them,
                                                        // index 2 is delete: rename, area, delete or rename,
                                                        // connect_001e, delete. With neither, the list has
                                                        // only two items and index 2 never occurs.
                                                        if (SupportArea && has001E && spport_001E &&
                                                                (remote_dev.dev_type == 10 ||
                                                                        remote_dev.dev_type == 11 ||
                                                                        remote_dev.dev_type == 12 ||
                                                                        remote_dev.dev_type == 13))
                                                            ChangeIrRepeater();
                                                        else
                                                            DelRemoteDevice();
                                                    } else if (which == 3) {
                                                        // Only the four-item list (area and 001E both
                                                        // present) has an index 3, and there it is delete.
                                                        DelRemoteDevice();
                                                    }
                                                }

                                                // This passes every RemoteAttri field the repeater
                                                // list uses under its own key. It also sets a fixed
                                                // "version" of 1 and "ChangeIrRepeater" true. Its
                                                // type key is "dev_type", unlike the "devtype" used
                                                // for SubDevice screens.
                                                private void ChangeIrRepeater(){
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
                                                            .get(position).get("dev");
                                                    Intent intent = new Intent();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("area_id",remote_dev.area_id);
                                                    bundle.putInt("local_id", remote_dev.local_id);
                                                    bundle.putInt("dev_type",remote_dev.dev_type);
                                                    bundle.putInt("ability",remote_dev.ability);
                                                    bundle.putInt("ir_id",remote_dev.ir_id);
                                                    bundle.putInt("factory_id",remote_dev.factory_id);
                                                    bundle.putInt("time_stamp_id",remote_dev.time_stamp_id);
                                                    bundle.putString("name",remote_dev.name);
                                                    bundle.putInt("ir_addr",remote_dev.ir_addr);
                                                    bundle.putInt("version",1);
                                                    // A null module_name is passed as an empty string,
                                                    // so the receiver always finds a string under
                                                    // "model_name".
                                                    if(remote_dev.module_name == null)
                                                        bundle.putString("model_name","");
                                                    else
                                                        bundle.putString("model_name",remote_dev.module_name);
                                                    bundle.putLong("bind_sn",remote_dev.bind_sn);
                                                    bundle.putInt("alarm_flag",remote_dev.alarm_flag);
                                                    bundle.putBoolean("ChangeIrRepeater",true);
                                                    intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }

                                                // Nothing changes until OK is pressed in this
                                                // confirmation dialog; cancelling leaves the list
                                                // and RemoteList untouched.
                                                private void DelRemoteDevice(){
                                                    new AlertDialog.Builder(DeviceActivity.this)
                                                            .setTitle(R.string.prompt_latelyrecord)
                                                            .setMessage(R.string.sure_delete_device)
                                                            .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public	void onClick(
                                                                                DialogInterface dialoginterface, int i) {
                                                                            // The entry is read again when OK is pressed, so the
                                                                            // one deleted is whatever sits at position at that
                                                                            // moment.
                                                                            DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            // DelRemote is assigned before RemoteConfig is
                                                                            // called, so it already refers to this device during
                                                                            // that call and afterwards.
                                                                            DelRemote = remote_dev;
                                                                            RemoteConfig(3,remote_dev);

                                                                            // Only the first RemoteList entry whose
                                                                            // time_stamp_id and local_id both match is removed;
                                                                            // matching on just one of the two does not count.
                                                                            // The break right after remove stops the loop before
                                                                            // it walks over the shifted indices.
                                                                            for(int j=0;j < RemoteList.size(); j++)
                                                                            {
                                                                                if(remote_dev.time_stamp_id == RemoteList.get(j).time_stamp_id
                                                                                        && remote_dev.local_id == RemoteList.get(j).local_id)
                                                                                {
                                                                                    RemoteList.remove(j);
                                                                                    break;
                                                                                }
                                                                            }

                                                                            // The row leaves mDataDevice as soon as RemoteConfig
                                                                            // returns. Rows after it shift down one index, and
                                                                            // notifyDataSetChanged makes the list redraw with
                                                                            // the new positions.
                                                                            mDataDevice.remove(position);
                                                                            DeviceAdapter.notifyDataSetChanged();
                                                                        }
                                                                    })
                                                            .setNegativeButton(R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {
                                                                        // Cancel has no action of its own. The item dialog
                                                                        // closed when the delete item was picked.
                                                                        @Override
                                                                        public	void onClick(
                                                                                DialogInterface dialoginterface, int i) {
                                                                        }
                                                                    }).show();
                                                }
                                            }).show();

                            // Remote rows also return false after their dialog is shown, so they
                            // get the same unconsumed long-press handling as the SubDevice rows.
                            return false;
                        }
                        // Every SubDevice row that reaches this point returns false, whether or
                        // not a dialog was shown, so the long press is left unconsumed. On the
                        // standard View touch path this lets the view's normal click run when the
                        // finger lifts, and it gives no long-press haptic feedback.
                        return false;
                    }
                });
        }

    }

    /**
     * Per-row views. bar receives the long press, and title supplies both the dialog titles and
     * the starting name for a remote rename.
     */
    public final class ViewHolder {
        ImageView img_bk;
        ImageView img;
        TextView title;
        ImageView status;
        ImageView share;
        View bar;
    }
}
