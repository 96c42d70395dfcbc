package com.syvolor.tanks.modes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions on start and requests any that are missing. If any is still denied
 * afterwards, it empties the mode stack.
 */
public class PermissionsMode extends BaseMode
{
	// Async state
	private boolean m_bRequesting;

	// Required permissions list
	private String[] m_PermissionNames;

	// Current activity
	private Activity m_Activity;

	/**
	 * Constructor
	 * @param game owner
	 */
	public PermissionsMode(TankRecon game)
	{
		super(game,"PermissionsMode",0);
	}

	/**
	 * @see BaseMode#onStart()
	 */
	@Override protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();

		// Get current activity
		AndroidApp app = (AndroidApp)m_Game.getApp();
		m_Activity = app.getActivity();

		// Build list of required permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			m_PermissionNames = new String[] {Manifest.permission.VIBRATE,
												Manifest.permission.INTERNET,
												Manifest.permission.ACCESS_NETWORK_STATE};
		}
		else
		{
			// Allow reading/writing to the external storage
			m_PermissionNames = new String[] {Manifest.permission.VIBRATE,
												Manifest.permission.INTERNET,
												Manifest.permission.ACCESS_NETWORK_STATE,
												Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		// Get permission request list
		List<String> requestList = new ArrayList<>();
		for (int i=0; i<m_PermissionNames.length; i++)
		{
			// Only permissions not yet granted are requested. If all are granted no request is
			// made, and the first update ends the mode.
			if (ContextCompat.checkSelfPermission(m_Activity,
												  m_PermissionNames[i]) != PackageManager.PERMISSION_GRANTED)
				requestList.add(m_PermissionNames[i]);
		}

		// Request permissions
		if (!requestList.isEmpty())
		{
			// Set before the request and cleared by onRequestPermissionsResult for any result,
			// whatever its request code. onUpdate waits until then.
			m_bRequesting = true;
			String requests[] = new String[requestList.size()];
			requestList.toArray(requests);
			ActivityCompat.requestPermissions(m_Activity,requests, 1);
		}
	}

	/**
	 * @see BaseMode#onFinish()
	 */
	@Override protected void onFinish() {
		super.onFinish();
	}

	/**
	 * @see BaseMode#onEscape()
	 * @return is event handled
	 */
	@Override protected boolean onEscape() {
		// Swallows escape so the check cannot be skipped.
		return true;
	}

	/**
	 * @see BaseMode#onUpdate()
	 */
	@Override protected boolean onUpdate() throws InterruptedException
	{
		// Wait until the permission request has been answered
		if (m_bRequesting)
			return true;

		// Check permissions state
		for (String permissionName : m_PermissionNames) {
			// A single denied permission is enough to pop every mode, until popMode returns null,
			// and end this one.
			if (ContextCompat.checkSelfPermission(m_Activity,
					permissionName) == PackageManager.PERMISSION_GRANTED)
				continue;

			// Permissions denied, quit app
			while (m_Game.popMode() != null)
				;
			return false;
		}

		// Finished
		return false;
	}

	/**
	 * @see TankRecon#onRequestPermissionsResult(int,String[],int[])
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Finished requesting
		m_bRequesting = false;
	}
}
