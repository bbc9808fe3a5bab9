/*
 * Runs the activity as the Amazon store build, which needs no expansion download, and checks what
 * reaches the engine. Launch is expected to open all three static gates: license, download and
 * init. It should put frameworkView inside the openGL frame, hide the spinner and text, and hand
 * the engine the surface. Later tests drive the ActivityController through lifecycle, rotation,
 * back and destroy, then compare the engine lines captured since the last drain. The Engine rule
 * closes the gates before each test, so no state carries over.
 */
package com.lorvivel.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import java.security.Permission;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The other store's build, and what the activity hands the engine. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkActivityTest {
	@Rule
	public final Start.Engine engine = new Start.Engine();

	@Before
	public void setUp() {
		Start.metaData().putString("app_store_identifier", "Amazon");
	}

	/**
	 * The current configuration is copied so that only the orientation changes.
	 */
	private static void rotate(ActivityController<FrameworkActivity> controller, int orientation) {
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config);
	}

	@Test
	public void launchOpensTheGatesAndHandsTheEngineTheSurface() throws Exception {
		FrameworkActivity activity = Start.launch().get();
		assertSame(activity.frameworkView, ((FrameLayout) activity.findViewById(R.id.openGL)).getChildAt(0));
		// The surface comes from Robolectric's fake holder and is expected to print as null.
		assertEquals("SetSurface null\n", engine.lines());
		assertTrue(FrameworkActivity.licenseEnabled && FrameworkActivity.downloadComplete && FrameworkActivity.frameworkInit);
		assertEquals(View.GONE, activity.updatingSpinner.getVisibility());
		assertEquals(View.GONE, activity.updatingText.getVisibility());
	}

	@Test
	public void lifecycleAndOrientationReachTheEngineOnlyWhileTheGatesAreOpen() throws Exception {
		ActivityController<FrameworkActivity> controller = Start.launch();
		// Draining the launch output means only the calls below are compared.
		engine.lines();
		controller.pause().stop();
		controller.get().onLowMemory();
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		rotate(controller, Configuration.ORIENTATION_PORTRAIT);
		// Calls queued on the render thread must run before restart, or they would fall after
		// OnStart in the captured lines.
		Start.settle(controller.get());
		controller.restart().resume();
		// Landscape reaches the engine as 4, not as Configuration's value of 2.
		assertEquals("OnStop\nOnLowMemory\nOrientationChange 4\nOrientationChange 1\nOnStart\n", engine.lines());

		// With only the license gate closed, every call is expected to be held back, OnStart
		// included.
		FrameworkActivity.licenseEnabled = false;
		controller.pause().stop();
		controller.get().onLowMemory();
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		Start.settle(controller.get());
		controller.restart();
		assertEquals("", engine.lines());
	}

	@Test
	public void backThatTheEngineLeavesClosesTheActivity() throws Exception {
		FrameworkActivity activity = Start.launch().get();
		activity.onBackPressed();
		// The expected "false" is the engine's answer to the back press, after which the activity
		// must finish.
		assertEquals("SetSurface null\nBackButtonPressed false\n", engine.lines());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyReachesTheEngineThenEndsTheProcess() throws Exception {
		ActivityController<FrameworkActivity> controller = Start.launch();
		engine.lines();
		// This manager allows everything except exit, and exit throws with its status, so the test
		// sees System.exit(0) without the test JVM ending. The finally block removes the manager
		// again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			controller.pause().stop().destroy();
			fail("the process was not ended");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
			// OnStop and OnDestroy must both reach the engine before the exit.
			assertEquals("OnStop\nOnDestroy\n", engine.lines());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void crashReportsNameTheFirstGoogleAccount() throws Exception {
		// The expected logs show that Fabric started both kits in debuggable mode before
		// setUserEmail was called. Crashlytics.setUserEmail throws unless Fabric.with has already
		// run. The e-mail logged is the name of the com.google account added here.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
		Start.launch();
		assertEquals("Started Crashlytics", ShadowLog.getLogsForTag("Fabric").get(0).msg);
		assertEquals("Started CrashlyticsNdk", ShadowLog.getLogsForTag("Fabric").get(1).msg);
		assertEquals("User e-mail: player@example.com", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
	}
}
