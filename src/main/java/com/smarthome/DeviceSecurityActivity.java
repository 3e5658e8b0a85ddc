/*
 * Shows the settings page of one security-alarm device: an editable alarm message, a count of
 * bound phone contacts, an SMS switch, and a flow to learn and test one remote key. Each request
 * builder (RemoteKey, RemoteCode, BindPhone, RemoteConfig) clones a named Packet tied to one of
 * the Handler fields, fills the shared sData bundle and queues it on rsThread. Replies come back
 * to those handlers, which read rData and update the views, the field key_id and the KeyAttri
 * list. Learning and testing run a TimeOutThread countdown; its TIME_OUT message makes
 * myMessageHandler clear pending state and send action 6 for the current key_id. Saving sends the
 * device config and then updates or adds the message key, and the reply to that key request closes
 * the page.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;

/**
 * Relies on inherited members (rsThread, rData, sData, errNo, myTask, isPublic, proto, the named
 * handle map) for every network exchange and error lookup.
 */
public class DeviceSecurityActivity extends SlaveListActivity
{
    private ImageView img_type;
    private TextView  title;
    private EditText  msg_content;
    private TextView  msg_recver;
    private TextView  text_learn;
    private CheckBox  check_msg_switch;

    /**
     * Copied from the launching intent in onCreate; onClickSave sends area_id through ir_addr back
     * unchanged, while alarm_flag only sets the switch's starting state.
     */
    private long      masterSn;
    private String    name;
    private int       local_id;
    private int       alarm_type;
    private int       area_id;
    private int       ability;
    private int       ir_id;
    private int       time_stamp_id;
    private int       ir_addr;
    private int       alarm_flag;
    /**
     * Key id from the latest RemoteCode reply; the timeout handler uses it to cancel learning with
     * action 6.
     */
    private int       key_id;
    /**
     * The learned code from an action 5 reply, which is sent straight back in the save request.
     */
    private int       code_type;
    private byte[]    code;

    /**
     * Set only when onClickSave has to add the message key, so that the reply to that add closes
     * the page instead of appending to KeyAttri.
     */
    private boolean   isFinish = false;
    /**
     * onClickAgain sets these from KeyAttri: whether the message key 0x40000001 exists and whether
     * it is already learned.
     */
    private boolean   isFind   = false;
    private boolean   isValid  = false;

    /**
     * Null until a BindPhone reply arrives; onClickSwitch treats null the same as an empty array.
     */
    private String[]  phone_num;
    private Bundle    params;
    /**
     * Replaced wholesale by an action 0 key reply and appended to by an action 1 reply.
     */
    private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();

    /**
     * Before each new TimeOutLearn starts, the previous one is told to stop; its loop exits at its
     * next stop check, within about one second.
     */
    private TimeOutThread TimeOutLearn, TimeOutPreLearn;

    @SuppressWarnings("unchecked")
    private Handler RemoteKeyHandler = new MyHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // On any error both countdowns are stopped and the send/receive queue is reset before
            // the error toast, so no stale timeout fires afterward.
            if( getError(msg) != 0 )
            {
                if( TimeOutPreLearn != null && TimeOutPreLearn.getStop() == false )
                {
                    TimeOutPreLearn.setStop(true);
                }
                if( TimeOutLearn != null && TimeOutLearn.getStop() == false )
                {
                    TimeOutLearn.setStop(true);
                }
                rsThread.resetRcvList();
                AlertToast.showAlert( DeviceSecurityActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)) );
                if( TimeOutPreLearn != null && TimeOutPreLearn.getStop() == false )
                {
                    TimeOutPreLearn.setStop(true);
                }
                if( TimeOutLearn != null && TimeOutLearn.getStop() == false )
                {
                    TimeOutLearn.setStop(true);
                }
            }
            else
            {
                // The reply's key list is read before the action is checked, so every branch below
                // works on the same list.
                ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");

                if( rData.getInt("action") == 0)
                {
                    KeyAttri = Key;

                    // Caches the list under the device's local_id as a string key, then stores the
                    // whole map in gcfg.
                    GKeyList.put(""+local_id, Key);
                    gcfg.put("KeyList", GKeyList);

                    for( int i = 0;i < Key.size();i++)
                    {
                        // Only the message key 0x40000001 matters here: its saved name fills the
                        // message box with the cursor at the end, and a learned key changes the
                        // prompt and sets isValid.
                        if( Key.get(i).key_id == 0x40000001)
                        {
                            msg_content.setText(Key.get(i).name);
                            msg_content.setSelection(msg_content.getText().toString().length());

                            if( Key.get(i).valid == true)
                            {
                                text_learn.setText(getString(R.string.safepage_alert_already));

                                isValid = true;
                            }
                            break;
                        }
                    }
                }
                else if(rData.getInt("action") == 1)
                {
                    // When the add came from onClickSave, the page closes at once. When it came
                    // from onClickAgain, the returned entries are appended so later searches find
                    // the key.
                    if( isFinish )
                    {
                        finish();
                        return ;
                    }

                    for( int i = 0;i < Key.size();i++)
                    {
                        KeyAttri.add(Key.get(i));
                    }
                }
                else if( rData.getInt("action") == 2 )
                {
                    AlertToast.showAlert(DeviceSecurityActivity.this, getString(R.string.safepage_device_save));

                    finish();
                }

                // After any successful key reply, myTask is marked cancelled unless it already is.
                if( myTask.isCancelled() == false )
                {
                    myTask.setCancel(true);
                }
            }
        }
    };

    /**
     * Handles CmdRemoteCode replies in learning order: 0 learning started, 5 code captured, 1 or 3
     * code stored, 4 test passed.
     */
    private Handler RemoteCodeHandler = new MyHandler()
    {
        public void handleMessage(Message msg)
        {
            if( getError(msg) != 0 )
            {
                AlertToast.showAlert( DeviceSecurityActivity.this, getErrStr(errNo, getString(R.string.learn_fail)) );

                if( TimeOutPreLearn != null && TimeOutPreLearn.getStop() == false )
                {
                    TimeOutPreLearn.setStop(true);
                }
                if( TimeOutLearn != null && TimeOutLearn.getStop() == false )
                {
                    TimeOutLearn.setStop(true);
                }
                rsThread.resetRcvList();
            }
            else
            {
                boolean flag = false;

                int action = rData.getInt("action");

                // Stored in the field so a later TIME_OUT can send action 6 for this same key.
                key_id = rData.getInt("key_id");

                if( action == 0 )
                {
                    if( TimeOutPreLearn != null && TimeOutPreLearn.getStop() == false)
                    {
                        TimeOutPreLearn.setStop(true);
                    }

                    // The old learn countdown is stopped whatever its state, and a fresh 30-second
                    // one begins; that gives the user about 30 seconds to press the key.
                    if( TimeOutLearn != null )
                    {
                        TimeOutLearn.setStop(true);
                    }

                    TimeOutLearn = new TimeOutThread(30);
                    TimeOutLearn.start();
                }
                else if( action == 5)
                {
                    AlertToast.showAlert( DeviceSecurityActivity.this, getString(R.string.learn_key_sucess));
                    text_learn.setText(getString(R.string.safepage_alert_already));

                    // The captured code is sent straight back: action 3 if the key was already
                    // learned (replace), otherwise action 1 (store).
                    code_type = rData.getInt("code_type");
                    code      = rData.getByteArray("code");

                    //检测是否已经更改过
                    for( int i = 0;i < KeyAttri.size();i++)
                    {
                        // For example, if KeyAttri holds 0x40000001 with valid true, flag becomes
                        // true and RemoteCode(3, …) is sent.
                        if( KeyAttri.get(i).key_id == key_id && KeyAttri.get(i).valid == true )
                        {
                            flag = true;
                            break;
                        }
                    }

                    if( flag )
                    {
                        RemoteCode( 3, key_id, code_type, code);
                    }
                    else
                    {
                        RemoteCode( 1, key_id, code_type, code);
                    }
                }
                else if ( action == 1 || action == 3 )
                {
                    // Once the code is stored, learning is over, so the countdown is stopped
                    // before the test prompt appears.
                    if( TimeOutLearn != null )
                    {
                        TimeOutLearn.setStop(true);
                    }

                    // Marks the matching list entry as learned; if the key is missing from the
                    // list, no entry changes.
                    for( int i = 0;i < KeyAttri.size();i++)
                    {
                        if( KeyAttri.get(i).key_id == rData.getInt("key_id") )
                        {
                            KeyAttri.get(i).valid = true;

                            break;
                        }
                    }

                    // Asks whether to test the key now. Yes restarts a 30-second countdown and
                    // sends action 4 with no code; No leaves everything as it is.
                    new AlertDialog.Builder(DeviceSecurityActivity.this)
                    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                    .setTitle(getString(R.string.safe_test_sure))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if( TimeOutPreLearn != null && TimeOutPreLearn.getStop() == false)
                            {
                                TimeOutPreLearn.setStop(true);
                            }

                            if( TimeOutLearn != null )
                            {
                                TimeOutLearn.setStop(true);
                            }
                            TimeOutLearn = new TimeOutThread(30);
                            TimeOutLearn.start();

                            RemoteCode( 4, rData.getInt("key_id"), 0, null);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }).show();
                }
                else if ( action == 4 )
                {
                    // The test reply ends the countdown started in the dialog above.
                    if( TimeOutLearn != null )
                    {
                        TimeOutLearn.setStop(true);
                    }
                    AlertToast.showAlert( DeviceSecurityActivity.this, getString(R.string.safe_test_ok));
                }
                else if ( action == 6 )
                {

                }
            }
        }
    };

    /**
     * Handles CmdAlarmBindPhone replies; phone_num is replaced on every successful reply, but only
     * action 0 updates the contact count.
     */
    private Handler BindPhoneHandler = new MyHandler()
    {
        public void handleMessage(Message msg)
        {
            if( getError(msg) != 0 )
            {
                AlertToast.showAlert( DeviceSecurityActivity.this, getErrStr(errNo, getString(R.string.learn_fail)) );
            }
            else
            {
                int action = rData.getInt("action");

                phone_num = rData.getStringArray("phoneNum");

                if( action == 0 )
                {
                    // The "X" in the template becomes the number of bound phones, e.g. three
                    // numbers turn "X" into "3".
                    msg_recver.setText( getString(R.string.safepage_contact_total).replace("X", ""+phone_num.length) );
                }
            }
        }
    };

    /**
     * Config replies show an error toast unless the error number is 13; a successful reply changes
     * nothing on screen.
     */
    protected Handler RemoteConfigHandler = new MyHandler()
    {
        public void handleMessage(Message msg)
        {
            if( getError(msg) != 0 && 13 != errNo )
            {
                AlertToast.showAlert( DeviceSecurityActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)) );
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it runs on the thread that builds the
     * activity, and TimeOutThread messages reach the UI safely.
     */
    Handler myMessageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

            case TimeOutThread.TIME_OUT:
                // Clears pending handler and queue state first, then tells the user, then sends
                // action 6 with no code for the key being learned.
                generalHandler.restruct();

                clearHandle();
                rsThread.resetRcvList();

                AlertToast.showAlert( DeviceSecurityActivity.this, getString(R.string.learn_timeout));
                RemoteCode( 6, key_id, 0, null);

                break;

            // The remaining-seconds messages are received but not shown anywhere.
            case TimeOutThread.TIME_REMAIN:
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagestyle_safe);

        Intent intent  = getIntent();
        params      = intent.getExtras();
        // Without extras, every field keeps its Java default (0 or null), including name.
        if( params != null )
        {
            // Falls back to the server's serial number when the launcher gave no masterSn, and
            // alarm_type falls back to 1.
            masterSn  = params.getLong("masterSn", dispatchServer.serialNumber);
            name      = params.getString("name");
            local_id  = params.getInt("local_id");
            alarm_type= params.getInt("factory_id", 1);
            area_id   = params.getInt("area_id", 0);
            ability   = params.getInt("ability", 0);
            ir_id     = params.getInt("ir_id", 0);
            time_stamp_id = params.getInt("time_stamp_id", 0);
            ir_addr   = params.getInt("ir_addr", 0);
            alarm_flag= params.getInt("alarm_flag", 0);
        }

        // Views must be bound before the lines below use them; getViews also reads alarm_flag,
        // which is why it runs after the extras are copied.
        getViews();

        title.setText(name);
        img_type.setImageResource(getRemoteDeviceSecurityImg(alarm_type));
        // English text has an "X" placeholder replaced by the quoted name; other languages put the
        // quoted name in front of the message text.
        if ( language.equals("en") )
        {
            msg_content.setText( (getString(R.string.safe_msg_content)).replace("X", "\"" + name + "\"") );
        }
        else
        {
            msg_content.setText( "\"" + name + "\"" + getString(R.string.safe_msg_content));
        }
        msg_content.setSelection(msg_content.getText().toString().length());
        // Shows a count of zero until the BindPhone reply gives the real number.
        msg_recver.setText( getString(R.string.safepage_contact_total).replace("X", "0"));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs each time the page becomes visible, so the lists are fetched again after returning
        // from the learn guide or contacts pages.
        myTask.execute("getkey");
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Stopping both countdowns and then removing any queued TIME_OUT means no action 6 is sent
        // after the page is gone.
        if( TimeOutPreLearn != null )
        {
            TimeOutPreLearn.setStop(true);
        }
        if( TimeOutLearn != null )
        {
            TimeOutLearn.setStop(true);
        }
        myMessageHandler.removeMessages(TimeOutThread.TIME_OUT);

        super.onDestroy();
    }

    public void onClickBk(View v)
    {
        finish();
    }

    public void onClickAgain(View v)
    {
        // A shared (public) device cannot learn keys, so only a toast is shown.
        if( isPublic == false )
        {
            for( int i = 0;i < KeyAttri.size();i++)
            {
                if( KeyAttri.get(i).key_id == 0x40000001)
                {
                    isFind = true;
                    isValid = KeyAttri.get(i).valid;

                    break;
                }
            }

            // Three cases: the key is learned, so confirm before relearning; the key is listed but
            // not learned, so learn directly; the key is absent, so add it unlearned and then
            // learn.
            if( isFind == true )
            {
                if( isValid == true )
                {
                    new AlertDialog.Builder(DeviceSecurityActivity.this)
                    .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                    .setTitle(getString(R.string.safe_again_title))
                    .setMessage(getString(R.string.safe_code_again))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            learnKey(0x40000001);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null).show();
                }
                else
                {
                    learnKey(0x40000001);
                }
            }
            else
            {
                // The new key takes the current message text as its name and valid false; isFinish
                // stays false, so the add reply appends it to KeyAttri.
                DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(0x40000001, local_id, false, msg_content.getText().toString());

                RemoteKey(1, Attri);

                learnKey(0x40000001);
            }
        }
        else
        {
            AlertToast.showAlert(DeviceSecurityActivity.this, getString(R.string.info_share_cannt_learn));
        }
    }

    public void learnKey(int key_id)
    {
        // Opens the learning guide with this device's identity, device type 0x86 and the key to
        // learn; the guide page itself drives the learning exchange.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putLong   ("masterSn", masterSn);
        bundle.putString ("name", name);
        bundle.putInt    ("local_id", local_id);
        bundle.putInt    ("type",     0x86);
        bundle.putInt    ("key_id", key_id);
        bundle.putInt    ("factory_id", alarm_type);
        intent.setClass(DeviceSecurityActivity.this, LearnGuideActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onClickSwitch(View v)
    {
        // Turning SMS alerts on needs at least one bound number, otherwise the switch flips back
        // off; turning it off is never checked.
        if( check_msg_switch.isChecked() == true )
        {
            if( phone_num == null || phone_num.length == 0 )
            {
                AlertToast.showAlert( context, getString(R.string.safe_contact_first));

                check_msg_switch.setChecked(false);
            }
            else
            {
                check_msg_switch.setChecked(true);
            }
        }
    }

    public void onClickEdit(View v)
    {
        // Passes the current numbers, which may be null, and this class name to the contacts list
        // page; shared devices only get a toast.
        if( isPublic == false )
        {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("local_id", local_id);
            bundle.putStringArray("phone_num", phone_num);
            bundle.putString("class", this.getClass().getName());
            intent.putExtras(bundle);
            intent.setClass(this, DeviceSecurityContactsListActivity.class);
            startActivity(intent);
        }
        else
        {
            AlertToast.showAlert(DeviceSecurityActivity.this, getString(R.string.info_share_cannt_contacts));
        }
    }

    public void onClickContacts(View v)
    {
        Intent intent = new Intent();

        intent.setClass(this, DeviceSecurityContactsActivity.class);
        startActivity(intent);
    }

    public void onClickSave(View v)
    {
        DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();

        boolean flag = false;

        ctrldev.local_id      = local_id;
        ctrldev.dev_type      = 0x86;
        ctrldev.area_id       = area_id;
        ctrldev.ability       = ability;
        ctrldev.ir_id         = ir_id;
        ctrldev.factory_id    = alarm_type;
        ctrldev.time_stamp_id = time_stamp_id;
        ctrldev.name          = name;
        ctrldev.ir_addr       = ir_addr;
        // A checked switch maps to 1 and an unchecked one to 2, the same values getViews reads
        // back into the switch.
        ctrldev.alarm_flag    = check_msg_switch.isChecked() == true ? 1 : 2;

        // Config is sent first with action 2; its reply only reports errors, so closing the page
        // depends on the key request below.
        RemoteConfig( 2, ctrldev);

        for( int i = 0;i < KeyAttri.size();i++)
        {
            if( KeyAttri.get(i).key_id == 0x40000001 )
            {
                flag = true;
                break;
            }
        }

        // The message key is always rebuilt from the current text with valid false, whether it is
        // updated (action 2) or added (action 1).
        DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(0x40000001, local_id, false, msg_content.getText().toString());

        if( flag )
        {
            RemoteKey(2, Attri);
        }
        else
        {
            // Both branches close the page when their reply succeeds: action 2 through its own
            // branch, action 1 through isFinish.
            isFinish = true;

            RemoteKey(1, Attri);
        }
    }

    private void getViews()
    {
        title = (TextView)findViewById(R.id.text_pagestylesafe_title);
        msg_content = (EditText)findViewById(R.id.editText_pagestylesafe_content);
        img_type = (ImageView)findViewById(R.id.imageView_safe_icon);
        check_msg_switch = (CheckBox)findViewById(R.id.check_safe_slipswitch);
        msg_recver = (TextView)findViewById(R.id.text_pagestylesafe_total);
        text_learn = (TextView)findViewById(R.id.text_safepage_alert);

        // The SMS filter is given the message text as it is at bind time, before onCreate fills in
        // the default message.
        msg_content.addTextChangedListener(new TimerTextWatcher());
        msg_content.setFilters(new InputFilter[]
                               {new EditSMSTextEnterFilter(this.getBaseContext(), msg_content.getText().toString())});
        // Any alarm_flag other than 1 or 2, including the default 0, leaves the switch as the
        // layout set it.
        if( alarm_flag == 1 )
        {
            check_msg_switch.setChecked(true);
        }
        else if( alarm_flag == 2 )
        {
            check_msg_switch.setChecked(false);
        }
    }

    @Override
    protected void getData()
    {
        // Queries the bound phones, then the key list; both use action 0 and send no payload.
        BindPhone(0, null);

        RemoteKey(0, null);
    }

    private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri)
    {
        // Registers a handle under this command's name the first time it is used; later calls
        // reuse it.
        if( getHandle("RemoteKey") == null )
        {
            pushHandle("RemoteKey", getHandle());
        }

        // If clone returns null, nothing is sent and the user sees no message.
        Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey").intValue(), RemoteKeyHandler);

        if( pkt != null )
        {
            // sData is a shared field, so each request builder replaces it before filling it.
            sData = new Bundle();

            sData.putLong("mastersn", dispatchServer.serialNumber);
            sData.putInt ("action", action);
            sData.putInt ("local_id", local_id);

            // Key fields are added only when an attribute is given, so the action 0 list query
            // carries only the device id.
            if( Attri != null )
            {
                sData.putInt("key_id", Attri.key_id);
                sData.putBoolean("valid", Attri.valid);
                sData.putString("name", Attri.name);
            }

            // A nonzero build result means the packet is not queued and the error is shown
            // instead.
            if( pkt.makeSendBuffer(sData) != 0 )
            {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            }
            else
            {
                rsThread.add(pkt);
            }
        }
    }

    private void RemoteCode(int action, int key_id, int code_type, byte[] code)
    {
        if( getHandle("RemoteCode") == null )
        {
            pushHandle("RemoteCode", getHandle());
        }

        Packet pkt = Packet.clone("CmdRemoteCode", getHandle("RemoteCode").intValue(), RemoteCodeHandler);

        if( pkt != null )
        {
            sData = new Bundle();

            sData.putLong("mastersn", dispatchServer.serialNumber);
            sData.putInt ("action", action);
            sData.putInt ("local_id", local_id);
            sData.putInt ("key_id", key_id);
            // Every code request carries a timeout value of 3 next to the client-side 30-second
            // countdown.
            sData.putInt ("timeout", 3);

            // Only action 1 or 3 requests carry code, since actions 4 and 6 pass null.
            if( code != null )
            {
                sData.putInt ("code_type", code_type);
                sData.putByteArray("code", code);
            }

            if( pkt.makeSendBuffer(sData) != 0 )
            {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            }
            else
            {
                rsThread.add(pkt);
            }
        }
    }

    private void BindPhone(int action, String[] phoneNum)
    {
        if( getHandle("BindPhone") == null )
        {
            pushHandle("BindPhone", getHandle());
        }

        Packet pkt = Packet.clone("CmdAlarmBindPhone", getHandle("BindPhone").intValue(), BindPhoneHandler);

        if( pkt != null )
        {
            sData = new Bundle();

            sData.putLong("mastersn", dispatchServer.serialNumber);
            sData.putInt ("action", action);
            sData.putInt ("local_id", local_id);
            // The list is null for the action 0 query sent from getData.
            sData.putStringArray("phoneNum", phoneNum);

            if( pkt.makeSendBuffer(sData) != 0 )
            {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            }
            else
            {
                rsThread.add(pkt);
            }
        }
    }

    @Override
    protected void RemoteConfig(int action, DsProtocol.RemoteAttri ctrldev)
    {
        if( getHandle("RemoteConfig") == null )
        {
            pushHandle("RemoteConfig", getHandle());
        }

        Packet pkt = Packet.clone("CmdRemoteConfig", getHandle("RemoteConfig").intValue(), RemoteConfigHandler);

        if( pkt != null )
        {
            sData = new Bundle();

            sData.putLong("mastersn", dispatchServer.serialNumber);
            sData.putInt ("action", action);
            sData.putInt ("local_id", ctrldev.local_id);
            sData.putInt ("dev_type", ctrldev.dev_type);
            sData.putInt ("area_id", ctrldev.area_id);
            sData.putInt ("ability", ctrldev.ability);
            sData.putInt ("ir_id", ctrldev.ir_id);
            sData.putInt ("factory_id", ctrldev.factory_id);
            sData.putInt ("time_stamp_id", ctrldev.time_stamp_id);
            sData.putString("name", ctrldev.name);
            sData.putInt ("ir_addr", ctrldev.ir_addr);
            sData.putInt ("alarm_flag", ctrldev.alarm_flag);
            // States is whatever proto.newRemoteAttri put there, because onClickSave never sets
            // it.
            sData.putSerializable("State", ctrldev.States);

            if( pkt.makeSendBuffer(sData) != 0 )
            {
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            }
            else
            {
                rsThread.add(pkt);
            }
        }
    }

    /**
     * Counts down once per second on a background thread and reports to myMessageHandler; it is an
     * inner class so it can reach that handler.
     */
    public class TimeOutThread extends Thread
    {
        public static final int TIME_OUT    = 0x101;        //超时
        public static final int TIME_REMAIN = 0x100;        //剩余时间

        /**
         * Volatile so that a setStop from the UI thread is seen by the running loop.
         */
        private volatile boolean stop  = false;
        private int time  = 0;

        public void setStop(boolean Flag)
        {
            stop  = Flag;
        }

        public boolean getStop()
        {
            return stop;
        }

        public void setTime(int TimeVal)
        {
            time  = TimeVal;
        }

        public int getTime()
        {
            return time;
        }

        public TimeOutThread()
        {
            time  = 0;
        }

        public TimeOutThread(int TimeVal)
        {
            time  = TimeVal;
        }

        @Override
        public void run()
        {
            // Stop is checked only at the top of each pass, so a stop during a sleep takes effect
            // after that sleep ends, and then no TIME_OUT is sent.
            while(stop==false)
            {
                // For example, time 3 sends TIME_REMAIN 3, 2 and 1, each followed by a one-second
                // sleep, then TIME_OUT when time reaches 0, about three seconds in all.
                if( time <= 0 )
                {   //超时
                    Message msg = new Message();
                    msg.what = TIME_OUT;

                    myMessageHandler.sendMessage(msg);

                    break;
                }

                try
                {   //每秒发送剩余时间数据
                    Message msg = new Message();
                    msg.what = TIME_REMAIN;
                    msg.arg1 = time;

                    myMessageHandler.sendMessage(msg);

                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored, and the loop still decrements the counter
                    // and continues.
                    Thread.currentThread().interrupt();
                }

                time = time - 1;
            }
        }
    }
}
