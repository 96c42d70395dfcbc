/*
 * Fades in a black full-screen overlay with the victory sprite over the still-rendered world, then
 * after ten seconds' worth of updates pushes EnterHighScoreMode; escape jumps straight to that
 * point. World rendering stops once the overlay is fully opaque. Finishing the mode removes the
 * overlay and stops all audio.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;

import java.io.FileNotFoundException;

public final class VictoryMode extends BaseMode
{
	private static final int DURATION_TICKS = TankRecon.Seconds2Ticks(10.0f);
	
	private int m_Alpha;
	private int m_Duration;
	private SpriteWindow m_wOverlay;
	
	public VictoryMode(TankRecon game)
	{
		super(game, "VictoryMode");						
	}
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();
		
		UI ui = m_Game.getUI();
		
		// create screen
		m_wOverlay = new SpriteWindow("VictoryScreen", 0);
		m_wOverlay.setColor(0, 0, 0, 255);
		m_wOverlay.setSize(ui.getSize().x, ui.getSize().y);
				
		SpriteWindow wVictory = new SpriteWindow(null, 0);		
		wVictory.initFromSprite(m_Game.getSprite("victory"));
		wVictory.scaleUniformTo(m_wOverlay);
		wVictory.centerTo(m_wOverlay);
		m_wOverlay.addChild(wVictory);
		
		ui.addChild(m_wOverlay);		
		
		m_Alpha = 0;
		m_Duration = 0;
	}
	
	@Override
	protected void onFinish()
	{
		super.onFinish();
		
		m_Game.getUI().removeChild(m_wOverlay);
		m_Game.getApp().getAudioDevice().stopAll();
	}
	
	@Override
	protected boolean onUpdate() throws InterruptedException
	{		
		// Post-increment compares the old count, so the push happens on the update after
		// DURATION_TICKS updates; onEscape sets the count to DURATION_TICKS so the very next
		// update pushes.
		if( m_Duration++ >= DURATION_TICKS )
		{
			m_Game.pushMode(new EnterHighScoreMode(m_Game));
			return true;
		}

		if( m_Alpha <= 255 )
		{
			// Alpha rises by 3 per update and is clamped at 255, so the fade takes 85 updates (255
			// / 3).
			m_Alpha += 3;
			if( m_Alpha > 255 )
			{
				m_Alpha = 255;
			}
			m_wOverlay.setColorAlpha(m_Alpha);
		}
		
		GraphicsDevice g = m_Game.getApp().getGraphicsDevice();	
		TanksSceneJob j = (TanksSceneJob)m_Game.allocSceneJob(1000);
		
		if( j != null )
		{						
			j.enableSwapBuffers(true);
			j.enableSkybox(true);
			j.enableWorldMeshes(true);
			j.enableWorldAlphaMeshes(m_Game.getOptions().isAlphaMeshesEnabled());
			j.enableEntities(true);
			j.enableEntityLighting(true);
			j.enableEffects(true);
			
			j.pushCamera(m_Game.getActiveCamera());
			
			// Once the overlay is opaque the world would be hidden anyway, so only the UI is
			// rendered.
			if( m_Alpha < 255 )
			{
				m_Game.getWorld().onRender(j);
			}
			
			m_Game.getUI().onRender(j);
			
			g.pushJob(j);
		}
		
		return true;
	}	
	
	@Override
	protected boolean onEscape()
	{
		m_Duration = DURATION_TICKS;
		return true;
	}
}
