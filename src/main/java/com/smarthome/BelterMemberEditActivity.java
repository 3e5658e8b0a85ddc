/*
 * Lets the user edit or delete one family member whose current values arrive in the launching
 * intent's extras. onCreate reads the extras and builds Belter_id, and onStart fills the form. A
 * modify click turns the form into ConfigInfo, gets an auth key (stored, or fetched over HTTP) and
 * then runs a MyTask with "EditMember". getData uses the shared ConfigInfo and Belter_SecurityKey
 * to upload the profile over HTTP and to queue a CmdFmConfigQ packet. A delete click sends that
 * packet directly with action 3. Year and month are picked on number-wheel dialogs that write the
 * chosen value back into the text views.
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
import java.util.ArrayList;
import java.util.Calendar;

public class BelterMemberEditActivity extends MyActivity{
	/**
	 * Last form snapshot built by getFillInfo, set by the modify and delete clicks; getData
	 * dereferences it, so it has to be set before getData runs.
	 */
	private DsProtocol.BelterFamilyMember ConfigInfo;
	ArrayList<DsProtocol.BelterFamilyMember> belterFamilyMember;
	private CheckBox check_SX_man;
	private CheckBox check_SX_woman;
	private CheckBox check_next_set;
	private TextView text_month_set;
	private TextView text_year_set;
	private Button btn_modify_fm;
	private Button btn_delete_fm;
	private TextView text_page_title;
	private EditText edit_fm_weight;
	private EditText edit_fm_height;
	private EditText edit_fm_name;
	private Bundle params;
	private boolean upload_userInfo;
	private String Belter_SecurityKey;//用于记录修改用户的密钥
	private String Belter_id;//用于标识家庭成员
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.belter_memberinfo);
		Intent intent = getIntent();
		params = intent.getExtras();//获取父页面传过来的数据
		getView();
		DecimalFormat nf = new DecimalFormat("00");  
		// Pads the member id to two digits and appends it to the formatted serial, e.g. id 3 gives
		// "03" and id 12 gives "12"; the resulting string is the key under which the auth key is
		// stored and looked up.
		Belter_id=proto.formatSn(params.getLong("devicesn"))+nf.format(params.getInt("id"));//格式化用户名，用于接口验证
		upload_userInfo=false;
	}
	@Override
	public void onStart(){
		super.onStart();
		// Runs on every start, so the form is refilled from the extras each time the activity
		// becomes visible again.
		init();
	}
	private void init(){
		edit_fm_name.setText(params.getString("name"));//家庭成员名称
		edit_fm_name.setSelection(edit_fm_name.getText().length()); 
		text_page_title.setText(params.getString("name"));//家庭成员名称
		// A sex value other than 0 or 1 matches neither branch and leaves both boxes unchanged.
		if(params.getInt("sex")==0){//男性
			check_SX_man.setChecked(true);
			check_SX_woman.setChecked(false);
		}
		if(params.getInt("sex")==1){//女性
			check_SX_woman.setChecked(true);
			check_SX_man.setChecked(false);
		}
		text_year_set.setText(params.getInt("bd_year")+"");//出生年
		text_month_set.setText(params.getInt("bd_month")+"");//出生月
		edit_fm_height.setText(params.getInt("height")+"");//身高         
		// Weight is held in tenths, so a stored 655 shows as 65.5; getFillInfo multiplies it back
		// by 10.
		edit_fm_weight.setText(params.getFloat("weight")/10+"");//体重
		if(params.getBoolean("is_current")==true){//下一个接受测量结果
			check_next_set.setChecked(true);
		}else {
			check_next_set.setChecked(false);
		}
	}
	private void getView(){
		text_page_title=(TextView)findViewById(R.id.text_beltermemberinfo_title);
		edit_fm_name=(EditText)findViewById(R.id.edit_beltermemberinfo_name);
		check_SX_man=(CheckBox)findViewById(R.id.check_beltermemberinfo_man);
		check_SX_woman=(CheckBox)findViewById(R.id.check_beltermemberinfo_woman);
		text_year_set=(TextView)findViewById(R.id.text_year); 
		text_month_set=(TextView)findViewById(R.id.text_month);
		edit_fm_height=(EditText)findViewById(R.id.edit_height);
		edit_fm_weight=(EditText)findViewById(R.id.edit_weight);
		check_next_set=(CheckBox)findViewById(R.id.check_next); 
		btn_modify_fm=(Button)findViewById(R.id.btn_mofify_fm);
		btn_delete_fm=(Button)findViewById(R.id.btn_delete_fm);
		btn_modify_fm.setVisibility(View.VISIBLE);
		btn_delete_fm.setVisibility(View.VISIBLE);
		edit_fm_name.addTextChangedListener(new BelterTextWatcher());
		edit_fm_weight.addTextChangedListener(new FloatTextWatcher());
		// The filter is built in onCreate, before init fills the name, so it receives whatever
		// text the field holds at that point.
		edit_fm_name.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(),edit_fm_name.getText().toString())});//控制输入
	}
	@Override
	protected void doTaskError(int ErrNo){
		AlertToast.showAlert(this, getErrStr(ErrNo, getString(R.string.err_operate)));
		finish();
	}
	
	private void modifyMember(DsProtocol.BelterFamilyMember FamilyMember){
		// One handle is registered under "modify_member" on first use and reused for every later
		// modify or delete packet.
		if(getHandle("modify_member")==null){
			pushHandle("modify_member",getHandle());
		}
		Packet pkt = Packet.clone("CmdFmConfigQ",getHandle("modify_member"),getMemberInfoHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putInt("bd_year",FamilyMember.bd_year);
			sData.putFloat("weight",FamilyMember.weight);
			sData.putInt("bd_month",FamilyMember.bd_month);
			sData.putInt("height",FamilyMember.height);
			sData.putInt("sex",FamilyMember.sex);
			sData.putInt("career",FamilyMember.career);
			sData.putInt("step",FamilyMember.step);
			sData.putInt("id",FamilyMember.id);
			sData.putInt("action",FamilyMember.action);
			sData.putBoolean("is_current",FamilyMember.is_current);
			sData.putString("name",FamilyMember.name);		
			// A nonzero result means the send buffer could not be built; the packet is then only
			// reported, not queued on rsThread.
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			}else{rsThread.add(pkt);}
		}
	}
	private Handler getMemberInfoHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg){
			// Both outcomes cancel myTask if it is still running; only success closes the screen,
			// so after a failure the user stays on the form and can retry.
			if(getError(msg) != 0){
				if(!myTask.isCancelled()){myTask.setCancel(true);}
				AlertToast.showAlert(BelterMemberEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			}else{
				if(!myTask.isCancelled()){myTask.setCancel(true);}
				AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_config_ok));
				finish();
			}
		}
	};
	
	/**
	 * Asks the server for an auth key for this device serial and member id; the reply goes to
	 * getAuthKeyHandler, and nothing is sent if HttpPacket.clone returns null.
	 */
	private void getAuthKey(){   //发送http包，向服务器请求AuthKey
		HttpPacket pkt = HttpPacket.clone(this,"BelterUserAuth",getAuthKeyHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putLong("devicesn",params.getLong("devicesn"));
			sData.putInt("fm_id",params.getInt("id"));
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
		}
	private Handler getAuthKeyHandler = new MyHandler(){//处理服务器返回的AuthKey
		@Override
		public void handleMessage(Message msg){
				if(getError(msg) != 0){
					AlertToast.showAlert(BelterMemberEditActivity.this, errMsgInner);
				}else{
					Belter_SecurityKey = rData.getString("authkey");//Belter_securitykey用来通过授权
					// Storing the key under Belter_id lets later modify clicks skip this request
					// and start the task directly.
					pushSecurityKey(Belter_id, Belter_SecurityKey);
					myTask = new MyTask(BelterMemberEditActivity.this,getString(R.string.belter_modifyinfo_ing));
					myTask.execute("EditMember");
					}
				}
			};
			
	/**
	 * Sends name, sex, height, weight in whole units and an age derived from the birth year and
	 * month, authorised by Belter_SecurityKey; a failure only raises an alert in
	 * UploadUserInfoHandler.
	 */
	private void UploadUserInfo(DsProtocol.BelterFamilyMember FamilyMember){
		HttpPacket pkt = HttpPacket.clone(this,"BelterUploadUserInfo",UploadUserInfoHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putString("authkey",Belter_SecurityKey);//Belter_securitykey用来通过授权
			sData.putString("name",FamilyMember.name);
			sData.putInt("sex",FamilyMember.sex);
			sData.putInt("height",FamilyMember.height);
			// Converts tenths back to whole units, e.g. 655 becomes 65.5.
			sData.putFloat("weight",FamilyMember.weight/10);
			int age=Calendar.getInstance().get(Calendar.YEAR)-FamilyMember.bd_year;//得到年龄
			// Subtracts a year when the birthday month is still ahead: with birth month 8, current
			// month 5 and a year difference of 30, the age is 29. Calendar.MONTH is zero-based,
			// hence the +1.
			if( (Calendar.getInstance().get(Calendar.MONTH)+1)<FamilyMember.bd_month){age--;}
			sData.putInt("age", age);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	
	private Handler UploadUserInfoHandler = new MyHandler(){//用于家庭成员上传信息   
		@Override
		public void handleMessage(Message msg){
				if(getError(msg) != 0){
					AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_error));
				}
			}
		};
	public void onClickBk(View v){finish();}
	/**
	 * The two sex boxes act as a pair: checking one clears the other, but unchecking one leaves
	 * neither checked, which the modify and delete checks reject.
	 */
	public void onSelectMan(View v){
		if(check_SX_man.isChecked()){check_SX_woman.setChecked(false);}
	}
	public void onSelectWoman(View v){
		if(check_SX_woman.isChecked()){check_SX_man.setChecked(false);}
	}
	
	/**
	 * Caps the year at last year when the chosen month is later than the current month, so the
	 * birth date cannot fall in the future; the starting wheel index is the shown year minus 1900.
	 */
	public void OnClickYearSet(View v){
		int curYear=Calendar.getInstance().get(Calendar.YEAR);
		int curMonth=Calendar.getInstance().get(Calendar.MONTH);
		if(Integer.parseInt(text_month_set.getText().toString())>(curMonth+1)){
			 ShowTimeSelectDialog(text_year_set,1900, (curYear-1), 3,Integer.parseInt(text_year_set.getText().toString())-1900);
		} else{
			ShowTimeSelectDialog(text_year_set,1900, curYear, 3,Integer.parseInt(text_year_set.getText().toString())-1900);
		}
		
	}
	public void OnClickMonthSet(View v){
		int curYear=Calendar.getInstance().get(Calendar.YEAR);
		int curMonth=Calendar.getInstance().get(Calendar.MONTH);
		// In the current year only months up to the current one are offered; Calendar.MONTH is
		// zero-based, so curMonth+1 is the current month number, and the starting index is the
		// month minus 1.
		if(text_year_set.getText().toString().equals(curYear+"")){
			ShowTimeSelectDialog(text_month_set,1, curMonth+1, 3,Integer.parseInt(text_month_set.getText().toString())-1);
		}
		else{
			ShowTimeSelectDialog(text_month_set,1, 12, 3,Integer.parseInt(text_month_set.getText().toString())-1);
		}
	}
	/**
	 * Reads the form into a new member record, returning null when any number field fails to
	 * parse, for example an empty height or weight box.
	 */
	public DsProtocol.BelterFamilyMember getFillInfo(){
		DsProtocol.BelterFamilyMember ConfigInfo = proto.newBelterFamilyMember();
		try {
			ConfigInfo.id = params.getInt("id");
			// With neither box checked, sex keeps the value newBelterFamilyMember gave it.
			if(check_SX_man.isChecked()){ConfigInfo.sex = 0;}
			if(check_SX_woman.isChecked()){ConfigInfo.sex = 1;}
			ConfigInfo.bd_year = Integer.parseInt(text_year_set.getText().toString());
			ConfigInfo.bd_month = Integer.parseInt(text_month_set.getText().toString());
			int height=Integer.parseInt(edit_fm_height.getText().toString());
			// Heights above 255 and weights above 300 are not assigned, so those fields keep the
			// new record's initial values; an accepted weight is stored in tenths, e.g. 65.5
			// becomes 655.
			if(height<=255){ConfigInfo.height =height;}
			float weight=Float.parseFloat(edit_fm_weight.getText().toString());
			if(weight<=300){ConfigInfo.weight =10*weight;}
			ConfigInfo.name = edit_fm_name.getText().toString();;  //获得姓名
			if(check_next_set.isChecked()){ConfigInfo.is_current = true;}else{ConfigInfo.is_current = false;}
		}catch(Exception e){ConfigInfo = null;}
		return ConfigInfo;
	}
	/**
	 * Sends the profile upload first and then the member packet, both built from the shared
	 * ConfigInfo; the two requests complete independently.
	 */
	protected void getData(){
		UploadUserInfo(ConfigInfo);
		modifyMember(ConfigInfo);
	}
	
	
	public void onClickModifyFm(View v){
		// When isPublic is set, editing is refused with only a notice.
		if(isPublic){AlertToast.showAlert(context,getString(R.string.info_share_belter_control));}
		else{
		ConfigInfo = getFillInfo();
		if(ConfigInfo==null){AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_addmember_full));}
		else{
		// Name, birth year, birth month, height, weight and one sex box must all be set before the
		// record is sent with action 2.
		if(!ConfigInfo.name.equals("")&&ConfigInfo.bd_year>0&&ConfigInfo.bd_month>0&&ConfigInfo.height>0&&ConfigInfo.weight>0
				&&(check_SX_man.isChecked()||check_SX_woman.isChecked())){
			ConfigInfo.action = 2;
			//判断是否有SecurityKey，如果没有，则像服务器请求，如果有，则直接修改家庭成员
			if(getSecurityKey(Belter_id) == null){//判断是否有SecurityKey，如果没有，则像服务器请求
				// getAuthKey continues asynchronously; the edit task starts from getAuthKeyHandler
				// once the key arrives.
				getAuthKey();
			}else{//如果有SecurityKey，则直接修改家庭成员
				Belter_SecurityKey=getSecurityKey(Belter_id);
				myTask = new MyTask(this,getString(R.string.belter_modifyinfo_ing));
				myTask.execute("EditMember");
			}
			
		}else{
			//判断是否为空
			if(ConfigInfo.name.equals("")){AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_addmember_name));}
			if(!check_SX_man.isChecked()&&!check_SX_woman.isChecked()){AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_addmember_sex));}
			// Only the failed checks that have a message are reported; a zero height or weight
			// alerts only when its box is not empty.
			if(ConfigInfo.height==0&&edit_fm_height.getText().toString().length()>0){AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_height));}
			if(ConfigInfo.weight==0&&edit_fm_weight.getText().toString().length()>0){AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_weight));}
		}
		}
		}
	}
	
	public void onClickDeleteFm(View v){
		new AlertDialog.Builder(BelterMemberEditActivity.this)
				.setTitle(getString(R.string.belter_info_config_prompt))  //确认提示
				.setCancelable(false).setMessage(getString(R.string.belter_info_delete_ok))  //是否删除改家庭成员？
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override  //设置对话框里"确认删除"的点击事件，点击后删除改家庭成员
					public void onClick(DialogInterface dialog, int which){
						// Delete rebuilds the record from the current form and needs the same
						// fields filled as modify before it sends action 3.
						ConfigInfo = getFillInfo();
						if(ConfigInfo==null){AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_delete_full));}
						else{
						if(!ConfigInfo.name.equals("")&&ConfigInfo.bd_year>0&&ConfigInfo.bd_month>0&&ConfigInfo.height>0&&ConfigInfo.weight>0
								&&(check_SX_man.isChecked()||check_SX_woman.isChecked())){ //如果信息均有效，删除该家庭成员
							ConfigInfo.action = 3;  //家庭成员动作值，3为删除
							modifyMember(ConfigInfo);//向服务器发修改家庭成员的请求
							// The screen closes right after the packet is queued, without waiting
							// for the reply.
							finish();
						}else{
							//判断是否为空
							if(ConfigInfo.name.equals("")||!check_SX_man.isChecked()&&!check_SX_woman.isChecked()||ConfigInfo.bd_year==0||ConfigInfo.bd_month==0
								||(ConfigInfo.height==0&&edit_fm_height.getText().toString().length()>0)||(ConfigInfo.weight==0&&edit_fm_weight.getText().toString().length()>0))
							{
								AlertToast.showAlert(BelterMemberEditActivity.this, getString(R.string.belter_info_delete_full));
							}
						}
						}
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override  //点击取消的点击事件
					public void onClick(DialogInterface dialog, int which){} })
				.show();
	}
	
	//添加取得日期数据的 方法
	public void ShowTimeSelectDialog(final View v,final int min, final int max, int Startpos,int current) {
		// Each call builds a new wheel and stores it in the shared field that updateStatus reads;
		// the value written back is min plus the wheel's index, e.g. min 1 and index 4 give month
		// 5.
		wheel = new WheelView(BelterMemberEditActivity.this);
		wheel.setAdapter(new NumericWheelAdapter(min, max, Startpos));
		wheel.setCurrentItem(current);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		// Ranges with fewer than six values, such as months 1 to 3 in the current year, do not
		// wrap around.
		if (max - min >= 5) {
			wheel.setCyclic(true);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		AlertDialog.Builder dbuilder= new AlertDialog.Builder(BelterMemberEditActivity.this);
		
		dbuilder.setView(wheel);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reading the index again here captures the final position even if no listener has
				// updated DialogStr yet.
				updateStatus();
				try {
						int time = min + Integer.parseInt(DialogStr);
						((TextView)v).setText(time+"");
					} catch (Exception e) {
						e.printStackTrace();
					}
				 } })
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){}});
		dbuilder.show();
		}
	private WheelView wheel;
	private String DialogStr;
	/**
	 * True while the user is dragging; changedListener skips updates then, and the scroll-finished
	 * callback records the resting value.
	 */
	private boolean wheelScrolled = false;//判断时间选择器是否静止
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			updateStatus();
		}
	};
	
	private OnWheelChangedListener changedListener = new OnWheelChangedListener(){//获取时间选择器的值
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {updateStatus();}
		}
	};
	/**
	 * DialogStr holds the wheel's index, not the shown value; the OK handler adds min to it.
	 */
	private void updateStatus() {
		DialogStr=wheel.getCurrentItem()+"";
	}
}
