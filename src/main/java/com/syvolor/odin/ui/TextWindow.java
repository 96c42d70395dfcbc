package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;

/**
 * Text formatting and rendering window.
 * 
 * @see Font
 *
 */
public class TextWindow extends Window {

	public static final int JUSTIFY_LEFT		= 0x00;
	public static final int JUSTIFY_RIGHT		= 0x01;
	public static final int JUSTIFY_CENTER		= 0x02;
	
	/**
	 * One scratch vector shared by every TextWindow; preprocess overwrites it on each call.
	 */
	private static Vector2i vTmp = new Vector2i();
	
	protected Font m_Font;
	protected Color m_ShadowColor;
	protected Vector2i m_vShadowOffset;
	protected boolean m_bShadow;
	protected boolean m_bDirtyText;
	protected int m_VertSpacing;
	protected int m_Justify;
	protected int m_LineBreak;
	protected int m_NumLines;
	protected String m_Text;
	
	protected int m_NumQuads;
	/**
	 * Write cursors into the three arrays, advanced by buildGlyph and reset by build.
	 */
	protected int m_PosVB;
	protected int m_PosTCB;
	protected int m_PosCB;
	
	private float[] m_VertexArray;
	private float[] m_TexCoordArray;
	private int[] m_ColorArray;

	/**
	 * Basic text presentation window.
	 * 
	 * @param font
	 * @param text
	 * @param name
	 * @param flags
	 */
	public TextWindow(Font font, String text, String name, int flags) {
		super(name, flags);
		
		m_ShadowColor = new Color();
		m_vShadowOffset = new Vector2i();
		m_bDirtyText = true;
		m_Justify = JUSTIFY_LEFT;
		// Integer.MAX_VALUE means lines never wrap on width.
		m_LineBreak = Integer.MAX_VALUE;
		m_NumLines = 0;
		
		// Set its font and text
		setFont(font);
		// With null text, build releases the buffers and returns before using the font.
		setText(text);
		
		// Set the working color
		setColor(0xff, 0xff, 0xff, 0xff);
		
		// Set the shadow color
		setShadowColor(0x00, 0x00, 0x00, 0xff);
		setShadowOffset(2, 2);
	}
	
	/**
	 * Create a text window without font or text.
	 * @param name
	 * @param flags
	 */
	public TextWindow(String name, int flags) {
		this(null, null, name, flags);
	}	
	
	/**
	 * Cleans the dirty buffers.
	 */
	protected void clean() {
		
		if(m_bDirtyText) {
			build();
			m_bDirtyText = false;
		}	
	}
	
	/**
	 * Make sure the buffers are large enough for the text.
	 * Called in build().
	 */
	protected void allocBuffers() {
		// Sized per character, including spaces and newlines that emit no quad, so this is an
		// upper bound; the shadow doubles it. "Hi" with shadow needs 4 quads: 48 floats, 16
		// colors, 32 texture coordinates.
		int uiTotal = m_bShadow ? m_Text.length() << 1 : m_Text.length();
		
		// Buffers only grow. The three arrays are always reallocated together, so checking the
		// vertex array covers all of them.
		if(m_VertexArray == null
		|| m_VertexArray.length < uiTotal*12) {
			m_VertexArray = new float[uiTotal*12];
			m_ColorArray = new int[uiTotal*4];
			m_TexCoordArray = new float[uiTotal*8];
		}
	}
	
	/**
	 * Measure the text and resize the window to fit it.
	 */
	protected void preprocess() {
		
		// Calculate text size and linecount for the resulting text block
		m_NumLines = m_Font.measure(m_Text, m_LineBreak, m_VertSpacing, vTmp);
		
		// The shadow offset enlarges the window so the shifted copy fits.
		if(m_bShadow) {
			vTmp.x += m_vShadowOffset.x;
			vTmp.y += m_vShadowOffset.y;
		}
		
		setSize(vTmp);
	}
	
	/**
	 * Build the initial text block.  This method is called
	 * during clean().
	 */
	protected void build() {
		
		m_NumQuads = 0;
		m_PosVB = 0;
		m_PosTCB = 0;
		m_PosCB = 0;
		
		// Release buffers if there is no text
		if(m_Text == null) {
			m_VertexArray = null;
			m_ColorArray = null;
			m_TexCoordArray = null;
			return;
		}
		
		allocBuffers();
		// Must run before the glyph loop: justification reads m_vSize, which preprocess sets.
		preprocess();
		
		// Line advance is the font height plus the vertical spacing.
		int uiVertOffset = m_VertSpacing + m_Font.getHeight();
		Vector2i pos = getPos();
		int uiX = pos.x;
		// The pen starts on the first baseline, one ascender below the top; glyph tops are
		// measured up from it.
		int uiY = pos.y + m_Font.getAscender();
		int uiLen = m_Text.length();
		
		// Build the glyphs
		char chr;
		int uiIdx = 0;
		int uiLineWidth;
		int uiLineEnd;
		
		while(uiIdx < uiLen) {
			
			uiLineEnd = m_Font.lineEnd(m_Text, uiIdx, m_LineBreak);
			uiLineWidth = m_Font.length(m_Text, uiIdx, uiLineEnd);
			
			// Adjust position based on current justification
			switch(m_Justify) {
			case JUSTIFY_LEFT:	
				uiX = pos.x;
				break;
				
			case JUSTIFY_RIGHT:	
				// m_vSize.x includes the shadow offset when shadows are on. Right-justifying a
				// 60-pixel line in a 100-pixel window starts it 40 pixels in.
				uiX = pos.x + m_vSize.x - uiLineWidth;
				break;
				
			case JUSTIFY_CENTER: 	
				uiX = pos.x + ((m_vSize.x - uiLineWidth) >> 1);
				break;
			}
			
			while(uiIdx < uiLineEnd) {
				chr = m_Text.charAt(uiIdx);
		 
				// Newlines are skipped
				if(chr != '\n') {
					Font.Glyph glyph = m_Font.getGlyph(chr);
			 
					// Spaces advance the pen but emit no quad.
					if(chr != ' ') {
						// Build shadow glyph if necessary
						if(m_bShadow)
							buildGlyph(uiX + m_vShadowOffset.x,
									  uiY + m_vShadowOffset.y,
									  glyph,
									  m_ShadowColor);
						
						buildGlyph(uiX, uiY, glyph, m_Color);
					}
			 
					uiX += glyph.advance;
				}
				uiIdx++;
			}
			
			// The next line begins at the index lineStart returns, not necessarily at uiIdx.
			uiIdx = m_Font.lineStart(m_Text, uiIdx);
			uiY += uiVertOffset;
		}
	}
	
	/**
	 * Add the specified glyph to the buffers (geometry and other)
	 * 
	 * @param uiX	- Position X to start drawing at.
	 * @param uiY	- Position Y to start drawing at.
	 * @param glyph	- Holds the glyph texture coordinates, and metrics
	 * @param color	- Base color (vertex color).
	 */
	protected void buildGlyph(float uiX, float uiY, Font.Glyph glyph, Color color) {
		 
		// Calculate the positions
		float x0 = uiX + glyph.left;
		float y0 = uiY - glyph.top;
		float x1 = x0 + glyph.width;
		float y1 = y0 + glyph.height;
		
		// Calculate the uv coordinates
		float u0 = glyph.uv0[0];
		float v0 = glyph.uv0[1];
		float u1 = glyph.uv1[0];
		float v1 = glyph.uv1[1];
		
		// Clip against the parent when CLIP_TO_PARENT is set
		if(isFlagEnabled(CLIP_TO_PARENT)) {
			Window parent = getParent();
			
			if(parent != null) {
				Vector2i pos = parent.getPos();
				
				// Clip to parent
				float f;
				float minX = pos.x;
				float minY = pos.y;
				
				if(x1 <= minX)
					return;
				
				if(y1 <= minY)
					return;
				
				Vector2i size = parent.getSize();
				float maxY = pos.y + size.y;
				float maxX = pos.x + size.x;
				
				if(x0 >= maxX)
					return;
				
				if(y0 >= maxY)
					return;
				
				// Clip max pos and uv
				if(x1 > maxX) {
					// f is the fraction kept: x0 10, x1 20, maxX 15 gives f 0.5, and u1 moves
					// halfway toward u0.
					f = (maxX - x0) / (x1 - x0); 
					u1 = u0 + (u1 - u0) * f;
					x1 = maxX;
				}
				
				// Clip max pos and uv
				if(y1 > maxY) {
					f = (maxY - y0) / (y1 - y0); 
					// v1 belongs to the top edge and v0 to the bottom, so a bottom cut moves v0
					// toward v1.
					v0 = v1 - (v1 - v0) * f;
					y1 = maxY;
				}
				
				// Clip min pos and uv
				if(x0 < minX) {
					f = (x1 - minX) / (x1 - x0);
					u0 = u1 - (u1 - u0) * f;
					x0 = minX;
				}
				
				// Clip min pos and uv
				if(y0 < minY) {
					f = (y1 - minY) / (y1 - y0);
					v1 = v0 + (v1 - v0) * f;
					y0 = minY;
				}
			}
		}
		
		// Get packed color from supplied color
		int rgba = color.toRGBA();
		
		// Write vertex data (pos, tex coord, color)
		// UL
		m_VertexArray[m_PosVB++] = x0;
		m_VertexArray[m_PosVB++] = y0;
		m_VertexArray[m_PosVB++] = 0.0f;
		m_TexCoordArray[m_PosTCB++] = u0;
		m_TexCoordArray[m_PosTCB++] = v1;
		m_ColorArray[m_PosCB++] = rgba;
		// LL
		m_VertexArray[m_PosVB++] = x0;
		m_VertexArray[m_PosVB++] = y1;
		m_VertexArray[m_PosVB++] = 0.0f;
		m_TexCoordArray[m_PosTCB++] = u0;
		m_TexCoordArray[m_PosTCB++] = v0;
		m_ColorArray[m_PosCB++] = rgba;
		// LR
		m_VertexArray[m_PosVB++] = x1;
		m_VertexArray[m_PosVB++] = y1;
		m_VertexArray[m_PosVB++] = 0.0f;
		m_TexCoordArray[m_PosTCB++] = u1;
		m_TexCoordArray[m_PosTCB++] = v0;
		m_ColorArray[m_PosCB++] = rgba;
		// UR
		m_VertexArray[m_PosVB++] = x1;
		m_VertexArray[m_PosVB++] = y0;
		m_VertexArray[m_PosVB++] = 0.0f;
		m_TexCoordArray[m_PosTCB++] = u1;
		m_TexCoordArray[m_PosTCB++] = v1;
		m_ColorArray[m_PosCB++] = rgba;
	
		m_NumQuads++;
	}

	/**
	 * Set the font.
	 * 
	 * @param font
	 */
	public void setFont(Font font) {
		m_Font = font;
		m_bDirtyText = true;
	}
	
	/**
	 * Return the font.
	 * @return
	 */
	public Font getFont() {
		return m_Font;
	}
	
	/**
	 * Enable/disable a background shadow.
	 * @param bValue
	 */
	public void enableShadow(boolean bValue) {
		m_bShadow = bValue;
		m_bDirtyText = true;
	}
	
	/**
	 * Set the shadow render color.
	 * @param r
	 * @param g
	 * @param b
	 * @param a
	 */
	public void setShadowColor(int r, int g, int b, int a) {
		m_ShadowColor.set(r, g, b, a);
		m_bDirtyText = true;
	}
	
	/**
	 * Set the shadow offset.
	 * @param x
	 * @param y
	 */
	public void setShadowOffset(int x, int y) {
		m_vShadowOffset.x = x;
		m_vShadowOffset.y = y;
		m_bDirtyText = true;
	}
	
	/**
	 * Set mesh color.
	 * @see com.syvolor.odin.ui.Window#setColor(int, int, int, int)
	 */
	@Override
	public void setColor(int r, int g, int b, int a) {
		super.setColor(r, g, b, a);
		m_bDirtyText = true;
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#getSize()
	 */
	@Override
	public Vector2i getSize() {
		// Cleans first, so the size reflects the current text; this can rebuild all glyphs.
		clean();
		return m_vSize;
	}
	
	/**
	 * Set the text data.
	 * @param text
	 */
	public void setText(String text) {
		// Equal text keeps the built glyphs; null replaces any current text.
		if(m_Text == null || !m_Text.equals(text)) {
			m_Text = text;
			m_bDirtyText = true;
		}
	}
	
	/**
	 * Return the text data.
	 * @return
	 */
	public String getText() {
		return m_Text;
	}
	
	/**
	 * Set the justify flags.  JUSTIFY_LEFT, JUSTIFY_RIGHT, or JUSTIFY_CENTER.
	 * @param flags
	 */
	public void setJustify(int flags) {
		m_Justify = flags;
		m_bDirtyText = true;
	}
	
	/**
	 * Return the justify flags.
	 * @return
	 */
	public int getJustify() {
		return m_Justify;
	}
	
	/**
	 * Set the maximum number of pixels per line.
	 * @param uiSize
	 */
	public void setLineBreak(int uiSize) {
		m_LineBreak = uiSize;
		m_bDirtyText = true;
	}
	
	/**
	 * Return the number of pixels per line.
	 * @return
	 */
	public int getLineBreak() {
		return m_LineBreak;
	}
	
	/**
	 * Set vertical spacing between lines.
	 * @param spacing
	 */
	public void setVerticalSpacing(int spacing) {
		// Marks the text dirty so the new spacing applies at the next rebuild.
		m_VertSpacing = spacing;
		m_bDirtyText = true;
	}
	
	/**
	 * Return number of pixels between lines.
	 * @return
	 */
	public int getVerticalSpacing() {
		return m_VertSpacing;
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#onMoved()
	 */
	@Override
	public void onMoved() {
		super.onMoved();
		
		// Glyph positions are absolute, taken from getPos(), so a move rebuilds them.
		m_bDirtyText = true;
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#onRender(SceneJob)
	 */
	@Override
	public void onRender(SceneJob job) {
		if(m_bVisible) {
			// Non-null text requires a font, since build measures with it.
			clean();
			// Empty text, or only spaces and newlines, gives zero quads and nothing is submitted.
			if(m_NumQuads > 0)
				job.getSpriteBatchUI().addSprites(m_Font.getTexture(),
												  m_NumQuads,
												  m_VertexArray,
												  m_ColorArray,
												  m_TexCoordArray);
			super.onRender(job);
		}
	}

}
