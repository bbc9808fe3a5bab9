package com.lorvivel.zombies;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion file downloader service, declared in the manifest.
 */
public class ZombiesExpansionDownloader extends DownloaderService {
}
