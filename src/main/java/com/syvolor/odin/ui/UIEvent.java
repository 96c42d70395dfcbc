/*
 * Base for pooled UI events: dispose hands the event back to the allocator that created it, and
 * toString prints the short class name and source, with subclasses appending their own fields.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.utils.Allocator;

public class UIEvent
{
    private Allocator   owner;
    private Object      source;
    
	public UIEvent(Allocator owner)
	{
	    this.owner  = owner;
	}
	
	public void dispose()
	{
	    // With no owner, dispose does nothing.
	    if(owner != null)
	        owner.free(this);
	}
	
	@Override
	public String toString()
	{
	    StringBuffer buffer = new StringBuffer("[UIEvent:");
	    toString(buffer);
	    return buffer.append(']').toString();
	}
	
	protected void toString(StringBuffer buffer)
	{
        String className = getClass().getName();
        buffer.append("class=");
        buffer.append(className.substring(className.lastIndexOf('.') + 1));
        buffer.append(", source=");
	    buffer.append(source);
	}
	
}
