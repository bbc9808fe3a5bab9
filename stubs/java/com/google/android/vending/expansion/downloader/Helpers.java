package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Replacement of the expansion downloader library's helpers (stubs/): expansion file names, their
 * place in <external storage>/Android/obb/<package>, and the text of each download state.
 */
public class Helpers {

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** Whether the expansion file exists with the given size; deletes it on a mismatch if asked. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName() + "/" + fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	private static final int[] STATE_TEXTS = {R.string.state_unknown, R.string.state_idle, R.string.state_fetching_url,
			R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
			R.string.state_paused_need_cellular_permission, R.string.state_paused_wifi_disabled_need_cellular_permission,
			R.string.state_paused_by_request, R.string.state_paused_roaming, R.string.state_paused_sdcard_unavailable,
			R.string.state_failed_unlicensed, R.string.state_failed_fetching_url, R.string.state_failed_canceled,
			R.string.state_failed};

	/** The text of a state: STATE_TEXTS follows the order of IDownloaderClient's states. */
	public static int getDownloaderStringResourceIDFromState(int state) {
		return state > 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : R.string.state_unknown;
	}
}
