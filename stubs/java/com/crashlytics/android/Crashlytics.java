package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Replacement of the Crashlytics kit (stubs/). The crash-report service is not rebuilt: what would
 * go with the reports is logged under the tag "Crashlytics".
 */
public class Crashlytics extends Kit {

	public static void setUserEmail(String email) {
		if (Fabric.getKit(Crashlytics.class) == null) {
			throw new IllegalStateException("Crashlytics must be started with Fabric.with first");
		}
		Log.i("Crashlytics", "User e-mail: " + email);
	}
}
