/*
 * Reveals briefing text a few characters at a time, like a typewriter. onUpdate advances a cursor
 * by a fractional per-tick rate, and build emits glyph quads only up to that cursor. Once the
 * whole text has been built, a separate end countdown runs before isDone reports true; reset
 * rearms both the cursor and the countdown.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.TextWindow;

public final class BriefingWindow extends TextWindow
{
	private int m_PosCursor;
	private int m_TicksDelayEnd;
	private int m_TicksEnd;
	private float m_fCharsPerTick;
	private float m_fPendingChars;
	private boolean m_bEnd;

	public BriefingWindow(String name)
	{
		super(name, 0);
		setVerticalSpacing(2);
	}

	@Override
	protected void build()
	{
		// Rebuilds the quads from scratch each time, so shrinking the cursor between builds also
		// removes glyphs.
		allocBuffers();

		// Reset buffers
		m_NumQuads = 0;
		m_PosVB = 0;
		m_PosTCB = 0;
		m_PosCB = 0;

		preprocess();

		int lineLast = 0;
		int lineHeight = m_Font.getHeight() + m_VertSpacing;

		Vector2i pos = getPos();
		int x1 = pos.x, y1 = pos.y + m_Font.getAscender();
		int n = m_Text.length();

		int c = 0;
		while (lineLast < n)
		{
			int lineEnd = m_Font.lineEnd(m_Text, lineLast, m_LineBreak);
			int lineSize = m_Font.length(m_Text, lineLast, lineEnd);

			switch (m_Justify)
			{
			case JUSTIFY_LEFT:
				x1 = pos.x;
				break;
			case JUSTIFY_RIGHT:
				x1 = pos.x + m_vSize.x - lineSize;
				break;
			case JUSTIFY_CENTER:
				x1 = pos.x + ((m_vSize.x - lineSize) >> 1);
				break;
			default:
				break;
			}

			while (lineLast < lineEnd)
			{
				char ch = m_Text.charAt(lineLast);
				if (ch != '\n')
				{
					Font.Glyph g = m_Font.getGlyph(ch);
					if (ch != ' ')
					{
						buildGlyph(x1, y1, g, m_Color);
					}
					x1 += g.advance;
				}
				// c counts every character, newlines and spaces included, so the cursor is
				// measured in characters of m_Text, not in drawn glyphs.
				c++;
				// Stops mid-text once the cursor is reached; when the cursor is at or past the
				// end, all lines are built and m_bEnd is set instead.
				if (c >= m_PosCursor && m_PosCursor < n)
				{
					return;
				}
				lineLast++;
			}
			lineLast = m_Font.lineStart(m_Text, lineLast);
			y1 += lineHeight;
		}

		// With empty text the loop never runs, so the end is reached on the first build.
		m_bEnd = true;
	}

	public void reset()
	{
		m_fPendingChars = 0;
		// The end delay is copied only here, so setTicksDelayEnd takes effect at the next reset.
		m_TicksEnd = m_TicksDelayEnd;
		m_PosCursor = 0;
		m_bEnd = false;
	}
	
	public void setCharsPerTick(float cps)
	{
		m_fCharsPerTick = cps;
	}
	
	public void setTicksDelayEnd(int ticksDelayEnd)
	{
		m_TicksDelayEnd = ticksDelayEnd;
	}
	
	public boolean isDone()
	{
		// m_TicksEnd falls by one per tick after the end, so a delay of 3 is done on the fourth
		// tick.
		return m_bEnd && m_TicksEnd < 0;
	}
	
	public boolean isFullyShown()
	{
		return m_PosCursor >= m_Text.length();
	}
	
	public void forceShow()
	{
		m_PosCursor = m_Text.length();
		m_bDirtyText = true;
	}

	public void onUpdate()
	{
		if (!m_bEnd)
		{
			m_fPendingChars += m_fCharsPerTick;
			// The fraction carries over: at 0.4 per tick, the third tick reaches 1.2, adds one
			// character and keeps 0.2.
			int intinc = (int)m_fPendingChars; 
			if (intinc > 0)
			{
				m_PosCursor += intinc;
				m_fPendingChars -= intinc;
				m_bDirtyText = true;
			}
		}
		else
		{
			m_TicksEnd--;
		}
	}
}
