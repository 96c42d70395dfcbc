/*
 * Translates Android key events into the engine's virtual key codes and modifier bit masks.
 * toOdinKeyCode reads only the key code, so shift or alt state never changes its result; callers
 * pair it with toOdinModifiers to recover that state.
 */
package com.syvolor.odin.android.ui;

import android.view.KeyEvent;

import com.syvolor.odin.ui.InputEvent;

import static com.syvolor.odin.ui.KeyEvent.*;

public class AndroidKeys
{
	// Maps an Android key code to an Odin key code, 0 if unmapped.
	public static int toOdinKeyCode(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_HOME:
				return VK_HOME;
				
			// Android's back key is reported as VK_ESCAPE.
			case KeyEvent.KEYCODE_BACK:
				return VK_ESCAPE;
				
			case KeyEvent.KEYCODE_0:
				return VK_0;
				
			case KeyEvent.KEYCODE_1:
				return VK_1;

			case KeyEvent.KEYCODE_2:
				return VK_2;

			case KeyEvent.KEYCODE_3:
				return VK_3;

			case KeyEvent.KEYCODE_4:
				return VK_4;

			case KeyEvent.KEYCODE_5:
				return VK_5;

			case KeyEvent.KEYCODE_6:
				return VK_6;

			case KeyEvent.KEYCODE_7:
				return VK_7;

			case KeyEvent.KEYCODE_8:
				return VK_8;

			case KeyEvent.KEYCODE_9:
				return VK_9;
				
			// The phone keypad star becomes the multiply key.
			case KeyEvent.KEYCODE_STAR:
				return VK_MULTIPLY;
				
			// Directional pad keys, including center, map one-to-one onto dedicated DPAD codes.
			case KeyEvent.KEYCODE_DPAD_UP:
				return VK_DPAD_UP;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return VK_DPAD_DOWN;
				
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return VK_DPAD_LEFT;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return VK_DPAD_RIGHT;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return VK_DPAD_CENTER;
				
			// Letters map to one code regardless of case; for example, shift+A yields VK_A, plus
			// SHIFT_DOWN_MASK from toOdinModifiers.
			case KeyEvent.KEYCODE_A:
				return VK_A;
				
			case KeyEvent.KEYCODE_B:
				return VK_B;
				
			case KeyEvent.KEYCODE_C:
				return VK_C;
				
			case KeyEvent.KEYCODE_D:
				return VK_D;
				
			case KeyEvent.KEYCODE_E:
				return VK_E;
				
			case KeyEvent.KEYCODE_F:
				return VK_F;
				
			case KeyEvent.KEYCODE_G:
				return VK_G;
				
			case KeyEvent.KEYCODE_H:
				return VK_H;
				
			case KeyEvent.KEYCODE_I:
				return VK_I;
				
			case KeyEvent.KEYCODE_J:
				return VK_J;
				
			case KeyEvent.KEYCODE_K:
				return VK_K;
				
			case KeyEvent.KEYCODE_L:
				return VK_L;
				
			case KeyEvent.KEYCODE_M:
				return VK_M;
				
			case KeyEvent.KEYCODE_N:
				return VK_N;
				
			case KeyEvent.KEYCODE_O:
				return VK_O;
				
			case KeyEvent.KEYCODE_P:
				return VK_P;
				
			case KeyEvent.KEYCODE_Q:
				return VK_Q;
				
			case KeyEvent.KEYCODE_R:
				return VK_R;
				
			case KeyEvent.KEYCODE_S:
				return VK_S;
				
			case KeyEvent.KEYCODE_T:
				return VK_T;
				
			case KeyEvent.KEYCODE_U:
				return VK_U;
				
			case KeyEvent.KEYCODE_V:
				return VK_V;
				
			case KeyEvent.KEYCODE_W:
				return VK_W;
				
			case KeyEvent.KEYCODE_X:
				return VK_X;
				
			case KeyEvent.KEYCODE_Y:
				return VK_Y;
				
			case KeyEvent.KEYCODE_Z:
				return VK_Z;
				
			case KeyEvent.KEYCODE_COMMA:
				return VK_COMMA;
				
			case KeyEvent.KEYCODE_PERIOD:
				return VK_PERIOD;
				
			// Left and right modifier keys stay distinct here, while toOdinModifiers merges both
			// sides into one mask bit.
			case KeyEvent.KEYCODE_ALT_LEFT:
				return VK_LEFT_ALT;
				
			case KeyEvent.KEYCODE_ALT_RIGHT:
				return VK_RIGHT_ALT;
				
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				return VK_LEFT_SHIFT;
				
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				return VK_RIGHT_SHIFT;
				
			case KeyEvent.KEYCODE_TAB:
				return VK_TAB;
				
			case KeyEvent.KEYCODE_SPACE:
				return VK_SPACE;
				
			case KeyEvent.KEYCODE_ENTER:
				return VK_ENTER;
				
			// KEYCODE_DEL is Android's backspace key and is reported as VK_DELETE.
			case KeyEvent.KEYCODE_DEL:
				return VK_DELETE;
				
			case KeyEvent.KEYCODE_MINUS:
				return VK_MINUS;
				
			case KeyEvent.KEYCODE_EQUALS:
				return VK_EQUALS;
				
			case KeyEvent.KEYCODE_LEFT_BRACKET:
				return VK_OPEN_BRACKET;
				
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
				return VK_CLOSE_BRACKET;
				
			case KeyEvent.KEYCODE_BACKSLASH:
				return VK_BACK_SLASH;
				
			case KeyEvent.KEYCODE_SEMICOLON:
				return VK_SEMICOLON;
				
			// Slash maps to the front-slash code, separate from VK_BACK_SLASH above.
			case KeyEvent.KEYCODE_SLASH:
				return VK_FRONT_SLASH;
				
			// The Android number modifier key is reported as num lock.
			case KeyEvent.KEYCODE_NUM:
				return VK_NUM_LOCK;
				
			// Any key code not listed, such as function, volume or menu keys, falls through to the
			// undefined code below.
			case KeyEvent.KEYCODE_PLUS:
				return VK_ADD;
		}

		return VK_UNDEFINED;
	}	
	
	public static int toOdinModifiers(KeyEvent event)
	{
		// Starts empty, so an event with no modifier held returns 0.
		int modifiers = 0;
		
		// Each held modifier ORs in its own bit, so shift and alt together give SHIFT_DOWN_MASK |
		// ALT_DOWN_MASK. Control and meta state are not checked.
		if (event.isShiftPressed())
		{
			modifiers |= InputEvent.SHIFT_DOWN_MASK;
		}
		
		if (event.isAltPressed())
		{
			modifiers |= InputEvent.ALT_DOWN_MASK;
		}
		
		return modifiers;
	}
}
