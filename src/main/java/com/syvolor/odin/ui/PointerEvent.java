/*
 * Carries one pointer input as plain public fields (action, pointer id and x/y position) and adds
 * them to the base event's text form.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

/**
 * Holds a touch event for the UI.
 */
public class PointerEvent extends InputEvent {
	
	public static final int ACTION_DOWN	= 0x00;
	public static final int ACTION_UP = 0x01;
	public static final int ACTION_DRAG = 0x02;
	public static final int ACTION_MOVE = 0x03;
	
	public static final int POINTER_ID0 = 0x00;
	public static final int POINTER_ID1 = 0x01;
	public static final int POINTER_ID2 = 0x02;
	public static final int POINTER_ID3 = 0x03;
	/**
	 * Equals 16, while only ids 0 through 3 have names here.
	 */
	public static final int POINTER_ID_TOTAL = 0x10;
	
	// Public members
	public int action;
	public int id;
	public int x, y;
	
	/**
	 * @param allocator
	 */
	public PointerEvent(Allocator allocator) {
		super(allocator);
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.InputEvent#toString(java.lang.StringBuffer)
	 */
	@Override
	protected void toString(StringBuffer out) {
		// The base text comes first; each field below follows it, prefixed by a comma.
		super.toString(out);
		
		// An action value outside these four cases appends nothing, so the text goes straight on
		// to the id.
		switch(action) {
		case ACTION_DOWN:	out.append(", action=DOWN"); break;
		case ACTION_UP:		out.append(", action=UP"); break;
		case ACTION_DRAG:	out.append(", action=DRAG"); break;
		case ACTION_MOVE:	out.append(", action=MOVE"); break;
		}
		
		out.append(", id=");
		out.append(id);
		out.append(", x=");
		out.append(x);
		out.append(", y=");
		out.append(y);
	}

}
