/*
 * Draws an integer as a row of font glyph quads, written into vertex, color and texture arrays
 * that are sent in one batch at render time. Setters only mark the window dirty. getSize and
 * onRender call clean, which rebuilds the quads from the current number, font, color and position
 * and then sets the size to the drawn width. A font must be set before the first getSize or
 * render, because the rebuild reads its glyphs.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.utils.MathUtils;

/**
 * Draws a number as one glyph quad per digit.
 */
public class NumberWindow extends Window
{
	public NumberWindow(
		String name,
		int minDigits,
		int maxDigits,
		int flags)
	{
		super(name,flags);
		
		m_MinDigits = minDigits;
		m_MaxDigits = maxDigits;
		// Each digit quad takes four vertices of three floats, four packed colors and four pairs
		// of texture coordinates.
		m_VertexArray = new float[m_MaxDigits*12];
		m_ColorArray = new int[m_MaxDigits*4];
		m_TexCoordArray = new float[m_MaxDigits*8];
		
		for (int i=0,p=0;i<m_MaxDigits;i++,p+=12)
		{
			// The z components are zeroed once here because buildGlyph only writes x and y.
			m_VertexArray[p+2] = 0.0f;
			m_VertexArray[p+5] = 0.0f;
			m_VertexArray[p+8] = 0.0f;
			m_VertexArray[p+11] = 0.0f;
		}
		
		setColor(255,255,255,255);
	}
	
	public NumberWindow(
		String name,
		int minDigits,
		int maxDigits)
	{
		this(name,minDigits,maxDigits,0);
	}
	
	private void clean()
	{
		if (m_bDirty)
		{
			build();
			// The flag is cleared after build because build's own setSize call marks the window
			// dirty again.
			m_bDirty = false;
		}
	}
	
	/**
	 * Rebuilds the quads for the current number, clamped to min/max digits.
	 */
	private void build()
	{
		m_NumQuads = 0;
		m_PosVB = 0;
		m_PosCB = 0;
		m_PosTCB = 0;
		
		int digits = 0;
		if (m_Number != 0)
		{
			for (int i=m_Number;i>0;i/=10)
			{
				digits++;
			}
		}

		// Pads with leading zeros up to the minimum and drops the highest digits past the maximum:
		// with minDigits 3, 7 draws as 007, and with maxDigits 6, 1234567 draws as 234567.
		if (digits < m_MinDigits)
		{
			digits = m_MinDigits;
		}
		else if (digits > m_MaxDigits)
		{
			digits = m_MaxDigits;
		}
		
		Vector2i pos = getPos();
		int ox = pos.x;
		// Glyph tops are measured from a baseline one ascender below the window's top.
		int oy = pos.y+m_Font.getAscender();
		
		Font.Glyph g = null;
		
		for (int i=MathUtils.pow(10,digits-1);i>=10;i/=10)
		{
			// Takes digits from the left as i falls tenfold down to 10; for 345, i at 100 then 10
			// gives 3 then 4, and the ones digit is drawn after the loop.
			int c = m_Number/i%10;
						
			g = m_Font.getGlyph(c+'0');
			buildGlyph(ox,oy,g,m_Color);
			
			ox += g.advance;
		}
		
		int c = m_Number%10;
		g = m_Font.getGlyph(c+'0');
		buildGlyph(ox,oy,g,m_Color);
		setSize(ox+g.advance-pos.x,m_Font.getHeight());
	}
	
	private void buildGlyph(
		float ox,
		float oy,
		Font.Glyph g,
		Color color)
	{
		float x0 = ox+g.left;
		float y0 = oy-g.top;
		float x1 = x0+g.width;
		float y1 = y0+g.height;
		
		int c = color.toRGBA();
		
		// v0
		m_VertexArray[m_PosVB+0] = x0;
		m_VertexArray[m_PosVB+1] = y0;
		m_TexCoordArray[m_PosTCB++] = g.uv0[0];
		// Texture v is crossed with screen y, so the top edge y0 takes uv1's v and the bottom edge
		// y1 takes uv0's v.
		m_TexCoordArray[m_PosTCB++] = g.uv1[1];
		m_ColorArray[m_PosCB++] = c;
		
		// v1
		m_VertexArray[m_PosVB+3] = x0;
		m_VertexArray[m_PosVB+4] = y1;
		m_TexCoordArray[m_PosTCB++] = g.uv0[0];
		m_TexCoordArray[m_PosTCB++] = g.uv0[1];
		m_ColorArray[m_PosCB++] = c;
		
		// v2
		m_VertexArray[m_PosVB+6] = x1;
		m_VertexArray[m_PosVB+7] = y1;
		m_TexCoordArray[m_PosTCB++] = g.uv1[0];
		m_TexCoordArray[m_PosTCB++] = g.uv0[1];
		m_ColorArray[m_PosCB++] = c;
		
		// v3
		m_VertexArray[m_PosVB+9] = x1;
		m_VertexArray[m_PosVB+10] = y0;
		m_TexCoordArray[m_PosTCB++] = g.uv1[0];
		m_TexCoordArray[m_PosTCB++] = g.uv1[1];
		m_ColorArray[m_PosCB++] = c;

		m_PosVB += 12;
		m_NumQuads++;
	}
	
	public void setNumber(
		int number)
	{
		if (number != m_Number)
		{
			m_Number = number;
			m_bDirty = true;
		}
	}	
	
	public void markDirty()
	{
		m_bDirty = true;
	}
	
	public void setFont(
		Font font)
	{
		m_Font = font;
		m_bDirty = true;
	}
	
	public Font getFont()
	{
		return m_Font;
	}	
	
	@Override
	public void setSize(
		int width,
		int height)
	{
		super.setSize(width,height);
		m_bDirty = true;
	}
	
	@Override
	public Vector2i getSize()
	{
		clean();
		return super.getSize();
	}
	
	@Override
	public void setColor(
		int r,
		int g,
		int b,
		int a)
	{
		super.setColor(r,g,b,a);
		m_bDirty = true;
	}
	
	@Override
	public void setOffset(
		int left,
		int top)
	{
		super.setOffset(left,top);
		m_bDirty = true;
	}
	
	@Override
	public void onRender(
		SceneJob job)
	{
		if (!m_bVisible)
		{
			return;
		}
		
		clean();
		
		if (m_NumQuads > 0)
		{
			job.getSpriteBatchUI().addSprites(
				m_Font.getTexture(),
				m_NumQuads,
				m_VertexArray,
				m_ColorArray,
				m_TexCoordArray);
		}
		
		super.onRender(job);
	}
	
	private int m_MinDigits = 1;
	private int m_MaxDigits = 6;
	private Font m_Font;
	private int m_Number;
	
	private float m_VertexArray[];
	private int m_ColorArray[];
	private float m_TexCoordArray[];
	
	private boolean m_bDirty = true;
	private int m_NumQuads;
	private int m_PosVB;
	private int m_PosCB;
	private int m_PosTCB;
}
