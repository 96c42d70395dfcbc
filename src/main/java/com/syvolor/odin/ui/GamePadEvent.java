/*
 * Describes one gamepad change, a press, release, connect or disconnect, together with the button
 * involved, and turns both codes into names for toString.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class GamePadEvent extends InputEvent {
    public static final int ACTION_PRESSED = 0;
    public static final int ACTION_RELEASED = 1;
    public static final int ACTION_CONNECTED = 2;
    public static final int ACTION_DISCONNECTED = 3;

    /**
     * Equals the number of button codes, which run from 0 to 11 without gaps.
     */
    public static final int BUTTON_TOTAL = 12;

    public static final int BUTTON_START = 0;
    public static final int BUTTON_SELECT = 1;
    public static final int BUTTON_A = 2;
    public static final int BUTTON_B = 3;
    public static final int BUTTON_X = 4;
    public static final int BUTTON_Y = 5;
    public static final int BUTTON_L1 = 6;
    public static final int BUTTON_R1 = 7;
    public static final int BUTTON_DPAD_UP = 8;
    public static final int BUTTON_DPAD_DOWN = 9;
    public static final int BUTTON_DPAD_LEFT = 10;
    public static final int BUTTON_DPAD_RIGHT = 11;

    public int action;
    public int button;

    public GamePadEvent(Allocator allocator) {
        super(allocator);
    }

    @Override
    protected void toString(StringBuffer dst) {
        super.toString(dst);
        dst.append(", action=");
        dst.append(ActionToString(action));
        dst.append(", button=");
        dst.append(ButtonToString(button));
    }

    /**
     * Maps only ACTION_PRESSED and ACTION_RELEASED, so ACTION_CONNECTED, ACTION_DISCONNECTED and
     * any other value print as "unknown" in toString.
     */
    public static String ActionToString(int action) {
        switch(action) {
            case ACTION_PRESSED: return "ACTION_PRESSED";
            case ACTION_RELEASED: return "ACTION_RELEASED";
        }
        return "unknown";
    }

    /**
     * Gives each BUTTON_ constant its own name and "unknown" for anything else, including
     * BUTTON_TOTAL itself.
     */
    public static String ButtonToString(int button) {
        switch(button) {
            case BUTTON_START: return "BUTTON_START";
            case BUTTON_SELECT: return "BUTTON_SELECT";
            case BUTTON_A: return "BUTTON_A";
            case BUTTON_B: return "BUTTON_B";
            case BUTTON_X: return "BUTTON_X";
            case BUTTON_Y: return "BUTTON_Y";
            case BUTTON_L1: return "BUTTON_L1";
            case BUTTON_R1: return "BUTTON_R1";
            case BUTTON_DPAD_UP: return "BUTTON_DPAD_UP";
            case BUTTON_DPAD_DOWN: return "BUTTON_DPAD_DOWN";
            case BUTTON_DPAD_LEFT: return "BUTTON_DPAD_LEFT";
            case BUTTON_DPAD_RIGHT: return "BUTTON_DPAD_RIGHT";
        }
        return "unknown";
    }
}
