/*
 * Copies this app's log output into a date-time named text file on external storage. A
 * ListenerThread runs logcat filtered to the "i+Home" tag that Log writes under, and writes each
 * line to ihome/Debug/<time>.txt and to stdout until the stream ends or stop is set. startThread
 * starts the thread, making a new one if the current thread has already run. setStop(true) ends
 * the copy loop. getFileName returns the relative path of the current file.
 */
package com.smarthome.proto;

import android.content.Context;

import com.smarthome.AlertToast;
import com.smarthome.FileHelper;
import com.smarthome.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogCatListener {

	private static LogCatListener _instance;
	private ListenerThread Listener;
	/**
	 * volatile, so the listener sees setStop calls made on other threads; it stays true until a
	 * capture begins.
	 */
	private volatile boolean stop = true;
	private String FileName;
	private Context context;



	private class ListenerThread extends Thread {
		@Override
		public void run() {
			
			FileHelper fileHelper = new FileHelper(context);
			// Without an SD card, the thread shows an alert and returns, leaving stop true.
			if (!fileHelper.hasSD()) {
				AlertToast.showAlert(context, context.getString(R.string.SD_no));
				return;
			}
			stop = false;
			System.out.println("start LogCat Listener");
			Log.d("start LogCat Listener");

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

			String fName = df.format(new Date()) + ".txt";
			String path = "ihome/Debug";
			fileHelper.createSDDir(path);
			path += "/" + fName;

			FileOutputStream outStream = null;
			java.lang.Process mLogcatProc = null;
			try {
				File logfile = fileHelper.createSDFile(path);
				FileName = path;
				outStream = new FileOutputStream(logfile);
				mLogcatProc = Runtime.getRuntime().exec(
						new String[] { "logcat", "-s", "i+Home" });

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(mLogcatProc.getInputStream()));

				String line = null;
				// stop is checked only after readLine returns, so a stop takes effect when the
				// next log line arrives.
				while ((line = reader.readLine()) != null && stop == false) {
					line += "\n";
					outStream.write(line.getBytes());
					System.out.println(line);
					outStream.flush();
				}
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The logcat child process is destroyed whether the copy ends normally or by
				// exception.
				if (mLogcatProc != null) {
					mLogcatProc.destroy();
				}
			}

			Log.d("stop LogCat Listener");

		}
	}

	public LogCatListener(Context context) {
		this.context = context;
		if (Listener != null) {
			stop = true;
			try {
				Listener.join();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		Listener = new ListenerThread();
	}

	public void startThread() {
		if (Listener != null) {
			// a thread starts only once: a capture after an earlier one gets a new thread
			if (Listener.getState() != Thread.State.NEW) {
				Listener = new ListenerThread();
			}
			Listener.start();
		}
	}

	/**
	 * After the first call the context argument is ignored, and the first context is kept.
	 */
	public static LogCatListener getInstance(Context context) {
		if (_instance == null) {
			_instance = new LogCatListener(context);
		}
		return _instance;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean getStop() {
		return stop;
	}

	public String getFileName() {
		return FileName;
	}

}
