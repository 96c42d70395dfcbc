/*
 * Plays a level's mission text one line at a time in a briefing window, beside a square frame that
 * shows the current line's objective entity. start resets to line -1 and calls nextLine. After
 * that, each render ticks the briefing and moves to the next line when the briefing finishes, and
 * a pointer release skips ahead. The shown entity is despawned when it is replaced and on dispose.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Entity;

/**
 * Shows the level's mission text line by line next to the objective entity.
 */
public class ObjectivesWindow extends Window
{
	public ObjectivesWindow(
		TankRecon game,
		Texture2D avatar,
		int width,
		int height)
	{
		super("ObjectivesWindow",0);
		
		m_Game = game;
		
		setSize(width,height);
		
		UI ui = m_Game.getUI();
		Vector2i size = getSize();

		int padding = (int)ui.hDipToPixels(4.0f);
		int border = (int)ui.vDipToPixels(0.5f);

		m_Font = ui.createFont("arialbd18");

		m_TextLeftMargin = (int)ui.vDipToPixels(4.0f);
		m_TextRightMargin = (int)ui.vDipToPixels(4.0f);
		
		m_wBriefing = new BriefingWindow("Briefing");
		m_wBriefing.setFont(m_Font);
		m_wBriefing.setJustify(TextWindow.JUSTIFY_LEFT);
		m_wBriefing.setOffset(m_TextLeftMargin,0);
		m_wBriefing.setCharsPerTick(2.5f);
		m_wBriefing.setVerticalSpacing(m_Font.getHeight()>>1);
		addChild(m_wBriefing);
		
		m_wObjective = ui.createSpriteWindow(
			"Frame","objective_frame",
			0);
		// The frame is a square as tall as the window, with its x set padding pixels short of the
		// right edge; the entity view inside it is inset by the border on each side.
		m_wObjective.setSize(size.y,size.y);
		m_wObjective.centerTo(
			getSize().x-m_wObjective.getSize().x-padding,
			this);
		addChild(m_wObjective);
		
		m_wEntity = new EntityWindow(
			m_Game,
			avatar,
			"Objective Entity");
		
		m_wEntity.setSize(
			m_wObjective.getSize().x-(border<<1),
			m_wObjective.getSize().y-(border<<1));
		m_wEntity.centerTo(m_wObjective);
		m_wObjective.addChild(m_wEntity);
	}

	/**
	 * Advances to the next mission line, swapping the shown entity if needed.
	 */
	private void nextLine()
	{
		m_MissionLine++;
		
		if (m_MissionLine < m_Level.getNumMissionText())
		{
			Entity entity = m_Level.getObjectiveEntity(m_MissionLine);
			
			// When the next line's objective has the same RTTI and type as the one shown, the new
			// entity is despawned and the view keeps its current entity.
			if (m_Entity != null &&
				entity != null &&
				entity.getRTTI() == m_Entity.getRTTI() &&
				entity.getType() == m_Entity.getType())
			{
				m_Game.getWorld().despawnEntity(entity);
			}
			else
			{
				m_Game.getWorld().despawnEntity(m_Entity);
				m_Entity = entity;

				if (m_Entity != null)
				{
					m_wEntity.setEntity(m_Entity);
				}
			}
			
			String text = m_Level.getMissionText(m_MissionLine);
			// The end delay is twice the text length, with a floor of 70 characters: 40 characters
			// give 140 ticks and 100 characters give 200.
			int numChars = Math.max(70,text.length());
			
			m_wBriefing.setTicksDelayEnd(numChars<<1);
			m_wBriefing.setText(text);
	
			if (m_Entity == null)
			{
				m_wObjective.hide();
				m_wBriefing.setLineBreak(getSize().x-m_TextLeftMargin-m_TextRightMargin);
			}
			else
			{
				m_wObjective.show();	
				// With an entity, the text wraps before the frame's left edge; without one, it may
				// use the full width minus both margins.
				m_wBriefing.setLineBreak(m_wObjective.getOffset().x-m_TextLeftMargin-m_TextRightMargin);
			}
		
			// Line the text up vertically with the objective frame
			m_wBriefing.setOffset(m_TextLeftMargin, m_wObjective.getOffset().y);
			m_wBriefing.reset();
		}
	}
	
	public void start(
		Level level)
	{
		m_Level = level;
		m_MissionLine = -1;
		m_Entity = null;
		
		nextLine();
	}
	
	public boolean isDone()
	{
		// nextLine keeps raising the line index once it is past the last line, so this test uses
		// >= rather than ==.
		return (m_wBriefing.isDone() && m_MissionLine >= m_Level.getNumMissionText());
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		m_Game.getWorld().despawnEntity(m_Entity);
		m_Entity = null;
	}

	/**
	 * Shows the whole current line, or moves on if it is already shown.
	 */
	public void skipForward()
	{
		if ( m_wBriefing.isFullyShown())
		{
			nextLine();
		}
		else if (!m_wBriefing.isDone())
		{         
			m_wBriefing.forceShow();
		}
	}

	@Override
	public boolean onPointerEvent(
		PointerEvent e)
	{
		switch(e.action)
		{
		// Only release (ACTION_UP) is consumed. Other actions fall through unhandled.
		case PointerEvent.ACTION_UP:
			skipForward();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onRender(
		SceneJob job)
	{
		if (!m_bVisible)
		{
			return;
		}
		
		// The briefing advances one tick per rendered frame and does not advance while this window
		// is hidden.
		m_wBriefing.onUpdate();
		
		if (m_wBriefing.isDone())
		{
			nextLine();
		}
		
		super.onRender(job);
	}

	private TankRecon m_Game;
	private BriefingWindow m_wBriefing;
	private SpriteWindow m_wObjective;
	private EntityWindow m_wEntity;
	private Font m_Font;
	private Level m_Level;
	private Entity m_Entity;
	private int m_MissionLine;
	
	// Horizontal margins around the briefing text
    private int m_TextLeftMargin;
    private int m_TextRightMargin;
}
