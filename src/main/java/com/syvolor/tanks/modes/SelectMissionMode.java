/*
 * Presents the missions from the mission manager as a horizontally paged strip, one button per
 * page, and starts the chosen mission. makeMissions skips dev-only missions unless "tanks.dev" is
 * set, and makeFullVersionOnly builds a hidden overlay only when "tanks.lite" is set. A mission
 * click shows that overlay for full-version-only missions under lite, pushes SelectDifficultyMode
 * for missions with difficulties, or otherwise pops two modes and plays at normal difficulty.
 * onUpdate eases the strip toward the current page and renders. Escape hides the overlay if it is
 * visible and pops the mode otherwise, and gamepad A clicks the current page's button.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public class SelectMissionMode extends PagedMode 
{

	/**
	 * A window sized to its mission's sprite button; m_wButton is kept so gamepad A can click it
	 * directly.
	 */
	private class MissionButton extends Window
	{
		Mission m_Mission;
		SpriteButton m_wButton;

		public MissionButton(Mission mission)
		{
			super(null,0);
			m_Mission = mission;

			// Make the image to show up in the selection window
			TanksUI ui = (TanksUI)m_Game.getUI();
			SpriteButton wButton = ui.createSpriteButton(mission.getName(),mission.getSpriteID(),null,null,Window.ALIGN_HCENTER);
			wButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wButton.setOnClickListener(new Window.OnClickListener()
			{
				@Override
				public void onClick(Window window,InputEvent ev)
				{
					// Check for full version!
					if (m_Mission.isFlagEnabled(Mission.FLAG_FULL_VERSION_ONLY) &&
						m_Game.getConfig().getBoolean("tanks.lite"))
					{
						m_wFullVersion.show();
						return;
					}

					// Chain to select difficulty mode
					m_SelectedMission = m_Mission;
					if (m_SelectedMission.isFlagEnabled(Mission.FLAG_USES_DIFFICULTIES))
					{
						m_Game.pushMode(new SelectDifficultyMode(m_Game,m_SelectedMission));
					}
					else
					{
						// Without a difficulty step, two modes are popped and the mission is
						// played at normal difficulty.
						m_Game.popMode();
						m_Game.popMode();

						m_Game.playMission(m_SelectedMission,GameMode.DIFFICULTY_NORMAL);
					}
				}
			});

			// Add image button
			m_wButton = wButton;
			// Taking the button's size lets makeMissions compute spacing that centres it on its
			// page.
			setSize(m_wButton.getSize());
			addChild(wButton);
		}
	}

	private Mission m_SelectedMission;
	private float m_fOffset;
	/**
	 * Stays null unless the lite configuration is active.
	 */
	private SpriteWindow m_wFullVersion;
	private SpriteWindow m_wScreen;
	private Window m_wSelection;
	private MissionButton[] m_wMissions;
	private HorizontalManager m_wMissionManager;

	private void makeMissions()
	{
		m_wSelection = new Window(null,0);
		m_wSelection.setSize((int)(m_wScreen.getSize().x*0.65f),m_wPrevPageButton.getOffset().y);
		m_wSelection.centerTo(m_wScreen,0);
		m_wScreen.addChild(m_wSelection);

		MissionManager mgr = m_Game.getMissionManager();
		int num = mgr.getNumMissions();

		// Enable developer features?
		boolean bDeveloperMode = m_Game.getConfig().getBoolean("tanks.dev");

		m_wMissionManager = new HorizontalManager("select_mission",0);
		// The array is sized for every mission, but entries are filled at m_NumPages. Hidden
		// missions therefore leave null entries at the end, and page i maps to the i-th shown
		// mission, provided m_NumPages is 0 here.
		m_wMissions = new MissionButton[num];
		for (int i=0; i<num; i++)
		{
			Mission mission = mgr.getMissionByIndex(i);

			// Omit the non-public missions
			if (bDeveloperMode || !mission.isFlagEnabled(Mission.FLAG_DEV_VERSION_ONLY))
			{
				// Make a new mission button
				MissionButton wMission = new MissionButton(mission);

				// This gives half the leftover width on each side, so each shown mission spans one
				// selection-area width, the same step onUpdate scrolls by per page.
				int horizontalSpacing = m_wSelection.getSize().x-wMission.getSize().x >> 1;

				m_wMissionManager.addChild(new SpacerWindow(horizontalSpacing,0));
				m_wMissionManager.addChild(wMission);
				m_wMissionManager.addChild(new SpacerWindow(horizontalSpacing,0));

				m_wMissions[m_NumPages] = wMission;
				m_NumPages++;
			}
		}

		m_wMissionManager.layout();
		// The strip is centred vertically above the page buttons; subtraction binds before the
		// shift.
		m_wMissionManager.setOffset(0,m_wPrevPageButton.getOffset().y-m_wMissionManager.getSize().y >> 1);

		m_wSelection.addChild(m_wMissionManager);
	}

	private void makeFullVersionOnly()
	{
		UI ui = m_Game.getUI();

		// Only the lite version shows the full-version notice
		if (!m_Game.getConfig().getBoolean("tanks.lite"))
			return;

		// Make the hidden full-version notification window
		m_wFullVersion = new SpriteWindow("FullVersionOnly",Window.ALWAYS_ON_TOP);
		m_wFullVersion.setSize(m_wScreen.getSize());
		m_wFullVersion.setColor(0,0,0,224);
		m_wFullVersion.hide();

		// Add a pointer listener to remove the full-version window if it's clicked
		m_wFullVersion.setOnPointerListener(new Window.OnPointerEventListener()
		{
			@Override
			public boolean onPointerEvent(Window wWindow, PointerEvent pev) 
			{
				// Hide the full-version info window when it is pressed
				if (pev.action == PointerEvent.ACTION_DOWN)
				{
					wWindow.hide();
				}

				// Consume the pointer event
				return true;
			}
		});

		// Add full version info to the window
		SpriteWindow wFullVersion = ui.createSpriteWindow(null,"menu_full_version",0);
		wFullVersion.centerTo(m_wFullVersion);
		m_wFullVersion.addChild(wFullVersion);

		// Finish making the full-version notification
		m_wScreen.addChild(m_wFullVersion);
	}

	public SelectMissionMode(TankRecon game)
	{
		super(game,"SelectMissionMode");
	}

	protected void onStart() throws InterruptedException,FileNotFoundException 
	{
		super.onStart();

		UI ui = m_Game.getUI();

		// Make displayed window
		m_wScreen = new SpriteWindow(m_Name,0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224,224,224,255);
		m_wScreen.setSize(ui.getSize());

		// Add window
		ui.addChild(m_wScreen);

		// Page buttons must exist before makeMissions reads their offset; the overlay is added
		// last, over the strip.
		makePageButtons(m_wScreen);
		makeMissions();
		makeFullVersionOnly();

		// Start on first page
		m_IdxPage = 0;
		m_fOffset = 0f;
		changePage(0);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException 
	{
		super.onUpdate();

		// Animate page offset
		int targetOffset = -m_wSelection.getSize().x*m_IdxPage;
		// Each update covers 20% of the remaining distance to the current page's offset.
		m_fOffset = m_fOffset*0.8f+ targetOffset*0.2f;
		m_wMissionManager.setOffset((int)m_fOffset,m_wMissionManager.getOffset().y);

		// Draw screen
		GraphicsDevice graphicsDevice = m_Game.getApp().getGraphicsDevice();
		// A null job skips drawing for this frame.
		TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (job != null)
		{
			job.enableSwapBuffers(true);
			m_Game.getUI().onRender(job);
			graphicsDevice.pushJob(job);
		}

		return true;
	}

	@Override
	protected void onFinish() 
	{
		super.onFinish();

		// Remove windows
		m_wScreen.detatch();
	}

	@Override
	protected boolean onEscape()
	{
		// Remove full version overlay?
		if (m_wFullVersion != null && m_wFullVersion.isVisible())
		{
			m_wFullVersion.hide();
		}
		else
		{
			m_Game.popMode();
		}

		return true;
	}

	@Override
	protected boolean onUIEvent(UIEvent ev)
	{
		if (ev instanceof GamePadEvent)
		{
			GamePadEvent evGamePad = (GamePadEvent)ev;
			if (evGamePad.action == GamePadEvent.ACTION_PRESSED)
			{
				switch (evGamePad.button)
				{
				case GamePadEvent.BUTTON_A:
					// A clicks the sprite button on the current page, so it runs the same listener
					// as a pointer click.
					m_wMissions[m_IdxPage].m_wButton.onClick(evGamePad);
					break;

				default:
					return super.onUIEvent(ev);
				}

				return true;
			}
		}

		return super.onUIEvent(ev);
	}
}
