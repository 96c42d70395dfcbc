package com.syvolor.odin.android.ui;

import android.view.KeyEvent;

/**
 * Static helpers that turn Android key events into engine key codes and modifier bits. Holds no
 * state.
 */
public class AndroidKeys
{
	// Maps an Android key code to an Odin key code, 0 if unmapped.
	public static int toOdinKeyCode(KeyEvent event)
	{
		// Only the key code is read, so shifted and plain presses of a key give the same result.
		// Shift and alt state come from toOdinModifiers instead.
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_HOME:
				return 79;
				
			case KeyEvent.KEYCODE_BACK:
				return 1;
				
			// The codes do not follow Android's order: digit 0 maps to 24, after 9's 23, while 1
			// through 9 map to 15 through 23.
			case KeyEvent.KEYCODE_0:
				return 24;
				
			case KeyEvent.KEYCODE_1:
				return 15;

			case KeyEvent.KEYCODE_2:
				return 16;

			case KeyEvent.KEYCODE_3:
				return 17;

			case KeyEvent.KEYCODE_4:
				return 18;

			case KeyEvent.KEYCODE_5:
				return 19;

			case KeyEvent.KEYCODE_6:
				return 20;

			case KeyEvent.KEYCODE_7:
				return 21;

			case KeyEvent.KEYCODE_8:
				return 22;

			case KeyEvent.KEYCODE_9:
				return 23;
				
			case KeyEvent.KEYCODE_STAR:
				return 90;
				
			case KeyEvent.KEYCODE_DPAD_UP:
				return 109;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 106;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 107;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 108;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return 105;
				
			case KeyEvent.KEYCODE_A:
				return 43;
				
			case KeyEvent.KEYCODE_B:
				return 60;
				
			case KeyEvent.KEYCODE_C:
				return 58;
				
			case KeyEvent.KEYCODE_D:
				return 45;
				
			case KeyEvent.KEYCODE_E:
				return 31;
				
			case KeyEvent.KEYCODE_F:
				return 46;
				
			case KeyEvent.KEYCODE_G:
				return 47;
				
			case KeyEvent.KEYCODE_H:
				return 48;
				
			case KeyEvent.KEYCODE_I:
				return 36;
				
			case KeyEvent.KEYCODE_J:
				return 49;
				
			case KeyEvent.KEYCODE_K:
				return 50;
				
			case KeyEvent.KEYCODE_L:
				return 51;
				
			case KeyEvent.KEYCODE_M:
				return 62;
				
			case KeyEvent.KEYCODE_N:
				return 61;
				
			case KeyEvent.KEYCODE_O:
				return 37;
				
			case KeyEvent.KEYCODE_P:
				return 38;
				
			case KeyEvent.KEYCODE_Q:
				return 29;
				
			case KeyEvent.KEYCODE_R:
				return 32;
				
			case KeyEvent.KEYCODE_S:
				return 44;
				
			case KeyEvent.KEYCODE_T:
				return 33;
				
			case KeyEvent.KEYCODE_U:
				return 35;
				
			case KeyEvent.KEYCODE_V:
				return 59;
				
			case KeyEvent.KEYCODE_W:
				return 30;
				
			case KeyEvent.KEYCODE_X:
				return 57;
				
			case KeyEvent.KEYCODE_Y:
				return 34;
				
			case KeyEvent.KEYCODE_Z:
				return 56;
				
			case KeyEvent.KEYCODE_COMMA:
				return 63;
				
			case KeyEvent.KEYCODE_PERIOD:
				return 64;
				
			// Left and right alt and shift map to distinct codes, so callers wanting either side
			// must check both.
			case KeyEvent.KEYCODE_ALT_LEFT:
				return 69;
				
			case KeyEvent.KEYCODE_ALT_RIGHT:
				return 71;
				
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				return 55;
				
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				return 66;
				
			case KeyEvent.KEYCODE_TAB:
				return 28;
				
			case KeyEvent.KEYCODE_SPACE:
				return 70;
				
			case KeyEvent.KEYCODE_ENTER:
				return 54;
				
			case KeyEvent.KEYCODE_DEL:
				return 81;
				
			case KeyEvent.KEYCODE_MINUS:
				return 25;
				
			case KeyEvent.KEYCODE_EQUALS:
				return 26;
				
			case KeyEvent.KEYCODE_LEFT_BRACKET:
				return 39;
				
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
				return 40;
				
			case KeyEvent.KEYCODE_BACKSLASH:
				return 41;
				
			case KeyEvent.KEYCODE_SEMICOLON:
				return 52;
				
			case KeyEvent.KEYCODE_SLASH:
				return 65;
				
			case KeyEvent.KEYCODE_NUM:
				return 88;
				
			case KeyEvent.KEYCODE_PLUS:
				return 95;
		}

		// Every unlisted key falls through to here, so callers must treat 0 as no key.
		return 0;
	}	
	
	/**
	 * Packs modifier state into bits: shift sets 1 and alt sets 4, so shift plus alt gives 5.
	 * Neither pressed gives 0.
	 */
	public static int toOdinModifiers(KeyEvent event)
	{
		int modifiers = 0;
		
		if (event.isShiftPressed())
		{
			modifiers |= 1;
		}
		
		if (event.isAltPressed())
		{
			modifiers |= 4;
		}
		
		return modifiers;
	}
}
