/*
 * Describes one keyboard action: whether a key was pressed, released or typed, which key by this
 * class's own key codes, and the character produced. keyCode2String turns a code into a short
 * label, and toString adds the raw numbers to the base event text.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class KeyEvent extends InputEvent {
    /**
     * Key codes run without gaps from 0 to 109 and follow the layout of a keyboard, row by row,
     * instead of any character encoding.
     */
    public final static int VK_UNDEFINED = 0;
    public final static int VK_ESCAPE = 1;
    /**
     * Function keys are consecutive, so VK_F1 + n - 1 gives the code of key Fn for n from 1 to 12;
     * for n = 5 that is 2 + 4 = 6, VK_F5.
     */
    public final static int VK_F1 = 2,VK_F2 = 3,VK_F3 = 4,VK_F4 = 5,VK_F5 = 6,VK_F6 = 7,VK_F7 = 8;
    public final static int VK_F8 = 9,VK_F9 = 10,VK_F10 = 11,VK_F11 = 12,VK_F12 = 13;
    public final static int VK_BACK_QUOTE = 14;
    /**
     * Top-row digits start at 1 and end with 0, so VK_0 is 24, not 15; a digit d from 1 to 9 has
     * the code VK_1 + d - 1.
     */
    public final static int VK_1 = 15,VK_2 = 16,VK_3 = 17,VK_4 = 18,VK_5 = 19,VK_6 = 20,VK_7 = 21;
    public final static int VK_8 = 22,VK_9 = 23,VK_0 = 24;
    public final static int VK_MINUS = 25;
    public final static int VK_EQUALS = 26;
    public final static int VK_BACK_SPACE = 27;
    public final static int VK_TAB = 28;
    /**
     * Letters are numbered in row order, so they cannot be found by arithmetic from VK_A: VK_A + 1
     * is VK_S, not a code for B.
     */
    public final static int VK_Q = 29,VK_W = 30,VK_E = 31,VK_R = 32,VK_T = 33,VK_Y = 34,VK_U = 35,VK_I = 36;
    public final static int VK_O = 37,VK_P = 38;
    public final static int VK_OPEN_BRACKET = 39;
    public final static int VK_CLOSE_BRACKET = 40;
    public final static int VK_BACK_SLASH = 41;
    public final static int VK_CAPS_LOCK = 42;
    public final static int VK_A = 43,VK_S = 44,VK_D = 45,VK_F = 46,VK_G = 47,VK_H = 48,VK_J = 49;
    public final static int VK_K = 50,VK_L = 51,VK_SEMICOLON = 52;
    public final static int VK_QUOTE = 53;
    public final static int VK_ENTER = 54;
    public final static int VK_LEFT_SHIFT = 55;
    public final static int VK_Z = 56,VK_X = 57,VK_C = 58,VK_V = 59,VK_B = 60,VK_N = 61,VK_M = 62;
    public final static int VK_COMMA = 63;
    public final static int VK_PERIOD = 64;
    public final static int VK_FRONT_SLASH = 65;
    public final static int VK_RIGHT_SHIFT = 66;
    public final static int VK_LEFT_CONTROL = 67;
    public final static int VK_LEFT_WINDOWS = 68;
    public final static int VK_LEFT_ALT = 69;
    public final static int VK_SPACE = 70;
    public final static int VK_RIGHT_ALT = 71;
    public final static int VK_RIGHT_WINDOWS = 72;
    public final static int VK_CONTEXT_MENU = 73;
    public final static int VK_RIGHT_CONTROL = 74;
    public final static int VK_PRINTSCREEN = 75;
    public final static int VK_SCROLL_LOCK = 76;
    public final static int VK_PAUSE = 77;
    public final static int VK_INSERT = 78;
    public final static int VK_HOME = 79;
    public final static int VK_PAGE_UP = 80;
    public final static int VK_DELETE = 81;
    public final static int VK_END = 82;
    public final static int VK_PAGE_DOWN = 83;
    public final static int VK_UP = 84;
    public final static int VK_LEFT = 85;
    public final static int VK_DOWN = 86;
    public final static int VK_RIGHT = 87;
    public final static int VK_NUM_LOCK = 88;
    public final static int VK_DIVIDE = 89;
    public final static int VK_MULTIPLY = 90;
    public final static int VK_SUBTRACT = 91;
    /**
     * Number pad codes follow the rows of the pad from the top, not the digit values: 7, 8 and 9
     * come first at 92 to 94.
     */
    public final static int VK_NUMPAD7 = 92,VK_NUMPAD8 = 93,VK_NUMPAD9 = 94;
    public final static int VK_ADD = 95;
    public final static int VK_NUMPAD4 = 96,VK_NUMPAD5 = 97,VK_NUMPAD6 = 98;
    public final static int VK_NUMPAD1 = 99,VK_NUMPAD2 = 100,VK_NUMPAD3 = 101;
    public final static int VK_NUMPAD0 = 102;
    public final static int VK_DECIMAL = 103;
    public final static int VK_NUMPADENTER = 104;
    public final static int VK_DPAD_CENTER = 105, VK_DPAD_DOWN = 106,VK_DPAD_LEFT = 107;
    public final static int VK_DPAD_RIGHT = 108,VK_DPAD_UP = 109;

    /**
     * One more than the highest code, VK_DPAD_UP at 109, so it equals the number of codes and
     * every valid code is below it.
     */
    public final static int VK_TOTAL_KEYS = 110;

    public final static char CHAR_UNDEFINED = 0x0000;

    /**
     * Values for type; Mode.handleUIEvent offers escape to onEscape only when type is
     * KEY_RELEASED.
     */
    public final static int KEY_PRESSED = 0;
    public final static int KEY_RELEASED = 1;
    public final static int KEY_TYPED = 2;

    public int type;
    /**
     * Holds one of the VK_ codes above.
     */
    public int keyCode;
    /**
     * Character the key produced; toString appends it as a char, so CHAR_UNDEFINED adds a zero
     * character to the text.
     */
    public char keyChar;

    public KeyEvent(Allocator allocator) {
        super(allocator);
    }

    @Override
    protected void toString(StringBuffer dst) {
        super.toString(dst);
        // type and keyCode are written as numbers, not as names; keyCode2String gives the label
        // for a code.
        dst.append(", type=");
        dst.append(type);
        dst.append(", code=");
        dst.append(keyCode);
        dst.append(", char=");
        dst.append(keyChar);
    }

    /**
     * Labels are not unique: number pad digits share the top-row digit labels and VK_NUMPADENTER
     * shares "ENTER" with VK_ENTER, so a label cannot be turned back into a code.
     */
    public static String keyCode2String(int keyCode) {

        switch (keyCode) {
            case VK_UNDEFINED:
                return "undefined";
            case VK_ESCAPE:return "ESC";
            case VK_F1: return "F1";
            case VK_F2: return "F2";
            case VK_F3: return "F3";
            case VK_F4: return "F4";
            case VK_F5: return "F5";
            case VK_F6: return "F6";
            case VK_F7: return "F7";
            case VK_F8: return "F8";
            case VK_F9: return "F9";
            case VK_F10: return "F10";
            case VK_F11: return "F11";
            case VK_F12: return "F12";
            case VK_BACK_QUOTE: return "`";
            case VK_1: return "1";
            case VK_2: return "2";
            case VK_3: return "3";
            case VK_4: return "4";
            case VK_5: return "5";
            case VK_6: return "6";
            case VK_7: return "7";
            case VK_8: return "8";
            case VK_9: return "9";
            case VK_0: return "0";
            case VK_MINUS: return "-";
            case VK_EQUALS: return "=";
            case VK_BACK_SPACE: return "BS";
            case VK_TAB: return "TAB";
            case VK_Q: return "Q";
            case VK_W: return "W";
            case VK_E: return "E";
            case VK_R: return "R";
            case VK_T: return "T";
            case VK_Y: return "Y";
            case VK_U: return "U";
            case VK_I: return "I";
            case VK_O: return "O";
            case VK_P: return "P";
            case VK_OPEN_BRACKET: return "[";
            case VK_CLOSE_BRACKET: return "]";
            // The escaped literal is a single backslash character.
            case VK_BACK_SLASH: return "\\";
            case VK_CAPS_LOCK: return "CAP";
            case VK_A: return "A";
            case VK_S:return "S";
            case VK_D: return "D";
            case VK_F: return "F";
            case VK_G: return "G";
            case VK_H: return "H";
            case VK_J: return "J";
            case VK_K: return "K";
            case VK_L: return "L";
            case VK_SEMICOLON: return ";";
            case VK_QUOTE: return "'";
            case VK_ENTER: return "ENTER";
            case VK_LEFT_SHIFT: return "LSHIFT";
            case VK_Z: return "Z";
            case VK_X: return "X";
            case VK_C: return "C";
            case VK_V: return "V";
            case VK_B: return "B";
            case VK_N: return "N";
            case VK_M: return "M";
            case VK_COMMA: return ",";
            case VK_PERIOD: return ".";
            case VK_FRONT_SLASH: return "/";
            case VK_RIGHT_SHIFT: return "RSHIFT";
            case VK_LEFT_CONTROL: return "LCNTRL";
            case VK_LEFT_WINDOWS: return "LWIN";
            case VK_LEFT_ALT: return "ALT";
            case VK_SPACE: return "SPACE";
            case VK_RIGHT_ALT: return "RALT";
            case VK_RIGHT_WINDOWS: return "RWIN";
            case VK_CONTEXT_MENU: return "MENU";
            case VK_RIGHT_CONTROL: return "RCTRL";
            case VK_PRINTSCREEN: return "PRT";
            case VK_SCROLL_LOCK: return "SLOCK";
            case VK_PAUSE: return "PAUSE";
            case VK_INSERT: return "INS";
            case VK_HOME: return "HOME";
            case VK_PAGE_UP: return "PGUP";
            case VK_DELETE: return "DEL";
            case VK_END: return "END";
            case VK_PAGE_DOWN: return "PGDW";
            case VK_UP: return "UP";
            case VK_LEFT: return "LEFT";
            case VK_DOWN: return "DOWN";
            case VK_RIGHT: return "RIGHT";
            case VK_NUM_LOCK: return "NLOCK";
            case VK_DIVIDE: return "DIV";
            case VK_MULTIPLY: return "MUL";
            case VK_SUBTRACT: return "SUB";
            case VK_NUMPAD7: return "7";
            case VK_NUMPAD8: return "8";
            case VK_NUMPAD9: return "9";
            case VK_ADD: return "ADD";
            case VK_NUMPAD4: return "4";
            case VK_NUMPAD5: return "5";
            case VK_NUMPAD6: return "6";
            case VK_NUMPAD1: return "1";
            case VK_NUMPAD2: return "2";
            case VK_NUMPAD3: return "3";
            case VK_NUMPAD0: return "0";
            case VK_DECIMAL: return "DEC";
            case VK_NUMPADENTER: return "ENTER";
            case VK_DPAD_CENTER: return "D-CENTER";
            case VK_DPAD_DOWN: return "D-DOWN";
            case VK_DPAD_LEFT: return "D-LEFT";
            case VK_DPAD_RIGHT: return "D-RIGHT";
            case VK_DPAD_UP: return "D-UP";
            // Any code without a case, such as VK_TOTAL_KEYS or a negative value, leaves the
            // switch and returns the empty string, unlike VK_UNDEFINED, which gets the word
            // undefined.
            default:
                break;
        }

        return "";
    }
}
