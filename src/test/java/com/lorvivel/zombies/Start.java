package com.lorvivel.zombies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: runs the app under Robolectric, which does the host's part, and prints its screen.
 * mvn -q test -Dtest=Start [-Dstore=Amazon] [-Dobb=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		if (System.getProperty("store") != null) {
			metaData().putString("app_store_identifier", System.getProperty("store"));
		}
		if (System.getProperty("obb") != null) {
			install(Files.readAllBytes(Paths.get(System.getProperty("obb"))));
		}
		FrameworkActivity activity = launch().get();
		System.out.println("spinner " + shown(activity.updatingSpinner) + ", text " + shown(activity.updatingText)
				+ ": " + activity.updatingText.getText());
		System.out.println("licenseEnabled " + FrameworkActivity.licenseEnabled + ", downloadComplete "
				+ FrameworkActivity.downloadComplete + ", frameworkInit " + FrameworkActivity.frameworkInit);
		System.out.println(FrameworkActivity.fileExtStr + ": " + Arrays.toString(new File(FrameworkActivity.fileExtStr).list()));
	}

	private static String shown(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	static Bundle metaData() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** What the store does on install: the expansion file in its folder, its size in the meta-data. */
	static void install(byte[] obb) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/"
				+ Helpers.getExpansionAPKFileName(app, true, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), obb);
		metaData().putInt("res_package_size", obb.length);
	}

	/**
	 * Starts the activity as the host does: its downloader service can be bound, and started when
	 * the activity asks; the game view gets a surface.
	 */
	static ActivityController<FrameworkActivity> launch() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, ZombiesExpansionDownloader.class);
		ServiceController<ZombiesExpansionDownloader> service = Robolectric.buildService(ZombiesExpansionDownloader.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		ActivityController<FrameworkActivity> controller = Robolectric.buildActivity(FrameworkActivity.class).setup();
		Intent started = shadowOf(app).peekNextStartedService();
		if (started != null) {
			service.withIntent(started).startCommand(0, 1);
		}
		FrameworkView view = controller.get().frameworkView;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		settle(controller.get());
		return controller;
	}

	/** Waits for the render thread and the background work, then runs what they left to the UI thread. */
	static void settle(FrameworkActivity activity) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(2);
		Runnable count = new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		};
		activity.frameworkView.queueEvent(count);
		AsyncTask.SERIAL_EXECUTOR.execute(count);
		done.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.spinnerCheckInterval));
	}

	/** For the tests: loads the engine, closes the three gates and collects what the engine prints. */
	public static class Engine extends ExternalResource {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		private PrintStream mStdout;

		@Override
		protected void before() {
			FrameworkActivity.frameworkInit = false;
			FrameworkActivity.licenseEnabled = false;
			FrameworkActivity.downloadComplete = false;
			mStdout = System.out;
			System.setOut(new PrintStream(mOut, true));
		}

		@Override
		protected void after() {
			System.setOut(mStdout);
		}

		public String lines() {
			String lines = mOut.toString();
			mOut.reset();
			return lines;
		}
	}
}
