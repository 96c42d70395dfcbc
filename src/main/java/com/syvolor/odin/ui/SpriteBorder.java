package com.syvolor.odin.ui;

import com.syvolor.odin.graphics.Sprite;

/**
 * Border window that consists of 9 sprites.
 * 
 *      0 1 2
 *      3 4 5
 *      6 7 8
 * 
 * When resized, the border will auto-scale to fit.
 * The child window '4' can be used as a container for your components.
 * @see SpriteWindow
 * @see Sprite
 *
 */
public class SpriteBorder extends Window {
	
	private SpriteWindow m_wTopLeft;
	private SpriteWindow m_wTopRight;
	private SpriteWindow m_wBottomLeft;
	private SpriteWindow m_wBottomRight;
	private SpriteWindow m_wTop;
	private SpriteWindow m_wLeft;
	private SpriteWindow m_wRight;
	private SpriteWindow m_wBottom;
	private SpriteWindow m_wCenter;
	
	/**
	 * sprites needs at least nine entries in the 0-8 order above. Each child starts at its
	 * sprite's size, and layout reads those sizes as the border thicknesses.
	 */
	public SpriteBorder(String name, Sprite[] sprites, int flags) {
		super(name, flags);
		
		// Create the child sprite windows
		
		m_wTopLeft = new SpriteWindow(null, 0);
		m_wTopLeft.initFromSprite(sprites[0]);
		addChild(m_wTopLeft);
		
		m_wTop = new SpriteWindow(null, 0);
		m_wTop.initFromSprite(sprites[1]);
		addChild(m_wTop);
		
		m_wTopRight = new SpriteWindow(null, 0);
		m_wTopRight.initFromSprite(sprites[2]);
		addChild(m_wTopRight);
		
		m_wLeft = new SpriteWindow(null, 0);
		m_wLeft.initFromSprite(sprites[3]);
		addChild(m_wLeft);
		
		m_wCenter = new SpriteWindow("center", 0);
		m_wCenter.initFromSprite(sprites[4]);
		addChild(m_wCenter);
		
		m_wRight = new SpriteWindow(null, 0);
		m_wRight.initFromSprite(sprites[5]);
		addChild(m_wRight);
		
		m_wBottomLeft = new SpriteWindow(null, 0);
		m_wBottomLeft.initFromSprite(sprites[6]);
		addChild(m_wBottomLeft);
		
		m_wBottom = new SpriteWindow(null, 0);
		m_wBottom.initFromSprite(sprites[7]);
		addChild(m_wBottom);
		
		m_wBottomRight = new SpriteWindow(null, 0);
		m_wBottomRight.initFromSprite(sprites[8]);
		addChild(m_wBottomRight);
	}
	
	private void layout(int width, int height) {
		// Horizontal border thickness comes from the left and right edges, vertical from top and
		// bottom; the corner sizes are not measured.
		int uiMinSizeX = m_wLeft.getSize().x + m_wRight.getSize().x;
		int uiMinSizeY = m_wTop.getSize().y + m_wBottom.getSize().y;
		// The center never shrinks below 1 pixel, so the total can exceed the request: width 10
		// with 8+8 borders gives a center of 1 and a total of 17.
		int uiSizeX = Math.max(1, width - uiMinSizeX);
		int uiSizeY = Math.max(1, height - uiMinSizeY);
		int uiTotalX = uiMinSizeX + uiSizeX;
		int uiTotalY = uiMinSizeY + uiSizeY;
		
		// Calls the base setSize because this class's override routes back into layout.
		super.setSize(uiTotalX, uiTotalY);
		
		// Set the border segment sizes
		
		m_wTop.setSize(uiSizeX, m_wTop.getSize().y);
		m_wBottom.setSize(uiSizeX, m_wBottom.getSize().y);
		m_wLeft.setSize(m_wLeft.getSize().x, uiSizeY);
		// Edge pieces stretch only along their run; their thickness keeps the sprite size.
		m_wCenter.setSize(uiSizeX, uiSizeY);
		m_wRight.setSize(m_wRight.getSize().x, uiSizeY);
		
		// Set the border locations
		
		m_wTopLeft.setOffset(0, 0);
		m_wTop.setOffset(m_wTopLeft.getSize().x, 0);
		m_wTopRight.setOffset(uiTotalX - m_wTopRight.getSize().x, 0);
		
		m_wLeft.setOffset(0, m_wTopLeft.getSize().y);
		m_wCenter.setOffset(m_wLeft.getSize().x, m_wTop.getSize().y);
		m_wRight.setOffset(uiTotalX - m_wRight.getSize().x, m_wTopRight.getSize().y);
		
		m_wBottomLeft.setOffset(0, uiTotalY - m_wBottomLeft.getSize().y);
		m_wBottom.setOffset(m_wBottomLeft.getSize().x, uiTotalY - m_wBottom.getSize().y);
		m_wBottomRight.setOffset(uiTotalX - m_wBottomRight.getSize().x, uiTotalY - m_wBottomRight.getSize().y);
		
		// Layout the newly positioned/sized windows
		layout();
	}
	
	/**
	 * 
	 * @see com.syvolor.odin.ui.Window#setSize(int, int)
	 */
	@Override
	public void setSize(int uiSizeX, int uiSizeY) {
		layout(uiSizeX, uiSizeY);
	}
	
	/**
	 * Returns the center sprite window.
	 * You can attach child windows to this one rather than the 
	 * SpriteBorder.
	 * 
	 * @return
	 */
	public Window getContentWindow() {
		return m_wCenter;
	}
	
	/**
	 * Packs the border around the children of the center window.
	 */
	public void pack() {
		
		// Size the center window around its children
		m_wCenter.sizeToChildren();
		
		// Calculate total borders
		int uiBordersX = m_wLeft.getSize().x + m_wRight.getSize().x;
		int uiBordersY = m_wTop.getSize().y + m_wBottom.getSize().y;
		
		// The center is sized to its children first because its size is the inner size passed to
		// layout here.
		layout(m_wCenter.getSize().x + uiBordersX,
			   m_wCenter.getSize().y + uiBordersY);
	}

}
