/*
 * Stacks its children top to bottom in child array order and sizes itself to fit them. It then
 * aligns itself within its own parent like any window.
 */
package com.syvolor.odin.ui;

import com.syvolor.odin.math.Vector2i;

public class VerticalManager extends Window
{
	private int							m_VerticalSpacing;
	
	public VerticalManager()
	{
	    super(null, 0);
	}
	
	public VerticalManager(String id, int flags)
	{
		super(id, flags);
	}
	
    @Override
	protected void onLayout()
	{
	    //Determine manager size
		int numChildren = m_Children.length;
		int nWidth = 0;
		int nHeight = 0;
		for(int i=0; i<numChildren; i++)
		{
			Vector2i vChildSize = m_Children[i].getSize();
			nWidth = Math.max(nWidth, vChildSize.x);
			nHeight += vChildSize.y;
		}
		// Width is the widest child, and height is the sum of child heights plus spacing between
		// neighbours: 100x20 and 60x30 with spacing 5 give 100x55.
		setSize(nWidth, nHeight + Math.max(numChildren-1, 0)*m_VerticalSpacing);
		
		//Position children
		int yOffset = 0;
		for(int i=0; i<numChildren; i++)
		{
		    //Align children
			Window wChild = m_Children[i];
			Vector2i vChildSize = wChild.getSize();
            // Horizontal flags only choose x, and a child with none keeps its own x. In the
            // example, the 60 wide second child with ALIGN_HCENTER gets x 20 and y 25.
            if(wChild.isFlagEnabled(ALIGN_HCENTER))
                wChild.setOffset((nWidth-vChildSize.x)>>1, yOffset);
            else if (wChild.isFlagEnabled(ALIGN_LEFT))
                wChild.setOffset(0, yOffset);
            else if (wChild.isFlagEnabled(ALIGN_RIGHT))
                wChild.setOffset(nWidth-vChildSize.x, yOffset);
            else
                wChild.setOffset(wChild.getOffset().x, yOffset);
            
            //Increment for next child
			yOffset += vChildSize.y + m_VerticalSpacing;
		}
        // layout has already laid out the children before this runs; this call then aligns the
        // manager within its parent.
        super.onLayout();
	}
	
	public void setVerticalSpacing(int nValue)
	{
		// Takes effect on the next layout.
		m_VerticalSpacing = nValue;
	}
}
