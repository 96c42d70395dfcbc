package com.syvolor.tanks.modes;

import android.opengl.GLES20;

import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.math.Recti;
import com.syvolor.odin.math.Vector2i;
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
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.ObjectivesWindow;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

/**
 * Pause screen with two views, map and objectives, that share one bottom bar holding save and
 * quit. Gamepad focus is a 2x2 grid: row 0 holds the tab buttons and row 1 holds save and quit.
 */
public final class PausedMode extends BaseMode {

	// Paused view mode
	private int m_Mode;
	
	// Paused menu screens
	private SpriteWindow	m_wScreenMap, m_wScreenObj, m_wBottomBar;
	private SpriteWindow	m_wScreen;
	private Texture2D		m_SceneTexture;

	// Mode buttons
	private SpriteButton	m_wMapButton;
	private SpriteButton	m_wObjectivesButton;
	private SpriteButton	m_wSave;
	private SpriteButton	m_wQuit;
	
	// Map mode controls
	private SpriteWindow	m_wMap;
	private SpriteWindow	m_wMapPointer;
	
	// Objectives mode controls
	private ObjectivesWindow m_wObjectives;
	
	// Focus controls
	private FocusWindow	m_wFocus;
	private int			m_xFocus;
	private int			m_yFocus;
	private static final int MAP_MODE = 0;
	private static final int OBJECTIVES_MODE = 1;
	
	/**
	 * Constructor
	 * @param game owner
	 */
	public PausedMode(TankRecon game) {
		super(game, "PausedMode");
	}
	
	/**
	 * Load map mode
	 * @param parent parent window
	 */
	private void loadMapMode(Window parent) {
		TanksUI ui = (TanksUI)m_Game.getUI();
		
		// Get UI size
		Vector2i uiSize = ui.getSize();
		
		// Add top bar
		SpriteWindow wTopBar = ui.createSpriteWindow("Map.TopBar", "pause_menu_top_bar", 0);
		wTopBar.setSize(uiSize.x, wTopBar.getSize().y);
		wTopBar.setOffset(0, 0);
		parent.addChild(wTopBar);
		
		// Add highlighted tab
		SpriteWindow wTopTab = ui.createSpriteWindow("Map.TopTab", "pause_menu_top_bar_tab", 0);
		// Each tab covers half the UI width. The map view puts its tab at x 0 and the objectives
		// view puts it at the right half.
		wTopTab.setSize((uiSize.x >> 1), wTopTab.getSize().y);
		wTopTab.centerTo(0, wTopBar);
		wTopBar.addChild(wTopTab);

		// Add tab label
		SpriteWindow wLabel = ui.createSpriteWindow("Map", "pause_menu_map", 0);
		wLabel.centerTo(wTopTab);
		wTopTab.addChild(wLabel);
		
		// Add objectives button
		m_wObjectivesButton = ui.createSpriteButton("Objectives", "pause_menu_objectives", null, null, 0);
		m_wObjectivesButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		// Centers the button in the right half. '-' binds tighter than '>>', so this is half +
		// ((tab - button) >> 1). With UI 800, tab 400 and button 120, that gives 400 + 140 = 540.
		m_wObjectivesButton.centerTo((uiSize.x >> 1) + (wTopTab.getSize().x - m_wObjectivesButton.getSize().x >> 1), wTopTab);
		m_wObjectivesButton.setOnClickListener(this);
		wTopBar.addChild(m_wObjectivesButton);
		
		// Get frame size
		int frameSize = (int)ui.vDipToPixels(70f);
		
		// Add map frame
		SpriteWindow wFrame = new SpriteWindow("Frame", 0);
		wFrame.initFromSprite(m_Game.getSprite("objective_frame"));
		wFrame.setSize(frameSize, frameSize);
		// Relies on onStart having created m_wScreen before it calls loadMapMode.
		wFrame.centerTo(m_wScreen);
		parent.addChild(wFrame);
		
		// Add map window
		m_wMap = new SpriteWindow("PausedMap", 0);
		// Insets the map 2 px on every side of the frame, so each dimension shrinks by 4.
		m_wMap.setSize(wFrame.getSize().x - 4, wFrame.getSize().y - 4);
		m_wMap.setOffset(2, 2);
		wFrame.addChild(m_wMap);
		
		// Add map pointer
		m_wMapPointer = ui.createSpriteWindow("Pointer", "pause_menu_arrow", 0);
		m_wMapPointer.setColor(0, 0, 255, 255);
		m_wMap.addChild(m_wMapPointer);
	}
	
	/**
	 * Load objective mode
	 * @param parent parent window
	 */
	private void loadObjMode(Window parent) {
		TanksUI ui = (TanksUI)m_Game.getUI();
		
		// Get UI size
		Vector2i uiSize = ui.getSize();
		
		// Get frame size
		int dp = (int)ui.vDipToPixels(60f);
		
		// Add top bar
		SpriteWindow wTopBar = ui.createSpriteWindow("Obj.TopBar", "pause_menu_top_bar",0);
		wTopBar.setSize(uiSize.x, wTopBar.getSize().y);
		wTopBar.setOffset(0, 0);
		parent.addChild(wTopBar);
		
		// Add highlighted tab
		SpriteWindow wTopTab = ui.createSpriteWindow("Obj.TopTab", "pause_menu_top_bar_tab", 0);
		wTopTab.setSize((uiSize.x >> 1), wTopTab.getSize().y);
		wTopTab.centerTo(uiSize.x >> 1, wTopBar);
		wTopBar.addChild(wTopTab);

		// Add tab label
		SpriteWindow wLabel = ui.createSpriteWindow("Objectives", "pause_menu_objectives", 0);
		wLabel.centerTo(wTopTab);
		wTopTab.addChild(wLabel);
		
		// Add map button
		m_wMapButton = ui.createSpriteButton("MapButton", "pause_menu_map", null, null, 0);
		m_wMapButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		// Centers the map button in the left half, since this view's highlighted tab sits on the
		// right. This is (tab - button) >> 1, by the same precedence as above.
		m_wMapButton.centerTo(wTopTab.getSize().x - m_wMapButton.getSize().x >> 1, wTopTab);
		m_wMapButton.setOnClickListener(this);
		wTopBar.addChild(m_wMapButton);
		
		// Create objective scene render target
		m_SceneTexture = new Texture2D();
		m_SceneTexture.setInternalFormat(GLES20.GL_RGB);
		m_SceneTexture.setMinFilter(GLES20.GL_LINEAR);
		m_SceneTexture.setMagFilter(GLES20.GL_LINEAR);
		m_SceneTexture.setWrapS(GLES20.GL_CLAMP_TO_EDGE);
		m_SceneTexture.setWrapT(GLES20.GL_CLAMP_TO_EDGE);
		
		// Add objectives window
		m_wObjectives = new ObjectivesWindow(m_Game,m_SceneTexture,uiSize.x,dp);
		m_wObjectives.centerTo(parent);
		parent.addChild(m_wObjectives);
	}
	
	/**
	 * Switch view mode
	 * @param mode new view mode
	 */
	private void switchModes(int mode) {
		// Attaches only the active view's screen and moves the single bottom bar onto it. Each
		// time objectives mode is entered, the objectives window is started again with the current
		// level.
		m_Mode = mode;
		
		if (m_Mode == MAP_MODE) {
			m_wScreen.addChild(m_wScreenMap);
			m_wScreen.removeChild(m_wScreenObj);
			m_wScreenMap.addChild(m_wBottomBar);
		}
		else {
			m_wScreen.addChild(m_wScreenObj);
			m_wScreen.removeChild(m_wScreenMap);
			m_wScreenObj.addChild(m_wBottomBar);
			
			Level level = m_Game.getWorld().getLevel();
			m_wObjectives.start(level);
		}
	}

	/**
	 * @see BaseMode#onStart()
	 */
	@Override protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		// Get UI
		TanksUI ui = (TanksUI)m_Game.getUI();
		
		// Get UI size
		Vector2i uiSize = ui.getSize();
		
		// Get audio device
		AudioDevice audioDevice = m_Game.getApp().getAudioDevice();
		
		// Create paused menu screen window
		m_wScreen = new SpriteWindow("PausedMode", 0);
		// Black backdrop behind whichever view screen is attached.
		m_wScreen.setColor(0, 0, 0, 255);
		m_wScreen.setSize(uiSize);
		
		// Create map screen window
		m_wScreenMap = new SpriteWindow("Map", 0);
		m_wScreenMap.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		m_wScreenMap.setColor(255,255,255,255);
		m_wScreenMap.setSize(uiSize);
		m_wScreen.addChild(m_wScreenMap);
		loadMapMode(m_wScreenMap);
		
		// Create objectives screen window
		m_wScreenObj = new SpriteWindow("Obj", 0);
		m_wScreenObj.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		m_wScreenObj.setColor(255,255,255,255);
		m_wScreenObj.setSize(uiSize);
		// Both views start attached; switchModes(MAP_MODE) at the end of onStart removes the
		// objectives one.
		m_wScreen.addChild(m_wScreenObj);
		loadObjMode(m_wScreenObj);
		
		// Load bottom bar
		m_wBottomBar = ui.createSpriteWindow(null, "pause_menu_bottom_bar", 0);
		// Pins the bar to the bottom edge, since window y grows downward.
		m_wBottomBar.setOffset(0, uiSize.y - m_wBottomBar.getSize().y);
		m_wBottomBar.setSize(uiSize.x, m_wBottomBar.getSize().y);
		
		// Add save button
		m_wSave = ui.createSpriteButton("save", "pause_menu_save", null, null, 0);
		m_wSave.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wSave.centerTo(m_wBottomBar);
		// Centers save in the left half. With UI 800 and button 100, x = (400 - 100) >> 1 = 150.
		m_wSave.setOffset((uiSize.x >> 1) - m_wSave.getSize().x >> 1, m_wSave.getOffset().y);
		m_wSave.setOnClickListener(this);
		m_wBottomBar.addChild(m_wSave);
		
		// Add quit button
		m_wQuit = ui.createSpriteButton("quit", "pause_menu_quit", null, null, 0);
		m_wQuit.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wQuit.centerTo(m_wBottomBar);
		// Centers quit in the right half. With the same numbers, x = 400 + 150 = 550.
		m_wQuit.setOffset((uiSize.x >> 1) + ((uiSize.x >> 1) - m_wQuit.getSize().x >> 1), m_wQuit.getOffset().y);
		m_wQuit.setOnClickListener(this);
		m_wBottomBar.addChild(m_wQuit);
				
		// Add menu to UI
		ui.addChild(m_wScreen);
		
		// Get level
		Level level = m_Game.getWorld().getLevel();
		
		// Get map rectangle
		Recti mapRect = level.getMapRect();
		
		// Get texture
		Texture2D texture = (Texture2D)m_Game.getTexture(level.getMapTextureName());
		
		// Set texture in minimap
		m_wMap.setTexture(texture);
		
		// Get player world-space position
		Player player = m_Game.getWorld().getPlayer();
		// Elements 12 and 13 of this array are read as the player's x and y.
		float[] mat = player.getLocal().e;
		
		// Get map size
		Vector2i mapSize = m_wMap.getSize();
		
		// Compute normalized map coordinates
		float x = (mat[12]-(float)mapRect.x) / (float)mapRect.width;
		float y = 1f - (mat[13]-(float)mapRect.y) / (float)mapRect.height;
		
		// Place minimap pointer
		int ax = (int)(x*(float)mapSize.x);
		int ay = (int)(y*(float)mapSize.y);
		// Subtracts half the pointer's size so the pointer is centered on the player's point.
		m_wMapPointer.setOffset(ax - (m_wMapPointer.getSize().x >> 1), ay - (m_wMapPointer.getSize().y >> 1));
		m_wMapPointer.rotateLocal(player.getHeading());
		
		// Create focus window
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		m_wFocus.hide();
		
		// Set default focused window
		m_xFocus = 1;
		m_yFocus = 0;
		
		// Start in map mode
		switchModes(MAP_MODE);
		
		// Pause all audio
		audioDevice.pauseAll();
	}
	
	/**
	 * @see Mode#onLooseFocus()
	 */
	@Override protected void onLooseFocus() {
		super.onLooseFocus();
		
		// Hide UI
		if (m_wScreen != null)
			m_wScreen.hide();
	}
	
	/**
	 * @see Mode#onGainFocus()
	 */
	@Override protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();
		
		// UI unhidden
		if (m_wScreen != null)
			m_wScreen.show();
	}
	
	/**
	 * @see BaseMode#onFinish()
	 */
	@Override protected void onFinish() {
		super.onFinish();
		
		// Remove screen from UI
		m_wScreen.detatch();
		
		// Unload scene object
		m_Game.getApp().getGraphicsDevice().unloadObject(m_SceneTexture);
	}

	/**
	 * @see BaseMode#onUpdate()
	 */
	@Override protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();
		
		// Get UI
		UI ui = m_Game.getUI();

		// See if we have a gamepad
		if (m_Game.getApp().getGamePad().isConnected()) {
			// Grid lookup: row 0 gives map (x 0) or objectives (x 1), row 1 gives save (x 0) or
			// quit (x 1).
			SpriteButton wFocus;
			
			// Decide which button we have focus on
			if (m_yFocus == 0)
				wFocus = ((m_xFocus == 0) ? m_wMapButton : m_wObjectivesButton);
			else
				wFocus = ((m_xFocus == 0) ? m_wSave : m_wQuit);
			
			// Position focus window around target
			m_wFocus.setTargetWindow(wFocus);

			// Show focus
			m_wFocus.show();
		}
		else {
			// No gamepad, hide focus
			m_wFocus.hide();
		}
		
		// Get graphics device
		GraphicsDevice graphicsDevice = m_Game.getApp().getGraphicsDevice();

		// Allocate scene job
		TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		// With no scene job this frame is skipped. Returning true keeps the mode running.
		if (job == null)
			return true;
		
		// Initialize scene job
		job.enableSwapBuffers(true);
		
		// Decide what we're going to render
		switch (m_Mode) {
		case MAP_MODE:
			ui.onRender(job);

			graphicsDevice.pushJob(job);
			
			// Yield
			Thread.yield();

			break;
			
		case OBJECTIVES_MODE:
			// Only objectives mode draws entities.
			job.enableEntities(true);
			ui.onRender(job);

			graphicsDevice.pushJob(job);
			
			// While the objectives animation runs the thread does not yield, so frames are pushed
			// back to back.
			if (m_wObjectives.isDone())
				Thread.yield();
			
			break;
		}
		
		// Finished
		return true;
	}

	/**
	 * Trigger escape
	 */
	@Override protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
	
	/**
	 * @see Window.OnClickListener#onClick(Window,InputEvent)
	 */
	@Override public void onClick(Window sender, InputEvent e) {
		if (sender == m_wObjectivesButton) {
			switchModes(OBJECTIVES_MODE);
			// Keeps focus on the tab that is clickable in the new view.
			if (m_yFocus == 0)
				m_xFocus = 0;
		}
		else if (sender == m_wMapButton) {
			switchModes(MAP_MODE);
			if (m_yFocus == 0)
				m_xFocus = 1;
		}
		else if (sender == m_wSave)
			m_Game.pushMode(new SavedGamesMode(m_Game, false));
		else if (sender == m_wQuit) {
			// Saves before unwinding to the main menu.
			m_Game.saveGame(TankRecon.SAVE_SLOT_RESUME);
			m_Game.popToMainMenu();
		}
		else {
			super.onClick(sender, e);
		}
	}

	/**
	 * @see Mode#onUIEvent(UIEvent)
	 */
	@Override protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			TanksUI ui = (TanksUI)m_Game.getUI();
			GamePadEvent gpe = (GamePadEvent)e;
			// Button pressed
			if (gpe.action == GamePadEvent.ACTION_PRESSED) {
				int dx = 0, dy = 0;
				switch (gpe.button) {
				case GamePadEvent.BUTTON_START:
				case GamePadEvent.BUTTON_B:
					onEscape();
					return true;

				// Left
				case GamePadEvent.BUTTON_DPAD_LEFT:
					dx = -1;
					break;

				// Right
				case GamePadEvent.BUTTON_DPAD_RIGHT:
					dx = 1;
					break;

				// Up
				case GamePadEvent.BUTTON_DPAD_UP:
					dy = -1;
					break;

				// Down
				case GamePadEvent.BUTTON_DPAD_DOWN:
					dy = 1;
					break;

				// Skip objectives animation
				case GamePadEvent.BUTTON_X:
					// Skipping applies only while the objectives screen is visible and its
					// animation has not finished.
					if (m_wScreenObj.isVisible()) {
						if (!m_wObjectives.isDone()) {
							m_wObjectives.skipForward();
							ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						}
					}
					break;

				}
				
				// Move focus on x-axis
				if (m_yFocus == 1) {
					if (dx == -1) {
						if (m_xFocus == 1) {
							ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
							m_xFocus = 0;
						}
						return true;
					}
					else if (dx == 1) {
						if (m_xFocus == 0) {
							ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
							m_xFocus = 1;
						}
						return true;
					}
				}
				
				// Move focus on y-axis
				if (dy == -1) {
					if (m_yFocus == 1) {
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						m_yFocus = 0;
						return true;
					}
				}
				else if (dy == 1) {
					if (m_yFocus == 0) {
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						m_yFocus = 1;
						return true;
					}
				}	
			}
		}
		
		return super.onUIEvent(e);
	}
}
