/*
 * Carries one accelerometer reading as an input event: an action code and x, y and z values that
 * toString appends after the base fields.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class AccelerometerEvent extends InputEvent {

    public static final int ACTION_SENSOR = 0;

    public int action;
    public float x;
    public float y;
    public float z;

    public AccelerometerEvent(Allocator allocator) {
        super(allocator);
    }

    @Override
    protected void toString(StringBuffer dst) {
        super.toString(dst);
        // Only ACTION_SENSOR gets a label; any other action value adds nothing.
        if(action == ACTION_SENSOR) {
            dst.append(", action=SENSOR");
        }
        dst.append(", x=");
        dst.append(x);
        dst.append(", y=");
        dst.append(y);
        dst.append(", z=");
        dst.append(z);

    }
}
