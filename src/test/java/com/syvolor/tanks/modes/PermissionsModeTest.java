package com.syvolor.tanks.modes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.syvolor.tanks.android.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The permission check at the start (the three granted go on: StartTest): a missing one is asked
 * for, the game waits for the answer, and a refusal closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsModeTest
{
	@Test
	public void aPermissionRefusedAtTheRequestClosesTheApp()
	{
		GameHost host = new GameHost(null, Manifest.permission.VIBRATE, Manifest.permission.ACCESS_NETWORK_STATE);
		ShadowActivity activity = shadowOf(host.activity);
		host.waitUntil("the permission request", 20000, () -> activity.getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.INTERNET }, request.requestedPermissions);
		assertEquals(1, request.requestCode);
		host.pause(300);
		assertTrue(host.mode() instanceof PermissionsMode);

		host.activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		host.waitUntil("the app to close", 10000, host.activity::isFinishing);
		assertNull(host.mode());
		host.stop();
	}
}
