package com.google.android.vending.expansion.downloader;

/**
 * Replacement of the expansion downloader library's progress report (stubs/), in bytes.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
}
