// Stand-in for com.bda.controller.Controller of the MOGA controller SDK (a vendor jar, not on Maven
// Central). Only the members AndroidMogaGamePad calls. No controller is ever connected: the
// connection state reads ACTION_DISCONNECTED (0), every key reads ACTION_UP (1), every axis 0.
package com.bda.controller;

import android.content.Context;

public class Controller
{
	private Controller()
	{
	}

	public static Controller getInstance(Context context)
	{
		return new Controller();
	}

	public boolean init()
	{
		// There is no controller service to bind to.
		return false;
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void exit()
	{
	}

	public int getState(int state)
	{
		return 0;
	}

	public int getKeyCode(int keyCode)
	{
		return 1;
	}

	public float getAxisValue(int axis)
	{
		return 0.0f;
	}
}
