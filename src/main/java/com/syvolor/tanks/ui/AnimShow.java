/*
 * Hides a window on construction and shows it once after a countdown of onUpdate calls;
 * forceFinish shows it at once.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.Window;

public class AnimShow implements AnimWindow
{
	private Window m_wTarget;
	private int m_Delay;
	private boolean m_bFinished;

	public AnimShow(Window wTarget, int delay)
	{
		m_wTarget = wTarget;
		m_Delay = delay;
		m_wTarget.hide();
	}

	@Override
	public boolean isFinished()
	{
		return m_bFinished;
	}

	@Override
	public void forceFinish()
	{
		m_wTarget.show();
		m_bFinished = true;
	}

	@Override
	public void onUpdate()
	{
		if (!m_bFinished)
		{
			// The old value is tested, so delay 0 still waits one update and shows on the second.
			if (m_Delay-- < 0)
			{
				m_wTarget.show();
				m_bFinished = true;
			}
		}
	}
}
