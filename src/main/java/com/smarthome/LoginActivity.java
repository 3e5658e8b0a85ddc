/*
 * Runs the smart-home client's login screen. It restores saved accounts from the local database,
 * lets the user pick or delete one from a drop-down, switches the UI language and starts a login.
 * LoginTask connects to the dispatch server on a background thread, starts rsThread and queues a
 * UserAuth packet. The reply reaches authHandler, which queues UserAuthK, and that reply reaches
 * authKHandler, which fills the shared gcfg map; LoginTask polls gcfg for "devtype" to learn the
 * exchange finished. On an accepted device, loginFristPage saves the account, seeds gcfg with
 * session data, sends a time sync and opens MyTabHost; failures stop rsThread and show a dialog.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.ClientType;
import com.smarthome.proto.DispatchServer;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocol.User;
import com.smarthome.proto.Log;
import com.smarthome.utils.IpTools;
import com.smarthome.utils.MyCrypt;
import com.smarthome.utils.MyUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LoginActivity extends MyActivity {

	/**
	 * 软键盘有关变量
	 */
	private static final int BIGGER = 1;
	/**
	 * Together with BIGGER, carried in arg1 of message 0x123456 from the resize listener to
	 * InputHandler, telling it whether the root layout grew or shrank.
	 */
	private static final int SMALLER = 2;

	/**
	 * doInBackground multiplies this by 1000 and compares it with elapsed milliseconds; with 10,
	 * the login fails with err 24 once more than 10000 ms pass without "devtype" appearing in
	 * gcfg.
	 */
	public static final int LOGIN_TIMEOUT = 10 ; /*单位秒*/

	private EditText userEdit;
	private EditText passEdit;
	private CheckBox rememberPwdBox;
	private CheckBox autoLoginBox;
	private TextView text_showpwd;
	private TextView text_company;
	private RadioButton radioButton_language_en;
	private RadioButton radioButton_language_zh;
	private ImageView logo;

	private Button btn_login;
	private Button btn_vipLogin;
	private Button btn_share;

	private ImageButton imageButton_help;

	private ImageButton imgbtn_dropDown;
	/**
	 * Built lazily on the first drop-down click, so it stays null until then and every caller
	 * checks for null before using it.
	 */
	private PopupWindow mPop;
	private ListView userList;

	private ResizeLayout resize_layout;       //切换语言后，软键盘收起弹出，视图layout,校准
	private View view_login;                  //点击视图layout，弹出框消失

	/**
	 * Holds the most recent login attempt so showLoginError can cancel it when a reply handler
	 * reports a failure.
	 */
	private LoginTask loginTask;

	/**
	 * Set by whichever login button was pressed; authKHandler reads it to refuse a VIP login for
	 * an account whose flags mark it non-VIP.
	 */
	private boolean loginvip = false;

	/**
	 * Saved accounts, reloaded from sqlite in getInfo and putInfo; PopupAdapter reorders and
	 * shrinks this same list in place.
	 */
	private List<User> users = new ArrayList<User>();

	/**
	 * Limits auto-login to the first getInfo call; getInfo runs again when a language switch
	 * reruns onCreate, and this flag stays false then.
	 */
	private Boolean isFirst = true;
	/**
	 * Latest version string reported by the server, stored under "no_remind" when the user ticks
	 * the box and handed to the download binder.
	 */
	private String newVer;
	/**
	 * Assigned only in conn.onServiceConnected; the update button in showUpdate calls start on it.
	 */
	private UpdateService.DownloadBinder binder;
	private InputHandler mHandler = new InputHandler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Adjust-resize makes the window shrink when the soft keyboard opens, which is what makes
		// resize_layout report OnResize.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getViews();

		//监听软键盘的状态，弹出，或者切换，都检测；
		resize_layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shorter new height means the keyboard came up (SMALLER); an equal or taller
				// height counts as BIGGER.
				int change = BIGGER;

				if (h < oldh) {
					change = SMALLER;
				}

				// The change is posted to mHandler rather than applied here, so InputHandler
				// updates the logo and popup from the message queue.
				Message msg = new Message();
				msg.what = 0x123456;
				msg.arg1 = change;
				mHandler.sendMessage(msg);
			}
		});

		// Runs after getViews because it writes into the edit boxes and check boxes that getViews
		// looks up.
		getInfo();
	}

	private void initPopwindow() {
		userList = new ListView(this);
		// Width is taken from userEdit so the list lines up with the name box; this runs from a
		// click, after layout has given the box its size.
		mPop = new PopupWindow(userList,userEdit.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		mPop.setOutsideTouchable(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stops and empties rsThread and halts the logo download so no session traffic continues
		// on the login screen; the language handlers also call this directly.
		rsThread.stopThread();
		rsThread.clear();
		LogoDownload.setStop(true);
	}

	@Override
	protected void onResume() {
		// The system language is read before super.onResume so the base activity sees the current
		// value.
		language = Locale.getDefault().getLanguage();  //获取系统语言
		super.onResume();
	}

	public void onStop() {
		// When myExit is set, stopping the activity ends the whole process.
		if (myExit) {
			Log.v("Exited!");
			System.exit(0);
		}
		super.onStop();
	}

	public void onDestroy() {
		System.exit(0);
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from onClickZXing. The scanned text must be all digits and exactly
		// 12 long: "123456789012" fills the name box with the cursor at the end, while "12345" or
		// an empty string (both match the digit pattern) show the alert.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String num = data.getStringExtra("RESULT");
				Pattern pattern = Pattern.compile("[0-9]*");
				boolean isNum = pattern.matcher(num).matches();
				if ((isNum && num.length() == 12)) {
					userEdit.setText(num);
					userEdit.setSelection(userEdit.getText().toString().length());
				}
				else{
					AlertToast.showAlert(context, "请扫描我公司产品的条形码！");
				}
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press is handled; an open account list is dismissed first, and the
		// exit confirmation is shown in every case before the event goes on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(mPop != null){
				if(mPop.isShowing()){
					mPop.dismiss();
					showExitConfirm(null);
				}
				else{
					showExitConfirm(null);
				}
			}
			else{
				showExitConfirm(null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	private void getViews() {

		view_login = findViewById(R.id.RelativeLayout_login);
		resize_layout = (ResizeLayout)findViewById(R.id.RelativeLayout_login);

		view_login.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records where each of two fingers went down and where they lifted; when DEBUG is
				// on and both fingers moved down by at least 200 dp converted to pixels, the log
				// dialog opens.
				if(event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN)
				{
					x1_down = event.getX(0);
					y1_down = event.getY(0);
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
				{
					x2_down = event.getX(1);
					y2_down = event.getY(1);
				}
				else if(event.getAction() == MotionEvent.ACTION_POINTER_UP)
				{
					x1_up = event.getX(0);
					y1_up = event.getY(0);
					x2_up = event.getX(1);
					y2_up = event.getY(1);

					//手指滑动的距离
					int min_px = MyUtils.dip2px(context, 200);
					if (DsProtocol.DEBUG == true) {
						if (y1_up - y1_down >= min_px
								&& y2_up - y2_down >= min_px) {
							showLogCatDialog();
						}
					}
				}
				// Returning false leaves the event unconsumed, so the click listener below can
				// still dismiss the popup.
				return false;
			}
		});

		view_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if((mPop != null)){
					if(mPop.isShowing()){
						mPop.dismiss();
					}
				}
			}
		});

		logo = (ImageView) findViewById(R.id.imageView_login_logo);
		imgbtn_dropDown = (ImageButton) findViewById(R.id.imageButton_login_dropDown);
		imageButton_help = (ImageButton) findViewById(R.id.imageButton_login_help);
		userEdit = (EditText) findViewById(R.id.editText_login_nameEdit);
		userEdit.addTextChangedListener(new SnTextWatcher(clearPasswdEdtHandler));
		userEdit.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(),userEdit.getText().toString()) });
		passEdit = (EditText) findViewById(R.id.editText_login_pwdEdit);
		// Looks up the same view id as btn_vipLogin, and getInfo sets this reference to GONE.
		btn_share = (Button) findViewById(R.id.button_login_viplogin);
		rememberPwdBox = (CheckBox) findViewById(R.id.checkBox_login_rememberPwd);
		autoLoginBox = (CheckBox) findViewById(R.id.checkBox_login_autoLogin);
		btn_login = (Button) findViewById(R.id.button_login_login);
		btn_vipLogin = (Button) findViewById(R.id.button_login_viplogin);
		text_company = (TextView) findViewById(R.id.textView_login_company);

		if(DsProtocol.IS_PUBLIC == true){
			text_company.setVisibility(android.view.View.GONE);
		}

		radioButton_language_zh = (RadioButton) findViewById(R.id.radioButton_login_language_zh);
		radioButton_language_en = (RadioButton) findViewById(R.id.radioButton_login_language_en);

		// The stored language defaults to the current system language; only "en" selects the
		// English radio button and logo, any other value selects Chinese.
		if(ihomePref.getString("language", language).equals("en")){
			radioButton_language_en.setChecked(true);
			logo.setImageResource(R.drawable.logo_en);
		}
		else{
			radioButton_language_zh.setChecked(true);
			logo.setImageResource(R.drawable.logo);
		}


		imageButton_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, LoginHelpActivity.class);
				startActivity(intent);
			}
		});

		imgbtn_dropDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is created on first use, and each opening gets a fresh adapter so the
				// list reflects the current users list and moves the current account to the top.
				if(mPop == null){
					initPopwindow();
				}
				if(mPop.isShowing()){
					mPop.dismiss();
				}
				else{
					userList.setAdapter(new PopupAdapter(LoginActivity.this));
					// The small negative offset tucks the list up against the bottom edge of the
					// name box.
					mPop.showAsDropDown(userEdit,0,-3);
				}
			}
		});


	}

	public void onClickHelp(View target) {
		Intent intent = new Intent();
		intent.setClass(this, LoginHelpActivity.class);
		startActivity(intent);
	}

	public void onClickName(View target) {
		if((mPop != null)){
			if(mPop.isShowing()){
				mPop.dismiss();
			}
		}
	}

	// 切换到中文
	public void onClickZh(View v) {
		language = Locale.getDefault().getLanguage();  //获取系统语言
		// Saves the choice, makes Chinese the default locale and updates the resource
		// configuration, then reruns onCreate and onStart so the layout is inflated again with the
		// new strings and every view reference is rebound.
		ihomePref.edit().putString("language", "zh").commit();

		Locale locale = new Locale("zh");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		onCreate(null);
		onStart();
		radioButton_language_zh.setChecked(true);
	}

	// 切换到英文
	public void onClickEn(View v) {
		language = Locale.getDefault().getLanguage();  //获取系统语言
		// Same steps as onClickZh with English; the radio button is checked after the rebuild
		// because onCreate replaced the views.
		ihomePref.edit().putString("language", "en").commit();

		Locale locale = new Locale("en");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		onCreate(null);
		onStart();
		radioButton_language_en.setChecked(true);
	}


	public void onClickChangeLanguage(View v) {
		// Toggles from the stored value, which defaults to "zh"; a stored value ending in neither
		// code leaves the locale alone but the screen is still rebuilt.
		String cur_language = ihomePref.getString("language", "zh");
		language = Locale.getDefault().getLanguage();  //获取系统语言
		if (cur_language.endsWith("zh")) // zh
		{
			ihomePref.edit().putString("language", "en").commit();

			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, null);

		} else if (cur_language.endsWith("en")) // en
		{
			ihomePref.edit().putString("language", "zh").commit();

			Locale locale = new Locale("zh");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, null);
		}
		onCreate(null);
		onStart();
	}


	public void onChangeRememberPwdBox(View v) {
		// Keeps the rule that auto-login implies a remembered password: clearing this box also
		// clears auto-login.
		if (!rememberPwdBox.isChecked())
			autoLoginBox.setChecked(false);
	}

	public void onChangeAutoLoginBox(View v) {
		// The other half of the rule: ticking auto-login ticks remember-password.
		if (autoLoginBox.isChecked())
			rememberPwdBox.setChecked(true);
	}



	public void onClickLogin(View target) {
		// With an empty password, one fixed code in the name box turns on DEBUG (enabling the
		// two-finger log gesture) and another opens the server address dialog; otherwise an empty
		// password is rejected and a filled one starts a normal login.
		if(userEdit.getText().toString().equals("*#564228#*")&&passEdit.getText().toString().length()==0)
		{
			DsProtocol.DEBUG = true;
		}
		else if(userEdit.getText().toString().equals("*#244367#*")&&passEdit.getText().toString().length()==0)
		{
			showChangeNicknameDialog();
		}
		else if(passEdit.getText().toString().length()==0)
		{
			AlertToast.showAlert(this, getString(R.string.login_input_pwd));
		}
		else
		{
			loginvip = false;
			doLogin();
		}
	}

	public void onClickVipLogin(View target) {
		// Same checks as onClickLogin, but the login is marked as VIP so authKHandler can refuse
		// non-VIP accounts.
		if(userEdit.getText().toString().equals("*#564228#*")&&passEdit.getText().toString().length()==0)
		{
			DsProtocol.DEBUG = true;
		}
		else if(userEdit.getText().toString().equals("*#244367#*")&&passEdit.getText().toString().length()==0)
		{
			showChangeNicknameDialog();
		}
		else if(passEdit.getText().toString().length()==0)
		{
			AlertToast.showAlert(this, getString(R.string.login_input_pwd));
		}
		else
		{
			loginvip = true;
			doLogin();
		}
	}

	public void onClickPublicLogin(View target) {
		// Resets the same session state LoginTask resets, then opens SmartEyesTabHost without
		// contacting the dispatch server.
		myStop = false;
		gcfg.clear();
		authHandler.restruct();
		authKHandler.restruct();
		Intent intent = new Intent();
		intent.setClass(this, SmartEyesTabHost.class);
		startActivity(intent);
	}

	public void onClickZXing(View target) {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		// Request code 0 is what onActivityResult checks for the scanned serial number.
		startActivityForResult(intent, 0);
	}

	/**
	 * The edit box starts with the current dispatch server address. On Modify the trimmed text is
	 * kept only if IpTools accepts it as an IP address, in which case it becomes dispatchServerDns
	 * and the "dns" preference; any other text is ignored as the dialog closes.
	 */
	private void showChangeNicknameDialog() {
		LayoutInflater factory = (LayoutInflater) getSystemService("layout_inflater");
		final View layout = factory.inflate(R.layout.chgdns, null);
		final TextView text = (TextView)layout.findViewById(R.id.text_chgdns);
		final EditText edt_dns = (EditText)layout.findViewById(R.id.edt_chgdns);
		edt_dns.addTextChangedListener(new SnTextWatcher());
		text.setText(getString(R.string.info_change_dns));
		edt_dns.setText(dispatchServerDns);
		edt_dns.setSingleLine();
		edt_dns.setSelection(edt_dns.getText().length());
		edt_dns.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(),edt_dns.getText().toString()) });

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				IpTools ipTools = IpTools.getInstance();
				if(ipTools.isIp(edt_dns.getText().toString().trim())){
					dispatchServerDns = edt_dns.getText().toString().trim();
					ihomePref.edit().putString("dns", edt_dns.getText().toString().trim()).commit();
					AlertToast.showAlert(context, getString(R.string.info_chgdns_sucess)
							+edt_dns.getText().toString().trim());
				}
			}
		});
		dbuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dbuilder.show();
	}

	private void doLogin() {
		// An empty name with a non-empty password clears the stored "dns" preference and returns
		// without logging in; dispatchServerDns itself is left as it is.
		if(userEdit.getText().toString().equals("") && (!passEdit.getText().toString().equals("")))
		{
			ihomePref.edit().putString("dns", "").commit();
			System.out.println(getString(R.string.login_dnsclean));
			return;
		}
		// Spaces are removed before the 16-byte UTF-8 limit is applied: a 12-digit serial is 12
		// bytes and passes, six Chinese characters are 18 bytes and are rejected.
		String userText = userEdit.getText().toString().replaceAll(" ", "");
		try {
			if(userText.getBytes("UTF-8").length> 16){
				AlertToast.showAlert(this, getString(R.string.name_too_long));
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A new task is created for each attempt, since a task instance runs once.
		loginTask = new LoginTask();
		loginTask.execute(userText);
	}

	/**
	 * Clears the password box when it receives what 0x1234; it is handed to the SnTextWatcher on
	 * the name box.
	 */
	private Handler clearPasswdEdtHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0x1234)
				passEdit.setText("");
		}

	};

	private void getInfo() {
		// Shares its view id with the VIP login button, so that button is hidden as well.
		btn_share.setVisibility(View.GONE);
		User user = sqlite.get_curuser(this);
		if(user == null)
		{
			userEdit.setText("");
			passEdit.setText("");
		}
		else
		{
			userEdit.setText(user.username);
			userEdit.setSelection(userEdit.getText().length());
			// The stored serial is parsed as a number and used as the key for decrypting the saved
			// password.
			passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(user.sn), user.password));
			passEdit.setSelection(passEdit.getText().length());

			rememberPwdBox.setChecked(user.remembpwd);
			autoLoginBox.setChecked(user.autologin);
			sqlite.get_vendor(this, Long.parseLong(user.sn));
		}
		users = sqlite.get_alluser(this);
		String deactivate = (String)gcfg.get("deactivate");
		// Auto-login fires only when the box is ticked, both fields are filled, this is the first
		// call, and gcfg either has no "deactivate" entry or one not equal to "true".
		if (autoLoginBox.isChecked()
				&& userEdit.getText().length() > 0
				&& passEdit.getText().length() > 0) {
			if(deactivate==null)
			{
				if(isFirst)
				{
					onClickLogin(null);
					isFirst = false;
				}
			}
			else
			{
                                         if(isFirst && !deactivate.equals("true")){
                                                 onClickLogin(null);
                                                 isFirst = false;
                                                 gcfg.put("deactivate", false);
                                         }
			}

		}
	}

	/**
	 * Writes the account just used into sqlite, keyed by serial number. The password is encrypted
	 * only when remember-password is ticked. Every stored row is set not current and written back,
	 * a row with the same serial lends its id, a new row is inserted when none matches, and the
	 * final update marks this account current.
	 */
	private void putInfo() {
		User user = proto.new_User();
		boolean isfound = false;
		user.username = userEdit.getText().toString().replace(" ", "");
		if(rememberPwdBox.isChecked())
		{
			user.password = MyCrypt.encrypt_passwd(dispatchServer.serialNumber, passEdit.getText().toString());
		}
		user.sn = proto.formatSn(dispatchServer.serialNumber);
		user.current = true;
		user.remembpwd = rememberPwdBox.isChecked();
		user.autologin = autoLoginBox.isChecked();
		users = sqlite.get_alluser(this);
		for (int i = 0; i < users.size(); i++) {
			users.get(i).current = false;
			if (users.get(i).sn.equals(user.sn)) {
				user.id = users.get(i).id;
				isfound = true;
			}
			// 刷新数据库当前用户状态
			sqlite.update_user(this, users.get(i));
		}
		if (!isfound) {
			sqlite.insert_user(this, user);
		}
		sqlite.update_user(this, user);
	}

	/**
	 * err carries the failure code for doError: dispatchServer.errNo when connecting fails, 100
	 * when rsThread does not start, the makeSendBuffer result, or 24 on timeout.
	 */
	class LoginTask extends MyAsyncTask {
		private int err = 0;

		public LoginTask() {
			super(LoginActivity.this, getResources().getString(R.string.info_logining));
		}

		@Override
		protected Boolean doInBackground(String... strs) {
			synchronized (this) {
				// Clearing gcfg removes any earlier "devtype", which the polling loop below relies
				// on to tell when this login's reply arrived.
				myStop = false;
				gcfg.clear();
				authHandler.restruct();
				authKHandler.restruct();
				if (isCancelled())
					return false;
				// Exactly one argument is expected, the user name with spaces already removed.
				if (strs.length != 1)
					return false;
				String user = strs[0];
				if (isCancelled())
					return false;
				// The shared dispatch server is pointed at the current address and preferences
				// before connecting with the client's version numbers.
				dispatchServer = DispatchServer.getInstance();
				dispatchServer.setServerName(dispatchServerDns);
				dispatchServer.setPref(ihomePref);
				if (isCancelled())
					return false;
				if (!dispatchServer.connect(user, majorVer, minorVer)) {
					err = dispatchServer.errNo;
					return false;
				}
				if (isCancelled())
					return false;

				rsThread.setDispatchServer(dispatchServer);
				if (rsThread.startThread() == false) {
					err = 100;
					return false;
				}

				// Cloning with authHandler routes the UserAuth reply to it; the local IP from
				// rsThread goes into the request.
				Packet pkt = Packet.clone("UserAuth", getHandle(), authHandler);
				if (pkt == null)
					return false;
				String localIp = rsThread.getLocalIp();
				sData = new Bundle();
				sData.putString("localip", localIp);
				err = pkt.makeSendBuffer(sData);
				if (err != 0)
					return false;
				rsThread.add(pkt);
				gcfg.put("dispatchServer", dispatchServer);
				long startTime,nowTime;
				startTime = System.currentTimeMillis();;
				nowTime = System.currentTimeMillis();
				// Polls once a second. nowTime is refreshed after each sleep, so with a 10 s limit
				// the checks at 0 to 10000 ms pass and the one near 11000 ms sets err 24. An
				// interrupt from cancel(true) just ends the sleep early so the loop sees
				// isCancelled.
				while(gcfg.get("devtype")==null&& !isCancelled()){
					if ( (nowTime -startTime) >LOGIN_TIMEOUT * 1000){
						err = 24;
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
		protected void doError() {
			// Stops rsThread before reporting. err 12 goes to showUpdate, whose non-zero branch
			// offers the web page; any other code gets the plain error dialog.
			rsThread.stopThread();
			if (err == 12) {
				showUpdate(getErrStr(err, getString(R.string.loginfail)), err);
			} else {
				showLoginError(getErrStr(err, getString(R.string.loginfail)));
			}
		}
	};

	private MyHandler authHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Handles the UserAuth reply. The reply fields are copied into the UserAuthK request
			// together with the typed password, the serial number and isMd5 true, and the
			// request's reply goes to authKHandler; global_ip is kept in gcfg.
			if (getError(msg) != 0) {
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
				return;
			}

			Packet pkt = Packet.clone("UserAuthK", getHandle(), authKHandler);
			if (pkt == null) {
				showLoginError(getString(R.string.loginfail));
				return;
			}
			gcfg.put("global_ip", rData.getInt("global_ip"));
			sData = new Bundle(rData);
			sData.putString("pwd", passEdit.getText().toString());
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putBoolean("isMd5", true);
			if (pkt.makeSendBuffer(sData) != 0) {
				showLoginError(getErrStr(pkt.getErrNo(), getString(R.string.loginfail)));
				return;
			}
			rsThread.add(pkt);
		}
	};

	private MyHandler authKHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				showLoginError(getErrStr(errNo, getString(R.string.loginfail)));
				return;
			}
			int devtype = rData.getInt("devtype");
			int devsubtype = rData.getInt("devsubtype");
			int dfflags = rData.getInt("dfflags");

			// Only flag bit 0x2 set with bit 0x4 clear marks a non-VIP account: dfflags 0x2 is
			// non-VIP, while 0x6 and 0x0 are VIP. A non-VIP account pressing the VIP button is
			// refused here.
			if ((dfflags & 0x4) == 0 && (dfflags & 0x2) != 0) {
				if(loginvip){
					showLoginError(getString(R.string.err_not_vip));
					return;
				}
				gcfg.put("vip", false);
			}
			else {
				gcfg.put("vip", true);
			}
			if((dfflags & 0x8) != 0)
				gcfg.put("belter", true);
			else
				gcfg.put("belter", false);

			@SuppressWarnings("unchecked")
			HashMap<Integer, String> verValues = (HashMap<Integer, String>) rData
					.getSerializable("vervalues");
			// Storing devtype is what lets LoginTask's loop end and return true, even when the
			// checks below then show an error.
			gcfg.put("devtype", devtype);
			gcfg.put("devsubtype", devsubtype);
			gcfg.put("vervalues", verValues);
			gcfg.put("cfgurl", "http://"+getString(R.string.server_dns));
			// Key 3 of the version map holds the latest published version; without it the login
			// fails.
			String maxVer = verValues.get(3);
			String minVer;
			if(ihomePref.getString("language","zh").equals("en"))
				minVer = verValues.get(6);
			else
				minVer = verValues.get(7);
			if (maxVer == null) {
				showLoginError(getString(R.string.loginfail));
			} else {
				newVer = maxVer;
				Double.parseDouble(maxVer);  //获取公布的最新APK版本
				// Only device type 5 with a subtype ClientType supports goes on; otherwise the
				// newversion message is shown with the key-3 version in place of %s.
				if((devtype != 5)||(! ClientType.getInstance().isSupport(devsubtype))){
					showLoginError(getString(R.string.newversion).replace("%s",
							verValues.get(3)));
				} else {
					loginFristPage();
				}
			}
		}
	};

	private void showLoginError(String errStr) {
		// Cancels the running task and stops rsThread before showing a modal dialog that only
		// closes.
		if (loginTask != null)
			loginTask.cancel(true);
		rsThread.stopThread();
		new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(errStr).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showUpdate(String Str, final int errNo) {
		LayoutInflater factory = (LayoutInflater) getSystemService("layout_inflater");
		final View layout = factory.inflate(R.layout.update_dialog, null);
		final TextView title = (TextView) layout.findViewById(R.id.update_dialog_title);
		final CheckBox box = (CheckBox) layout.findViewById(R.id.update_dialog_checkBox);
		title.setTextSize(18);
		title.setText(Str);
		// A non-zero errNo hides the reminder box and the button opens the vendor's download page;
		// for zero, ticking the box stores newVer under "no_remind", Update starts the download
		// through binder, and both buttons continue into the main screen.
		if (errNo != 0) {// 跳转升级网页
			box.setVisibility(View.GONE);
			new AlertDialog.Builder(
					LoginActivity.this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update)).setCancelable(false)
					.setView(layout)
					.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri
									.parse("http://www.vendor.example/page/main_center.html?pageid=2");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}).show();
		} else {// 版本升级
			box.setVisibility(View.VISIBLE);
			new AlertDialog.Builder(LoginActivity.this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update))
					.setCancelable(false)
					.setView(layout)
					.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(box.isChecked()){
								ihomePref.edit().putString("no_remind",newVer).commit();
							}
							binder.start();
							dialog.dismiss();
							AlertToast.showAlert(LoginActivity.this,getString(R.string.downloading_update));
							loginFristPage();
						}
					})
					.setNegativeButton(getString(R.string.remind_later), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(box.isChecked()){
								ihomePref.edit().putString("no_remind",newVer).commit();
							}
							dialog.dismiss();
							loginFristPage();
						}
					}).show();
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keeps the download binder for showUpdate and hands it the version to fetch.
			binder = (UpdateService.DownloadBinder) service;
			binder.setVersion(newVer);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public void loginFristPage() {
		// putInfo runs first while dispatchServer still holds this login's serial number; gcfg
		// then gets the credentials, empty remote, key and camera lists, the ids of already-read
		// logs for this serial, and public false before the time sync and MyTabHost start.
		putInfo();
		gcfg.put("user", userEdit.getText().toString().replaceAll(" ", ""));
		gcfg.put("pwd", passEdit.getText().toString());
		gcfg.put("RemoteList", new ArrayList<>());
		gcfg.put("KeyList", new HashMap<>());
		gcfg.put("CameraIpList", new ArrayList<>());
		HashSet<Integer> readLogsSet = new HashSet<Integer>();
		readLogsSet = sqlite.get_uuids(context, dispatchServer.serialNumber);
		gcfg.put("read_logs_set", readLogsSet);
		gcfg.put("public", false);  //不是公开产品
		SendCurrentUtcTime();
		Intent intent = new Intent();
		intent.setClass(this, MyTabHost.class);
		startActivity(intent);
	}

	public static int getCurrentUtcTime() {
		Date date = new Date();
		// Milliseconds divided by 1000 and cast to int: 1700000000000 ms becomes 1700000000
		// seconds; a value above 2147483647 seconds would wrap when cast.
		return  (int) (date.getTime() / 1000);
	}

	private void SendCurrentUtcTime(){
		// Registers the "timeHandler" handle only once, then sends CmdTimeSync with the serial
		// number, the current UTC seconds and err 0; timeHandler adds nothing to MyHandler.
		if (getHandle("timeHandler") == null) {
			pushHandle("timeHandler", getHandle());
		}
		Packet pkt = Packet.clone("CmdTimeSync", 0, timeHandler);
		if(pkt == null)
			return;
		sData = new Bundle();
		sData.putLong("devicesn", dispatchServer.serialNumber);
		sData.putInt("utc", getCurrentUtcTime());
		sData.putInt("err", 0);
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(LoginActivity.this,
					getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			return;
		}
		rsThread.add(pkt);
	}

	MyHandler timeHandler = new MyHandler() {
	};

	private void deleteFile(long devicesn){
		String snStr = DsProtocol.getInstance().formatSn(devicesn);
		// The cached vendor image is named after the formatted serial; nothing happens when the
		// file is absent.
		File file = new File(getFilesDir() + "/Vendor/"+snStr+".png");
		if (file.exists()) {
			file.delete();
		}
	}

	class PopupAdapter extends BaseAdapter {
		public PopupAdapter(){}
		public PopupAdapter(Context context){
			this.context = context;
			// Moves the current account to index 0 of the shared users list; the loop starts at 1
			// because an account already first needs no move.
			for (int i = 1; i < users.size(); i++) {
				if (users.get(i).current) {
					users.add(0, users.remove(i));
					break;
				}
			}
		}
		private LayoutInflater layoutInflater;
		private Context context;

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from users by position, so no item object is returned and the
			// row id is the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				layoutInflater = LayoutInflater.from(context);
				convertView = layoutInflater.inflate(R.layout.spinnerpopup, null);
				holder = new Holder();
				holder.textView_item = (TextView) convertView.findViewById(R.id.textView_item);
				holder.imageView_delete = (ImageView) convertView.findViewById(R.id.imageView_delete);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Recycled rows keep their Holder but get new listeners each time, bound to the
			// current position.
			if (holder != null) {
				convertView.setId(position);
				holder.setId(position);
				holder.textView_item.setText(users.get(position).username);
				holder.textView_item.setOnTouchListener(new View.OnTouchListener() {
					int y0 = 0,startY = 0;
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int y = (int) event.getY();
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN: // 按下
								y0 = y;
								startY = y;
								break;
							case MotionEvent.ACTION_UP: // 离开
								// A touch counts as a tap only if the last move stayed within 10
								// px of the press: down at 50 and moved to 58 gives -8 and selects
								// the account, moved to 65 gives -15 and is ignored. y0 tracks the
								// last move, not the lift point.
								if (y0 - startY < -10 || y0 - startY > 10) {
									break;
								}
								mPop.dismiss();
								// Fills both boxes and check boxes from the chosen account,
								// decrypting the saved password with its serial.
								userEdit.setText(users.get(position).username);
								userEdit.setSelection(userEdit.getText().length());
								passEdit.setText(MyCrypt.decrypt_passwd(Long.parseLong(users.get(position).sn), users.get(position).password));
								passEdit.setSelection(passEdit.getText().length());
								rememberPwdBox.setChecked(users.get(position).remembpwd);
								autoLoginBox.setChecked(users.get(position).autologin);
								break;
							case MotionEvent.ACTION_MOVE:
								y0 = y;
								break;
							default:
								break;
						}
						return true;  // 返回false, 按钮显示选中; 返回true, 按钮不显示选中
					}
				});
				holder.imageView_delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes the account row, its vendor data and cached image, clears the
						// boxes if it was the name typed, then removes it from users and sets a
						// fresh adapter so the list redraws.
						sqlite.remove_user(context, users.get(position).id);
						sqlite.remove_vendor(context, Long.parseLong(users.get(position).sn));
						deleteFile(Long.parseLong(users.get(position).sn));
						if(users.get(position).username.equals(userEdit.getText().toString().replace(" ", ""))){
							userEdit.setText("");
							passEdit.setText("");
						}
						users.remove(position);
						userList.setAdapter(new PopupAdapter(LoginActivity.this));
					}
				});
			}
			return convertView;
		}

		class Holder{
			TextView textView_item;
			ImageView imageView_delete;
			void setId(int position){
				textView_item.setId(position);
				imageView_delete.setId(position);
			}
		}
	}

	/**
	 * 监听软键盘的收起与弹出，同时改变图片的显示和隐藏
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Both cases dismiss an open account list; the logo shows when the layout grew and is
			// hidden when it shrank, leaving room above the keyboard.
			switch (msg.what) {
				case 0x123456:
					if (BIGGER == msg.arg1) {
						logo.setVisibility(View.VISIBLE);
						if(mPop != null){
							if(mPop.isShowing()){
								mPop.dismiss();
							}
						}
					} else {
						logo.setVisibility(View.GONE);
						if(mPop != null){
							if(mPop.isShowing()){
								mPop.dismiss();
							}
						}
					}
				   break;
			}
			super.handleMessage(msg);

		}
	}
}
