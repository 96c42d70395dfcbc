/*
 * A touch button that fires one player weapon and shows a window per state, normal or disabled. A
 * pointer down only sets a flag; the next onUpdate fires, then picks the state from whether the
 * player can currently fire that weapon. The state windows are children of the button, and only
 * the one for the current state is visible.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.world.entities.Player;

public final class FireButton extends Window
{
	public static final int STATE_NORMAL			= 0;
	public static final int STATE_DISABLED			= 1;
	public static final int STATE_TOTAL				= 2;

	private Player m_Player;
	private int m_FireType;
	private int m_State;
	private Window[] m_StateWindows;
	/**
	 * Latched by pointer input and cleared in onUpdate, so several presses between updates fire
	 * only once.
	 */
	private boolean m_bFire;

	public FireButton(Player player, int fireType)
	{
		super("FireButton", 0);

		m_Player = player;
		m_FireType = fireType;

		m_StateWindows = new Window[STATE_TOTAL];
	}

	public void setStateWindow(int state, Window w)
	{
		// The state must be below STATE_TOTAL, or the array access throws.
		Window old = m_StateWindows[state];
		if (old != null)
		{
			removeChild(old);
		}
		m_StateWindows[state] = w;

		// The button grows to the largest state window it has been given and never shrinks.
		setSize(Math.max(w.getSize().x, getSize().x), Math.max(w.getSize().y, getSize().y));
		
		// A window added for a state other than the current one starts hidden.
		w.setVisible(state == m_State);
		addChild(w);
	}

	public void changeState(int state)
	{
		Window old = m_StateWindows[m_State];
		if (old != null)
		{
			old.setVisible(false);
		}
		m_State = state;
		
		Window curr = m_StateWindows[m_State];
		if (curr != null)
		{
			curr.setVisible(true);
		}
	}

	@Override
	public boolean onPointerEvent(PointerEvent event)
	{
		if (super.onPointerEvent(event))
			return true;

		// Fire on pointer down
		if (event.action != PointerEvent.ACTION_DOWN)
			return true;
		m_bFire = true;
		return true;
	}

	public void onUpdate(int dt)
	{
		if (m_bFire)
		{
			// Fires the configured type itself; the quick-shot check below affects only the
			// displayed state.
			m_Player.doFire(m_FireType);
			m_bFire = false;
		}

		// Fire type 0 switches to type 2 while that ammo is available
		int fireType = m_FireType;
		if (m_FireType == Player.FIRE_SHELL && m_Player.getAmmo(Player.FIRE_SHELL_QUICKSHOT) > 0)
		{
			fireType = Player.FIRE_SHELL_QUICKSHOT;
		}
		// Runs every update, so the button re-enables itself as soon as the player can fire again.
		changeState(!m_Player.canFire(fireType) ? STATE_DISABLED : STATE_NORMAL);
	}
}
