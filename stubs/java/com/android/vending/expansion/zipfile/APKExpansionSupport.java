package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Replacement of the APK expansion zip library's entry point (stubs/): opens the app's expansion
 * files that exist in <external storage>/Android/obb/<package>.
 */
public class APKExpansionSupport {

	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		String packageName = ctx.getPackageName();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		ZipResourceFile zip = new ZipResourceFile();
		File main = new File(dir, "main." + mainVersion + "." + packageName + ".obb");
		File patch = new File(dir, "patch." + patchVersion + "." + packageName + ".obb");
		if (mainVersion > 0 && main.exists()) {
			zip.addPatchFile(main.getPath());
		}
		if (patchVersion > 0 && patch.exists()) {
			zip.addPatchFile(patch.getPath());
		}
		return zip;
	}
}
