package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Replacement of the expansion downloader library's service (stubs/). On start it asks the licence
 * server which files to fetch; the licence server is not rebuilt, and its stand-in here always
 * refuses, so the service reports STATE_FAILED_UNLICENSED to its client and downloads nothing.
 */
public class DownloaderService extends Service {
	private int mState;
	private Messenger mClient;
	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				mClient = msg.replyTo;
				reportState();
			}
		}
	});

	/** Stand-in of the Play licence server: it refuses every request. */
	private static boolean isLicensed(String packageName) {
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isLicensed(getPackageName())) {
			mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
			reportState();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	private void reportState() {
		if (mClient != null && mState != 0) {
			try {
				mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
