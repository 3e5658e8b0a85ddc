/*
 * Base activity shared by the app's screens. onCreate applies the saved "language" preference and
 * reads version numbers from the package. It also collects the protocol, database, send-queue and
 * ObjectMap singletons and registers a receiver for connectivity and screen-off broadcasts. The
 * static sVisibleActivities list, filled in onResume and drained in onStop, decides when the whole
 * app is being left; leaving stops the send thread and closes every activity through
 * ActivityManagement. The static myExit and myStop flags carry that shutdown to any activity
 * resumed later. Subclasses plug into MyTask through getData, doTaskOk and doTaskError, and
 * receive send-queue errors through generalHandler.
 */
package com.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.TcpSendQueue;
import com.smarthome.net.http.DownloadFile;
import com.smarthome.net.packet.CameraDetection;
import com.smarthome.proto.ActivityManagement;
import com.smarthome.proto.DispatchServer;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;
import com.smarthome.proto.LogCatListener;
import com.smarthome.sqllite.SQLiteHelper;
import com.smarthome.utils.CrashHandler;
import com.smarthome.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MyActivity extends Activity {

    /** 主菜单id(关于) */
    protected static final int MENU_ABOUT = Menu.FIRST;
    /**
     * Item id for the exit entry added in onCreateOptionsMenu.
     */
    protected static final int MENU_EXIT = Menu.FIRST+1 ;

    protected Context context;
    protected int versionCode;
    protected double localVersion;
    protected int host_type;
    protected CrashHandler crashHandle;
    protected byte majorVer; //主版本
    protected byte minorVer; //次版本
    protected SharedPreferences ihomePref;
    protected static final String PREF_LOGIN 					= "iHome";
    protected LogCatListener logcat;
    protected ConnectivityManager connectivityManager;
    protected NetworkInfo info;
    protected static boolean myExit = false;  //是否是退出程序触发的消息
    /**
     * Set when the app is being left: the last visible activity stopped, the screen went off, or
     * generalHandler got error 100 or 101. onResume then closes the resumed activity with
     * exit(true), and onDestroy keeps its ActivityManagement entry.
     */
    protected static boolean myStop = false;

    /**
     * Static, so shared by every subclass. It holds activities between onResume and onStop, except
     * that AreaEditActivity and SceneEditActivity stay in it after onStop until the next onResume
     * removes them. An empty list after onStop is taken as leaving the app.
     */
    protected static ArrayList sVisibleActivities = new ArrayList();

    protected SQLiteHelper sqlite;
    protected DispatchServer dispatchServer;
    protected DsProtocol proto;
    protected ObjectMap gcfg = null;
    protected Bundle sData;
    protected Bundle rData;
    protected TcpSendQueue rsThread = null;
    /**
     * Cookie to request handle, static so one map serves all activities; it is cleared in every
     * onStart and on teardown, so a handle pushed by one screen is dropped when another screen
     * starts.
     */
    protected static HashMap<String, Integer> handleMap;
    protected static HashMap<String, String> SecurityKeyMap; //用于保存channelId的key
    protected String dispatchServerDns = null;
    protected MyTask myTask;
    /**
     * Taken from the default locale when the instance is constructed and used only as the fallback
     * when no "language" preference is saved; since onCreate calls Locale.setDefault, later
     * instances see the locale an earlier one chose.
     */
    protected String language = Locale.getDefault().getLanguage();
    protected boolean isPublic;
    protected boolean isFirst = true;
    protected boolean isOutApp = false;
    /**
     * Global lists taken by reference from ObjectMap in onCreate; each stays null when ObjectMap
     * has no entry under "KeyList", "RemoteList" or "CameraIpList".
     */
    protected HashMap<String, ArrayList<DsProtocol.RemoteKeyAttri>> GKeyList = null;
    protected ArrayList<DsProtocol.RemoteAttri> GRemoteList = null;
    protected List<DsProtocol.CameraIpList> CameraIpList = null;
    /**
     * Uuids of alarm logs already marked read for the current serial number, loaded when the push
     * dialog is confirmed.
     */
    private HashSet<Integer> ResultSet;

    protected DownloadFile LogoDownload;

    private Random random;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(getClass().getName() + " onCreate called");

        //窗口设置
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //添加到activity管理栈中。
        ActivityManagement.getInstance().add(getClass().getName(), this);
        // Defaults that remain if the package lookup below throws NameNotFoundException.
        majorVer = 1;
        minorVer = 0;
        context = this;

        //错误处理器
        crashHandle = CrashHandler.getInstance();
        crashHandle.init(getApplicationContext());
        //错误码转换表
        DsProtocol.getInstance().initErrMap(this);


        LogoDownload = DownloadFile.getInstance(getApplicationContext());

        try
        {
            String verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

            // Both numbers come from the first space-separated token of the version name: "2.5
            // beta" gives majorVer 2, minorVer 5 and localVersion 2.5. Values above 127 wrap when
            // cast to byte.
            String[] spv = verName.split(" ")[0].trim().split("\\.");
            majorVer = (byte) Integer.parseInt(spv[0]);
            minorVer = (byte) Integer.parseInt(spv[1]);

            localVersion = Double.parseDouble(verName.split(" ")[0].trim());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Private preferences file also used by mReceiver, which keeps the last network type under
        // "net_type".
        ihomePref = getSharedPreferences(PREF_LOGIN, MODE_PRIVATE);

        // Only "en" selects English; any other saved value, or a non-English system language when
        // nothing is saved, switches this base context to Chinese.
        if(ihomePref.getString("language", language).equals("en")){

            Locale myLocale = new Locale("en");

            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }else{
            Locale myLocale = new Locale("zh");

            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
        //数据库操作句柄
        sqlite = SQLiteHelper.getInstance();

        //proto
        proto = DsProtocol.getInstance();
        gcfg = ObjectMap.getInstance();
        random = new Random();
        rsThread = TcpSendQueue.getInstance();
        // Send-queue failures go to this activity's generalHandler; onStart sets it again so the
        // screen being started receives them.
        rsThread.setErrHandler(generalHandler);
        dispatchServerDns = getString(R.string.server_dns);
        dispatchServer = DispatchServer.getInstance();

        if(gcfg.get("KeyList") != null){
            GKeyList = (HashMap<String, ArrayList<DsProtocol.RemoteKeyAttri>>) gcfg.get("KeyList");
        }
        if(gcfg.get("RemoteList") != null){
            GRemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");//红外遥控器列表
        }
        if(gcfg.get("CameraIpList") != null){
            CameraIpList = (ArrayList<DsProtocol.CameraIpList>) gcfg.get("CameraIpList");
        }

        //logcat
        logcat = LogCatListener.getInstance(getApplicationContext());

        // False unless ObjectMap holds a Boolean under "public".
        isPublic = gcfg.get("public") == null ? false:(Boolean)gcfg.get("public");

        //网络监听
        IntentFilter mFilter=new IntentFilter ();
        // The receiver stays registered until onDestroy, so every created instance listens,
        // including those in the background.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, mFilter);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(getClass().getName() + " onStart called");
        // Each start resets the handler's error fields, the shared cookie map, and the queue's
        // receive list and refresh time before the subclass issues new requests.
        generalHandler.restruct();
        rsThread.setErrHandler(generalHandler);
        clearHandle();
        rsThread.resetRcvList();
        rsThread.setFreshTime(0);
        // A fresh MyTask is built on every start but not executed here; onKeyDown relies on it
        // being set.
        myTask = new MyTask(this, getString(R.string.myactivty_get_data));
        System.gc();
    }

    @Override
    protected void onStop() {
        // AreaEditActivity and SceneEditActivity stay listed when stopped, so leaving one of them
        // for another screen does not count as leaving the app.
        if(sVisibleActivities.contains(this) && !getClass().getName().equals(AreaEditActivity.class.getName()) && !getClass().getName().equals(SceneEditActivity.class.getName())){
            sVisibleActivities.remove(this);
        }
        // With no visible activity left, the screen-off teardown runs: state is cleared, the send
        // thread stopped, myStop set and every activity closed through exit(true).
        if (sVisibleActivities.isEmpty()) {//退出程序
            generalHandler.restruct();
            clearHandle();
            rsThread.resetRcvList();
            rsThread.setFreshTime(0);

            rsThread.stopThread();
            myStop = true;
            ActivityManagement.getInstance().exit(true);
        }
        super.onStop();
        Log.w(getClass().getName() + " onStop called");
    }

    protected void onDestroy(){
        Log.w(getClass().getName() + " onDestroy called");
        if(!myExit && !myStop){ //如果是程序退出的消息则不从列表中删除
            ActivityManagement.getInstance().remove(getClass().getName());
        }
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        // Setting the flag ends the polling loop in MyTask.doInBackground on its next pass, with a
        // true result.
        if(myTask != null)
            myTask.setCancel(true);
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // AreaEditActivity and SceneEditActivity entries left by onStop are dropped here and
        // isOutApp is set; this activity is then added once as visible.
        for(int i = 0; i < sVisibleActivities.size(); i++){
            if(sVisibleActivities.get(i).getClass().getName().equals(SceneEditActivity.class.getName()) ||
                    sVisibleActivities.get(i).getClass().getName().equals(AreaEditActivity.class.getName())){
                sVisibleActivities.remove(i);
                isOutApp = true;
            }
        }
        if (!sVisibleActivities.contains(this)) {
            sVisibleActivities.add(this);
        }

        Log.w(getClass().getName() + " onResume called");
        if (myExit) {//退出程序
            ActivityManagement.getInstance().exit(false);
        } else if(myStop){
            ActivityManagement.getInstance().exit(true);
        }
    }

    /**
     * Runs the subclass's getData on the background thread, then waits while holding the lock on
     * the context until the cancel flag is set or the task is cancelled, and reports through
     * doTaskOk or doTaskError.
     */
    protected  class MyTask extends MyAsyncTask {
        private Context context;
        /**
         * Stays 0 unless the wait times out, when it becomes 24 and doTaskError receives it.
         */
        private int ErrNo = 0;
        private boolean cancel = false;

        public MyTask(Context context, String info) {
            super(context, info);
            this.context = context;
        }

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

        public boolean getCancel() {
            return cancel;
        }

        public int getErrNo() {
            return ErrNo;
        }

        @Override
        protected Boolean doInBackground(String... strs) {
            // Locking on the context means two MyTask instances of one activity never overlap
            // their getData and wait.
            synchronized (context) {
                getData();
                long startTime = System.currentTimeMillis();
                long nowTime = System.currentTimeMillis();
                // Polls once a second. It returns true as soon as the flag or cancellation is
                // seen, and false with ErrNo 24 once more than 15000 ms have passed since getData
                // returned. A flag set 3 s in ends the loop at the next check, about 3 to 4 s in.
                // Cancellation through AsyncTask.cancel makes AsyncTask call onCancelled instead
                // of onPostExecute, so neither doOk nor doError runs.
                while (!(cancel || isCancelled())) {
                    if(nowTime - startTime > 15000 ){
                        ErrNo = 24;
                        return false;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    nowTime = System.currentTimeMillis();
                    Log.d("LoginTimeoutCheck ....................................");
                }
                return true;
            }
        }

        @Override
        protected void doOk() {
            doTaskOk();
        }

        @Override
        protected void doError() {
            doTaskError(ErrNo);
        }
    }

    /**
     * Hooks for subclasses: getData runs on the MyTask background thread, doTaskOk and doTaskError
     * on the UI thread after it finishes; all are empty here.
     */
    protected void getData(){}
    protected void doTaskOk(){}

    protected void doTaskError(int ErrNo){}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_EXIT, 0, getString(R.string.exit));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item leads to the exit confirmation, then to the default handling.
        showExitConfirm(null);
        return super.onOptionsItemSelected(item);
    }

    /**
     * 弹出对话框，选择是否退出程序。
     */
    protected void showExitConfirm(View v) {
        // OK sets myExit and closes all activities with exit(false); any activity resumed
        // afterwards repeats exit(false) in onResume. Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setIcon(getResources()
                        .getDrawable(
                                android.R.drawable.ic_dialog_alert))
                .setTitle(R.string.info_app_exit)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myExit = true;
                        ActivityManagement.getInstance().exit(false);
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    public void openAboutDialog() {
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION.
            if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")){ //网络状态发生改变
                connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();

                // Alerts only on a change between WIFI and non-WIFI, tracked in "net_type". WIFI
                // after anything else shows the Wi-Fi notice, and a mobile network after WIFI
                // shows the mobile notice. Mobile after mobile, or after no network, stays silent
                // because the stored value is not updated.
                if(info != null && info.isAvailable()){
                    String name = info.getTypeName();
                    if(name.equals("WIFI")){
                        if(!ihomePref.getString("net_type", "").equals("WIFI")){
                            AlertToast.showAlert(context, getString(R.string.net_listener_wifi));
                            ihomePref.edit().putString("net_type", name).commit();
                        }
                    }else{
                        if(ihomePref.getString("net_type", "").equals("WIFI")){
                            AlertToast.showAlert(context, getString(R.string.net_listener_3g));
                            ihomePref.edit().putString("net_type", name).commit();
                        }
                    }
                }else{
                    // Losing the network alerts every time and clears "net_type", so the next
                    // Wi-Fi connection alerts again.
                    AlertToast.showAlert(context, getString(R.string.net_listener_no));
                    ihomePref.edit().putString("net_type", "").commit();
                }

            }else if(Intent.ACTION_SCREEN_OFF.equals(action)){
                generalHandler.restruct();
                clearHandle();
                rsThread.resetRcvList();
                rsThread.setFreshTime(0);

                rsThread.stopThread();
                myStop = true;
                ActivityManagement.getInstance().exit(true);
            }
        }
    };

    public  boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            // Back finishes this activity directly only when myTask was cancelled; the key still
            // goes on to the default handling.
            if(myTask.isCancelled()){
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onClickBk(View v){
        finish();
    }

    public void onClickSerch(View v){
        Intent intent = new Intent();
        intent.setClass(this, SmartEyesSerchActivity.class);
        startActivity(intent);
    }

    /**
     * The map is created on the first push; pushing the same cookie again replaces its handle.
     */
    protected void pushHandle(String cookie, int handle){
        if(handleMap == null){
            handleMap = new HashMap<String, Integer>();
        }
        handleMap.put(cookie, handle);
    }
    /**
     * Returns null for an unknown cookie or before any push.
     */
    protected Integer getHandle(String cookie){
        return handleMap == null?null:handleMap.get(cookie);
    }
    protected void clearHandle(){
        if(handleMap != null) handleMap.clear();
    }

    /**
     * Keys per channelId live in a static map shared by all activities; unlike handleMap, onStart
     * and teardown do not clear it.
     */
    protected void pushSecurityKey(String channelId, String key){
        if(SecurityKeyMap == null){
            SecurityKeyMap = new HashMap<String, String>();
        }
        SecurityKeyMap.put(channelId, key);
    }
    protected String getSecurityKey(String channelId){
        return SecurityKeyMap == null?null:SecurityKeyMap.get(channelId);
    }

    protected int getHandle(){
        // Random request handle from 0 to Integer.MAX_VALUE - 1; separate calls can return the
        // same value.
        return random.nextInt(Integer.MAX_VALUE);
    }

    public String getErrStr(int errNo, String defaultErr){
        // Uses the table filled by initErrMap in onCreate; unknown codes fall back to defaultErr.
        String errStr = DsProtocol.getInstance().errMap.get(errNo);
        return errStr == null ? defaultErr:errStr;
    }

    /**
     * Handler that decodes the "errno" and "errmsg" entries of a reply bundle, where errNo 0 means
     * success; restruct clears the last error.
     */
    public class MyHandler extends Handler {
        protected int errNo;
        protected String errMsgInner;

        public MyHandler(){
            restruct();
        }

        public boolean isError(){
            return errNo != 0;
        }

        public int getErrNo(){
            return errNo;
        }
        public void restruct(){
            errNo = 0;
            errMsgInner = null;
        }

        public int getError(Message msg){
            // The bundle is also stored in the activity's rData, which handleMessage reads
            // afterwards, so getError has to run before rData is used.
            rData = msg.getData();
            errNo = rData.getInt("errno");
            errMsgInner = rData.getString("errmsg");
            if(errNo != 0){
                Log.e(errMsgInner);
            }
            return errNo;
        }
    }
    /**
     * Receives send-queue errors and replies. Codes 100 and 101 close the app with a log-in-again
     * alert unless the current screen is LoginActivity. A success with what 146 and arg1 0 shows
     * the first alarm log from the "Logs" list.
     */
    MyHandler generalHandler = new MyHandler(){
        @Override
        public void handleMessage(Message msg) {
            if(getError(msg) != 0){
                Log.e((new StringBuilder("errNo:")).append(errNo).append(", errmsg:").append(getErrStr(errNo, ""))
                        .append(", innerErrMsg:").append(errMsgInner).toString());
                if((errNo ==  101 || errNo ==  100) && !context.getClass().getName().equals(LoginActivity.class.getName())){
                    // myStop is set first so activities resumed later close as well.
                    myStop = true;
                    AlertToast.showAlert(context, getString(R.string.err_net_loginagain));
                    ActivityManagement.getInstance().exit(true);
                }
            }else{
                if(msg.what == 146 && msg.arg1 == 0){
                    // rData was filled by getError just above.
                    ArrayList<DsProtocol.AlarmLog> Logs = (ArrayList<DsProtocol.AlarmLog>) rData.getSerializable("Logs");
                    if(Logs != null && Logs.size() > 0){
                        for(int i = 0; i < 30; i++){
                            System.out.println("Logs.size(): " + Logs.size());
                        }
                        showPushDialog(Logs.get(0));
                    }
                }
            }
        }
    };

    /**
     * Maps device types 1 to 7 and 100 to drawables; any other type returns 0, which
     * setImageResource treats as no image.
     */
    protected int getSecurityIcon(int devtype){
        int ret = 0;
        if(devtype == 1){
            ret = R.drawable.device_safe_smoke_icon;
        }
        else if(devtype == 2){
            ret = R.drawable.device_safe_coal_icon;
        }
        else if(devtype == 3){
            ret = R.drawable.device_safe_infr_icon;
        }
        else if(devtype == 4){
            ret = R.drawable.device_safe_door_icon;
        }
        else if(devtype == 5){
            ret = R.drawable.device_safe_window_icon;
        }
        else if(devtype == 6){
            ret = R.drawable.device_safe_lock_icon;
        }
        else if(devtype == 7){
            ret = R.drawable.device_safe_help_icon;
        } else if (devtype == 100) {
            ret = R.drawable.device_003;
        }
        return ret;
    }

    /**
     * Shows one alarm log in a system-level dialog built on the application context, so it can
     * appear over any screen; OK records the log's uuid as read.
     */
    public void showPushDialog(DsProtocol.AlarmLog Logs){
        // No zero padding, so month, day and hour print as "3", not "03".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.liststyle_safe_push, null);
        View bk = (View)layout.findViewById(R.id.RelativeLayout_safepush_main);
        ImageView img = (ImageView) layout.findViewById(R.id.img_safepush);
        TextView name = (TextView) layout.findViewById(R.id.text_safepush_name);
        TextView msg = (TextView) layout.findViewById(R.id.text_safepush_sms);
        TextView start = (TextView) layout.findViewById(R.id.text_safepush_start);
        TextView last = (TextView) layout.findViewById(R.id.text_safepush_last);
        // Resource 0 removes any background on the root of the inflated row.
        bk.setBackgroundResource(0);

        img.setImageResource(getSecurityIcon(Logs.alarm_factoryid));

        name.setText(Logs.alarm_name);
        msg.setText(Logs.alarm_msg);
        // log_time is in seconds; multiplying by 1000L in long arithmetic gives milliseconds, so
        // 86400 becomes 86400000.
        start.setText(sdf.format(new Date(Logs.log_time * 1000L)));
        last.setText(getString(R.string.timer_desp_last) + TimeFormat.getInstance(context).durationFormatSecond(Logs.log_last_time));
        AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext()).setTitle(getString(R.string.safe_detail_log_title)).setView(layout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok_latelyrecord), new AlertDialog.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The read-uuid set is stored per serialNumber (a new row when it has
                        // none yet) and mirrored into ObjectMap. Adding a uuid that is already
                        // there changes nothing.
                        ResultSet = sqlite.get_uuids(context, dispatchServer.serialNumber);
                        // Checked before the add, since the add always leaves the set non-empty.
                        boolean noRow = ResultSet.size() == 0;
                        ResultSet.add(Logs.uuid );
                        if (noRow) {
                            sqlite.insert_logs(context, dispatchServer.serialNumber, new ArrayList(ResultSet));
                        } else {
                            sqlite.update_logs(context, dispatchServer.serialNumber, new ArrayList(ResultSet));
                        }
                        gcfg.put("read_logs_set", ResultSet);
                    }

                }).create();
        // TYPE_SYSTEM_ALERT lets a dialog from a non-activity context get a window; Android
        // requires the system alert window permission for this type.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.show();
    }

    /**
     * Positions of the first two pointers at touch-down and when the first pointer lifts, kept
     * between touch events.
     */
    protected float x1_down, y1_down, x2_down, y2_down, x1_up, y1_up, x2_up, y2_up;

    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_POINTER_1_DOWN and ACTION_POINTER_2_DOWN are the pointer-index actions for
        // pointers 0 and 1; pointer 0 is recorded at the first press and pointer 1 when the second
        // finger lands.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() ==  MotionEvent.ACTION_POINTER_1_DOWN ){
            x1_down = event.getX(0);
            y1_down = event.getY(0);
        }else if(event.getAction() ==  MotionEvent.ACTION_POINTER_2_DOWN){
            x2_down = event.getX(1);
            y2_down = event.getY(1);

        }else if(event.getAction() ==  MotionEvent.ACTION_POINTER_1_UP){
            // Both pointers are read when the first finger lifts, which expects a second finger
            // still down.
            x1_up = event.getX(0);
            y1_up = event.getY(0);
            x2_up = event.getX(1);
            y2_up = event.getY(1);

            //两指下滑超过200dp时打开logcat对话框
            int min_px = MyUtils.dip2px(context, 200.0F);
            // Debug builds only; both fingers must have moved down by at least 200 dp, converted
            // to pixels for this screen.
            if(DsProtocol.DEBUG && y1_up - y1_down >= min_px && y2_up - y2_down >= min_px){

                showLogCatDialog();

            }

        }

        return super.onTouchEvent(event);
    }

    /**
     * The title reports the current logcat state; OK starts capture when it is stopped, otherwise
     * stops it and shows the file it was saved to.
     */
    protected void showLogCatDialog(){

        String desp;
        if(logcat.getStop()) desp = getString(R.string.logcat_not_open);
        else desp = getString(R.string.logcat_is_open);

        new AlertDialog.Builder(MyActivity.this)
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .setTitle(desp)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if(logcat.getStop()){
                            logcat.startThread();
                        }else{
                            logcat.setStop(true);
                            AlertToast.showAlert(context, getString(R.string.logcat_save_desp) + logcat.getFileName());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    /**
     * Sends a detection probe to the camera's ip and port by UDP. The bundle gives makeSendBuffer
     * the device serial, address, type and priority. A non-zero result shows its error text and
     * nothing is queued.
     */
    protected void CameraIpDetection(long devSn, DsProtocol.CameraIp cameraip){

        CameraDetection pkt = new CameraDetection();
        // Each probe gets a fresh random handle.
        pkt.setHandle(getHandle());
        pkt.setPeerip(cameraip.ip);
        pkt.setPeerport(cameraip.port);

        if(pkt != null){
            sData = new Bundle();
            sData.putLong("devicesn", devSn);
            sData.putString("ip", cameraip.ip);
            sData.putInt("port", cameraip.port);
            sData.putInt("type", cameraip.type);
            sData.putInt("priority", cameraip.priority);
            if(pkt.makeSendBuffer(sData) != 0){
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
            }else{
                rsThread.addUdp(pkt);
            }
        }
    }


}
