/*
 * Turns Android key callbacks into Odin key state and UI events. onKeyDown and onKeyUp map the
 * Android event to an Odin key code, flag it in a per-key array that isKeyPressed reads, and post
 * a pooled KeyEvent to the game. Keys with no Odin code are reported as unhandled so Android can
 * process them itself.
 */
package com.syvolor.odin.android;

import com.syvolor.odin.Keyboard;
import com.syvolor.odin.android.ui.AndroidKeys;
import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidKeyboard implements Keyboard
{
	private AndroidApp m_App;
	/**
	 * Indexed by Odin key code: 1 while the key is held, 0 otherwise. isKeyPressed needs a code
	 * below VK_TOTAL_KEYS.
	 */
	private int[] m_AllKeys;
	private FreeList m_KeyEvents;
	
	public AndroidKeyboard(AndroidApp _app)
	{
		m_App = _app;
		m_AllKeys = new int[KeyEvent.VK_TOTAL_KEYS];
		// Pool of 50 reusable events. When it runs dry, alloc returns null and that event is
		// dropped, but the key array is still updated.
		m_KeyEvents = new FreeList(50, new FreeList.Creator()
		{
			@Override
			public Object create(Allocator _alloc) 
			{
				return new KeyEvent(_alloc);
			}
		});
	}
	
	@Override
	public boolean isKeyPressed(int aKeyCode) 
	{
		return m_AllKeys[aKeyCode] != 0;
	}
	
	// ***************************
	// Android Key handling

	public boolean onKeyDown(int aKeyCode, android.view.KeyEvent aEvent) 
	{
		boolean bHandled = false;
		int odinKeyCode = AndroidKeys.toOdinKeyCode(aEvent);
		
		if (odinKeyCode != KeyEvent.VK_UNDEFINED)
		{
			bHandled = true;
			
			m_AllKeys[odinKeyCode] = 1;
			KeyEvent uiEvent = (KeyEvent)m_KeyEvents.alloc();
			if (uiEvent != null)
			{
				uiEvent.type = KeyEvent.KEY_PRESSED;	// down
				uiEvent.keyCode = odinKeyCode;
				uiEvent.keyChar = (char)aEvent.getUnicodeChar();
				uiEvent.modifiers = AndroidKeys.toOdinModifiers(aEvent);
				m_App.getGame().postUIEvent(uiEvent);
			}
		}
		return bHandled;
	}

	public boolean onKeyUp(int aKeyCode, android.view.KeyEvent aEvent)
	{
		boolean bHandled = false;
		int odinKeyCode = AndroidKeys.toOdinKeyCode(aEvent);
		
		if (odinKeyCode != KeyEvent.VK_UNDEFINED)
		{
			bHandled = true;
			
			m_AllKeys[odinKeyCode] = 0;
			KeyEvent uiEvent = (KeyEvent)m_KeyEvents.alloc();
			if (uiEvent != null)
			{
				uiEvent.type = KeyEvent.KEY_RELEASED;	// up
				uiEvent.keyCode = odinKeyCode;
				uiEvent.keyChar = (char)aEvent.getUnicodeChar();
				uiEvent.modifiers = AndroidKeys.toOdinModifiers(aEvent);
				m_App.getGame().postUIEvent(uiEvent);
			}
		}
		return bHandled;
	}
}
