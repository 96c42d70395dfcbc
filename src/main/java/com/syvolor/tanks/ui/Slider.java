/*
 * A horizontal slider whose value runs from 0 to 1. It draws a black back strip half the tab's
 * height, a green fill bar inside it with a 2-pixel border, and a draggable tab sprite whose
 * height sets the slider's own height. The inner tab holds the value: setting it moves the tab and
 * resizes the fill bar, and dragging with a captured pointer turns the pointer's x into a value.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class Slider extends Window
{
	private static final int BORDER_SIZE = 2;

	private TankRecon m_Game;

	private Tab m_wTab;
	private SpriteWindow m_wBack;
	private SpriteWindow m_wBar;

	public Slider(TankRecon game, String name, int width, int flags)
	{
		super(name, flags);
		m_Game = game;

		m_wTab = new Tab();
		// The tab is created first because its scaled sprite height decides the slider height.
		final int height = m_wTab.getSize().y;

		setSize(width, height);
		
		m_wBack = new SpriteWindow( null, 0 );
		m_wBack.setColor(0, 0, 0, 255);
		m_wBack.setSize( width, height >> 1 );
		m_wBack.centerTo( this );
		addChild( m_wBack );

		m_wBar = new SpriteWindow( null, 0 );
		m_wBar.setColor(64, 128, 0, 255);
		m_wBar.setSize( width - (BORDER_SIZE<<1), m_wBack.getSize().y - (BORDER_SIZE<<1) );
		m_wBar.centerTo( this );
		addChild( m_wBar );

		addChild(m_wTab);
		setValue(0);
	}

	public void setValue(float value)
	{
		m_wTab.setValue(value);
	}

	public float getValue()
	{
		return m_wTab.getValue();
	}
	
	private class Tab extends SpriteWindow
	{
		private boolean m_bCaptured;
		private float m_fValue;

		public Tab()
		{
			super(null, 0);
			initFromSprite(m_Game.getSprite("slider_tab"));
			scale(m_Game.getUI().getReferenceScale());
		}

		private void setValueFromPos(int x)
		{
			int barLeft = Slider.this.getPos().x;
			int barWidth = Slider.this.getSize().x;
			int thisWidth = getSize().x;

			int dist = barWidth - getSize().x;
			// The pointer is treated as the tab's centre: for a slider at x 100, 200 wide, with a
			// 20-wide tab, dist is 180, and a pointer at 200 gives dx 90 and a value of 0.5; dx is
			// clamped to 0..dist.
			int dx = Math.max(0, x - barLeft - (thisWidth >> 1));
			setValue((float) Math.min(dx, dist) / dist);
		}

		public void setValue(float value)
		{
			m_fValue = value;
			// The tab travels over the slider width minus its own width, so at 1 its right edge
			// meets the slider's.
			setOffset((int) ((Slider.this.getSize().x - getSize().x) * value), getOffset().y);
			
			// set new bar size
			int dist = Slider.this.getSize().x;
			// The fill width is the slider width times the value less both borders, floored at 0:
			// width 200 at 0.5 gives 96.
			Slider.this.m_wBar.setSize( Math.max(0, (int) (dist * value) - (BORDER_SIZE<<1)), Slider.this.m_wBar.getSize().y );
		}

		public float getValue()
		{
			return m_fValue;
		}

		@Override
		public boolean onPointerEvent(PointerEvent event)
		{
			UI ui = getRoot();
			switch (event.action)
			{
			case PointerEvent.ACTION_DOWN:
				activate();
				// Capturing the pointer sends later drags here even when they leave the tab, until
				// the pointer goes up.
				ui.capturePointer(event.id, this);
				m_bCaptured = true;
				break;
			case PointerEvent.ACTION_UP:
				ui.capturePointer(event.id, null);
				m_bCaptured = false;
				break;
			case PointerEvent.ACTION_DRAG:
				if (m_bCaptured)
					setValueFromPos(event.x);
				break;
			}
			return true;
		}
	}
}
