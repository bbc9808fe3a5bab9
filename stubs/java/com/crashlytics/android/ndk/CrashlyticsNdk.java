package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Replacement of the Crashlytics NDK kit (stubs/): native crashes go to the same stand-in service.
 */
public class CrashlyticsNdk extends Kit {
}
