/*
 * Lets the player pick one of three difficulties for a mission chosen earlier, then starts that
 * mission. onStart stacks three sprite buttons in a centred column over a tinted background and
 * places a focus highlight on the button at m_idxFocus. Each button pops three modes and calls
 * playMission with its own difficulty. Gamepad up and down move the focus, clamped to the button
 * list, with a sound when it changes. Gamepad B clicks the escape button, escape pops this mode,
 * and onFinish detaches the screen.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public class SelectDifficultyMode extends BaseMode 
{
	/**
	 * The highlight follows the focused button and is shown only while a gamepad is connected.
	 */
	private FocusWindow m_wFocus;
	/**
	 * Index into m_wTabs; as a default-initialised int it starts at 0, so Normal is focused first.
	 */
	private int m_idxFocus;
	private SpriteWindow m_wScreen;
	private Window[] m_wTabs;
	private Mission m_SelectedMission;

	public SelectDifficultyMode(TankRecon game,Mission selectedMission)
	{
		super(game,"SelectDifficultyMode");

		m_SelectedMission = selectedMission;
	}

	@Override
	protected void onStart() throws InterruptedException,FileNotFoundException
	{
		super.onStart();

		final TanksUI ui = (TanksUI)m_Game.getUI();

		// Make background window
		m_wScreen = new SpriteWindow(m_Name,0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224,224,224,255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Spacing between buttons
		int spacing = (int)ui.vDipToPixels(20.0f);

		// Make difficulty selection buttons
		SpriteButton wSelectNormal = ui.createSpriteButton(null,"play_menu_difficulty_normal",null,null,Window.ALIGN_HCENTER);
		wSelectNormal.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wSelectNormal.setOnClickListener(new Window.OnClickListener()
		{
			@Override
			public void onClick(Window wButton,InputEvent ev)
			{
				// This mode, mission select and the play menu are popped before the mission starts,
				// as on the path without a difficulty. The difficulty values 0, 1 and 2 follow the
				// order of m_wTabs.
				m_Game.popMode();
				m_Game.popMode();
				m_Game.popMode();
				m_Game.playMission(m_SelectedMission,GameMode.DIFFICULTY_NORMAL);
			}
		});

		SpriteButton wSelectHard = ui.createSpriteButton(null,"play_menu_difficulty_hard",null,null,Window.ALIGN_HCENTER);
		wSelectHard.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wSelectHard.setOnClickListener(new Window.OnClickListener()
		{
			@Override
			public void onClick(Window wButton,InputEvent ev)
			{
				m_Game.popMode();
				m_Game.popMode();
				m_Game.popMode();
				m_Game.playMission(m_SelectedMission,GameMode.DIFFICULTY_HARD);
			}
		});

		SpriteButton wSelectMental = ui.createSpriteButton(null,"play_menu_difficulty_mental",null,null,Window.ALIGN_HCENTER);
		wSelectMental.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wSelectMental.setOnClickListener(new Window.OnClickListener()
		{
			@Override
			public void onClick(Window wButton,InputEvent ev)
			{
				m_Game.popMode();
				m_Game.popMode();
				m_Game.popMode();
				m_Game.playMission(m_SelectedMission,GameMode.DIFFICULTY_MENTAL);
			}
		});

		// Place buttons in manager
		VerticalManager wVert = new VerticalManager("difficulty",0);
		wVert.addChild(wSelectNormal);
		wVert.addChild(new SpacerWindow(0,spacing));
		wVert.addChild(wSelectHard);
		wVert.addChild(new SpacerWindow(0,spacing));
		wVert.addChild(wSelectMental);
		// Layout runs before centerTo so the column's size is known when it is centred.
		wVert.layout();

		// Add buttons
		wVert.centerTo(m_wScreen);
		wVert.show();
		m_wScreen.addChild(wVert);

		// Make list of tabs
		m_wTabs = new Window[3];
		m_wTabs[0] = wSelectNormal;
		m_wTabs[1] = wSelectHard;
		m_wTabs[2] = wSelectMental;

		// Add focus window
		m_wFocus = new FocusWindow(m_Game,"focus",null);
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		// The focus is shown only if a gamepad is connected at start.
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException 
	{
		super.onUpdate();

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
	protected boolean onUIEvent(UIEvent ev)
	{
		if (ev instanceof GamePadEvent)
		{
			GamePadEvent evGamePad = (GamePadEvent)ev;
			boolean bConsume = false;
			if (evGamePad.action == GamePadEvent.ACTION_PRESSED)
			{
				int idxLast = m_idxFocus;
				switch (evGamePad.button)
				{
				case GamePadEvent.BUTTON_B:
					// B acts like pressing the inherited escape button, and the event is not
					// passed on.
					m_wEscapeButton.onClick(evGamePad);
					return true;

				case GamePadEvent.BUTTON_DPAD_UP:
					// The index is clamped to 0..length-1; pressing up at index 0 gives -1, and
					// max brings it back to 0.
					m_idxFocus = Math.max(0,Math.min(m_idxFocus-1,m_wTabs.length-1));
					bConsume = true;
					break;

				case GamePadEvent.BUTTON_DPAD_DOWN:
					// Pressing down at index 2 gives 3, and min keeps it at 2.
					m_idxFocus = Math.max(0,Math.min(m_idxFocus+1,m_wTabs.length-1));
					bConsume = true;
					break;

				case GamePadEvent.BUTTON_DPAD_LEFT:
				case GamePadEvent.BUTTON_DPAD_RIGHT:
					// Left and right are swallowed because the buttons form a single column.
					return true;

				default:
					break;
				}

				// Play focus sound
				if (idxLast != m_idxFocus)
				{
					TanksUI ui = (TanksUI)m_Game.getUI();
					ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
				}
			}

			// Move focus window
			m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
			m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());

			// Handled focus moves are not passed on
			if (bConsume)
				return true;
		}

		return super.onUIEvent(ev);
	}

	@Override
	protected boolean onEscape()
	{
		// Escape pops only this mode, returning to the mode that pushed it.
		m_Game.popMode();

		return true;
	}
}
