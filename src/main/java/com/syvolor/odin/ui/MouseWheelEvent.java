/*
 * Carries a mouse wheel movement as an input event, with the count of clicks that toString adds to
 * the base text.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class MouseWheelEvent extends InputEvent {

    public int clicks;

    public MouseWheelEvent(Allocator allocator) {
        super(allocator);
    }

    @Override
    protected void toString(StringBuffer dst) {
        super.toString(dst);
        dst.append(", clicks=");
        dst.append(clicks);
    }
}
