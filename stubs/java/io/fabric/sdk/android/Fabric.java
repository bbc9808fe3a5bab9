package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Replacement of Fabric (stubs/): starts the kits it is built with and, when debuggable, logs each
 * of them under the tag "Fabric".
 */
public class Fabric {
	private static Fabric singleton;
	private final Kit[] mKits;
	private final boolean mDebuggable;

	private Fabric(Kit[] kits, boolean debuggable) {
		mKits = kits;
		mDebuggable = debuggable;
	}

	public static Fabric with(Fabric fabric) {
		singleton = fabric;
		if (fabric.mDebuggable) {
			for (Kit kit : fabric.mKits) {
				Log.d("Fabric", "Started " + kit.getClass().getSimpleName());
			}
		}
		return fabric;
	}

	/** The started kit of the given class, or null when Fabric was not started with one. */
	public static <T extends Kit> T getKit(Class<T> type) {
		if (singleton != null) {
			for (Kit kit : singleton.mKits) {
				if (type.isInstance(kit)) {
					return type.cast(kit);
				}
			}
		}
		return null;
	}

	public static class Builder {
		private Kit[] mKits = new Kit[0];
		private boolean mDebuggable;

		public Builder(Context context) {
		}

		public Builder kits(Kit... kits) {
			mKits = kits;
			return this;
		}

		public Builder debuggable(boolean enabled) {
			mDebuggable = enabled;
			return this;
		}

		public Fabric build() {
			return new Fabric(mKits, mDebuggable);
		}
	}
}
