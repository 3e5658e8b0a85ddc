/*
 * Downloads a vendor logo from a URL into the app's private files directory on a worker thread,
 * then marks the vendor's SQLite record as having its logo and may notify a caller's Handler.
 * StartDownloadFile stores the URL, file name, serial number and handler in instance fields and
 * starts a thread running startDownload, which reads those fields, so the caller and the worker
 * share them. The stop flag is true while idle, and setStop(true) from another thread ends the
 * copy loop early. Errors are shown as toasts posted to the main thread.
 */
package com.smarthome.net.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smarthome.AlertToast;
import com.smarthome.R;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;
import com.smarthome.sqllite.SQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile {
    private Context context;
    private String dowUrl;
    private String FileName;
    private File downFile;
    private long serialNumber;
    private Handler handler;

    /**
     * True while no download runs: startDownload clears it on entry and its finally block sets it
     * again. It is volatile so that setStop from another thread is seen by the copy loop.
     */
    private volatile boolean stop = true;
    private static DownloadFile _instance = null;
    private int fileSize;
    private int readSize;


    public DownloadFile(Context context) {
        super();
        this.context = context;
        stop = true;
    }

    /**
     * Creates the shared instance on the first call with that Context; later calls return it and
     * ignore their argument.
     */
    public static DownloadFile getInstance(Context context) {
        if (_instance == null) {
            _instance = new DownloadFile(context);
        }
        return _instance;
    }

    public boolean getStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    // URL download
    private void startDownload() {
        fileSize = 0;
        readSize = 0;
        stop = false;
        InputStream is = null;
        FileOutputStream fos = null;
        // The catches below are ordered so that MalformedURLException, a subclass of IOException,
        // gets the connection-failure text rather than the missing-file one.
        try {
            URL myURL = new URL(dowUrl);
            URLConnection conn = myURL.openConnection();
            conn.connect();
            fileSize = conn.getContentLength();

            is = conn.getInputStream();
            if (is == null) {
                Log.d(dowUrl + " Download error");
                throw new RuntimeException("stream is null");
            }
            // The logo ends up at <files dir>/Vendor/<formatted serial>.png; the folder is made
            // first so that createFile can create the file in it.
            String path = "Vendor/";

            CreateDir(path);
            path = path + FileName;
            downFile = createFile(path);
            fos = new FileOutputStream(downFile);
            byte buf[] = new byte[1024 * 1024];

            // Uses a 1 MiB buffer; the loop ends when read returns -1 at end of stream, or when
            // stop is seen set before the next read.
            while (!stop && (readSize = is.read(buf)) > 0) {
                fos.write(buf, 0, readSize);
            }
            // An aborted copy returns here, before the database flag and the handler message, so a
            // partial file stays on disk while the vendor is not marked as downloaded.
            if (stop) {
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                return;
            }

            // mark the vendor logo as downloaded, on the main thread like every other SQLiteHelper
            // call: its one database field is opened and closed by each call
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    DsProtocol.Vendor vendor = SQLiteHelper.getInstance().get_vendor(context, serialNumber);
                    if (vendor != null) {
                        vendor.logo_downloaded = true;
                        SQLiteHelper.getInstance().update_vendor(context, serialNumber, vendor);
                    }
                }
            });
            if (handler != null) {
                handler.sendEmptyMessage(1193046);
            }
        } catch (MalformedURLException e) {
            // The worker thread has no Looper, so the alert is shown on the main thread.
            showAlertOnMain(R.string.err_connection_fail);
            e.printStackTrace();

        } catch (IOException e) {
            showAlertOnMain(R.string.err_file_does_not_exist);
            e.printStackTrace();

        } catch (Exception e) {
            showAlertOnMain(R.string.err_connection_fail);
            e.printStackTrace();
        } finally {
            try {
                // Runs on every exit, including the abort return, so getStop reports idle again
                // afterwards.
                stop = true;
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showAlertOnMain(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertToast.showAlert(context, context.getString(resId));
            }
        });
    }

    private void CreateDir(String path) {
        File file = new File(context.getFilesDir() + "/" + path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Resolves the name against the app's files directory and creates an empty file only if none
     * exists; an existing file's contents are cut when FileOutputStream opens it.
     */
    public File createFile(String FileName) throws IOException {
        File file = new File(context.getFilesDir() + "/" + FileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }



    // --------------------------------------------------------------------------------------
    // start downloading a vendor logo on a background thread
    // url: logo url
    // serial_number: vendor serial number, used for the file name
    // --------------------------------------------------------------------------------------
    public void StartDownloadFile(String url, long serial_number) {
        dowUrl = url;
        FileName = DsProtocol.getInstance().formatSn(serial_number) + ".png";
        serialNumber = serial_number;
        // Clearing the handler keeps a handler left by an earlier three-argument call from
        // receiving this download's message.
        handler = null;
        new Thread() {
            public void run() {
                startDownload();
            }
        }.start();
    }
    /**
     * Like the two-argument form, but mHandler receives an empty message once the download
     * completes; it gets nothing on abort or error.
     */
    public void StartDownloadFile(String url, long serial_number,Handler mHandler) {
        dowUrl = url;
        FileName = DsProtocol.getInstance().formatSn(serial_number) + ".png";
        serialNumber = serial_number;
        handler = mHandler;
        new Thread() {
            public void run() {
                startDownload();
            }
        }.start();
    }

}
