/*
 * Polls a MOGA controller through its Controller API and turns the readings into Odin gamepad
 * state and events. The owner must forward onResume, onPause and destroy, and call onUpdate
 * regularly. Each update posts a connect or disconnect event when the connection changes. It then
 * compares every button with its last polled value and posts press or release events only for
 * changes. If the controller fails to initialise, the object still works but reports no
 * connection, no pressed buttons and zero axes.
 */
package com.syvolor.odin.android;

import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bda.controller.Controller;
import com.syvolor.odin.GamePad;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidMogaGamePad implements GamePad 
{
	// ****************************************
	// Statics
	
	private static int ToMogaButton(int aBtnID)
	{
		// Maps Odin button IDs to the Android key codes the controller reports on; unmapped IDs
		// give -1.
		switch (aBtnID)
		{
		case GamePadEvent.BUTTON_START:	return KeyEvent.KEYCODE_BUTTON_START;
		case GamePadEvent.BUTTON_SELECT:	return KeyEvent.KEYCODE_BUTTON_SELECT;
		case GamePadEvent.BUTTON_A:	return KeyEvent.KEYCODE_BUTTON_A;
		case GamePadEvent.BUTTON_B:	return KeyEvent.KEYCODE_BUTTON_B;
		case GamePadEvent.BUTTON_X:	return KeyEvent.KEYCODE_BUTTON_X;
		case GamePadEvent.BUTTON_Y:	return KeyEvent.KEYCODE_BUTTON_Y;
		case GamePadEvent.BUTTON_L1:	return KeyEvent.KEYCODE_BUTTON_L1;
		case GamePadEvent.BUTTON_R1:	return KeyEvent.KEYCODE_BUTTON_R1;
		case GamePadEvent.BUTTON_DPAD_UP:	return KeyEvent.KEYCODE_DPAD_UP;
		case GamePadEvent.BUTTON_DPAD_DOWN:	return KeyEvent.KEYCODE_DPAD_DOWN;
		case GamePadEvent.BUTTON_DPAD_LEFT:	return KeyEvent.KEYCODE_DPAD_LEFT;
		case GamePadEvent.BUTTON_DPAD_RIGHT:	return KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		return -1;
	}
	
	// ****************************************
	// Members
	
	private AndroidApp m_App;
	private Controller m_Controller;
	
	private boolean m_bEnabled;
	/**
	 * Set to 1 after a connect event was posted and to 0 after a disconnect event.
	 */
	private int m_Connected;
	/**
	 * Last polled state per button: ACTION_PRESSED, ACTION_RELEASED, or -1 when not yet read.
	 */
	private int[] m_AllButtons;
	private FreeList m_FreeEvents;
	
	// ****************************************
	// Initialisation

	public AndroidMogaGamePad(AndroidApp aApp)
	{
		m_App = aApp;
		
		m_bEnabled = true;
		m_Connected = -1; // Unknown until the first update
		m_AllButtons = new int[GamePadEvent.BUTTON_TOTAL];
		m_FreeEvents = new FreeList(25, new FreeList.Creator()
		{
			@Override
			public Object create(Allocator _alloc) 
			{
				return new GamePadEvent(_alloc);
			}
		});
		
		for (int i=0; i<m_AllButtons.length; i++)
		{
			m_AllButtons[i] = -1;
		}

		m_App.getLogger().verbose("AndroidMogaGamePad: API is ok (" + Build.VERSION.SDK_INT + ")");
		try
		{
			// Any Throwable here leaves m_Controller null, and every method that uses the
			// controller checks for that.
			m_Controller = Controller.getInstance(m_App);
			m_Controller.init();
		}
		catch (Throwable ex)
		{
			m_Controller = null;
		}
	}
	
	public void onResume()
	{
		if (m_Controller != null)
		{
			for (int btnID=0; btnID<m_AllButtons.length; btnID++)
			{
				// Clearing the button states makes the first poll after resuming record them
				// silently, instead of posting events for changes that happened while paused.
				m_AllButtons[btnID] = -1;
			}
			m_Controller.onResume();
		}
	}
	
	public void onPause()
	{
		if (m_Controller != null)
		{
			m_Controller.onPause();
		}
	}
	
	public void onUpdate()
	{
		if (isConnected())
		{
			if (m_Connected != 1)
			{
				GamePadEvent uiEvent = (GamePadEvent)m_FreeEvents.alloc();
				// If the pool is empty, m_Connected is left unchanged, so the connect event is
				// retried on the next update.
				if (uiEvent != null)
				{
					uiEvent.action = GamePadEvent.ACTION_CONNECTED;	// connected
					m_App.getGame().postUIEvent(uiEvent);
					m_Connected = 1;
				}
			}
			
			for (int btnID=0; btnID<GamePadEvent.BUTTON_TOTAL; btnID++)
			{
				int mBtnID = ToMogaButton(btnID);
				int mBtnValue = m_Controller.getKeyCode(mBtnID);
				// 0 = down, 1 = up
				int newState = (mBtnValue == 0) ? GamePadEvent.ACTION_PRESSED : GamePadEvent.ACTION_RELEASED;
				if (m_AllButtons[btnID] != newState)
				{
					// A first reading over -1 is just stored, with no event posted.
					if (m_AllButtons[btnID] != -1)
					{
						GamePadEvent uiEvent = (GamePadEvent)m_FreeEvents.alloc();
						if (uiEvent != null)
						{
							uiEvent.action = newState;
							uiEvent.button = btnID;
							m_App.getGame().postUIEvent(uiEvent);
						}
					}
					m_AllButtons[btnID] = newState;
				}
			}
		}
		else if (m_Connected != 0)
		{
			GamePadEvent uiEvent = (GamePadEvent)m_FreeEvents.alloc();
			if (uiEvent != null)
			{
				uiEvent.action = GamePadEvent.ACTION_DISCONNECTED;	// disconnected
				m_App.getGame().postUIEvent(uiEvent);
				m_Connected = 0;
			}
		}
	}
	
	public void destroy()
	{
		if (m_Controller != null)
		{
			m_Controller.exit();
		}
	}

	// *********************************************
	// Interface GamePad 
	
	@Override
	public void enable(boolean aEnable)
	{
		m_bEnabled = aEnable;
	}

	@Override
	public boolean isConnected() 
	{
		// Calling enable(false) makes this false, so the next onUpdate posts a disconnect event
		// and stops polling buttons.
		return m_bEnabled && m_Controller != null && m_Controller.getState(1) == 1;
	}

	@Override
	public boolean isButtonDown(int buttonID) 
	{
		// Reflects the last onUpdate poll, not the live controller.
		return m_AllButtons[buttonID] == GamePadEvent.ACTION_PRESSED;
	}

	@Override
	public float getAxis(int aAxisID) 
	{
		if (m_Controller != null)
		{
			// Axis IDs 1, 2 and 3 select Y, Z and RZ; 0 and any other value fall back to X.
			int mAxis = MotionEvent.AXIS_X;
			switch (aAxisID)
			{
			case 1: mAxis = MotionEvent.AXIS_Y; break;
			case 2: mAxis = MotionEvent.AXIS_Z; break;
			case 3: mAxis = MotionEvent.AXIS_RZ; break;
			}
			return m_Controller.getAxisValue(mAxis);
		}
		return 0.0f;
	}
}
