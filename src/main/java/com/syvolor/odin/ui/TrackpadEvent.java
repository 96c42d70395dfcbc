/*
 * Carries one trackpad input as an action code plus a float x and y, and extends the inherited
 * debug text with those fields.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class TrackpadEvent extends InputEvent
{
    public static final int	ACTION_MOVE     = 0;
    public static final int	ACTION_PUSHED   = 1;
    public static final int	ACTION_RELEASED = 2;

    public int	action;
    public float x;
    public float y;
    
    public TrackpadEvent(Allocator owner)
    {
        super(owner);
    }
    
    @Override
    protected void toString(StringBuffer buffer)
    {
        super.toString(buffer);
        // An action value outside the three constants adds no action text, but x and y are still
        // appended.
        switch(action)
        {
        case ACTION_MOVE:     buffer.append(", action=MOVE");     break;
        case ACTION_PUSHED:   buffer.append(", action=PUSHED");   break;
        case ACTION_RELEASED: buffer.append(", action=RELEASED"); break;
        }
        buffer.append(", x=");
        buffer.append(x);
        buffer.append(", y=");
        buffer.append(y);
    }

}
