/*
 * Builds the play menu on top of the control-room screen: two stacked buttons that open either the
 * mission picker or the saved-games list in resume mode, plus a focus frame that D-pad presses
 * move between them. onStart fills m_wTabs, which onUIEvent indexes with m_idxFocus, so onStart
 * must run before any gamepad event arrives. The focus frame is shown only while a gamepad is
 * connected.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public final class PlayGameMode extends ControlRoomMode {

	// Window tabs
	private Window[] m_wTabs;
	
	// Focus window
	private FocusWindow m_wFocus;
	
	// Focused tab index
	private int m_idxFocus;
	
	/**
	 * Constructor
	 * @param game owner
	 */
	public PlayGameMode(TankRecon game) {
		super(game,"PlayGameMode","camera_play",false);
	}
	
	/**
	 * @see ControlRoomMode#onStart()
	 */
	@Override protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		// Get the UI
		TanksUI ui = (TanksUI)m_Game.getUI();
		
		// Add file buttons
		SpriteButton wNewGame = ui.createSpriteButton("new", "play_menu_new_game", null, null, Window.ALIGN_HCENTER);
		wNewGame.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wNewGame.setOnClickListener(new Window.OnClickListener() {
			@Override public void onClick(Window sender, InputEvent e) {
				m_Game.pushMode(new SelectMissionMode(m_Game));
			}
		});
		SpriteButton wLoadGame = ui.createSpriteButton("resume", "play_menu_load_game", null, null, Window.ALIGN_HCENTER);
		wLoadGame.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		wLoadGame.setOnClickListener(new Window.OnClickListener() {
			@Override public void onClick(Window sender, InputEvent e) {
				m_Game.pushMode(new SavedGamesMode(m_Game, true));
			}
		});
		VerticalManager wTabs = new VerticalManager();
		// The leftover height is split into thirds, but only one spacer goes between the buttons;
		// centring the stack then leaves space above and below. For example, a 300-pixel screen
		// with two 60-pixel buttons gives a spacing of 60 and a stack 180 tall.
		int spacing = (m_wScreen.getSize().y - wNewGame.getSize().y - wLoadGame.getSize().y)/3;
		wTabs.addChild(wNewGame);
		wTabs.addChild(new SpacerWindow(0,spacing));
		wTabs.addChild(wLoadGame);
		wTabs.layout();
		wTabs.centerTo(m_wScreen);
		m_wScreen.addChild(wTabs);
		m_wTabs = new Window[2];
		m_wTabs[0] = wNewGame;
		m_wTabs[1] = wLoadGame;
		
		// Create focus window
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		// m_idxFocus starts at 0, so the new-game button has focus first.
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());		
	}

	/**
	 * Trigger escape
	 */
	@Override protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
	
	/**
	 * @see Mode#onUIEvent(UIEvent)
	 */
	@Override protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			int prev = m_idxFocus;
			boolean consumed = false;
			GamePadEvent gpe = (GamePadEvent)e;
			switch (gpe.action) {
			// Button pressed
			case GamePadEvent.ACTION_PRESSED:
				switch (gpe.button) {
				// Up
				case GamePadEvent.BUTTON_DPAD_UP:
					// Clamps the index to 0..1. At index 0, up gives max(0, min(-1, 1)) = 0, so
					// prev equals m_idxFocus and no click sound plays.
					m_idxFocus = Math.max(0, Math.min(m_idxFocus-1, 1));
					consumed = true;
					break;
					
				// Down
				case GamePadEvent.BUTTON_DPAD_DOWN:
					m_idxFocus = Math.max(0, Math.min(m_idxFocus+1, 1));
					consumed = true;
					break;
					
				// Left / right
				case GamePadEvent.BUTTON_DPAD_LEFT:
				// Left and right are consumed without moving focus, so they never reach the base
				// handler.
				case GamePadEvent.BUTTON_DPAD_RIGHT:
					consumed = true;
					break;
				}
				if (prev != m_idxFocus) {
					TanksUI ui = (TanksUI)m_Game.getUI();
					ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
				}
				break;
				
			// Button released
			case GamePadEvent.ACTION_RELEASED:
				// Releases are always consumed, while presses of non-D-pad buttons fall through to
				// super.onUIEvent.
				consumed = true;
				break;
			}
			// Retargeting on every gamepad event also updates the frame's visibility when the
			// gamepad connects or disconnects.
			m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
			m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());			
			if (consumed)
				return true;
		}
		return super.onUIEvent(e);
	}
}
