/*
 * Shows a loading screen with an objectives view while a background thread loads a level into the
 * world. onStart builds the UI, creates the Level and starts the thread, which reports back
 * through progressTick. onUpdate passes that progress to the bar, swaps the bar for a skip button
 * once loading ends, renders a frame, and returns true while the thread is alive. After the thread
 * ends it returns false on a skip request and otherwise waits until the objectives view is done.
 * onFinish disposes the view, calls the level's onStart, and removes the screen and scene texture.
 */
package com.syvolor.tanks.modes;

import android.opengl.GLES20;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.ui.ObjectivesWindow;
import com.syvolor.tanks.ui.ProgressBar;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public final class LoadLevelMode extends BaseMode implements ProgressListener {
	private String				m_LevelName;
	private int					m_Difficulty;
	private Level				m_Level;
	private Thread				m_LoadThread;
	/**
	 * Volatile because the loader thread writes it through progressTick while onUpdate reads it.
	 */
	private volatile boolean	m_bLoaded;
	private volatile int		m_Progress;
	/**
	 * Set by escape or gamepad X; it only takes effect after the loader thread has ended.
	 */
	private boolean				m_bSkip;
		
	// ui 	
	private SpriteWindow		m_wScreen;
	private ProgressBar			m_wProgressBar;
	private SpriteButton		m_wSkipButton;
	private SpriteButton		m_wSkipButtonX;
	/**
	 * Render target handed to the objectives view; it is unloaded from the graphics device in
	 * onFinish.
	 */
	private Texture2D			m_SceneTexture;
	private ObjectivesWindow	m_wObjectives;
	
	/**
	 * Constructs the mode
	 * 
	 * @param game			the game
	 * @param levelName		the name of the level
	 * @param difficulty	the difficulty of the level
	 */
	public LoadLevelMode(TankRecon game, String levelName, int difficulty) {
		super(game, "LoadLevelMode", 0);		
		
		m_LevelName = levelName;
		m_Difficulty = difficulty;
	}
	
	@Override
	public void progressTick(int progress) {
		m_Progress = progress;
		if (progress == 10)
			m_bLoaded = true;
	}
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		TanksUI ui = (TanksUI)m_Game.getUI();
		int bar_pad = (int)ui.vDipToPixels(5.0f);
		int bar_height = (int)ui.vDipToPixels(60.0f);
		
		// Entities are cleared before the loader thread fills the world with the new level.
		m_Game.getWorld().resetEntities();
		m_bLoaded = false;		
		
		// clear screen
		m_wScreen = new SpriteWindow("LoadLevel", 0);
		m_wScreen.setColor(0, 0, 0, 255);
		m_wScreen.setSize(ui.getSize());
				
		SpriteWindow background = new SpriteWindow("background", 0);
		background.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		background.setSize(m_wScreen.getSize());
		m_wScreen.addChild(background);
		
		SpriteWindow tab = ui.createSpriteWindow("tab", "loading_level_screen_tab", 0);
		tab.setOffset(0, 0);
		tab.setSize(m_wScreen.getSize().x, tab.getSize().y);
		m_wScreen.addChild(tab);

		SpriteWindow title = ui.createSpriteWindow("title", "loading_level_objectives", 0);
		title.centerTo(0, tab);
		tab.addChild(title);

		// objectives view
		m_SceneTexture = new Texture2D();
		m_SceneTexture.setInternalFormat(GLES20.GL_RGB);		
		m_SceneTexture.setMinFilter(GLES20.GL_LINEAR);
		m_SceneTexture.setMagFilter(GLES20.GL_LINEAR);
		m_SceneTexture.setWrapS(GLES20.GL_CLAMP_TO_EDGE);
		m_SceneTexture.setWrapT(GLES20.GL_CLAMP_TO_EDGE);
		m_wObjectives = new ObjectivesWindow(m_Game, m_SceneTexture, m_wScreen.getSize().x, bar_height);
		m_wObjectives.centerTo(0, m_wScreen);
		m_wScreen.addChild(m_wObjectives);
		
		// loading bar
		m_wProgressBar = new ProgressBar(m_Game, "LoadLevel.ProgressBar", "loading_screen_loading_frame", "loading_screen_loading_bar", "loading_screen_loading_text");
		// Centers the bar horizontally, bar_pad above the bottom edge; for a 1280x720 screen, a
		// 400x60 bar and a 5 px pad, the offset is (440, 655).
		m_wProgressBar.setOffset(((m_wScreen.getSize().x - m_wProgressBar.getSize().x) >> 1), m_wScreen.getSize().y - bar_pad - m_wProgressBar.getSize().y);
		m_wScreen.addChild(m_wProgressBar);
		
		m_wSkipButton = ui.createSpriteButton("skip", "loading_level_skip", null, null, 0);
		m_wSkipButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wSkipButton.setOnClickListener(this);
		// centerTo gives an offset relative to the bar. Adding the bar's own offset converts it to
		// screen coordinates, because the button is a child of the screen, not of the bar.
		m_wSkipButton.centerTo(m_wProgressBar);		
		m_wSkipButton.setOffset(m_wSkipButton.getOffset().x + m_wProgressBar.getOffset().x, m_wSkipButton.getOffset().y + m_wProgressBar.getOffset().y);
		m_wSkipButton.hide();
		m_wScreen.addChild(m_wSkipButton);
		
		// This variant is shown instead of m_wSkipButton whenever a gamepad is connected.
		m_wSkipButtonX = ui.createSpriteButton("skip", "loading_level_skipx", null, null, 0);
		m_wSkipButtonX.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wSkipButtonX.setOnClickListener(this);
		m_wSkipButtonX.centerTo(m_wProgressBar);		
		m_wSkipButtonX.setOffset(m_wSkipButtonX.getOffset().x + m_wProgressBar.getOffset().x, m_wSkipButtonX.getOffset().y + m_wProgressBar.getOffset().y);
		m_wSkipButtonX.hide();
		m_wScreen.addChild(m_wSkipButtonX);
		
		// create the level instance
		m_Level = Level.createLevel(m_Game, m_LevelName, m_Difficulty);
				
		// start the objectives view
		m_wObjectives.start(m_Level);
		
		// add screen to the UI
		ui.addChild(m_wScreen);
		
		// show the progress bar
		m_wProgressBar.show();
		m_wSkipButton.hide();
		
		// Resets the bar to empty before the thread can report progress.
		progressTick(0);
						
		m_bSkip = false;
		
		// load in a thread
		m_LoadThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					m_Game.getWorld().loadLevel(m_Level, LoadLevelMode.this);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; run then ends without finishing the load.
					Thread.currentThread().interrupt();
				}
			}
		});
		
		m_LoadThread.start();
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		
		// release the objectives
		m_wObjectives.dispose();
		
		// notify we started the mode
		m_Level.onStart();
		
		// remove the loading screen
		m_Game.getUI().removeChild(m_wScreen);
		
		m_Game.getApp().getGraphicsDevice().unloadObject(m_SceneTexture);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		// Copies the last progress reported by the loader thread on each frame.
		m_wProgressBar.progress(m_Progress);
		if (m_bLoaded) {
			m_wProgressBar.hide();
			// The gamepad is checked on every frame, so the visible skip button follows connects
			// and disconnects.
			if (m_Game.getApp().getGamePad().isConnected()) {				
				m_wSkipButton.hide();
				m_wSkipButtonX.show();
			} else {
				m_wSkipButton.show();
				m_wSkipButtonX.hide();
			}
		}
		
		// render UI
		UI ui = m_Game.getUI();
		GraphicsDevice device = m_Game.getApp().getGraphicsDevice();
		// When no job is available, the frame is not rendered, but the checks below still run.
		TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (job != null) {		
			job.enableEntities(true);
			job.enableSwapBuffers(true);			
			ui.onRender(job);
			device.pushJob(job);
		}
		
		// Keeps the mode running while loading, whatever the skip flag or objectives state.
		if (m_LoadThread.isAlive()) 
			return true;
		
		if (m_bSkip)
			return false;
		
		// Once loaded without a skip request, the mode stays until the objectives view reports
		// done.
		return !m_wObjectives.isDone();
	}
	
	@Override
	protected boolean onEscape() {
		// Escape only requests a skip; during loading the request waits until the thread ends.
		m_bSkip = true;
		return true;
	}
	
	@Override
	public void onClick(Window w, InputEvent ev) {
		if (w == m_wSkipButton) {
			// The on-screen skip button pops the mode directly instead of going through m_bSkip.
			m_Game.popMode();
		} else {
			super.onClick(w, ev);
		}
	}
	
	@Override
	protected boolean onUIEvent(UIEvent ev) {
		if (ev instanceof GamePadEvent) {			
			TanksUI ui = (TanksUI)m_Game.getUI();
			GamePadEvent gpev = (GamePadEvent)ev;
			if (gpev.action == GamePadEvent.ACTION_PRESSED) {				
				int button = gpev.button;
				if (button == GamePadEvent.BUTTON_A){
					// A advances the objectives until they are done; the press is consumed either
					// way.
					if (!m_wObjectives.isDone()) {
						m_wObjectives.skipForward();
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
					}
					return true;
				} else if (button == GamePadEvent.BUTTON_X) {
					// X is honoured only after loading, so earlier presses are consumed and
					// dropped.
					if (m_bLoaded) {
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
						m_bSkip = true;
					}
					return true;
				}
			}
		}
		
		return super.onUIEvent(ev);
	}
}
