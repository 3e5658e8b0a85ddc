/*
 * Downloads an APK update over HTTP on a background thread, saves it to external storage through
 * FileHelper, shows progress in a status-bar notification and then opens the package installer. A
 * bound client calls setVersion and then start on DownloadBinder. The worker thread posts the
 * progress notification and runs startDownload, which streams bytes to the file and posts
 * percentage messages to handler on the main thread. handler refreshes the notification and, on
 * completion, replaces it with a tap-to-install one. Below Jelly Bean a RemoteViews notification
 * is used, otherwise Notification.Builder. The counters and the volatile cancelled flag are shared
 * by both threads; errors go through handMessage, which shows a toast and then removes the
 * progress notification.
 */
package com.smarthome;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.smarthome.proto.DsProtocol;
import com.smarthome.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class UpdateService extends Service
{
	// 通知栏
	private NotificationManager mNotificationManager;
	/**
	 * Kept as a field so that handler can update the progress of the same builder on Jelly Bean
	 * and later; only createNewNotification assigns it.
	 */
	private Notification.Builder NewBuilder;
	// 通知栏标识
	private static final int NOTIFY_DOW_ID = 0;
	/**
	 * These ids are also the what codes handled by handler; what 2 is a third code that only
	 * removes the progress notification.
	 */
	private static final int NOTIFY_OK_ID = 1;

	/**
	 * Below Jelly Bean, handler edits this notification's contentView in place and posts it again.
	 */
	private Notification mNotification;
	private Context mContext = this;
	// 文件存储
	private File downFile;

	/**
	 * Running total of bytes written in the current download.
	 */
	private int downSize;
	/**
	 * Taken from Content-Length, so it is -1 when the server sends no length.
	 */
	private int fileSize;
	/**
	 * Last percentage posted to handler, also returned by getProgress.
	 */
	private int progress;
	/**
	 * Result of the last read, -1 once the stream has ended.
	 */
	private int readSize;
	private FileHelper fileHelper;

	// 程序绑定服务时的返回对象
	private DownloadBinder binder = new DownloadBinder();
	// 更新提示对象
	private Intent updateIntent = null;
	private String versionInfo;
	/**
	 * True means idle: set true in onCreate, false only by start, and true again when the worker
	 * thread finishes or the download is cancelled.
	 */
	private volatile boolean cancelled; // 判断下载是否被取消
	private long startTime;
	private String serverUrl = "http://www.downloads.example/soft/android/";

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// The service starts idle, so isCancelled reports true until start is called.
		cancelled = true;
		updateIntent = new Intent(this, LoginActivity.class);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// 返回继承Binder的DownloadBinder实例,以控制Service状态
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A running read loop sees the flag after its current chunk, then deletes the partial
		// file.
		cancelled = true;
	}

	private void createNotification(int notifyId)
	{
		switch (notifyId)
		{
		case NOTIFY_DOW_ID:
			int icon = R.drawable.ic_launcher;
			CharSequence tickerText = getString(R.string.start_download);
			long when = System.currentTimeMillis();
			mNotification = new Notification(icon, tickerText, when);
			// Assigning flags here makes the progress notification ongoing, so the user cannot
			// swipe it away.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.update_notification);
			contentView.setTextViewText(R.id.fileName, getString(R.string.downloading_update));
			// 指定个性化视图
			mNotification.contentView = contentView;
			// 指定个性化视图中的点击效果
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, null, 0);
			mNotification.contentIntent = contentIntent;
			break;
		case NOTIFY_OK_ID:
			int icon2 = R.drawable.ic_launcher;
			CharSequence tickerText2 = getString(R.string.download_complete);
			long when2 = System.currentTimeMillis();
			mNotification = new Notification(icon2, tickerText2, when2);
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
			PendingIntent contentInten2 = PendingIntent.getActivity(mContext, 0, intent, 0);
			mNotification.setLatestEventInfo(mContext, getString(R.string.download_complete), getString(R.string.file_download_complete), contentInten2);
			// The completion path also requests a stop, shows a toast and marks the service idle.
			this.stopSelf();
			AlertToast.showAlert(mContext, getString(R.string.download_complete));
			cancelled = true;
			break;
		}
		// 发出通知
		mNotificationManager.notify(notifyId, mNotification);
	}

	private void createNewNotification(int notifyId)
	{
		switch (notifyId)
		{
		case NOTIFY_DOW_ID:
			NewBuilder = new Notification.Builder(mContext);
			NewBuilder
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getString(R.string.start_download))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(getString(R.string.start_download))
				.setProgress(10, 0, false)
				.setAutoCancel(true);
			mNotification = NewBuilder.getNotification();
			// This assignment replaces the flag set by setAutoCancel, so the progress notification
			// stays ongoing.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			break;
		case NOTIFY_OK_ID:
			// Removes the progress notification before the completion one is posted under its own
			// id.
			CancleNotification();
			NewBuilder = new Notification.Builder(mContext);
			NewBuilder
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getString(R.string.download_complete))
				.setContentTitle(getString(R.string.download_complete))
				.setContentText(getString(R.string.file_download_complete))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downFile), "application/vnd.android.package-archive");
			PendingIntent contentInten = PendingIntent.getActivity(mContext, 0, intent, 0);
			NewBuilder.setContentIntent(contentInten);
			mNotification = NewBuilder.getNotification();
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			this.stopSelf();
			AlertToast.showAlert(mContext, getString(R.string.download_complete));
			cancelled = true;
			break;
		}
		// 发出通知
		mNotificationManager.notify(notifyId, mNotification);
	}

	private void startDownload()
	{
		// versionInfo must be set through setVersion before start, because it forms both this URL
		// and the local file name.
		String url = DsProtocol.IS_PUBLIC ? serverUrl + "i+home" + "V" + versionInfo + ".apk" :
			serverUrl + "i+007." + versionInfo + ".apk";

		// Counters are reset so that percentages and rate start from zero on every run.
		fileSize = 0;
		readSize = 0;
		downSize = 0;
		progress = 0;
		startTime = System.currentTimeMillis();

		URL newUrl;
		FileOutputStream fos = null;
		InputStream inStream = null;

		try
		{
			System.out.println(url);
			newUrl = new URL(url);
			// 打开连接
			URLConnection conn = newUrl.openConnection();
			// 建立连接
			conn.connect();
			// 文件大小
			fileSize = conn.getContentLength();
			// 取得连接对象的输入流,得到文件输入流
			inStream = conn.getInputStream();
			if (inStream == null)
			{
				String str = "error";
				Log.d("tag", str);
				throw new RuntimeException("stream is null");
			}
			FileHelper fileHelper = new FileHelper(this);
			String savePath = "ihome/update/";
			fileHelper.createSDDir(savePath);
			// 文件名xxx.apk
			String fileName = DsProtocol.IS_PUBLIC ? savePath + "i+home" + "V" + versionInfo + ".apk" :
				savePath + "i+007." + versionInfo + ".apk";

			downFile = fileHelper.createSDFile(fileName);
			// 将得到的资源读入到文件输出流中
			fos = new FileOutputStream(downFile);
			// 数据
			byte[] bt = new byte[1024 * 1024];
			// 读到的数据长度
			while (!cancelled && (readSize = inStream.read(bt)) > 0)
			{
				// 写入字节
				fos.write(bt, 0, readSize);
				downSize = downSize + readSize;
				sendMessage(NOTIFY_DOW_ID);
			}
			// Here cancelled means cancel or onDestroy stopped the loop, so the partial file is
			// dropped and what 2 clears the notification; otherwise what 1 runs the completion
			// path.
			if (cancelled)
			{
				handler.sendEmptyMessage(2);
				downFile.delete();
			}
			else
			{
				handler.sendEmptyMessage(1);
			}
		} catch (MalformedURLException e)
		{
			// A bad URL or any other exception, including the null-stream RuntimeException, gives
			// the connection-failure toast, while an IOException gives the file-missing toast.
			handMessage.sendEmptyMessage(0);
		} catch (IOException e)
		{
			handMessage.sendEmptyMessage(1);
		} catch (Exception e)
		{
			handMessage.sendEmptyMessage(0);
		} finally
		{
			try
			{
				if (fos != null)
				{
					fos.close();
				}
				if (inStream != null)
				{
					inStream.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void sendMessage(int what)
	{
		// Example: 3,500,000 of 10,000,000 bytes gives 35. When fileSize is -1 the result is
		// negative, so no progress message is ever posted.
		int num = (int) ((double) downSize / fileSize * 100);
		// Posts only when the percentage rises by at least 2 over the last one posted; with
		// progress at 10, 11 is skipped and 12 is sent.
		if (num > progress + 1)
		{
			progress = num;
			// 消息
			Message message = handler.obtainMessage();
			message.what = what;
			message.arg1 = progress;
			// 将消息发送到主线程的消息队列
			handler.sendMessage(message);
		}
	}

	// 更新进度条或提示文本
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// This Handler is created while the service is constructed, so these messages run on
			// the main thread even though the worker thread sends them.
			switch (msg.what)
			{
			case NOTIFY_DOW_ID:
				RemoteViews contentView;
				float rate;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					contentView = mNotification.contentView;
					// Rate in KB/s truncated to one decimal: 2,048,000 bytes in 4000 ms gives 2000
					// KB / 4000 * 1000 = 500.0. Math.max keeps the divisor at least 1 ms, and a
					// negative readSize shows 0.
					rate = readSize < 0 ? 0f : (int) (downSize / 1024f / Math.max(1L, System.currentTimeMillis() - startTime) * 1000f * 10f) / 10f;
					contentView.setTextViewText(R.id.rate, new StringBuilder(String.valueOf(rate))
							.append("kb/s   ").append(msg.arg1).append("%").toString());
					contentView.setProgressBar(R.id.progress, 100, msg.arg1, false);
				}
				else
				{
					// On newer APIs the notification is rebuilt from the builder on every progress
					// message.
					NewBuilder.setProgress(100, msg.arg1, false);
					NewBuilder.setContentTitle(getString(R.string.downloading_update));
					rate = readSize < 0 ? 0f : (int) (downSize / 1024f / Math.max(1L, System.currentTimeMillis() - startTime) * 1000f * 10f) / 10f;
					NewBuilder.setContentText(new StringBuilder(String.valueOf(rate)).append("kb/s   ").append(msg.arg1).append("%").toString());
					mNotification = NewBuilder.getNotification();
				}
				mNotificationManager.notify(NOTIFY_DOW_ID, mNotification);
				break;
			case NOTIFY_OK_ID:
				// Swaps the progress notification for the install one and launches the installer
				// right away.
				mNotificationManager.cancel(NOTIFY_DOW_ID);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					createNotification(NOTIFY_OK_ID);
				else
					createNewNotification(NOTIFY_OK_ID);
				openFile(downFile);
				break;
			case 2:
				mNotificationManager.cancel(NOTIFY_DOW_ID);
				break;
			default:
				break;
			}
		}
	};

	private Handler handMessage = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				AlertToast.showAlert(mContext, getString(R.string.err_connection_fail));
				break;
			case 1:
				AlertToast.showAlert(mContext, getString(R.string.err_file_does_not_exist));
				break;
			}
			// After any error toast, the progress notification is also removed through what 2.
			handler.sendEmptyMessage(2);
		}

	};

	private void openFile(File file)
	{
		Intent intent = new Intent();
		// NEW_TASK is needed because the activity is started from a Service context, not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	public class DownloadBinder extends Binder
	{
		public void setVersion(String info)
		{
			versionInfo = info;
		}

		public void start()
		{
			// The flag is cleared before the thread starts, so the read loop sees the download as
			// active.
			cancelled = false;
			new Thread()
			{
				public void run()
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						createNotification(NOTIFY_DOW_ID);
					else
						createNewNotification(NOTIFY_DOW_ID);
					startDownload();
					// Marks the service idle again whatever way startDownload ended.
					cancelled = true;
				}
			}.start();
		}

		public int getProgress()
		{
			return progress;
		}

		public void cancel()
		{
			// The read loop then takes its cancelled branch, deleting the file and sending what 2.
			cancelled = true;
			CancleNotification();
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}

	private void CancleNotification()
	{
		// Removes only the progress notification; the completion notification uses NOTIFY_OK_ID.
		mNotificationManager.cancel(NOTIFY_DOW_ID);
	}
}
