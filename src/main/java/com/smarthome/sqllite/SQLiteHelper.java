/*
 * Stores the app's local data in the SQLite database "ihome.db": user accounts, per-device lists
 * of log UUIDs, vendor details, scene image filenames and collected public devices. Callers use
 * the single shared instance from getInstance. Every method that touches the database opens it
 * with open_db, does its work and closes it with close_db, either directly or through the methods
 * it calls, so the database handles are only usable during a call. create_main_db has to run first
 * so the five tables exist. Device serial numbers are turned into strings with DsProtocol.formatSn
 * before they are matched against sn columns; coll_device is the exception and stores them as
 * long. The getters read rows by column position, so they depend on the column order set in
 * create_main_db.
 */
package com.smarthome.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocol.PublicDevice;
import com.smarthome.proto.DsProtocol.User;
import com.smarthome.proto.DsProtocol.Vendor;
import com.smarthome.proto.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Sqllite数据库操作
 * 
 */

public class SQLiteHelper {
	
	/**
	 * Shared instance, created on the first getInstance call and returned on every call after
	 * that.
	 */
	private static SQLiteHelper _instance=null;
	private final String db_name_ihome="ihome.db";
	/**
	 * open_db and close_db open or close cur_db only when this name is non-null.
	 */
	private String db_name_cur;
	private SQLiteDatabase cur_db=null;
	/**
	 * Handle to ihome.db. It is non-null only between open_db and close_db, because close_db sets
	 * it back to null.
	 */
	private SQLiteDatabase db_ihome=null;
	/**
	 * Columns of the user table in positional order after id. The three flag columns hold 1 or 0.
	 */
	private final String table_user="user";
	private final String table_user_username="username";
	private final String table_user_password="password";
	private final String table_user_sn="sn";
	private final String table_user_current="current";
	private final String table_user_remembpwd="remembpwd";
	private final String table_user_autologin="autologin";
	
	private final String table_other="other";
	
	private final String table_vendor="vendor";
	private final String table_logs="logs_read";
	private final String table_logs_sn="sn";
	private final String table_logs_uuid="uuid";
	private final String table_scence_img="scence_img";
	private final String table_vendor_sn="sn";
	private final String table_vendor_vendorid="vendor_id";
	private final String table_vendor_cn_company="cn_company";
	private final String table_vendor_en_company="en_company";
	private final String table_vendor_company_logo="company_logo";
	private final String table_vendor_logo_downloaded="logo_downloaded";
	private final String table_vendor_company_domain="company_domain";
	private final String table_vendor_custom_phone="custom_phone";
	private final String table_vendor_cn_desc="cn_desc";
	private final String table_vendor_en_desc="en_desc";
	private final String table_vendor_update_time="update_time";
	private final String table_scence_img_sn="sn";
	private final String table_scence_img_filename="filename";//图片文件名
	private final String table_scence_img_create_time="create_time";//图片的时间戳

	/**
	 * Columns of the coll_device table. get_pub_dev reads them by position, 1 for master_sn
	 * through 10 for town.
	 */
	private final String table_coll_dev="coll_device";
	private final String table_master_sn="master_sn";
	private final String table_master_pwd="master_pwd";
	private final String table_pub_sn="pub_sn";
	private final String table_type="type";
	private final String table_share_count="share_count";
	private final String table_pub_name="pub_name";
	private final String table_desc="desc";
	private final String table_category="category";
	private final String table_province="province";
	private final String table_town="town";
	
	public SQLiteHelper()
	{
		
	}
	
	public static SQLiteHelper getInstance()
	{
		if (_instance==null){
			_instance=new SQLiteHelper();
		}
		return _instance;
	}
	
	/**
	 * 打开main数据库(ihome.db)，不存在时创建
	 * @param context
	 */
	public void open_db(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE, and a null factory uses the default cursor. The file is
		// created if it does not exist yet.
		this.db_ihome=context.openOrCreateDatabase(this.db_name_ihome, 0, null);
		if (db_name_cur!=null)
		{
			this.cur_db=context.openOrCreateDatabase(this.db_name_cur, 0, null);
		}
	}
	
	public void create_main_db(Context context)
	{
		this.open_db(context);
		// Column order here fixes the cursor indexes in get_pub_dev: id is 0, master_sn 1,
		// master_pwd 2, pub_sn 3, type 4, share_count 5, pub_name 6, desc 7, category 8, province
		// 9, town 10.
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS " + table_coll_dev + 
				"(id integer primary key," +
				table_master_sn + " long," +
				table_master_pwd + " char(128)," +
				table_pub_sn + " long," + 
				table_type + " integer," + 
				table_share_count + " integer," + 
				table_pub_name + " varchar(16)," + 
				table_desc + " varchar," +
				table_category + " char(16)," +
				table_province + " char(16)," + 
				table_town + " char(16));");
		
		// One row per formatted serial number. The uuid column holds space-separated integers, so
		// the list [3, 17] is stored as "3 17".
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS " + table_logs + 
				"(id integer primary key," + 
				table_logs_sn + " char(12)," + 
				table_logs_uuid + " varchar" + 
				");");
		
		// The flags are written as 1 or 0. The readers treat 0 as false and any other value as
		// true.
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS " + table_user + 
				"(id integer primary key," + 
				table_user_username + " varchar(16)," + 
				table_user_password + " char(128)," + 
				table_user_sn + " char(12)," + 
				table_user_current + " char(1)," +
				table_user_remembpwd + " char(1)," +
				table_user_autologin + " char(1)" + 
				");");
		// update_time holds System.currentTimeMillis written as decimal text. get_vendor turns it
		// back into a number with Long.parseLong at index 11.
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS " + table_vendor + 
				"(id integer primary key," +
				table_vendor_sn + " char(12)," +
				table_vendor_vendorid + " varchar," + 
				table_vendor_cn_company + " varchar," + 
				table_vendor_en_company + " varchar," + 
				table_vendor_company_logo + " varchar," + 
				table_vendor_logo_downloaded + " char(1)," +
				table_vendor_company_domain + " varchar," + 
				table_vendor_custom_phone + " varchar," + 
				table_vendor_cn_desc + " varchar," + 
				table_vendor_en_desc + " varchar," + 
				table_vendor_update_time + " varchar" + 
				");");
		// Lookups key rows on the pair (sn, create_time) without a unique constraint.
		// update_scence_img checks whether a row exists before it chooses between insert and
		// update.
		db_ihome.execSQL("CREATE TABLE IF NOT EXISTS " + table_scence_img + 
				"(id integer primary key," +
				table_scence_img_sn + " char(12)," +
				table_scence_img_create_time + " integer," + 
				table_scence_img_filename + " varchar" + 
				");");
		// Closing here leaves both handles null, the same state every other method leaves them in.
		this.close_db();
	}
	
	/**
	 * Must only follow open_db. If db_ihome is already null, the first line throws a
	 * NullPointerException.
	 */
	public void close_db()
	{
		db_ihome.close();
		if (db_name_cur!=null)
		{
			this.cur_db.close();
		}
		db_ihome=null;
		cur_db=null;
	}
	
	/**
	 * Always adds a new row, so calling it twice with the same user creates two rows. SQLite
	 * assigns the id, and user.id is neither read nor updated here.
	 */
	public void insert_user(Context context,User user)
	{
		this.open_db(context);
		ContentValues cv=new ContentValues();
		cv.put(table_user_username, user.username);
		cv.put(table_user_password, user.password);
		cv.put(table_user_sn, user.sn);
		if (user.current == true)
			cv.put(table_user_current, 1);
		else
			cv.put(table_user_current, 0);
		if (user.remembpwd == true)
			cv.put(table_user_remembpwd, 1);
		else
			cv.put(table_user_remembpwd,0);
		if (user.autologin == true)
			cv.put(table_user_autologin, 1);
		else
			cv.put(table_user_autologin,0);
		
		db_ihome.insert(table_user, null, cv);
		this.close_db();
	}
	
	/**
	 * Always inserts and never replaces. If a serial number gets several rows, get_uuids still
	 * merges them because it reads every matching row.
	 */
	public void insert_logs(Context context,long serialNumber,ArrayList<Integer> uuidlist)
	{
		this.open_db(context);
		String	sn=DsProtocol.getInstance().formatSn(serialNumber);
		ContentValues cv=new ContentValues();
		cv.put(table_logs_sn, sn);
		String uuids="";
		for (int i=0;i<uuidlist.size();i++)
		{
			// Each id gets a leading space, and the trim below removes the first one. An empty
			// list is stored as "".
			uuids+=" "+uuidlist.get(i);
		}
		
		cv.put(table_logs_uuid,uuids.trim());
		db_ihome.insert(table_logs, null, cv);
		this.close_db();
		
	}
	
	/**
	 * 插入Vendor表信息
	 * @param context
	 * @param serialNumber
	 * @param vendor
	 */
	public void insert_vendor(Context context,long serialNumber,Vendor vendor)
	{
		this.open_db(context);
		ContentValues cv=new ContentValues();
		String sn=DsProtocol.getInstance().formatSn(serialNumber);
		cv.put(table_vendor_sn, sn);
		cv.put(table_vendor_vendorid,vendor.vendor_id);
		cv.put(table_vendor_cn_company, vendor.cn_company);
		cv.put(table_vendor_en_company, vendor.en_company);
		cv.put(table_vendor_company_logo, vendor.company_log);
		cv.put(table_vendor_logo_downloaded, 0);//表明刚插入一条记录，还没有下载公司LOGO图片
		cv.put(table_vendor_company_domain, vendor.company_domain);
		cv.put(table_vendor_custom_phone, vendor.custom_phone);
		cv.put(table_vendor_cn_desc, vendor.cn_desc);
		cv.put(table_vendor_en_desc, vendor.en_desc);
		// The timestamp is stored as a string because the column is varchar, and get_vendor parses
		// it back.
		cv.put(table_vendor_update_time,""+System.currentTimeMillis());
		db_ihome.insert(table_vendor, null, cv);
		Log.d("Insert a vendor." + "sn: " + sn + ", vendor id: " + vendor.vendor_id + ", company: " + vendor.cn_company);
		this.close_db();
	}
	
	/**
	 * Overwrites every column of the row whose id equals user.id. If no row has that id, nothing
	 * changes and nothing is inserted.
	 */
	public void update_user(Context context,User user)
	{
		
		this.open_db(context);
		ContentValues cv=new ContentValues();
		cv.put(table_user_username, user.username);
		cv.put(table_user_password, user.password);
		cv.put(table_user_sn, user.sn);
		if (user.current == true)
			cv.put(table_user_current, 1);
		else
			cv.put(table_user_current, 0);
		if (user.remembpwd == true)
			cv.put(table_user_remembpwd, 1);
		else
			cv.put(table_user_remembpwd,0);
		if (user.autologin == true)
			cv.put(table_user_autologin, 1);
		else
			cv.put(table_user_autologin,0);
		String where="id = "+user.id;
		db_ihome.update(table_user, cv, where, null);
		this.close_db();
	}
	
	/**
	 * Replaces the UUID string in every row for this serial number. It never inserts, so a serial
	 * number with no row needs insert_logs first.
	 */
	public void update_logs(Context context,long serialNumber,ArrayList<Integer> uuidlist)
	{
		this.open_db(context);
		String	sn=DsProtocol.getInstance().formatSn(serialNumber);
		ContentValues cv=new ContentValues();
		cv.put(table_logs_sn, sn);
		String uuids="";
		for (int i=0;i<uuidlist.size();i++)
		{
			uuids+=" "+uuidlist.get(i);
		}

		cv.put(table_logs_uuid,uuids.trim());
		db_ihome.update(table_logs, cv, table_logs_sn+" = '" + sn+"'", null);
		this.close_db();
		
	}
	
	//获取公众device设备列表
	public ArrayList<PublicDevice> get_pub_dev(Context context) 
	{
		this.open_db(context);
		ArrayList<PublicDevice> pub_devs=new ArrayList<PublicDevice>();
		// Returns every row in table order, or an empty list when the table is empty.
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_coll_dev + ";", null);
		while (cursor.moveToNext()) {
			// Debug print of each row to standard output, with the master_pwd column shown as ***.
			System.out.println(table_master_sn + ":" + cursor.getLong(1) + "," +  "***" + 
					"," + cursor.getLong(3) + "," + cursor.getInt(4) + "," + cursor.getInt(5) + "," + cursor.getString(6) + 
					"," + cursor.getString(7) + "," + cursor.getString(8) + cursor.getString(9) + "," 
					+ cursor.getString(10));
			PublicDevice pub_dev = DsProtocol.getInstance().newPublicDevice();
			pub_dev.master_sn=cursor.getLong(1);
			pub_dev.master_pwd=cursor.getString(2);
			pub_dev.sn = cursor.getLong(3);
			pub_dev.type = cursor.getInt(4);
			pub_dev.share_count=cursor.getInt(5);
			pub_dev.name=cursor.getString(6);
			pub_dev.desc=cursor.getString(7);
			pub_dev.category=cursor.getString(8);
			pub_dev.province=cursor.getString(9);
			pub_dev.town=cursor.getString(10);
			pub_devs.add(pub_dev);
		}

		if(!cursor.isClosed()) {
			cursor.close();
		}
		this.close_db();
		System.out.println("完成查询操作");
		return pub_devs;
	}
	
	/**
	 * Works as an upsert keyed on pub_sn. If any row matches pub_device.sn, all matching rows are
	 * overwritten; otherwise one row is inserted.
	 */
	public void update_pub_dev(Context context, PublicDevice pub_device)
	{
		System.out.println("执行插入操作1");
		System.out.println(pub_device.master_sn + ";" +
		"***" + ";" +
		pub_device.sn + ";" + 
		pub_device.type + ";" + 
		pub_device.name + ";" + 
		pub_device.desc + ";" +
		pub_device.category + ";" +
		pub_device.province + ";" +
		pub_device.town );
		
		this.open_db(context);
		ContentValues cv=new ContentValues();
		cv.put(table_master_sn, pub_device.master_sn);
		cv.put(table_master_pwd, pub_device.master_pwd);
		cv.put(table_pub_sn, pub_device.sn);
		cv.put(table_type, pub_device.type);
		cv.put(table_pub_name, pub_device.name);
		cv.put(table_desc, pub_device.desc);
		cv.put(table_category, pub_device.category);
		cv.put(table_share_count, pub_device.share_count);
		cv.put(table_province, pub_device.province);
		cv.put(table_town, pub_device.town);
		
		
		// The cursor is used only for its row count, which decides between update and insert
		// below.
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_coll_dev + " WHERE " + 
		table_pub_sn + " = '" + pub_device.sn + "';", null);
		if (cursor.getCount() > 0) {
			db_ihome.update(table_coll_dev, cv, table_pub_sn + " = '" + pub_device.sn + "'", null);
		} else {
			System.out.println("执行插入操作2");
			db_ihome.insert(table_coll_dev, null, cv);	
		}
		
		if(!cursor.isClosed()) {
			cursor.close();
		}
		this.close_db();
		System.out.println("结束插入操作");
		
	}
	
	/**
	 * 更新Vendor表记录
	 * @param context
	 * @param serialNumber
	 * @param vendor
	 */
	public void update_vendor(Context context,long serialNumber,Vendor vendor)
	{
		
		this.open_db(context);
		ContentValues cv=new ContentValues();
		String sn=DsProtocol.getInstance().formatSn(serialNumber);
		cv.put(table_vendor_sn, sn);
		cv.put(table_vendor_vendorid,vendor.vendor_id);
		cv.put(table_vendor_cn_company, vendor.cn_company);
		cv.put(table_vendor_en_company, vendor.en_company);
		cv.put(table_vendor_company_logo, vendor.company_log);
		if (vendor.logo_downloaded==true){
			cv.put(table_vendor_logo_downloaded, 1);
		}else{
			cv.put(table_vendor_logo_downloaded, 0);
		}
		cv.put(table_vendor_company_domain, vendor.company_domain);
		cv.put(table_vendor_custom_phone, vendor.custom_phone);
		cv.put(table_vendor_cn_desc, vendor.cn_desc);
		cv.put(table_vendor_en_desc, vendor.en_desc);
		cv.put(table_vendor_update_time,""+System.currentTimeMillis());
		String where=table_vendor_sn+" = '"+sn+"'";		
		db_ihome.update(table_vendor, cv, where, null);
		Log.d("Update a vendor." + "sn: " + sn + ", vendor id: " + vendor.vendor_id + ", company: " + vendor.cn_company);
		this.close_db();
	}
	
	/**
	 * 更新ScenceImg表
	 * @param context
	 * @param serialnumber
	 * @param create_time
	 * @param filename
	 */
	public void update_scence_img(Context context,long serialnumber,int create_time,String filename)
	{
		this.open_db(context);
		String sn=DsProtocol.getInstance().formatSn(serialnumber);
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_scence_img +
				" WHERE " + table_scence_img_create_time+" = " + create_time + 
				" and " + table_scence_img_sn+" = '" + sn + "';", null);
		ContentValues cv=new ContentValues();
		cv.put(table_scence_img_sn, sn);
		cv.put(table_scence_img_create_time,create_time);
		cv.put(table_scence_img_filename,filename);
		
		if (cursor.getCount()>0){
			String where=table_scence_img_sn+" = '" + sn + "' and "+table_scence_img_create_time+"="+create_time;
			db_ihome.update(table_scence_img, cv, where, null);
			Log.d("Update a scence img:" + " sn: " + sn + ", create time: " + create_time + ", filename: " + filename);
		}else{
			db_ihome.insert(table_scence_img, null, cv);
			Log.d("Insert a scence img:" + " sn: " + sn + ", create time: " + create_time + ", filename: " + filename);
		}
		
		if(!cursor.isClosed()) {
			cursor.close();
		}
		this.close_db();
	}
	
	/**
	 * Returns null when no row has this id. If several rows match, the last one read wins, because
	 * each pass replaces user.
	 */
	public User get_user(Context context,int id)
	{
		this.open_db(context);
		User user=null;
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_user + " WHERE id = " + id + ";" , null);
		while (cursor.moveToNext()){
			user=DsProtocol.getInstance().new_User();
			user.id=cursor.getInt(0);
			user.username=cursor.getString(1);
			user.password=cursor.getString(2);
			user.sn=cursor.getString(3);
			if (cursor.getInt(4)==0)
				user.current=false;
			else
				user.current=true;
			if (cursor.getInt(5)==0)
				user.remembpwd=false;
			else
				user.remembpwd=true;
			if (cursor.getInt(6)==0)
				user.autologin=false;
			else
				user.autologin=true;
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		
		this.close_db();
		return user;
	}

	
	/**
	 * 获取LOG UUIDS
	 * @param context
	 * @param serialNumber
	 * @return
	 */
	public HashSet<Integer> get_uuids(Context context,long serialNumber)
	{
		this.open_db(context);
		String sn=DsProtocol.getInstance().formatSn(serialNumber);
		HashSet<Integer> logSet = new HashSet<Integer>();
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " +table_logs+ " WHERE " + table_logs_sn +
				" = '" + sn + "';" , null);
		while (cursor.moveToNext()){
			// Index 2 is the uuid column, after id at 0 and sn at 1.
			String[] array_uuid=cursor.getString(2).split(" ");
			for (int i=0;i<array_uuid.length;i++)
			{
				// an empty uuid list is stored as ""
				if (array_uuid[i].trim().length()>0)
					logSet.add(Integer.parseInt(array_uuid[i].trim()));
			}
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		this.close_db();
		return logSet;
	}
	
	/**
	 * 获取Vendor表记录
	 * @param context
	 * @param serialNumber
	 * @return
	 */
	public Vendor get_vendor(Context context,long serialNumber)
	{
		this.open_db(context);
		Vendor vendor=null;
		String sn=DsProtocol.getInstance().formatSn(serialNumber);
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_vendor + " WHERE " + table_vendor_sn +
				" = '" + sn + "';" , null);
		while (cursor.moveToNext()){
			vendor=DsProtocol.getInstance().new_Vendro();
			vendor.vendor_id=cursor.getString(2);
			vendor.cn_company=cursor.getString(3);
			vendor.en_company=cursor.getString(4);
			vendor.company_log=cursor.getString(5);
			if (cursor.getInt(6)==0)
				vendor.logo_downloaded=false;
			else
				vendor.logo_downloaded=true;
			vendor.company_domain=cursor.getString(7);
			vendor.custom_phone=cursor.getString(8);
			vendor.cn_desc=cursor.getString(9);
			vendor.en_desc=cursor.getString(10);
			// Long.parseLong throws if the stored text is not a number. Both vendor writers store
			// digits only.
			vendor.update_time=Long.parseLong(cursor.getString(11));
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		this.close_db();
		return vendor;
	}
	
	/**
	 * 获取ScenceImg文件名
	 * @param context
	 * @param serialnumber
	 * @param create_time
	 * @return
	 */
	public String get_scence_img(Context context,long serialnumber,int create_time)
	{
		this.open_db(context);
		String sn=DsProtocol.getInstance().formatSn(serialnumber);
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_scence_img +
				" WHERE " + table_scence_img_create_time+" = " + create_time + " and " + 
				table_scence_img_sn+" = '" + sn + "';" , null);
		String patch=null;
		while (cursor.moveToNext()){
			patch=cursor.getString(3);
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		this.close_db();
		return patch;
	}
	
	/**
	 * 获取ScenceImg的ID号
	 * @param context
	 * @param serialnumber
	 * @param create_time
	 * @return
	 */
	public int get_scence_img_id(Context context,long serialnumber,int create_time)
	{
		this.open_db(context);
		String sn=DsProtocol.getInstance().formatSn(serialnumber);
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " + table_scence_img +
				" WHERE " + table_scence_img_create_time+" = " + create_time + " and " + 
				table_scence_img_sn+" = '" + sn + "';" , null);
		int id=-1;
		while (cursor.moveToNext()){
			id=cursor.getInt(0);
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		this.close_db();
		return id;
	}
	public void remove_user(Context context,int id)
	{
		this.open_db(context);
		// The id is passed as a bound argument, not joined into the SQL text.
		db_ihome.delete(table_user, "id = ?",new String[]{""+id});
		this.close_db();
	}
	
	public void remove_pub_dev(Context context, long sn) 
	{
		System.out.println("执行删除操作");
		this.open_db(context);
		// The serial number is bound as its decimal string and compared with the long pub_sn
		// column.
		db_ihome.delete(table_coll_dev, table_pub_sn + " = ?", new String[]{""+sn});
		this.close_db();
		System.out.println("结束删除操作");
	}
	
	/**
	 * 删除Vendor表记录
	 * @param context
	 * @param serialNumber
	 */
	public void remove_vendor(Context context,long serialNumber)
	{
		this.open_db(context);
		String sn=DsProtocol.getInstance().formatSn(serialNumber);
		db_ihome.delete(table_vendor, table_vendor_sn+" = ?",new String[]{sn});
		Log.d("Delete a vendor,sn = "+sn);
		this.close_db();
	}
	
	/**
	 * 删除ScenceImg表记录
	 * @param context
	 * @param id
	 */
	public void remove_scence_img(Context context,int id)
	{
		this.open_db(context);
		// Ids of 0 or below are skipped, so the -1 from get_scence_img_id deletes nothing.
		if (id>0){
			db_ihome.delete(table_scence_img, "id = ?",new String[]{""+id});
		}
		this.close_db();
	}
	
	/**
	 * 删除ScenceImg表记录
	 * @param context
	 * @param createtime
	 * @param serialNumber
	 * @return
	 */
	public String remove_scence_img(Context context,int createtime,long serialNumber)
	{
		String sn=DsProtocol.getInstance().formatSn(serialNumber);
		// This lookup opens and closes the database itself, so open_db is called only afterwards.
		// If open_db came first, the lookup's close_db would set db_ihome to null before the
		// delete.
		String filename=get_scence_img(context, serialNumber, createtime);
		if (filename!=null){
			this.open_db(context);
			db_ihome.delete(table_scence_img, table_scence_img_create_time+" = ? and "+table_scence_img_sn+" = ?",
					new String[]{""+createtime,sn});
			Log.d("Delete a scence,sn = "+sn+", create time = "+createtime);
			this.close_db();
		}
		return filename;
	}
	
	/**
	 * 获取当前用户信息
	 * @param context
	 * @return
	 */
	public User get_curuser(Context context)
	{
		// Picks the rows whose current flag is 1 and returns the last one, or null if no user is
		// marked current.
		this.open_db(context);
		User user=null;
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " +table_user + " WHERE " + table_user_current +
				" = 1;" , null);
		while (cursor.moveToNext()){
			user=DsProtocol.getInstance().new_User();
			user.id=cursor.getInt(0);
			user.username=cursor.getString(1);
			user.password=cursor.getString(2);
			user.sn = cursor.getString(3);
			if (cursor.getInt(4)==0)
				user.current=false;
			else
				user.current=true;
			if (cursor.getInt(5)==0)
				user.remembpwd=false;
			else
				user.remembpwd=true;
			if (cursor.getInt(6)==0)
				user.autologin=false;
			else
				user.autologin=true;
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		this.close_db();
		return user;
	}
	public void set_curuser(Context context,User user)
	{
		// clear the previous current user before marking the new one
		User cur_user=this.get_curuser(context);
		// The old current user is cleared only when it is a different row, so at most one row
		// keeps current = 1 after this method, as long as no more than one was current before.
		if (cur_user!=null && cur_user.id!=user.id){
			cur_user.current=false;
			this.update_user(context, cur_user);
		}
		// Writes through update_user, so the user must already have a row with its id. Otherwise
		// nothing is marked current.
		user.current=true;
		this.update_user(context, user);
	}
	
	/**
	 * 设置ScenceImg表
	 * @param context
	 * @param serialnumber
	 * @param create_time
	 * @param filename
	 */
	public void set_scence_img(Context context,long serialnumber,int create_time,String filename)
	{
		// Delegates to update_scence_img, so it keeps the same insert-or-update behaviour keyed on
		// (sn, create_time).
		this.update_scence_img(context, serialnumber, create_time, filename);
	}
	/**
	 * Returns every user in table order with its flags decoded, or an empty list when the table
	 * has no rows.
	 */
	public ArrayList<User> get_alluser(Context context)
	{
		this.open_db(context);
		ArrayList<User> users=new ArrayList<User>();
		Cursor cursor=db_ihome.rawQuery("SELECT * FROM " +table_user + ";" , null);
		while (cursor.moveToNext()){
			User user=DsProtocol.getInstance().new_User();
			user.id=cursor.getInt(0);
			user.username=cursor.getString(1);
			user.password=cursor.getString(2);
			user.sn = cursor.getString(3);
			if (cursor.getInt(4)==0)
				user.current=false;
			else
				user.current=true;
			if (cursor.getInt(5)==0)
				user.remembpwd=false;
			else
				user.remembpwd=true;
			if (cursor.getInt(6)==0)
				user.autologin=false;
			else
				user.autologin=true;
			users.add(user);
		}
		
		if(!cursor.isClosed())
		{
			cursor.close();
		}
		this.close_db();
		return users;
	}
	
}
