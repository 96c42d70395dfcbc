package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Sprite;

/**
 * Button rendered with sprites.  Handles up/down actions.
 * You can supply a custom window for each state.
 * 
 *
 */
public class SpriteButton extends Window {

	private static final int DEFAULT_DOWN_OFFSET_X = 2;
	private static final int DEFAULT_DOWN_OFFSET_Y = 2;
	
	public static final int STATE_NORMAL		= 0x00;
	public static final int STATE_ACTIVE		= 0x01;
	public static final int STATE_DOWN			= 0x02;
	public static final int STATE_TOTAL			= 0x03;
	
	// Private members
	
	private int m_State;			// Current state
	/**
	 * Indexed by the STATE_ constants; an entry stays null until setStateWindow fills it.
	 */
	private Window[] m_StateWindows;	// State windows
	
	public SpriteButton(String name, int flags) {
		super(name, flags);
		m_State = STATE_NORMAL;
		m_StateWindows = new Window[STATE_TOTAL];
	}
	
	/**
	 * Set the state window.
	 * @param state
	 * @param window
	 */
	public void setStateWindow(int state, Window window) {
		
		// Remove current state window
		Window wOld = m_StateWindows[state];
		
		// The old window is removed so each state holds only one child window.
		if(wOld != null)
			removeChild(wOld);
		
		// Set new state window
		m_StateWindows[state] = window;
		// window must not be null; it is shown or hidden before being added.
		if(state == m_State)
			window.show();
		else
			window.hide();
		
		// Add new child
		addChild(window);
		
		// Size to fit children
		sizeToChildren();
	}
	
	/**
	 * Initialize the button with sprite windows created from
	 * the provided sprites.  
	 * @param normal
	 * @param active
	 * @param down
	 */
	public void initWithSprites(Sprite normal, Sprite active, Sprite down) {
		SpriteWindow window = new SpriteWindow("normal", 0);
		window.initFromSprite(normal);
		setStateWindow(STATE_NORMAL, window);
		
		window = new SpriteWindow("focus", 0);
		if(active != null)
			window.initFromSprite(active);
		else
			window.initFromSprite(normal);
		setStateWindow(STATE_ACTIVE, window);
		
		SpriteWindow wDown = new SpriteWindow("down", 0);
		if(down != null) {
			wDown.initFromSprite(down);
		} else {
			wDown.initFromSprite(normal);
			
			// If no down sprite is specified, darken the normal sprite
			wDown.setColor(0x80, 0x80, 0x80, 0xff);
		}
		// The down window is always shifted by 2,2, whether or not a down sprite was given.
		wDown.setOffset(DEFAULT_DOWN_OFFSET_X, DEFAULT_DOWN_OFFSET_Y);
		setStateWindow(STATE_DOWN, wDown);
	}
	
	/**
	 * Return the window used for the given state.
	 * Be sure to call sizeToChildren() when done editing a given state
	 * to make sure the parent container is the proper size.
	 * @see #sizeToChildren()
	 * @param state
	 * @return
	 */
	public Window getStateWindow(int state) {
		return m_StateWindows[state];
	}
	
	/**
	 * Return the current button state.
	 * @return
	 */
	public int getState() {
		return m_State;
	}
	
	/**
	 * Hide the current state window and show the one for the new state.
	 * @param state
	 */
	public void changeState(int state) {
		// No range check: state must be one of the STATE_ values below STATE_TOTAL.
		Window wOld = m_StateWindows[m_State];
		
		if(wOld != null)
			m_StateWindows[m_State].hide();
		
		m_State = state;
		
		Window wNew = m_StateWindows[m_State];
		
		if(wNew != null)
			m_StateWindows[m_State].show();
	}
	
	/**
	 * Scale the button's size, all child state windows
	 * and their offsets to preserve their appearance.
	 * @see com.syvolor.odin.ui.Window#scale(float)
	 */
	@Override
	public void scale(float scale) {
		super.scale(scale);
		// Scale children state windows
		for(int i = 0; i < m_StateWindows.length; i++) {
			Window w = m_StateWindows[i];
			if(w == null)
				continue;
			w.scale(scale);
			// Offsets are truncated: an offset of 2 at scale 1.5 becomes 3, at scale 1.25 it stays
			// 2.
			w.setOffset((int)(w.getOffset().x * scale), (int)(w.getOffset().y * scale));
		}
	}
	
	/**
	 * Handle pointer input.
	 * 
	 * @see com.syvolor.odin.ui.Window#onPointerEvent(PointerEvent)
	 */
	@Override
	public boolean onPointerEvent(PointerEvent event) {
		
		// Children get first crack
		if(super.onPointerEvent(event))
			return true;
		
		UI ui = getRoot();

		switch(event.action) {
		case PointerEvent.ACTION_DOWN:
			changeState(STATE_DOWN);
			// Capture is keyed by the event's pointer id and released on ACTION_UP by passing
			// null.
			ui.capturePointer(event.id, this);
			activate();
			break;
			
		case PointerEvent.ACTION_UP:
			changeState(STATE_NORMAL);
			ui.capturePointer(event.id, null);
			break;
		}
		
		// Every action counts as handled, including DRAG and MOVE, which change nothing.
		return true;
	}
	
}
