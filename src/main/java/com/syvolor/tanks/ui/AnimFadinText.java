/*
 * Fades a text window in from fully transparent. The constructor hides it, and each onUpdate after
 * the delay raises a float alpha by the step and applies it truncated to an int. It finishes at
 * 255, and forceFinish jumps straight there.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.TextWindow;

public class AnimFadinText implements AnimWindow
{
	private TextWindow m_wTarget;
	private int m_Delay;
	private float m_fAlphaStep;
	private float m_fAlpha;
	private boolean m_bFinished;

	public AnimFadinText(TextWindow wTarget, int delay, float fAlphaStep)
	{
		m_wTarget = wTarget;
		m_Delay = delay;
		m_fAlphaStep = fAlphaStep;
		m_fAlpha = 0.0f;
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
		m_wTarget.setColorAlpha(255);
		m_bFinished = true;
	}

	@Override
	public void onUpdate()
	{
		if (!m_bFinished)
		{
			// The post-decrement tests the old value, so delay 2 skips three updates (2, 1, 0) and
			// fading starts on the fourth.
			if (m_Delay-- < 0)
			{
				m_fAlpha += m_fAlphaStep;
				if (m_fAlpha >= 255)
				{
					m_fAlpha = 255;
					m_bFinished = true;
				}
				m_wTarget.show();
				m_wTarget.setColorAlpha((int)m_fAlpha);
			}
		}
	}
}
