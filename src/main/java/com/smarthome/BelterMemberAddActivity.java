/*
 * Collects a new family member's name, sex, birth year and month, height and weight, checks them,
 * and registers the member in three chained steps. An add click builds ConfigInfo from the form
 * and starts a MyTask. getData then calls addMember, which queues a CmdFmConfigQ packet. Its reply
 * handler stores the returned id and sends an HTTP BelterUserAuth request; that reply handler
 * stores the auth key under a serial-plus-id key and uploads the basic info; the last handler
 * reports the result and closes the screen. The fields ConfigInfo, fm_id and Belter_SecurityKey
 * carry state between steps, so each step relies on the previous handler having run first.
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
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.wheel.NumericWheelAdapter;
import com.smarthome.wheel.OnWheelChangedListener;
import com.smarthome.wheel.OnWheelScrollListener;
import com.smarthome.wheel.WheelView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class BelterMemberAddActivity  extends MyActivity{
	
	private TextView text_title;
	private EditText edit_fm_name;
	private CheckBox check_SX_man;
	private CheckBox check_SX_woman;
	private TextView text_year_set;
	private TextView text_month_set;
	private EditText edit_fm_height;
	private EditText edit_fm_weight;
	private CheckBox check_next_set;
	private Button	btn_add_fm;
	
	private Bundle	params;
	/**
	 * Read from the "devicesn" extra in onCreate and left 0 when there are no extras; sent with
	 * the auth request and formatted into Belter_id.
	 */
	private long	devicesn;//sn
	/**
	 * Member id from the add reply; it must be set before getAuthKey runs, because that request
	 * sends it.
	 */
	private int 	fm_id;
	
	private String Belter_SecurityKey;
	private String Belter_id;
	
	
	/**
	 * Rebuilt from the form on each add click; the first reply handler writes the returned id into
	 * it and UploadUserInfo reads it later.
	 */
	DsProtocol.BelterFamilyMember ConfigInfo;
	//返回获得用户ID的回调
	private Handler getMemberInfoHandler = new MyHandler(){
		// On a nonzero error this cancels the running task and shows an alert but leaves the
		// screen open, unlike the two later handlers, which close it.
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {// 操作失败
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(BelterMemberAddActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {// 设置成功
				// The id goes into both the field and ConfigInfo, because getAuthKey sends fm_id
				// and the member object keeps the id it was given.
				fm_id = rData.getInt("id");
				ConfigInfo.id = fm_id;
				//上传服务器进行验证ID
				getAuthKey();
			}
		}
	};
	//上传用户ID的回调
	private Handler getAuthKeyHandler = new MyHandler(){
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {// 操作失败
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(BelterMemberAddActivity.this, errMsgInner);
				finish();
			} else {// 设置成功
				Belter_SecurityKey = rData.getString("authkey");
				DecimalFormat nf = new DecimalFormat("00");
				// The "00" pattern pads the id to at least two digits, e.g. fm_id 3 gives "03"
				// after the formatted serial; ids of 100 or more give three digits.
				Belter_id = proto.formatSn(devicesn)+nf.format(fm_id);
				// Belter_SecurityKey is assigned just above and must be set before the upload
				// call, which sends it as "authkey".
				pushSecurityKey(Belter_id, Belter_SecurityKey);
				//上传用户基础信息
				UploadUserInfo(ConfigInfo);
			}
		}
	};
	//上传用户基础信息的回调
	private Handler UploadUserInfoHandler=new MyHandler(){
		// Both branches cancel the task and close the screen; only the alert text differs.
		public void handleMessage(Message msg) {
			if(getError(msg) != 0){//失败
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(BelterMemberAddActivity.this, getString(R.string.belter_error));
				finish();
			}else{
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(BelterMemberAddActivity.this, getString(R.string.belter_info_addmember_ok));
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.belter_memberinfo);
		
		// Must follow setContentView, since getView looks up its views in that layout.
		getView();		
		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			devicesn= params.getLong("devicesn", 0);
		}
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	private void getView(){
		text_title = (TextView)findViewById(R.id.text_beltermemberinfo_title);
		text_title.setText(getString(R.string.belter_addmember_title));
		
		edit_fm_name = (EditText)findViewById(R.id.edit_beltermemberinfo_name);
		check_SX_man = (CheckBox)findViewById(R.id.check_beltermemberinfo_man);
		check_SX_woman = (CheckBox)findViewById(R.id.check_beltermemberinfo_woman);
		text_year_set = (TextView)findViewById(R.id.text_year);
		text_month_set = (TextView)findViewById(R.id.text_month);
		edit_fm_height= (EditText)findViewById(R.id.edit_height);
		edit_fm_weight= (EditText)findViewById(R.id.edit_weight);
		check_next_set = (CheckBox)findViewById(R.id.check_next);
		btn_add_fm =(Button)findViewById(R.id.btn_add_fm);
		
		btn_add_fm.setVisibility(View.VISIBLE);
		
		// If the layout starts with both boxes checked, the first test clears woman, so man stays
		// selected.
		if (check_SX_man.isChecked()) {
			check_SX_woman.setChecked(false);
		}
		if (check_SX_woman.isChecked()) {
			check_SX_man.setChecked(false);
		}
		edit_fm_weight.addTextChangedListener(new FloatTextWatcher());
		edit_fm_name.addTextChangedListener(new BelterTextWatcher());
		edit_fm_name.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edit_fm_name.getText().toString())});
	}
	//添加成员概述信息
	private void addMember(DsProtocol.BelterFamilyMember FamilyMember){
		// The handle under "add_member" is created on the first add and reused by later adds on
		// this screen.
		if (getHandle("add_member") == null) {
			pushHandle("add_member", getHandle());
		}
		Packet pkt = Packet.clone("CmdFmConfigQ", getHandle("add_member").intValue(), getMemberInfoHandler);
		if (pkt != null) {
			sData = new Bundle();
			// The bundle keys mirror the member fields; weight is the tenfold value produced by
			// getFillInfo.
			sData.putInt("bd_year",FamilyMember.bd_year);
			sData.putFloat("weight", FamilyMember.weight);
			sData.putInt("bd_month", FamilyMember.bd_month);
			sData.putInt("height", FamilyMember.height);
			sData.putInt("sex", FamilyMember.sex);
			sData.putInt("career", FamilyMember.career);
			sData.putInt("step", FamilyMember.step);
			sData.putInt("id", FamilyMember.id);
			sData.putInt("action", FamilyMember.action);
			sData.putBoolean("is_current", FamilyMember.is_current);
			sData.putString("name", FamilyMember.name);
			// A nonzero return means the send buffer was not built; the packet is queued on
			// rsThread only when building succeeds.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(BelterMemberAddActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	//获取用户ID
	private void getAuthKey(){
		// Sends the device serial and member id as a GET; the reply goes to getAuthKeyHandler.
		HttpPacket pkt = HttpPacket.clone(this, "BelterUserAuth", getAuthKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", devicesn);
			sData.putInt("fm_id", fm_id);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	//上传用户基础信息
	private void UploadUserInfo(DsProtocol.BelterFamilyMember FamilyMember){
		HttpPacket pkt = HttpPacket.clone(this, "BelterUploadUserInfo", UploadUserInfoHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putString("authkey", Belter_SecurityKey);
			sData.putString("name", FamilyMember.name);
			sData.putInt("sex", FamilyMember.sex);
			sData.putInt("height", FamilyMember.height);
			// Undoes the tenfold scaling from getFillInfo, e.g. a stored 655 is sent as 65.5.
			sData.putFloat("weight", FamilyMember.weight/ 10f);
			
			// Age is the year difference, less one while the current month (Calendar.MONTH is
			// zero-based, hence +1) is before the birth month; e.g. a difference of 34 with the
			// current month 5 and birth month 8 gives 33.
			int age = Calendar.getInstance().get(Calendar.YEAR) - FamilyMember.bd_year;
			if((Calendar.getInstance().get(Calendar.MONTH)+1) < FamilyMember.bd_month){
				age--;
			}	
			sData.putInt("age", age);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	@Override
	protected void doTaskError(int ErrNo) {
		AlertToast.showAlert(BelterMemberAddActivity.this, getErrStr(ErrNo, getString(R.string.err_operate)));
		finish();
	}

	@Override
	protected void getData() {
		addMember(ConfigInfo);
	}
	
	/**
	 * Shared users are stopped here. Otherwise the form is read; a null result means some field
	 * failed to parse, such as an empty height box.
	 */
	public void onClickAddFm(View v){
		//判定用户是否有权限操作
		if (this.isPublic) {
			// 如果共享，不能设置
			AlertToast.showAlert(context, getString(R.string.info_share_belter_control));
			return;
		}
		ConfigInfo=getFillInfo();
		if (ConfigInfo==null)
		{
			AlertToast.showAlert(BelterMemberAddActivity.this,getString(R.string.belter_info_addmember_full));
		}else{
			// Every value must be positive and one sex box checked; a height or weight over
			// getFillInfo's limit is not copied, which the checks below treat as 0.
			if((ConfigInfo.name.length()>0)&&(ConfigInfo.bd_year>0)&&(ConfigInfo.bd_month>0)&&(ConfigInfo.height>0)&&(ConfigInfo.weight>0)&&(check_SX_man.isChecked()||check_SX_woman.isChecked())){
				ConfigInfo.action = 1;
				myTask = new MyTask(BelterMemberAddActivity.this,getString(R.string.belter_addmember_ing));
				myTask.execute("addMember");
			}else{
				// Each failed check shows its own alert, so several can appear in a row; height
				// and weight alerts appear only when text was typed but no value was kept.
				if(ConfigInfo.name.equals("")){
					AlertToast.showAlert(BelterMemberAddActivity.this,getString(R.string.belter_info_addmember_name));
				}
				if(!check_SX_man.isChecked() && !check_SX_woman.isChecked() ){
					AlertToast.showAlert(BelterMemberAddActivity.this,getString(R.string.belter_info_addmember_sex));
				}
				if(ConfigInfo.bd_year==0 || ConfigInfo.bd_month==0){
					AlertToast.showAlert(BelterMemberAddActivity.this,getString(R.string.belter_info_addmember_bddate));
				}
				if(ConfigInfo.height==0 && edit_fm_height.getText().toString().length()>0){
					AlertToast.showAlert(BelterMemberAddActivity.this,getString(R.string.belter_info_height));
				}
				if(ConfigInfo.weight==0 && edit_fm_weight.getText().toString().length()>0){
					AlertToast.showAlert(BelterMemberAddActivity.this,getString(R.string.belter_info_weight));//提示重量值过大
				}
			}
		}
	}
	
	@Override
	public void onClickBk(View v) {
		finish();
	}
	/**
	 * Checking one sex box clears the other; unchecking leaves both off.
	 */
	public void onSelectMan(View v){
		if (check_SX_man.isChecked()) {
			check_SX_woman.setChecked(false);
		}
	}
	public void onSelectWoman(View v){
		if(check_SX_woman.isChecked()){
			check_SX_man.setChecked(false);
		}
	}
	/**
	 * The year wheel runs from 1900 to the current year, or to the previous year when the chosen
	 * month is later than the current month, so the birth date cannot be in the future. The wheel
	 * starts at index year minus 1900, e.g. 1985 starts at 85.
	 */
	public void OnClickYearSet(View v){
		/*弹出对话框输入*/
		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		int curMonth =Calendar.getInstance().get(Calendar.MONTH);
		if(text_year_set.getText().equals("")){
			if(text_month_set.getText().equals("")){
				ShowTimeSelectDialog(text_year_set,1900,curYear,3,curYear-1900);
			}else if(Integer.parseInt(text_month_set.getText().toString())>(curMonth+1)){
				ShowTimeSelectDialog(text_year_set,1900,curYear-1,3,curYear-1900);
			}else{
				ShowTimeSelectDialog(text_year_set,1900,curYear,3,curYear-1900);
			}
		}else{
			if(text_month_set.getText().equals("")){
				int initValue=Integer.parseInt(text_year_set.getText().toString())-1900;
				ShowTimeSelectDialog(text_year_set,1900,curYear,3,initValue);
			}else if(Integer.parseInt(text_month_set.getText().toString())>(curMonth+1)){
				int initValue=Integer.parseInt(text_year_set.getText().toString())-1900;
				ShowTimeSelectDialog(text_year_set,1900,curYear-1,3,initValue);
			}else{
				int initValue=Integer.parseInt(text_year_set.getText().toString())-1900;
				ShowTimeSelectDialog(text_year_set,1900,curYear,3,initValue);
			}
		}
	}
	/**
	 * Months run from 1 to 12, or only up to the current month when the chosen year is the current
	 * year; the wheel starts at the chosen month minus one.
	 */
	public void OnClickMonthSet(View v){
		/*弹出对话框输入*/
		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		int curMonth =Calendar.getInstance().get(Calendar.MONTH);
		if(text_month_set.getText().toString().equals("")){
			if(text_year_set.getText().equals(curYear+"")){
				ShowTimeSelectDialog(text_month_set,1,curMonth+1,3,0);
			}else{
				ShowTimeSelectDialog(text_month_set,1,12,3,0);
			}
		}else{
			if(text_year_set.getText().equals(curYear+"")){
				int initVlaue=Integer.parseInt(text_month_set.getText().toString())-1;
				ShowTimeSelectDialog(text_month_set,1,curMonth+1,3,initVlaue);
			}else{
				int initVlaue=Integer.parseInt(text_month_set.getText().toString())-1;
				ShowTimeSelectDialog(text_month_set,1,12,3,initVlaue);
			}
		}
	}
	public DsProtocol.BelterFamilyMember getFillInfo(){
		// Man gives sex 0 and woman gives 1; with neither box checked, sex keeps the value
		// newBelterFamilyMember gave it.
		DsProtocol.BelterFamilyMember ConfigInfo = proto.newBelterFamilyMember();
		try{
			if(this.check_SX_man.isChecked()){ConfigInfo.sex = 0;}
			if (this.check_SX_woman.isChecked()) {ConfigInfo.sex = 1;}
			ConfigInfo.bd_year = Integer.parseInt(this.text_year_set.getText().toString());
			ConfigInfo.bd_month = Integer.parseInt(this.text_month_set.getText().toString());
			int h = Integer.parseInt(this.edit_fm_height.getText().toString());
			// Heights over 255 and weights over 300 are not copied, so they keep their defaults.
			if (h <= 255) {ConfigInfo.height = h;}
			float w = Float.parseFloat(this.edit_fm_weight.getText().toString());
			// Weight is stored tenfold, e.g. "65.5" becomes 655.0.
			if (w <= 300) {ConfigInfo.weight = w*10;}//放大10倍保存
			ConfigInfo.name = this.edit_fm_name.getText().toString();
			if (this.check_next_set.isChecked()) {ConfigInfo.is_current = true;}
			else {ConfigInfo.is_current = false;}
			ConfigInfo.id=0;
		}catch(Exception e){
			// Any parse failure, such as an empty year or height box, turns the whole result into
			// null.
			ConfigInfo=null;
		}
		return ConfigInfo;
	}
	/**
	 * 
	 * @param v
	 * @param min   			最小时间
	 * @param max				最大时间
	 * @param type				显示模式
	 * @param current			当前选第几个
	 */
	public void ShowTimeSelectDialog(final View v, final int min,int max,int type ,int current)
	{
		// Each call replaces the shared wheel field, which updateStatus reads when the dialog is
		// confirmed.
		wheel = new WheelView(this);
		wheel.setAdapter(new NumericWheelAdapter(min,max,type));
		wheel.setCurrentItem(current);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);

		// The wheel wraps only for a range of at least five steps, so a short month range such as
		// 1 to 3 does not wrap.
		if ((max-min)>= 5) {
			wheel.setCyclic(true);
		}
			
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		
		AlertDialog.Builder dbuilder=new AlertDialog.Builder(this);
		dbuilder.setView(wheel);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				// Refreshes DialogStr first, then adds the parsed wheel item to min and writes the
				// sum into the clicked TextView; if parsing fails, the view keeps its old text.
				updateStatus();
				try{
					int time = min+ Integer.parseInt(DialogStr);
					((TextView)v).setText( String.valueOf(time));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dbuilder.show();	
	}
	private String DialogStr;
	private WheelView wheel;
	/**
	 * True while the wheel is scrolling, so change events are ignored until scrolling ends, and
	 * onScrollingFinished then updates DialogStr once.
	 */
	private boolean wheelScrolled = false;

	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			BelterMemberAddActivity.this.updateStatus();
		}
	};
	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
				BelterMemberAddActivity.this.updateStatus();
			}
		}
	};
	/**
	 * Copies the wheel's current item into DialogStr; the confirm handler calls it first so a
	 * selection made without scrolling still counts.
	 */
	private void updateStatus() {
		DialogStr = wheel.getCurrentItem();
	}

}
