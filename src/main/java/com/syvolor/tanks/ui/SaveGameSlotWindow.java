/*
 * Shows one save slot on a black box. If the game returns a header for the slot, it shows a
 * thumbnail with mission, level and date labels, a delete button and, for the resume slot, an
 * "Autosave" caption; otherwise it shows an "EMPTY" label. refresh() rebuilds this content and
 * sets the empty flag; it runs at construction and again after a delete is confirmed in a modal
 * dialog. The thumbnail is a 256x256 RGBA texture made from the header's image bytes, or the
 * matching mission sprite when a config flag marks pixel reading as broken. A gamepad X press
 * triggers the same delete button while no modal window is open.
 */
package com.syvolor.tanks.ui;

import android.opengl.GLES20;

import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.SaveGameHeader;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TextureBuffer2D;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;

public class SaveGameSlotWindow extends SpriteWindow
{
	private TankRecon		m_Game;
	private int					m_SlotNumber;
	private Window			m_wLabel;
	/**
	 * Set only by refresh(); true when no header exists for the slot.
	 */
	private boolean				m_bEmpty;
	/**
	 * One texture object serves every refresh; each refresh only replaces its buffer and settings,
	 * and unload() frees it.
	 */
	private TextureBuffer2D		m_Texture;
	private SpriteButton		m_wDeleteButton;

	public SaveGameSlotWindow(TankRecon game, int slotNumber, int width, int height, String name, int flags)
	{
		super(name, flags);
		m_Game = game;
		m_SlotNumber = slotNumber;
		m_Texture = new TextureBuffer2D();
		
		setSize(width, height);
		setColor(0,0,0,255);
		refresh();
	}
	
	public boolean isEmpty()
	{
		return m_bEmpty;
	}
	
	public int getSlotNumber()
	{
		return m_SlotNumber;
	}
	
	public void refresh()
	{
		// remove current thumbnail label
		if (m_wLabel != null)
			m_wLabel.detatch();
		// Detaching the previous content first keeps labels from piling up when refresh() runs
		// again after a delete.
		m_wLabel = null;

		// get the save game gui
		TanksUI tanksUI = (TanksUI) m_Game.getUI();

		// get the save header for the selected saveslot
		SaveGameHeader header = m_Game.getSavedGameSlotHeader(m_SlotNumber);
		if (header != null)
		{
			Font fontHeadingA = tanksUI.createFont("ethnocentric24");
			Font fontHeadingC = tanksUI.createFont("ethnocentric18");
			Font fontLevel = tanksUI.createFont("ethnocentric14");
			Font font = tanksUI.createFont("ethnocentric14");

			Vector2i size = getSize();
			
			// create the new 256x256 RGBA thumbnail
			m_Texture.setInternalFormat(GLES20.GL_RGBA);
			m_Texture.setPixelType(GLES20.GL_UNSIGNED_BYTE);
			// With RGBA and unsigned bytes this size implies 256*256*4 = 262,144 bytes in the
			// header's image buffer.
			m_Texture.setWidth(256);
			m_Texture.setHeight(256);
			
			m_Texture.setBuffer(header.imageBuffer);
			m_Texture.setMinFilter(GLES20.GL_LINEAR);
			m_Texture.setMagFilter(GLES20.GL_LINEAR);
			m_Texture.setWrapS(GLES20.GL_CLAMP_TO_EDGE);
			m_Texture.setWrapT(GLES20.GL_CLAMP_TO_EDGE);

			SpriteWindow thumbnail = new SpriteWindow(null, Window.ALIGN_CENTER);

			// if reading pixels is broken use the mission sprite as a placeholder
			if( m_Game.getConfig().getBoolean("tanks.glreadpixels_broken") )
			{
				// try to find the mission sprite
				MissionManager  manager = m_Game.getMissionManager();
				Sprite sprite = null;
				// Linear search for the mission whose short name equals the saved mission name;
				// null entries are skipped and the first match wins.
				int missions = manager.getNumMissions();
				for( int i=0; i<missions; i++)
				{
					Mission mission = manager.getMissionByIndex(i);
					if( mission != null )
					{
						if( !mission.getShortName().equals(header.missionName) )
							continue;
						sprite = m_Game.getSprite( mission.getSpriteID() );
						break;
					}
				}
				
				if( sprite != null )
				{
					thumbnail.setTexture( sprite.getTexture() );
					thumbnail.setTexCoords( sprite.getS0(), sprite.getT0(), sprite.getS1(), sprite.getT1() );
				}
				else
				{
					// No matching mission: the thumbnail becomes a plain grey box.
					thumbnail.setColor(128, 128, 128, 255);
				}

			}
			else
			{
				thumbnail.setTexture(m_Texture);
			}

			// The thumbnail covers the whole slot.
			thumbnail.setSize(size.x, size.y);
			addChild(thumbnail);

			// add labels
			int shadowPixels = (int) tanksUI.hDipToPixels(0.25f);
			
			// set mission name header text
			String missionName = header.missionName;
			// The separator is appended only when the header has a level name.
			if( header.levelName != null )
				missionName += ": ";
			
			Window wMissionName = new TextWindow(null, Window.ALIGN_VCENTER);
			((TextWindow) wMissionName).setFont(fontHeadingC);
			((TextWindow) wMissionName).setText(missionName);
			((TextWindow) wMissionName).setColor(141, 151, 117, 255);
			((TextWindow) wMissionName).enableShadow(true);
			((TextWindow) wMissionName).setShadowOffset(shadowPixels, shadowPixels);

			// add level name label
			Window wLevelName = new TextWindow(null, Window.ALIGN_VCENTER);
			((TextWindow) wLevelName).setFont(fontLevel);
			((TextWindow) wLevelName).setText(header.levelName);
			((TextWindow) wLevelName).enableShadow(true);
			((TextWindow) wLevelName).setShadowOffset(shadowPixels, shadowPixels);
			
			// add date label
			Window wDate = new TextWindow(null, Window.ALIGN_VCENTER);
			((TextWindow) wDate).setFont(font);
			((TextWindow) wDate).setText(header.dateString);
			((TextWindow) wDate).enableShadow(true);
			((TextWindow) wDate).setShadowOffset(shadowPixels, shadowPixels);
			
			// create offsets
			int xOffset = (int) tanksUI.hDipToPixels(2.0f);
			
			// add name and date text windows
			VerticalManager wTextManager = new VerticalManager();
			// The inner manager stacks a spacer of xOffset width, the mission name and the level
			// name, and is laid out before it goes into the outer manager, which puts the date
			// below it with 5 dip spacing.
			VerticalManager wNameManager = new VerticalManager();
			
			wNameManager.addChild( new SpacerWindow(xOffset,0) );
			wNameManager.addChild(wMissionName);
			wNameManager.addChild(wLevelName);
			wNameManager.layout();
			
			wTextManager.setVerticalSpacing((int) tanksUI.vDipToPixels(5.0f));
			wTextManager.addChild( wNameManager );
			wTextManager.addChild(wDate);
			wTextManager.layout();
			
			wTextManager.centerTo(this);
			thumbnail.addChild(wTextManager);
			
			// add the delete button
			m_wDeleteButton = tanksUI.createSpriteButton(null, m_Game.getApp().getGamePad().isConnected() ? "save_screen_delete_moga" : "save_screen_delete", null, null, 0);
			m_wDeleteButton.setClickSound(tanksUI.getSound(TanksUI.SOUND_BUTTON_CLICK));
			m_wDeleteButton.setOnClickListener(new Window.OnClickListener()
			{
				@Override
				public void onClick(Window sender, InputEvent event)
				{
					// show confirm dialog
					final UI ui = SaveGameSlotWindow.this.m_Game.getUI();
					ui.setModalWindow(new ConfirmDialog(SaveGameSlotWindow.this.m_Game, "Delete save\ngame?",
							"confirm_yes", "confirm_no", Window.ALIGN_CENTER)
					{
						@Override
						protected void onYes()
						{
							// After clearing, refresh() reads the slot header again and rebuilds
							// the slot content.
							m_Game.clearSaveGame(SaveGameSlotWindow.this.m_SlotNumber);
							
							// refresh the current save game slot 
							SaveGameSlotWindow.this.refresh();
							
							// remove dialog
							ui.setModalWindow(null);
						}

						@Override
						protected void onNo()
						{
							// remove dialog
							ui.setModalWindow(null);
						}

						@Override
						public boolean onEscape()
						{
							// Escape behaves like No and reports the key as handled.
							onNo();
							return true;
						}
					});
				}
			});
			
			// The button overlaps the thumbnail's top right corner: for a 100x50 button on a
			// 300-wide thumbnail the offset is (220, -10).
			m_wDeleteButton.setOffset(thumbnail.getSize().x - (int) (m_wDeleteButton.getSize().x * 0.80f),(int) (m_wDeleteButton.getSize().y * -0.20f));		
			thumbnail.addChild(m_wDeleteButton);

			// draw autosave
			if( m_SlotNumber == TankRecon.SAVE_SLOT_RESUME )
			{
				Window wAutosave = new TextWindow(null, 0);
				((TextWindow) wAutosave).setFont(fontHeadingA);
				((TextWindow) wAutosave).setText("Autosave");
				((TextWindow) wAutosave).setColor(141, 151, 117, 255);
				((TextWindow) wAutosave).enableShadow(true);
				((TextWindow) wAutosave).setShadowOffset(shadowPixels, shadowPixels);
				// Placed at a y offset equal to the slot height, outside the slot box.
				wAutosave.setOffset( 0, getSize().y );
				((TextWindow) wAutosave).setShadowColor(128,128,128,128);
				
				thumbnail.addChild( wAutosave );
			}
				
			// Keeping the thumbnail here lets the next refresh detach it along with every label
			// and button attached to it.
			m_wLabel = thumbnail;
			m_bEmpty = false;
		}
		else
		{
			Font fontHeadingC = tanksUI.createFont("ethnocentric20");
			Window wLabel = new TextWindow(null, 0);
			((TextWindow) wLabel).setFont(fontHeadingC);
			((TextWindow) wLabel).setText("EMPTY");
			wLabel.centerTo( this );
			
			addChild(wLabel);
			m_wLabel = wLabel;
			m_bEmpty = true;
		}
	}
	
	// must be called to unload internal texture created for the thumbnail
	public void unload()
	{
		// refresh() never frees the texture, so this is the only place it is released.
		m_Game.getApp().getGraphicsDevice().unloadObject(m_Texture);
	}
	
	@Override
	public boolean  onGamePadEvent( GamePadEvent event )
	{
		final UI ui = m_Game.getUI();

		// if we have a modal window ignore button input until its removed
		if( event.action == GamePadEvent.ACTION_PRESSED && ui.getModalWindow() == null )
		{
			// moga: button 4 triggers the delete button of a filled slot
			if( (event.button == GamePadEvent.BUTTON_X) && !m_bEmpty )
			{
				// Only filled slots get a delete button, so empty slots ignore the press.
				m_wDeleteButton.onClick(event);
			}
		}
		
		// The event is passed on to the base class whether or not it triggered a delete.
		return super.onGamePadEvent(event);
	}

}
