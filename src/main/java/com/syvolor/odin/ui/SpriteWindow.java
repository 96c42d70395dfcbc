package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Vector2i;

/**
 * Window that renders a sprite.
 * 
 * @see Sprite
 * 
 *
 */
public class SpriteWindow extends Window {

	protected Texture2D m_Texture;
	protected float m_fS0, m_fT0;
	protected float m_fS1, m_fT1;
	
	/**
	 * Four vertices of x, y, z; z sits at indices 2, 5, 8 and 11 and cleanQuad never writes it.
	 */
	protected float[] m_VertexArray;
	protected float m_fRotCos;
	protected float m_fRotSin;
	protected boolean m_bRotate;
	
	/**
	 * One packed RGBA value per vertex.
	 */
	protected int[] m_ColorArray;
	/**
	 * One s, t pair per vertex, in the same vertex order.
	 */
	protected float[] m_TexCoordArray;
	
	/**
	 * Setters only raise these flags; cleanQuad rebuilds the arrays at render time. They start
	 * true so the first render fills everything.
	 */
	protected boolean m_bDirtyVertices;
	protected boolean m_bDirtyTexCoord;
	protected boolean m_bDirtyColor;

	/**
	 * 
	 * @param name
	 * @param flags
	 */
	public SpriteWindow(String name, int flags) {
		super(name, flags);
		
		m_Texture = null;
		m_VertexArray = new float[12];
		m_ColorArray = new int[4];
		m_TexCoordArray = new float[8];
		
		// Set Z to zero.
		m_VertexArray[2] = 0.0f;
		m_VertexArray[5] = 0.0f;
		m_VertexArray[8] = 0.0f;
		m_VertexArray[11] = 0.0f;
		
		// Initialize dirty variables;
		m_bRotate = false;
		m_bDirtyVertices = true;
		m_bDirtyTexCoord = true;
		m_bDirtyColor = true;
		
		// Set color and texture to defaults
		setColor(0xff, 0xff, 0xff, 0xff);
		setTexCoords(0.0f, 0.0f, 1.0f, 1.0f);
	}
	
	/**
	 * Rebuild dirty buffers.
	 */
	private void cleanQuad() {
		if(m_bDirtyVertices) {
			Vector2i pos = getPos();
			float x0 = pos.x;
			float y0 = pos.y;
			float w = m_vSize.x;
			float h = m_vSize.y;
			
			if(m_bRotate) {
				// Rotation is about the quad center: each corner is taken relative to the center,
				// put through the 2D rotation matrix and moved back. At 90 degrees (cos 0, sin 1)
				// the corner (-w/2, -h/2) maps to (h/2, -w/2).
				float cx = x0 + w/2;
				float cy = y0 + h/2;
				
				float x0r = x0 - cx;
				float y0r = y0 - cy;
				float x1r = x0 + w - cx;
				float y1r = y0 + h - cy;
				
				m_VertexArray[0] = cx + (x0r * m_fRotCos - y0r * m_fRotSin);
				m_VertexArray[1] = cy + (x0r * m_fRotSin + y0r * m_fRotCos);
				m_VertexArray[3] = cx + (x0r * m_fRotCos - y1r * m_fRotSin);
				m_VertexArray[4] = cy + (x0r * m_fRotSin + y1r * m_fRotCos);
				m_VertexArray[6] = cx + (x1r * m_fRotCos - y1r * m_fRotSin);
				m_VertexArray[7] = cy + (x1r * m_fRotSin + y1r * m_fRotCos);
				m_VertexArray[9]  = cx + (x1r * m_fRotCos - y0r * m_fRotSin);
				m_VertexArray[10] = cy + (x1r * m_fRotSin + y0r * m_fRotCos);
			} else {
				// Corner order is (x0,y0), (x0,y0+h), (x0+w,y0+h), (x0+w,y0), the same order as
				// the texture coordinates below.
				m_VertexArray[0] = x0;
				m_VertexArray[1] = y0;
				m_VertexArray[3] = x0;
				m_VertexArray[4] = y0 + h;
				m_VertexArray[6] = x0 + w;
				m_VertexArray[7] = y0 + h;
				m_VertexArray[9] = x0 + w;
				m_VertexArray[10] = y0;
			}
				
			m_bDirtyVertices = false;
		}
		
		if(m_bDirtyTexCoord) {
			// The corners at y0 take t1 and those at y0+h take t0, so t runs opposite to y.
			m_TexCoordArray[0] = m_fS0;
			m_TexCoordArray[1] = m_fT1; 
			m_TexCoordArray[2] = m_fS0;
			m_TexCoordArray[3] = m_fT0; 
			m_TexCoordArray[4] = m_fS1;
			m_TexCoordArray[5] = m_fT0; 
			m_TexCoordArray[6] = m_fS1;
			m_TexCoordArray[7] = m_fT1; 
			m_bDirtyTexCoord = false;
		}
		
		if(m_bDirtyColor) {
			int color = m_Color.toRGBA();
			m_ColorArray[0] = color;
			m_ColorArray[1] = color;
			m_ColorArray[2] = color;
			m_ColorArray[3] = color;
			m_bDirtyColor = false;
		}
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#setSize(int, int)
	 */
	@Override
	public void setSize(int uiWidth, int uiHeight) {
		super.setSize(uiWidth, uiHeight);
		
		// We need to reclean the quad since we've changed dimensions.
		m_bDirtyVertices = true;
	}

	/**
	 * Initialize from a Sprite.
	 * Set texture, coords and size from sprite
	 * @param sprite
	 */
	public void initFromSprite(Sprite sprite) {
		m_Texture = sprite.getTexture();
		float[] coords = sprite.getTexCoords();
		// Expects getTexCoords to return at least four values ordered s0, t0, s1, t1.
		setTexCoords(coords[0], coords[1], coords[2], coords[3]);
		setSize(sprite.getWidth(), sprite.getHeight());
	}
	
	/**
	 * Set the texture.
	 * @param texture
	 */
	public void setTexture(Texture2D texture) {
		m_Texture = texture;
	}

	/**
	 * Set mesh color.
	 * @see com.syvolor.odin.ui.Window#setColor(int, int, int, int)
	 */
	@Override
	public void setColor(int r, int g, int b, int a) {
		super.setColor(r, g, b, a);
		m_bDirtyColor = true;
	}
	
	/**
	 * Set the coordinates of the texture to be used.
	 * @param s0
	 * @param t0
	 * @param s1
	 * @param t1
	 */
	public void setTexCoords(float s0, float t0, float s1, float t1) {
		m_fS0 = s0;
		m_fS1 = s1;
		m_fT0 = t0;
		m_fT1 = t1;
		m_bDirtyTexCoord = true;
	}
	
	public float getS0() { return m_fS0; }
	public float getT0() { return m_fT0; }
	public float getS1() { return m_fS1; }
	public float getT1() { return m_fT1; }
	
	/**
	 * Rotate the texture around its center.
	 * @param fRot angle in degrees
	 */
	public void rotateLocal(float fRot) {
		// m_bRotate is never cleared; rotateLocal(0) brings back the unrotated corners.
		fRot = FastMath.toRadians(fRot);
		m_fRotCos = FastMath.cosf(fRot);
		m_fRotSin = FastMath.sinf(fRot);
		m_bRotate = true;
		m_bDirtyVertices = true;
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#onMoved()
	 */
	@Override
	public void onMoved() {
		super.onMoved();
		
		// The quad is built from getPos(), so a move must rebuild the vertices.
		m_bDirtyVertices = true;
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#onRender(SceneJob)
	 */
	@Override
	public void onRender(SceneJob job) {
		if(m_bVisible) {
			// Invisible windows skip both the rebuild and their children's rendering.
			cleanQuad();
			job.getSpriteBatchUI().addSprite(m_Texture,
											 m_VertexArray,
											 m_ColorArray,
											 m_TexCoordArray);
			super.onRender(job);
		}
	}

}
