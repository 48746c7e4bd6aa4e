/*
 * Checks how MainActivity starts, follows its surface and lifecycle, and reports to the engine,
 * and supplies the start, call and surface helpers that InputTest also uses. Assertions read the
 * static call list of ShadowBaseActivity, the Robolectric shadows of the activity, WifiManager and
 * the main looper, and the files the activity writes. The looper is idled by hand, so the update
 * loop only runs for the time a test gives it. Countly is a process-wide instance, so the one test
 * that initialises it halts it afterwards.
 */
package net.zaldelio.v;

import static net.zaldelio.v.ShadowBaseActivity.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.CountlyConfig;
import net.zaldelio.vTEST.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MainActivityTest {
	/**
	 * Kept in the order the activity is expected to request them, since assertArrayEquals compares
	 * by position.
	 */
	static final String[] PERMISSIONS = {
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/** Starts MainActivity as the launcher does, with its permissions granted beforehand. */
	static ActivityController<MainActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		// Granting before setup lets the activity find nothing missing, so it sets its view at
		// once instead of asking.
		shadowOf(app).grantPermissions(PERMISSIONS);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Builds an expected call in the same List shape the shadow records, so equals compares
	 * element by element; literal types must match the boxed arguments, as 2.0f is a Float while
	 * 2.0 would be a Double and not equal it.
	 */
	static List<Object> call(Object... call) {
		return Arrays.asList(call);
	}

	@Test
	public void startAsksForMissingPermissionsThenSetsTheView() {
		// Built without grants, so the activity must ask for all three with request code 1 and
		// leaves mView null until the answer comes.
		BaseActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		assertNull(activity.mView);
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// One WifiManager lock is already held before any permission is granted.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());

		// Answering with every permission granted is what makes the activity set mView as its
		// content view.
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertSame(activity.mView, shadowOf(activity).getContentView());
	}

	@Test
	public void startWithPermissionsGrantedCopiesAssetsAndSetsTheView() throws Exception {
		BaseActivity activity = start().get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertTrue(shadowOf(activity).getContentView() instanceof BaseView);
		File copy = new File(activity.getFilesDir(), "test.txt");
		// test.txt is an asset whose copy in the files directory must hold exactly asset and a
		// newline.
		assertEquals("asset\n", new String(Files.readAllBytes(copy.toPath())));
	}

	/** Runs the surface callbacks that BaseView's holder has, as the platform does. */
	static void surface(BaseActivity activity, String event, Surface surface, int width, int height) {
		// The callbacks take the surface from the holder they are given, so this holder returns
		// the surface under test.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		// Every callback registered on mView's holder gets the event; width and height matter only
		// for changed, and any other event name is treated as destroyed.
		for (SurfaceHolder.Callback callback : shadowOf(activity.mView).getFakeSurfaceHolder().getCallbacks()) {
			if (event.equals("created")) {
				callback.surfaceCreated(holder);
			} else if (event.equals("changed")) {
				callback.surfaceChanged(holder, 0, width, height);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	@Test
	public void surfaceRunsInitOnceReshapesInDpAndDrivesTheUpdateLoop() {
		BaseActivity activity = start().get();
		Surface surface = new Surface();
		calls.clear();
		// Creating the surface only hands it over; init waits for the first size.
		surface(activity, "created", surface, 0, 0);
		assertEquals(Arrays.asList(call("setSurface", surface)), calls);

		surface(activity, "changed", surface, 1080, 1920);
		surface(activity, "changed", surface, 1920, 1080);
		// init runs once, with the first pixel size and density 2.0, while reshape follows each
		// change in dp: 1080 by 1920 gives 540 by 960, the rotated size 960 by 540.
		assertEquals(Arrays.asList(call("init", 1080, 1920, 2.0f)), ShadowBaseActivity.calls("init"));
		assertEquals(Arrays.asList(call("reshape", 540, 960), call("reshape", 960, 540)), ShadowBaseActivity.calls("reshape"));
		assertTrue(ShadowBaseActivity.calls("setAppProperty").isEmpty());

		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		int updates = ShadowBaseActivity.calls("update").size();
		// 10 ms of looper time must give at least 9 updates, so the loop reposts itself at short
		// delays.
		assertTrue(updates >= 9);

		surface(activity, "destroyed", surface, 0, 0);
		assertEquals(call("setSurface", (Object) null), calls.get(calls.size() - 1));
		// With the surface destroyed, 1.5 s of looper time adds no update.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(updates, ShadowBaseActivity.calls("update").size());

		// the loop polls on while there is no surface, and updates again once one comes back
		surface(activity, "created", surface, 0, 0);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(ShadowBaseActivity.calls("update").size() > updates);
	}

	@Test
	public void surfacePassesCountlysDeviceIdWhenCountlyIsInitialised() {
		Countly.sharedInstance().init(new CountlyConfig(RuntimeEnvironment.getApplication(), "key", "http://127.0.0.1:9")
				.setDeviceId("device-1"));
		try {
			BaseActivity activity = start().get();
			surface(activity, "changed", new Surface(), 1080, 1920);
			// The size change sends the id set on Countly as countlyDeviceID.
			assertEquals(Arrays.asList(call("setAppProperty", "countlyDeviceID", "device-1")), ShadowBaseActivity.calls("setAppProperty"));
		} finally {
			// Halting in finally keeps the shared Countly instance out of later tests even when
			// the assertion fails.
			Countly.sharedInstance().halt();
		}
	}

	@Test
	public void lifecycleReachesTheEngine() {
		ActivityController<MainActivity> controller = start();
		surface(controller.get(), "created", new Surface(), 0, 0);
		surface(controller.get(), "changed", new Surface(), 1080, 1920);
		// Cleared after the surface setup so that only lifecycle calls and any later update
		// remain.
		calls.clear();
		controller.pause().resume().pause().stop().destroy();
		// destroy releases the multicast lock and ends the update loop
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		List<Object> lifecycle = new ArrayList<>();
		for (List<Object> call : calls) {
			lifecycle.add(call.get(0));
		}
		// destroy reaches the engine as exit, and an update recorded during the idle would add a
		// name and break this list.
		assertEquals(Arrays.asList("pause", "resume", "pause", "stop", "exit"), lifecycle);
		WifiManager wifi = (WifiManager) controller.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The lock held since start is released by destroy.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}
}
