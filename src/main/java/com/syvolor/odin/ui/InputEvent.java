/*
 * Adds a bitmask of held modifier keys to a UI event, shared by key, gamepad, wheel and
 * accelerometer events through inheritance.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class InputEvent extends UIEvent {
    public final static int SHIFT_DOWN_MASK = 1;
    public final static int CTRL_DOWN_MASK = 2;
    public final static int ALT_DOWN_MASK = 4;

    public int modifiers;

    public InputEvent(Allocator allocator) {
        super(allocator);
    }

    /**
     * True if any bit of m is set, so isModifierDown(SHIFT_DOWN_MASK | ALT_DOWN_MASK) holds when
     * either key is down.
     */
    public boolean isModifierDown(int m) {
        return (m & modifiers) != 0;
    }

    @Override
    protected void toString(StringBuffer dst) {
        super.toString(dst);
        dst.append(", modifiers=");
        dst.append(modifiers);
    }
}
