package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Replacement of the expansion downloader library's service interface (stubs/).
 */
public interface IDownloaderService {
	/** Tells the service where to send the client's state changes. */
	void onClientUpdated(Messenger clientMessenger);
}
