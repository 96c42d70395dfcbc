/*
 * Renders one list row as a tinted sprite that holds a text label and a highlight sprite. select
 * toggles the highlight's visibility, and setSize keeps the highlight covering the whole row. A
 * pointer press captures the pointer to the row until it is released.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;

public class ListboxTextItem extends SpriteWindow
{
	public ListboxTextItem(
		UI ui,
		String name,
		int flags)
	{
		super(name,flags);
		
		setColor(0,0,0,192);
		
		m_wLabel = new TextWindow(null,Window.CLIP_TO_PARENT | Window.ALIGN_VCENTER);
		addChild(m_wLabel);

		m_wSelected = ui.createSpriteWindow(null,"pause_menu_top_bar_tab",0);
		addChild(m_wSelected);
	}
	
	@Override
	public void setSize(
		int width,
		int height)
	{
		super.setSize(width,height);
		m_wSelected.setSize(width,height);
	}
	
	public void setFont(
		Font font)
	{
		m_wLabel.setFont(font);
		// Indents the label by a quarter of the font height, so a 24-pixel font gives a 6-pixel
		// inset.
		m_wLabel.setOffset(font.getHeight()>>2,m_wLabel.getOffset().y);
	}
	
	public void setText(
		String name)
	{
		m_wLabel.setText(name);
		layout();
	}	
	
	public void select(boolean value)
	{
		m_wSelected.setVisible(value);
	}

	/**
	 * Captures the pointer on ACTION_DOWN and releases it on ACTION_UP.
	 */
	@Override
	public boolean onPointerEvent(
		PointerEvent e)
	{
		if (super.onPointerEvent(e))
		{
			return true;
		}
		
		UI ui = getRoot();

		switch(e.action)
		{
		case PointerEvent.ACTION_DOWN:
			ui.capturePointer(e.id,this);
			activate();
			break;
		case PointerEvent.ACTION_UP:
			ui.capturePointer(e.id,null);
			break;
		}
		
		// Every pointer event reaches this return, so the row consumes all of them.
		return true;
	}	
	
	private TextWindow m_wLabel;
	private SpriteWindow m_wSelected;	
}
