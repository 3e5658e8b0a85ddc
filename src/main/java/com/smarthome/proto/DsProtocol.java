package com.smarthome.proto;

import android.content.Context;

import com.smarthome.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Head writer/reader of the dispatch, device and camera protocol, the GetMisc type ids, the error
 * texts, and the data objects the packets fill. One instance per process, shared by the UI and the
 * socket threads.
 */
public class DsProtocol {

	/** Turned on from the login screen; enables the logcat gesture. */
	public static boolean DEBUG = false;
	/** Build flag for the public edition (no company text, no vendor logo). Chosen here: false. */
	public static final boolean IS_PUBLIC = false;

	/**
	 * Byte 0 of a head carries the protocol version as a plain number. Chosen here: 1 for the
	 * 12-byte head, 2 for the 24-byte head.
	 */
	private static final int VERSION_1 = 1;
	private static final int VERSION_2 = 2;
	/**
	 * Byte 1 of a head is the sender's role. Chosen here: the client sends 3. Servers answer with
	 * 1 (dispatch) or 2/5 (device), which the packet classes check.
	 */
	private static final int ROLE_CLIENT = 3;

	/*
	 * GetMisc type ids (u16 on the wire). Chosen here: 1 to 31 in this order.
	 */
	public static final int MT_AD = 1;
	public static final int MT_DEV_ONLINE = 2;
	public static final int MT_CHILD_ONLINE = 3;
	public static final int MT_CUR_STAT = 4;
	public static final int MT_DEV_FILTER = 5;
	public static final int MT_HIS_STAT = 6;
	public static final int MT_REMAIN_APP = 7;
	public static final int MT_REMAIN_TIME = 8;
	public static final int MT_TOTAL_FILTER = 9;
	public static final int MT_DEV_URL = 10;
	public static final int MT_PLUG_AC = 11;
	public static final int MT_PLUG_V = 12;
	public static final int MT_PLUG_T = 13;
	public static final int MT_PLUG_ON = 14;
	public static final int MT_PLUG_SET_ON = 15;
	public static final int MT_PLUG_SET_OFF = 16;
	public static final int MT_SLAVE_LIST = 17;
	public static final int MT_DEV_CPU = 18;
	public static final int MT_DEV_MEM = 19;
	public static final int MT_DEV_CLIENT = 20;
	public static final int MT_DEV_NI = 21;
	public static final int MT_DEV_SSIDPW = 22;
	public static final int MT_ENABLE_ITV = 23;
	public static final int MT_DISABLE_ITV = 24;
	public static final int MT_VENDOR_ID = 25;
	public static final int MT_VENDOR_URL = 26;
	public static final int MT_DEV_VERSION = 27;
	public static final int MT_DEV_RUN_TIME = 28;
	public static final int MT_DEV_ONLINE_TIME = 29;
	public static final int MT_DEV_CONNECT_INTERNET_TIME = 30;
	public static final int MT_VIDEO_IP_LIST = 31;

	/*
	 * Record sizes of the statistics blobs (MT_HIS_STAT / MT_CUR_STAT, GetStat). Chosen here:
	 * history = name z[16], today i32, this week i32, last week i32;
	 * current = name z[32] ("address@title"), minute i32.
	 */
	private static final int HIS_STAT_NAME_LEN = 16;
	private static final int HIS_STAT_SIZE = HIS_STAT_NAME_LEN + 12;
	private static final int CUR_STAT_NAME_LEN = 32;
	private static final int CUR_STAT_SIZE = CUR_STAT_NAME_LEN + 4;

	private static DsProtocol _instance = null;

	/** Error code -> text in the current language, filled by initErrMap. */
	public HashMap<Integer, String> errMap = new HashMap<Integer, String>();
	/** Cached IR brand list and model list (JSON), kept in the preferences by the callers. */
	public String ir_json = null;
	public String ir_model_json = null;

	public static synchronized DsProtocol getInstance()
	{
		if(_instance==null)
		{
			_instance = new DsProtocol();
		}
		return _instance;
	}

	private DsProtocol() {
	}

	/**
	 * Fills errMap from the err_* strings. Codes chosen here; the ones the screens test are
	 * 3 wrong password, 12 client too old, 13 appliance created (codes come from the cloud),
	 * 24 timeout, 42 device offline, 55 learned code needs adjusting, 100 local/protocol error,
	 * 101 connection lost. Called on every screen start, so it is rebuilt each time (the
	 * language may have changed).
	 */
	public void initErrMap(Context ctx) {
		errMap.clear();
		errMap.put(1, ctx.getString(R.string.err_dispatch_invalid));
		errMap.put(2, ctx.getString(R.string.err_card_notime_trans));
		errMap.put(3, ctx.getString(R.string.err_password_invalid));
		errMap.put(4, ctx.getString(R.string.err_agent));
		errMap.put(5, ctx.getString(R.string.err_email_invalid));
		errMap.put(6, ctx.getString(R.string.err_sn_invalid));
		errMap.put(7, ctx.getString(R.string.err_nickname_invalid));
		errMap.put(8, ctx.getString(R.string.err_cmd_invalid));
		errMap.put(9, ctx.getString(R.string.err_param_invalid));
		errMap.put(10, ctx.getString(R.string.err_time_set));
		errMap.put(11, ctx.getString(R.string.err_memory));
		errMap.put(12, ctx.getString(R.string.err_client_ver));
		errMap.put(13, ctx.getString(R.string.err_ir_db_invalid));
		errMap.put(14, ctx.getString(R.string.err_system));
		errMap.put(15, ctx.getString(R.string.err_nickname_conflict));
		errMap.put(16, ctx.getString(R.string.err_nickname_toolong));
		errMap.put(17, ctx.getString(R.string.err_email_toolong));
		errMap.put(18, ctx.getString(R.string.err_database));
		errMap.put(19, ctx.getString(R.string.err_video_off));
		errMap.put(20, ctx.getString(R.string.err_dev_sys));
		errMap.put(21, ctx.getString(R.string.err_seller_name_conflict));
		errMap.put(22, ctx.getString(R.string.err_too_many));
		errMap.put(23, ctx.getString(R.string.err_video));
		errMap.put(24, ctx.getString(R.string.err_timeout));
		errMap.put(25, ctx.getString(R.string.err_out_service));
		errMap.put(26, ctx.getString(R.string.err_not_vip));
		errMap.put(27, ctx.getString(R.string.err_gnet_nonsupport));
		errMap.put(28, ctx.getString(R.string.err_chgnick_nonsupport));
		errMap.put(29, ctx.getString(R.string.err_charge_sn));
		errMap.put(30, ctx.getString(R.string.err_charge_pwd));
		errMap.put(31, ctx.getString(R.string.err_charge_card));
		errMap.put(32, ctx.getString(R.string.err_charge));
		errMap.put(33, ctx.getString(R.string.err_no_controller));
		errMap.put(34, ctx.getString(R.string.err_dev_sys_busy));
		errMap.put(35, ctx.getString(R.string.err_fm_id));
		errMap.put(36, ctx.getString(R.string.err_fm_limit));
		errMap.put(37, ctx.getString(R.string.err_plug_timer_limit));
		errMap.put(38, ctx.getString(R.string.err_plug_timer_id));
		errMap.put(39, ctx.getString(R.string.err_remote_limit));
		errMap.put(40, ctx.getString(R.string.err_remote_button_limit));
		errMap.put(41, ctx.getString(R.string.err_remote_id_invalid));
		errMap.put(42, ctx.getString(R.string.err_dev_offline));
		errMap.put(43, ctx.getString(R.string.err_remote_key_id_invalid));
		errMap.put(44, ctx.getString(R.string.err_remote_busy));
		errMap.put(45, ctx.getString(R.string.err_remote_key_valid));
		errMap.put(46, ctx.getString(R.string.err_remote_code_learn_failed));
		errMap.put(47, ctx.getString(R.string.err_net_loginagain));
		errMap.put(48, ctx.getString(R.string.err_dev_unlink));
		errMap.put(49, ctx.getString(R.string.err_no_bind_phone));
		errMap.put(50, ctx.getString(R.string.err_alarm_phone_not_foud));
		errMap.put(51, ctx.getString(R.string.err_alarm_video_not_foud));
		errMap.put(52, ctx.getString(R.string.err_alarm_log));
		errMap.put(53, ctx.getString(R.string.err_alarm_log_sync));
		errMap.put(54, ctx.getString(R.string.err_rec_timer_limit));
		errMap.put(55, ctx.getString(R.string.err_code_adjust));
		errMap.put(56, ctx.getString(R.string.err_rec_timer_opt));
		errMap.put(57, ctx.getString(R.string.err_rec_timer_id));
		errMap.put(58, ctx.getString(R.string.err_net_connect_stop));
		errMap.put(59, ctx.getString(R.string.err_rec_timer_ntp));
		errMap.put(60, ctx.getString(R.string.err_rec_timer_duration));
		errMap.put(61, ctx.getString(R.string.err_no_vtap));
		errMap.put(62, ctx.getString(R.string.err_slave_offline));
		errMap.put(63, ctx.getString(R.string.err_dpi_for_phone));
		errMap.put(64, ctx.getString(R.string.err_vtap_client_exeed));
		errMap.put(65, ctx.getString(R.string.err_vtap_damage));
		errMap.put(66, ctx.getString(R.string.err_scence_version));
		errMap.put(67, ctx.getString(R.string.err_scence_id));
		errMap.put(68, ctx.getString(R.string.err_scence_fail));
		errMap.put(69, ctx.getString(R.string.err_scence_action));
		errMap.put(70, ctx.getString(R.string.err_scence_id_max));
		errMap.put(71, ctx.getString(R.string.err_scence_busy));
		errMap.put(100, ctx.getString(R.string.err_app));
		errMap.put(101, ctx.getString(R.string.err_net_connect_fail));
	}

	/**
	 * Writes the 12-byte head: version 1, client role, cmd, body length, handle.
	 */
	public void setHeader(DataOutputStream out, short cmd, int paramLen, int handle) throws IOException {
		out.writeByte(VERSION_1);
		out.writeByte(ROLE_CLIENT);
		out.writeShort(cmd);
		out.writeInt(paramLen);
		out.writeInt(handle);
	}

	/**
	 * Writes the 24-byte head: the 12-byte head with version 2, then flag and the target serial.
	 * paramLen is the body length only.
	 */
	public void setHeader2(DataOutputStream out, short cmd, int paramLen, int handle, int flag, long sn) throws IOException {
		out.writeByte(VERSION_2);
		out.writeByte(ROLE_CLIENT);
		out.writeShort(cmd);
		out.writeInt(paramLen);
		out.writeInt(handle);
		out.writeInt(flag);
		out.writeLong(sn);
	}

	/**
	 * Version carried in byte 0 of a head (1 or 2 for valid heads).
	 */
	public int getVersion(byte firstByte) {
		return firstByte & 0xFF;
	}

	/**
	 * Text form of a serial number: decimal, zero-padded to 12 digits.
	 */
	public String formatSn(long sn) {
		return String.format(Locale.US, "%012d", sn);
	}

	/**
	 * Reads len bytes of current-use records. Returns null if len is not a whole number of
	 * records; the len bytes are consumed either way.
	 */
	public CurStat[] parseCurStat(DataInputStream in, int len) throws IOException {
		if(len < 0)
			return null;
		if(len % CUR_STAT_SIZE != 0) {
			in.readFully(new byte[len]);
			return null;
		}
		CurStat[] stats = new CurStat[len / CUR_STAT_SIZE];
		byte[] sbuf = new byte[CUR_STAT_NAME_LEN];
		for(int i = 0; i < stats.length; i++) {
			CurStat stat = new CurStat();
			in.readFully(sbuf);
			stat.name = readName(sbuf);
			stat.minute = in.readInt();
			stats[i] = stat;
		}
		return stats;
	}

	/**
	 * Reads len bytes of history records (one per category). Same rules as parseCurStat.
	 */
	public HisStat[] parseHisStat(int len, DataInputStream in) throws IOException {
		if(len < 0)
			return null;
		if(len % HIS_STAT_SIZE != 0) {
			in.readFully(new byte[len]);
			return null;
		}
		HisStat[] stats = new HisStat[len / HIS_STAT_SIZE];
		byte[] sbuf = new byte[HIS_STAT_NAME_LEN];
		for(int i = 0; i < stats.length; i++) {
			HisStat stat = new HisStat();
			in.readFully(sbuf);
			stat.name = readName(sbuf);
			stat.today_minute = in.readInt();
			stat.this_week_minute = in.readInt();
			stat.last_week_minute = in.readInt();
			stats[i] = stat;
		}
		return stats;
	}

	// UTF-8 text up to the first zero byte
	private String readName(byte[] sbuf) throws IOException {
		int n = 0;
		while(n < sbuf.length && sbuf[n] != 0)
			n++;
		return new String(sbuf, 0, n, "UTF-8");
	}

	public SubDevice newSubDevice() {
		return new SubDevice();
	}

	public Module newModule(int id, int flag, String name) {
		Module m = new Module();
		m.id = id;
		m.flag = flag;
		m.name = name;
		return m;
	}

	public RemoteAttri newRemoteAttri() {
		return new RemoteAttri();
	}

	public RemoteKeyAttri newRemoteKeyAttri(int key_id, int local_id, boolean valid, String name) {
		RemoteKeyAttri k = new RemoteKeyAttri();
		k.key_id = key_id;
		k.local_id = local_id;
		k.valid = valid;
		k.name = name;
		return k;
	}

	public RemoteState newRemoteState(int state_id, int state_value) {
		RemoteState s = new RemoteState();
		s.state_id = state_id;
		s.state_value = state_value;
		return s;
	}

	public PublicDevice newPublicDevice() {
		return new PublicDevice();
	}

	public AlarmLog newAlarmLog() {
		return new AlarmLog();
	}

	public Alarm newAlarm() {
		return new Alarm();
	}

	public Areas newAreas() {
		return new Areas();
	}

	public AreaEvent newAreaEvent() {
		return new AreaEvent();
	}

	public Scence newScence() {
		return new Scence();
	}

	public ScenceEvent newScenceEvent() {
		return new ScenceEvent();
	}

	public ScenceSwitchDevice newScenceSwitchDevice() {
		return new ScenceSwitchDevice();
	}

	public ScenceCodeDevice newScenceCodeDevice() {
		return new ScenceCodeDevice();
	}

	public PlugTimer newPlugTimer() {
		return new PlugTimer();
	}

	public RecTimer newRecTimer() {
		return new RecTimer();
	}

	public BelterFamilyMember newBelterFamilyMember() {
		return new BelterFamilyMember();
	}

	public BelterMeasureData newBelterMeasureData() {
		return new BelterMeasureData();
	}

	public BelterMeasureParameter newBelterMeasureParameter() {
		return new BelterMeasureParameter();
	}

	public CameraIpList new_CameraIpList() {
		return new CameraIpList();
	}

	public CameraIp new_CameraIp(String ip, int port, int type, int priority) {
		CameraIp c = new CameraIp();
		c.ip = ip;
		c.port = port;
		c.type = type;
		c.priority = priority;
		return c;
	}

	public ClientInfo newClientInfo() {
		return new ClientInfo();
	}

	public NetworkInterface newNetworkInterface() {
		return new NetworkInterface();
	}

	public WirelessInfo newWirelessInfo() {
		return new WirelessInfo();
	}

	public Gnet newGnet() {
		return new Gnet();
	}

	public Host newHost(int type, String mac_addr, boolean limite, String hostname) {
		Host h = new Host();
		h.type = type;
		h.mac_addr = mac_addr;
		h.limite = limite;
		h.hostname = hostname;
		return h;
	}

	public PowerInformatin newPowerInformatin() {
		return new PowerInformatin();
	}

	public User new_User() {
		return new User();
	}

	public Vendor new_Vendro() {
		return new Vendor();
	}

	public slaveDev new_slaveDev() {
		return new slaveDev();
	}

	/** A device (MT_SLAVE_LIST record), or one module row of a device in the lists. */
	public static class SubDevice implements Serializable {
		private static final long serialVersionUID = 1L;
		public long sn;
		public int type;
		public int sub_type;
		public int status;
		public int module_count;
		public int Exflag;
		public String name;
		public ArrayList<Module> modules = new ArrayList<Module>();
		public int area_id;
		public int module_id;
		public int flag;
		public boolean supportReboot;
		public boolean supportArea;
		public boolean supportE;
		public boolean virtualdevice;
		public boolean inArea;
	}

	public static class Module implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public int flag;
		public String name;
	}

	/** A remote-controlled appliance or sensor. */
	public static class RemoteAttri implements Serializable {
		private static final long serialVersionUID = 1L;
		public int local_id;
		public int dev_type;
		public int area_id;
		public int ability;
		public int ir_id;
		public int factory_id;
		public int time_stamp_id;
		public String name;
		public int ir_addr;
		public int alarm_flag;
		public long bind_sn;
		public String module_name;
		public ArrayList<RemoteState> States = new ArrayList<RemoteState>();
		public boolean inArea;
	}

	public static class RemoteKeyAttri implements Serializable {
		private static final long serialVersionUID = 1L;
		public int key_id;
		public int local_id;
		public boolean valid;
		public String name;
	}

	public static class RemoteState implements Serializable {
		private static final long serialVersionUID = 1L;
		public int state_id;
		public int state_value;
	}

	/** A shared (public) device. */
	public static class PublicDevice implements Serializable {
		private static final long serialVersionUID = 1L;
		public long master_sn;
		public String master_pwd;
		public int share_count;
		public int type;
		public long sn;
		public int province_id;
		public int town_id;
		public int category_id;
		public String province;
		public String town;
		public String category;
		public String name;
		public String desc;
		public boolean collected;
	}

	public static class AlarmLog implements Serializable {
		private static final long serialVersionUID = 1L;
		public int uuid;
		public int alarm_create_time;
		public int log_time;
		public int log_last_time;
		public int alarm_type;
		public int alarm_factoryid;
		public int local_id;
		public int has_video;
		public String alarm_name;
		public String alarm_msg;
		public boolean isRead;
	}

	/** The alarm logs of one sensor, grouped for the security log list. */
	public static class Alarm implements Serializable {
		private static final long serialVersionUID = 1L;
		public int local_id;
		public int alarm_create_time;
		public int alarm_factoryid;
		public String alarm_name;
		public int alarm_lately_start;
		public int alarm_lately_last;
		public String alarm_lately_name;
		public String alarm_lately_msg;
		public int unRead_count;
		public ArrayList<AlarmLog> alarmLogs = new ArrayList<AlarmLog>();
	}

	public static class Areas implements Serializable {
		private static final long serialVersionUID = 1L;
		public int area_id;
		public int image_id;
		public int flag;
		public int create_time;
		public String name;
		public ArrayList<AreaEvent> AreaEvents = new ArrayList<AreaEvent>();
	}

	/** One member of an area: obj_type 1 a device (sn), 2 an appliance (local_id). */
	public static class AreaEvent implements Serializable {
		private static final long serialVersionUID = 1L;
		public int obj_type;
		public int obj_data_size;
		public long sn;
		public int local_id;
		public String name;
		public int area_id;
		public String area_name;
		public boolean inThisArea;
	}

	public static class Scence implements Serializable {
		private static final long serialVersionUID = 1L;
		public int scene_id;
		public int image_id;
		public int flag;
		public int create_time;
		public String name;
		public ArrayList<ScenceEvent> ScenceEvents = new ArrayList<ScenceEvent>();
	}

	/**
	 * One step of a scene: obj_type 1 switches a device, 2 sends IR codes. A new event has
	 * obj_type 100, the mark of the "no event yet" placeholder row.
	 */
	public static class ScenceEvent implements Serializable {
		private static final long serialVersionUID = 1L;
		public int event_id;
		// SceneEditActivity shows the name of its placeholder event (obj_type 100) too
		public String name = "";
		public int obj_type = 100;
		public int obj_data_size;
		public ScenceSwitchDevice scenceSwitchDevice = new ScenceSwitchDevice();
		public ScenceCodeDevice scenceCodeDevice = new ScenceCodeDevice();
	}

	public static class ScenceSwitchDevice implements Serializable {
		private static final long serialVersionUID = 1L;
		public long device_sn;
		public int mode_id;
		public int flag;
		public boolean action;
		public String key_name;
	}

	public static class ScenceCodeDevice implements Serializable {
		private static final long serialVersionUID = 1L;
		public int local_id;
		public int key_num;
		public int[] array_key_id;
		public String[] array_key_name;
	}

	public static class PlugTimer implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public int hours;
		public int minute;
		public int week;
		public boolean enable;
		public int last;
		public int errorcode;
		public String name;
	}

	public static class RecTimer implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public int wday;
		public int hours;
		public int minute;
		public int stat;
		public int item_type;
		public int duration;
		public int location_time;
		public String name;
	}

	/** A health family member; weight in tenths of a kg. */
	public static class BelterFamilyMember implements Serializable {
		private static final long serialVersionUID = 1L;
		public int bd_year;
		public float weight;
		public int bd_month;
		public int height;
		public int sex;
		public int career;
		public int step;
		public int id;
		public int action;
		public boolean is_current;
		public String name;
	}

	public static class BelterMeasureData implements Serializable {
		private static final long serialVersionUID = 1L;
		public int time;
		public int fm_id;
		public int md_id;
		public int parameter_count;
		public ArrayList<BelterMeasureParameter> parameter = new ArrayList<BelterMeasureParameter>();
	}

	public static class BelterMeasureParameter implements Serializable {
		private static final long serialVersionUID = 1L;
		public int MeasureData;
		public float data;
		public String unit;
		public int type;
	}

	/** The camera addresses of one device. */
	public static class CameraIpList implements Serializable {
		private static final long serialVersionUID = 1L;
		public long devSn;
		public ArrayList<CameraIp> IpList = new ArrayList<CameraIp>();
	}

	/** A camera address with its probe statistics. */
	public static class CameraIp implements Serializable {
		private static final long serialVersionUID = 1L;
		public String ip;
		public int port;
		public int type;
		public int priority;
		public long start_time;
		public int recv_count;
		public double rate;
	}

	public static class ClientInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public int index;
		public String ip_addr;
		public String mac_addr;
		public boolean wireless;
		public String name;
	}

	public static class NetworkInterface implements Serializable {
		private static final long serialVersionUID = 1L;
		public int index;
		public String name;
		public boolean connection;
		public boolean wan;
		public boolean ip_effective;
		public int mtu;
		public String ip_addr;
		public long RX_bytes;
		public long TX_bytes;
	}

	public static class WirelessInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String ssid;
		public String passwd;
	}

	/** Green-net (parental control) settings. */
	public static class Gnet implements Serializable {
		private static final long serialVersionUID = 1L;
		public long last_modify;
		public String child_passwd;
		public boolean enable;
		public int workday_minute;
		public String workday_app;
		public int weekend_minute;
		public String weekend_app;
		public String permit_time_start;
		public String permit_time_end;
		public ArrayList<Host> hostList = new ArrayList<Host>();
		public String other;
	}

	public static class Host implements Serializable {
		private static final long serialVersionUID = 1L;
		public int type;
		public String mac_addr;
		public boolean limite;
		public String hostname;
	}

	public static class CurStat implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public int minute;
	}

	public static class HisStat implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public int today_minute;
		public int this_week_minute;
		public int last_week_minute;
	}

	public static class PowerInformatin implements Serializable {
		private static final long serialVersionUID = 1L;
		public int total_pw;
		public int period_pw;
		public int period_time;
	}

	/** A saved login. */
	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;
		public int id;
		public String username;
		public String password;
		public String sn;
		public boolean remembpwd;
		public boolean autologin;
		public boolean current;
	}

	public static class Vendor implements Serializable {
		private static final long serialVersionUID = 1L;
		public String vendor_id;
		// AboutPageActivity reads these texts' length() even before any vendor information came in.
		public String cn_company = "";
		public String en_company = "";
		public String cn_desc = "";
		public String en_desc = "";
		public String company_domain = "";
		public String custom_phone = "";
		public String company_log;
		public boolean logo_downloaded;
		public long update_time;
	}

	/** Bind state of a slave device (CmdSlaveBindInfo). */
	public static class slaveDev implements Serializable {
		private static final long serialVersionUID = 1L;
		public long sn;
		public String ip;
		public int serials_type;
		public int dev_type;
		public int bind_errno;
		public int status;
		public long other_master_sn;
	}
}
