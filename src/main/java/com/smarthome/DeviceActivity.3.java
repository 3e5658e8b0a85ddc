package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.smarthome.proto.DsProtocol;
import com.smarthome.utils.MyUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends SlaveListActivity {

    private List<Map<String, Object>> mDataDevice;
    private DeciceAdapter DeviceAdapter;
    private List<DsProtocol.PublicDevice> SharedDevice = null;
    private boolean hasForward = false;

    /**
     * Holds the child views of one inflated row so getView skips repeated lookups.
     */
    public final class ViewHolder {
        ImageView img;
        ImageView img_bk;
        TextView title;
        ImageView status;
        View bar;
        ImageView share;
    }


    /**
     * Shows a rename dialog for a remote device. An accepted name is sent through RemoteConfig and
     * written into row position of mDataDevice.
     */
    private void showChangeRemoteName(final DsProtocol.RemoteAttri remote_dev, final int position) {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.changenick, null);
        TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
        final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
        edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
        edt_nickname.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())});
        text.setText(getString(R.string.changenick_input_title));
        edt_nickname.setText(remote_dev.name);
        // The cursor is put at the end of the current name so the user can edit from there.
        edt_nickname.setSelection(edt_nickname.getText().length());

        AlertDialog.Builder dbuilder = new AlertDialog.Builder(DeviceActivity.this);
        dbuilder.setView(layout);
        // Back and outside taps cannot close the dialog, so it ends only through one of the two
        // buttons.
        dbuilder.setCancelable(false);
        // The positive button dismisses the dialog even when a check below returns early. A
        // rejected name therefore closes the dialog with only a toast, and the user has to reopen
        // it to try again.
        dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = edt_nickname.getText().toString();
                // An empty name and an unchanged name are both refused before anything is sent.
                if(newName.equals("")) {
                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.device_no_name));
                    return;
                } else if(newName.equals(remote_dev.name)) {
                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_samenick));
                    return;
                } else if(newName.replaceAll(" ", "").length() == 12 && newName.replaceAll(" ", "").matches("[0-9]+")) {
                    // a 12-digit name would look like a serial number
                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_illegal_nick));
                    return;
                }
                // The object is renamed before RemoteConfig so the call carries the new name. The
                // row's "title" is updated afterwards and the adapter notified so the list redraws
                // it.
                remote_dev.name = edt_nickname.getText().toString();
                RemoteConfig(2, remote_dev);
                // position was captured when the dialog opened, so the list must not be reordered
                // or shrunk while the dialog is showing.
                mDataDevice.get(position).put("title", edt_nickname.getText().toString());
                DeviceAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dbuilder.show();
    }

    /**
     * Adapter over mDataDevice. Each row map may hold "img", "title", "click", "type", "dev" and
     * "status", and getView reads them by these keys.
     */
    private class DeciceAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        private Context context;

        public DeciceAdapter(Context context){
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mDataDevice.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever rows are inserted or removed
            // above it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Child views are looked up once per inflated view and kept in the tag. Recycled views
            // reuse them.
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.menustyle, null);
                holder.img = (ImageView)convertView.findViewById(R.id.imageView_menustyle_img);
                holder.img_bk = (ImageView)convertView.findViewById(R.id.imageView_menustyle_bk);
                holder.title = (TextView)convertView.findViewById(R.id.textView_menustyle_img);
                holder.status = (ImageView)convertView.findViewById(R.id.imageView_menustyle_status);
                holder.bar  = (View)convertView.findViewById(R.id.RelativeLayout_menustyle_img);
                holder.share = (ImageView)convertView.findViewById(R.id.imageView_menustyle_shared);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Rows are recycled, so the badge is hidden on every bind and shown again only when a
            // match is found below. Otherwise a reused view would keep an old badge.
            holder.share.setVisibility(View.GONE);

            // Rows without "img" are plain text entries. Their click listener comes from the row
            // map under "click" rather than from addClickListener.
            if(mDataDevice.get(position).get("img") == null) {
                holder.img.setVisibility(View.GONE);
                holder.img_bk.setVisibility(View.GONE);
                holder.title.setText((String)mDataDevice.get(position).get("title"));
                holder.bar.setOnClickListener((View.OnClickListener)mDataDevice.get(position).get("click"));
                addLongClickListener(holder, position);
            } else {
                holder.img.setVisibility(View.VISIBLE);
                holder.img_bk.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.img.setImageResource((Integer)mDataDevice.get(position).get("img"));
                holder.title.setText((String)mDataDevice.get(position).get("title"));
                // Listeners are set again on every bind because a recycled view would otherwise
                // still act on the position it was first bound to.
                addClickListener(holder, position);
                addLongClickListener(holder, position);
            }
            // The share badge appears only when isPublic is false, the shared list has loaded, and
            // the row has type 1. Every row must then hold an Integer "type", or unboxing throws
            // NullPointerException. A serial match counts only for sub_type 3 or 8, or for
            // module_id 0.
            if(!isPublic && SharedDevice != null && (Integer)mDataDevice.get(position).get("type") == 1) {
                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
                for(int i = 0; i < SharedDevice.size(); i++) {
                    if(SharedDevice.get(i).sn == ij_dev.sn &&
                            (ij_dev.sub_type == 3 ||
                                    ij_dev.sub_type == 8 ||
                                    ij_dev.module_id == 0)) {
                        holder.share.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            if(mDataDevice.get(position).get("status") != null) {
                if((Integer)mDataDevice.get(position).get("type") == 1) {
                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
                    // A non-zero Exflag replaces the row's own status icon with the binding-error
                    // icon.
                    holder.status.setImageResource((Integer)mDataDevice.get(position).get("status"));
                    if(ij_dev.Exflag != 0) {
                        holder.status.setImageResource(R.drawable.device_binding_error);
                    }
                } else {
                    holder.status.setImageResource((Integer)mDataDevice.get(position).get("status"));
                }
                // Status visibility is set on both branches for the same reason: a recycled view
                // may carry the previous row's state.
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Opens the page for the tapped row, picked by row type, then by device type or sub_type
         * and status.
         */
        private void addClickListener(final ViewHolder holder, final int position) {
            holder.bar.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Taps arriving too quickly after the previous one are dropped, so a double
                    // tap does not start the same page twice.
                    if (!MyUtils.isFastDoubleClick()) {
                        Intent intent = new Intent();
                        Bundle bundle=new Bundle();
                        // Rows whose type is not 1 hold a RemoteAttri under "dev", and type 1 rows
                        // hold a SubDevice. The casts below depend on this pairing.
                        if((Integer)mDataDevice.get(position).get("type") != 1) {
                            DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri)mDataDevice.get(position).get("dev");
                            bundle.putLong("masterSn", dispatchServer.serialNumber);
                            bundle.putString("name", remote_dev.name);
                            bundle.putInt("local_id", remote_dev.local_id);
                            bundle.putInt("ir_id", remote_dev.ir_id);
                            bundle.putInt("factory_id", remote_dev.factory_id);
                            bundle.putInt("ability", remote_dev.ability);
                            bundle.putInt("area_id", remote_dev.area_id);
                            bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
                            bundle.putInt("ir_addr", remote_dev.ir_addr);
                            bundle.putInt("alarm_flag", remote_dev.alarm_flag);
                            bundle.putInt("type", remote_dev.dev_type);
                            // A duplicate state_id overwrites the earlier value, so only the last
                            // value for each id reaches the next page.
                            Map<Integer, Integer> state = new HashMap<>();
                            for(int i = 0; i < remote_dev.States.size(); i++) {
                                state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
                            }
                            bundle.putSerializable("state", (Serializable)state);
                            // Unlisted dev_type values fall to default and open nothing.
                            switch (remote_dev.dev_type) {
                                case 1:
                                case 2:
                                    // bit 2 of ability: codes already learned, otherwise pick a manufacturer first
                                    if((remote_dev.ability & 2) != 0) {
                                        intent.putExtras(bundle);
                                        intent.setClass(context, DeviceInfraredTVActivity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                    bundle.putInt("local_id", remote_dev.local_id);
                                    bundle.putString("device_name", remote_dev.name);
                                    intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 3:
                                    if((remote_dev.ability & 2) != 0) {
                                        intent.putExtras(bundle);
                                        intent.setClass(context, DeviceInfraredAir1Activity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                    bundle.putInt("local_id", remote_dev.local_id);
                                    bundle.putString("device_name", remote_dev.name);
                                    intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 10:
                                    intent.setClass(context, DeviceInfraredTV2Activity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 11:
                                    intent.setClass(context, DeviceInfraredTVBoxActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 12:
                                    intent.setClass(DeviceActivity.this, DeviceInfraredAir2Activity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 13:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceDIY2ControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 129:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceCurtainControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 132:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DevicePlugControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 133:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceLightControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 134:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceSecurityActivity.class);
                                    startActivity(intent);
                                    break;
                                case 254:
                                    intent.putExtras(bundle);
                                    // custom remotes: the factory id selects the control page
                                    if(hasForward) {
                                        if(remote_dev.factory_id == 1) {
                                            intent.setClass(context, DeviceInfraredTV2Activity.class);
                                        } else if(remote_dev.factory_id == 2) {
                                            intent.setClass(context, DeviceInfraredTVBoxActivity.class);
                                        } else if(remote_dev.factory_id == 3) {
                                            intent.setClass(context, DeviceInfraredAir2Activity.class);
                                        } else if(remote_dev.factory_id == 4) {
                                            intent.setClass(context, DeviceDIY2ControlActivity.class);
                                        } else {
                                            intent.setClass(context, DeviceDIYControlActivity.class);
                                        }
                                        startActivity(intent);
                                        break;
                                    }
                                    // Without hasForward, only custom remotes with factory_id 0
                                    // are opened.
                                    if(remote_dev.factory_id == 0) {
                                        intent.setClass(context, DeviceDIYControlActivity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                    AlertToast.showAlert(context, getString(R.string.device_info_nosppoort_infr));
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
                        // Rows with sub_type 280 or status 2 open a device page. Status 0 and 1
                        // open the edit page, status 3 only shows a toast, and any other status
                        // does nothing.
                        if(ij_dev.sub_type != 280 && ij_dev.status != 2) {
                            switch (ij_dev.status) {
                                case 0:
                                    Bundle bundle_unbind = new Bundle();
                                    bundle_unbind.putLong("sn", ij_dev.sn);
                                    // The name comes from the shown title rather than the device
                                    // object, so it matches what the row displays.
                                    bundle_unbind.putString("name", holder.title.getText().toString());
                                    bundle_unbind.putInt("devtype", ij_dev.sub_type);
                                    bundle_unbind.putInt("status", ij_dev.status);
                                    bundle_unbind.putInt("Exflag", ij_dev.Exflag);
                                    boolean itv_support = false;
                                    int flag = 0;
                                    // This loops to module_count, not modules.size(), so
                                    // module_count must not exceed the list length or get()
                                    // throws. If several modules have id 200, the flag of the last
                                    // one wins.
                                    for(int i = 0; i < ij_dev.module_count; i++) {
                                        if(ij_dev.modules.get(i).id == 200) {
                                            itv_support = true;
                                            flag = ij_dev.modules.get(i).flag;
                                        }
                                    }
                                    bundle_unbind.putBoolean("itv", itv_support);
                                    bundle_unbind.putInt("flag", flag);
                                    Intent intent_unbind = new Intent();
                                    intent_unbind.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                    intent_unbind.putExtras(bundle_unbind);
                                    startActivity(intent_unbind);
                                    break;
                                case 1:
                                    Bundle bundle_binding = new Bundle();
                                    bundle_binding.putLong("sn", ij_dev.sn);
                                    bundle_binding.putString("name", holder.title.getText().toString());
                                    bundle_binding.putInt("devtype", ij_dev.sub_type);
                                    bundle_binding.putInt("status", ij_dev.status);
                                    bundle_binding.putInt("Exflag", ij_dev.Exflag);
                                    // A device in status 1 always reports no itv module and flag
                                    // 0, whatever its modules hold.
                                    bundle_binding.putBoolean("itv", false);
                                    bundle_binding.putInt("flag", 0);
                                    Intent intent_binding = new Intent();
                                    intent_binding.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                    intent_binding.putExtras(bundle_binding);
                                    startActivity(intent_binding);
                                    break;
                                case 3:
                                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_bind_offline));
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // For sub-devices the bundle holds only these keys. The remote-device
                            // keys are added only on the other path.
                            bundle.putLong("sn", ij_dev.sn);
                            bundle.putString("name", ij_dev.name);
                            bundle.putInt("moduleid", ij_dev.module_id);
                            bundle.putInt("flag", ij_dev.flag);
                            switch (ij_dev.sub_type) {
                                case 0:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, GatewayInfoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 1:
                                    intent.putExtras(bundle);
                                    // A sub_type 1 device whose serial equals the connected
                                    // master's serial gets the gateway page. Other sub_type 1
                                    // devices get their list page.
                                    if(ij_dev.sn == dispatchServer.serialNumber) {
                                        intent.setClass(context, GatewayInfoActivity.class);
                                    } else {
                                        intent.setClass(context, Device001EListActivity.class);
                                    }
                                    startActivity(intent);
                                    break;
                                case 3:
                                    bundle.putInt("moduleid", ij_dev.module_id);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, VideoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 6:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, GatewayInfoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 8:
                                    intent.putExtras(bundle);
                                    // With module_id 0 the sub_type 8 device opens the gateway
                                    // page, otherwise the plug page.
                                    if(ij_dev.module_id == 0) {
                                        intent.setClass(context, GatewayInfoActivity.class);
                                    } else {
                                        intent.setClass(context, PlugActivity.class);
                                    }
                                    startActivity(intent);
                                    break;
                                case 201:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, VideoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 202:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, PlugActivity.class);
                                    startActivity(intent);
                                    break;
                                case 203:
                                    bundle.putInt("method", -1879048191);
                                    bundle.putBoolean("isHaveGnet", true);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, EducationListActivity.class);
                                    startActivity(intent);
                                    break;
                                case 204:
                                    bundle.putBoolean("isHaveBelter", true);
                                    bundle.putBoolean("firstpageIn", true);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, HealthListActivity.class);
                                    startActivity(intent);
                                    break;
                                case 214:
                                    bundle.putBoolean("LearnPage", false);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceInfraredTVActivity.class);
                                    startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }
    }

}
