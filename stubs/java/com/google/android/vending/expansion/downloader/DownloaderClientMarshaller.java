package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Replacement of the expansion downloader library's client side (stubs/): starts the download
 * service and connects a client to it.
 */
public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final String EXTRA_PENDING_INTENT = "EPI";
	static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

	/**
	 * Starts the service with the intent its notification opens. This replacement keeps no record
	 * of finished downloads, so the licence always has to be checked first.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
					client.onDownloadStateChanged(msg.arg1);
				}
			}
		});
		final ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				client.onServiceConnected(new Messenger(service));
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		return new IStub() {
			private boolean mBound;

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				if (!mBound) {
					mBound = c.bindService(new Intent(c, downloaderService), connection, Context.BIND_AUTO_CREATE);
				}
			}

			@Override
			public void disconnect(Context c) {
				if (mBound) {
					c.unbindService(connection);
					mBound = false;
				}
			}
		};
	}
}
