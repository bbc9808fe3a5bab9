/*
 * Runs the activity under Robolectric as the Google store build and checks the expansion file
 * path. With no file installed, the activity starts ZombiesExpansionDownloader, and that service's
 * licence check always fails. With a zip installed by Start.install at the size stored in the
 * meta-data, every entry is expected to be written flat into the external files folder, and files
 * that already match are left untouched. Progress and state callbacks drive the spinner and text.
 * A completed download whose file fails validation keeps downloadComplete false.
 */
package com.lorvivel.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google store build: expansion file download, verification and extraction. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
	@Rule
	public final Start.Engine engine = new Start.Engine();
	private final Application app = RuntimeEnvironment.getApplication();
	private File extracted;

	@Before
	public void setUp() {
		Start.metaData().putString("app_store_identifier", "Google");
		// Extracted entries are expected at the top of the app's external files folder.
		extracted = app.getExternalFilesDir(null);
	}

	/**
	 * Takes alternating name and text arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException at i + 1.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zip.write(namesAndTexts[i + 1].getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void missingFileStartsTheDownloaderWhichTheLicenceServerRefuses() throws Exception {
		FrameworkActivity activity = Start.launch().get();
		// The activity must have started the downloader with a PendingIntent under
		// EXTRA_PENDING_INTENT that reopens FrameworkActivity.
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(ZombiesExpansionDownloader.class.getName(), started.getComponent().getClassName());
		PendingIntent notification = started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		assertEquals(FrameworkActivity.class.getName(), shadowOf(notification).getSavedIntent().getComponent().getClassName());
		// DownloaderService's isLicensed returns false, so onStartCommand reports
		// STATE_FAILED_UNLICENSED. Start.launch runs that command and settles, which puts the
		// matching Helpers text on screen.
		assertEquals(View.VISIBLE, activity.updatingSpinner.getVisibility());
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
				activity.updatingText.getText().toString());
		assertFalse(FrameworkActivity.downloadComplete);
	}

	@Test
	public void newFileIsExtractedWithoutItsDirectories() throws Exception {
		// The entries "data/" and "a/b/" are expected to lose their folders on extraction.
		Start.install(zip("data/framework.prc", "engine", "a/b/level.dat", "level"));
		Start.launch();
		assertEquals("engine", read(new File(extracted, "framework.prc")));
		assertEquals("level", read(new File(extracted, "level.dat")));
		assertTrue(FrameworkActivity.downloadComplete);
		// The file exists at the size install stored, so no download service may be started.
		assertNull(shadowOf(app).peekNextStartedService());
		// After the modification time is set to 0, a second launch must not rewrite an unchanged
		// file, so the time stays 0.
		new File(extracted, "framework.prc").setLastModified(0);
		Start.launch();
		assertEquals(0, new File(extracted, "framework.prc").lastModified());
	}

	@Test
	public void missingFileAndFilesThatDifferAreRewritten() throws Exception {
		// Both files exist but hold "old", so they differ from the zip entries and are expected to
		// be overwritten. missing.dat is expected to be created.
		Files.write(new File(extracted, "framework.prc").toPath(), "old".getBytes());
		Files.write(new File(extracted, "level.dat").toPath(), "old".getBytes());
		Start.install(zip("framework.prc", "engine", "missing.dat", "m", "level.dat", "level"));
		Start.launch();
		assertEquals("engine", read(new File(extracted, "framework.prc")));
		assertEquals("m", read(new File(extracted, "missing.dat")));
		assertEquals("level", read(new File(extracted, "level.dat")));
		assertTrue(FrameworkActivity.downloadComplete);
	}

	@Test
	public void progressAndStatesReachTheScreenAndCompletionVerifies() throws Exception {
		Start.install(new byte[10]);
		// This overrides the size of 10 that install stored, so the ten-byte file no longer
		// matches and the activity waits on the downloader.
		Start.metaData().putInt("res_package_size", 11);
		FrameworkActivity activity = Start.launch().get();
		DownloadProgressInfo progress = new DownloadProgressInfo();
		// Worked example: the total of 1048576 bytes and the progress of 3072 bytes are expected
		// to show as max 4096 and progress 12, which is each value divided by 256.
		progress.mOverallTotal = 1 << 20;
		progress.mOverallProgress = 3 << 10;
		activity.onDownloadProgress(progress);
		assertEquals(4096, activity.updatingSpinner.getMax());
		assertEquals(12, activity.updatingSpinner.getProgress());
		// CONNECTING is expected to make the spinner indeterminate. DOWNLOADING is expected to
		// clear that and show its state text.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
		assertTrue(activity.updatingSpinner.isIndeterminate());
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		assertFalse(activity.updatingSpinner.isIndeterminate());
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_downloading),
				activity.updatingText.getText().toString());
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		// settle drains the render thread, the serial AsyncTask executor and the main looper. Ten
		// zero bytes are not a valid zip, so validation is expected to fail and leave the gate
		// closed.
		Start.settle(activity);
		assertEquals(app.getString(R.string.text_validation_failed), activity.updatingText.getText().toString());
		assertFalse(FrameworkActivity.downloadComplete);
	}
}
