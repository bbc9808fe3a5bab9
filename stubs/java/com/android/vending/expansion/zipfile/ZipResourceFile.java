package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement of the APK expansion zip library's reader (stubs/): the entries of one or more zip
 * files, read with java.util.zip. An entry of a later file replaces one of the same name.
 */
public class ZipResourceFile {

	public static final class ZipEntryRO {
		public final String mFileName;
		/** The entry's CRC-32, or -1 where the zip holds none. */
		public final long mCRC32;
		final ZipFile mZipFile;
		final ZipEntry mEntry;

		ZipEntryRO(ZipFile zipFile, ZipEntry entry) {
			mZipFile = zipFile;
			mEntry = entry;
			mFileName = entry.getName();
			mCRC32 = entry.getCrc();
		}
	}

	private final Map<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	void addPatchFile(String zipFileName) throws IOException {
		ZipFile zipFile = new ZipFile(zipFileName);
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			mEntries.put(entry.getName(), new ZipEntryRO(zipFile, entry));
		}
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[0]);
	}

	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntryRO entry = mEntries.get(assetPath);
		return entry == null ? null : entry.mZipFile.getInputStream(entry.mEntry);
	}
}
