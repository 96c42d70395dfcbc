package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;

/**
 * Row of shell icons, each overlapping the previous by half its width, that shows the current ammo
 * count.
 */
public class QuickShotAmmo extends Window
{
	private int m_Ammo;
	private SpriteWindow[] m_Shells;
	
	public QuickShotAmmo( Sprite ammoImage, int maxShells, float scale )
	{
		super("QuickShotAmmo",0);
		{
			final int sizeX = (int)((float)ammoImage.getWidth() * scale);
			final int sizeY = (int)((float)ammoImage.getHeight() * scale);
			// Half a shell width per step: 5 shells 20 pixels wide give a width of 4 * 10 + 20 =
			// 60.
			final int offsetX = sizeX >> 1;
			setSize( ((maxShells-1) * offsetX) + sizeX, sizeY );
		
			m_Shells = new SpriteWindow[maxShells];

			// add all shells from right to left and assign them into an array for later easy access
			int posX = getSize().x - sizeX;
			for( int i=0; i<maxShells; i++)
			{
				SpriteWindow shell = new SpriteWindow(null,0);
				shell.initFromSprite(ammoImage);
				shell.scale(scale);
				shell.setOffset(posX, 0);
				// Hidden here because the setAmmo(0) below returns early while m_Ammo still holds
				// its default of 0.
				shell.setVisible(false);
				
				posX -= offsetX;
				
				addChild(shell);
				m_Shells[i] = shell;
			}

			// by default no ammo is avaliable
			setAmmo(0);
		}
	}

	public void setAmmo( int numAmmo )
	{
		// Visibility is only touched when the count changes.
		if( numAmmo != m_Ammo )
		{
			for(int i=0; i< m_Shells.length; i++)
			{
				// Shells below numAmmo are shown. Zero or less hides all of them, and maxShells or
				// more shows all.
				if( numAmmo > i )
				{
					// shell avaliable make it visible
					m_Shells[i].setVisible(true);
				}
				else
				{
					// not avaliable make it invisible
					m_Shells[i].setVisible(false);
				}
			}
			m_Ammo = numAmmo;
		}
	}

}
