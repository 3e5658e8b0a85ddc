package com.smarthome.utils;

import android.content.Context;

import com.smarthome.FileHelper;
import com.smarthome.proto.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default handler for uncaught exceptions: logs the stack, writes it to ihome/crash/<time>.txt when
 * storage is mounted, then hands the exception to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = null;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private boolean installed = false;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/** Installs the handler once; later calls only update the context. */
	public synchronized void init(Context context) {
		this.context = context;
		if (!installed) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			installed = true;
		}
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("uncaught exception in thread " + thread.getName(), ex);
		saveCrashInfo(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	private void saveCrashInfo(Throwable ex) {
		try {
			FileHelper fileHelper = new FileHelper(context);
			if (!fileHelper.hasSD()) {
				return;
			}
			String path = "ihome/crash";
			fileHelper.createSDDir(path);
			String fName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".txt";
			File file = fileHelper.createSDFile(path + "/" + fName);
			PrintStream out = new PrintStream(new FileOutputStream(file));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			Log.e("cannot save crash info", e);
		}
	}
}
