/*
 * Runs the main menu over a 3D backdrop: onStart loads the menu level, points a new menu camera at
 * its "camera_main" flag, and builds one top-level window holding the title, a one-item-at-a-time
 * menu carousel and a hidden quit dialog. onUpdate renders the world and UI every tick. Gamepad
 * presses are routed onto the carousel's buttons, and Back (B or escape) toggles the quit dialog.
 * When another mode pushed from the menu returns, onGainFocus shows the windows again and glides
 * the camera back to the flag. onFinish detaches the whole window tree at once.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;

public final class MainMenuMode extends BaseMode {
	/**
	 * Gap in dips, converted to pixels, between the bottom of the tallest menu item and the bottom
	 * of the screen.
	 */
	private final static float MENU_BASELINE_MARGIN = 10;
	/**
	 * Dip spacings inside the quit dialog: under its title, and after each of the two choices.
	 */
	private final static float QUIT_TITLE_SPACING_Y = 10;
	private final static float QUIT_CHOICES_SPACING_Y = 8;


	
	/**
	 * All three windows are created in onStart; m_wScreen must exist before MainMenu and
	 * QuitScreen are built, because both size themselves from it.
	 */
	private MainMenu m_wMainMenu;
	private QuitScreen m_wQuitScreen;
	private Window m_wScreen;
	
	public MainMenuMode(TankRecon game) {
		super(game, "MainMenuMode");
	} 

	/**
	 * Saves options on entry, then sets up the camera before the UI so the first update already
	 * has an active camera to render with.
	 */
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		UI ui = m_Game.getUI();
		m_Game.getOptions().save();

		loadMenuLevel();
		// The flag lookup must follow loadMenuLevel, since it searches the level that call just
		// loaded.
		WorldFlag wfCamera = m_Game.getWorld().getLevel().findWorldFlag("camera_main");
		
		Camera cameraMenu = new Camera(m_Game, "MainMenu");
		cameraMenu.setFOV(50);
		cameraMenu.setAspect(ui.getAspect());
		cameraMenu.setNear(0.1f);
		cameraMenu.setFar(3800);
		// The pose comes from the world flag, while the frustum values above stay as set here.
		cameraMenu.loadFromWorldFlag(wfCamera);
		m_Game.setMenuCamera(cameraMenu);

		m_Game.setActiveCamera(cameraMenu);

		m_wScreen = new Window("MenuWindows", 0);
		m_wScreen.setSize(ui.getSize());		// No Color - Just use as a top level window
		ui.addChild(m_wScreen);
		
		SpriteWindow wTitle = ui.createSpriteWindow("Title", 
			m_Game.getConfig().getBoolean("tanks.lite") ? "main_menu_title_lite" : "main_menu_title", 0);
		// Centred on the top-level window, shifted by 4.5 dips converted to pixels; the lite
		// config flag swaps in a different title sprite.
		wTitle.centerTo(m_wScreen, (int)ui.vDipToPixels(4.5f));
		m_wScreen.addChild(wTitle);
		
		// Built only after m_wScreen has its size, since the menu's layout reads that size.
		m_wMainMenu = new MainMenu();
		m_wMainMenu.show();
		m_wMainMenu.centerTo(m_wScreen);
		m_wScreen.addChild(m_wMainMenu);
		
		m_wQuitScreen = new QuitScreen();
		// Starts hidden; onEscape toggles it.
		m_wQuitScreen.hide();
		m_wQuitScreen.centerTo(m_wScreen);
		m_wScreen.addChild(m_wQuitScreen);

	}
	
	protected void onFinish() {
		super.onFinish();
		
		m_Game.getUI().removeChild(m_wScreen);
		m_wScreen = null;
	}

	/**
	 * Called when a mode pushed from the menu gives focus back: reloads the menu level, then moves
	 * the existing menu camera toward the flag with transitionToWorldFlag rather than building a
	 * new camera.
	 */
	protected void onGainFocus() throws InterruptedException {
		super.onGainFocus();
		m_wScreen.show();
		
		loadMenuLevel();
		WorldFlag wfCamera = m_Game.getWorld().getLevel().findWorldFlag("camera_main");
		Camera cameraMenu = m_Game.getMenuCamera();
		cameraMenu.transitionToWorldFlag(wfCamera);
		m_Game.setActiveCamera(cameraMenu);
	}

	protected void onLooseFocus() {
		super.onLooseFocus();
		m_wScreen.hide();
	}

	/**
	 * Draws one frame per update; when allocSceneJob returns null the frame and the camera update
	 * are skipped, but the mode still returns true and keeps running.
	 */
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
		super.onUpdate();
		
		int tick = m_Game.getTick();
		
		GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
		TanksSceneJob sceneJob = (TanksSceneJob) m_Game.allocSceneJob(1000);
		if (sceneJob != null) {
			Camera camera = m_Game.getActiveCamera();
			camera.onUpdate(tick);
		
			sceneJob.enableSwapBuffers(true);
			sceneJob.enableWorldMeshes(true);
			sceneJob.enableWorldAlphaMeshes(m_Game.getOptions().isAlphaMeshesEnabled());
			sceneJob.pushCamera(camera);
		
			// The world is rendered into the job before the UI, and only then is the job handed to
			// the graphics device.
			m_Game.getWorld().onRender(sceneJob);
			m_Game.getUI().onRender(sceneJob);
			graphics.pushJob(sceneJob);
		}
		
		return true;
	}
	
	/**
	 * Consumes every gamepad press and release: A clicks the visible menu item, B acts as escape,
	 * and left/right click the arrow buttons so cycling plays their nav sound. Any other gamepad
	 * action and all non-gamepad events go to the base class.
	 */
	protected boolean onUIEvent(UIEvent e) {
		if (e instanceof GamePadEvent) {
			GamePadEvent ge = (GamePadEvent) e;
			switch(ge.action) {
				case GamePadEvent.ACTION_PRESSED:
					switch (ge.button) {
					case GamePadEvent.BUTTON_A: 
						m_wMainMenu.getSelected().onClick(ge);
						break;
					case GamePadEvent.BUTTON_B: 
						onEscape();
						break;
					case GamePadEvent.BUTTON_DPAD_LEFT: 
						m_wMainMenu.wPrev.onClick(ge);
						break;
					case GamePadEvent.BUTTON_DPAD_RIGHT: 
						m_wMainMenu.wNext.onClick(ge);
						break;
					default:
						break;
					}
					return true;

				case GamePadEvent.ACTION_RELEASED:
					return true;
			}
		}
		return super.onUIEvent(e);
	}
	
	
	/**
	 * Plays a click, then passes the inverse of the current visibility, so a visible quit dialog
	 * is hidden and a hidden one is shown and activated.
	 */
	protected boolean onEscape() {
		TanksUI ui = (TanksUI) m_Game.getUI();
		ui.playSoundEffect(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_wQuitScreen.showAndActivate(!m_wQuitScreen.isVisible());
		return true;
	}
	
	/**
	 * Carousel menu: every item lives in wMenuItems, hidden except the one at indexMenu, and
	 * creation order sets cycle order. indexMenu starts at 0, the play button, which is the one
	 * item shown.
	 */
	private class MainMenu extends Window implements Window.OnClickListener {
		
		int indexMenu;
		Window wMenuItems;
		SpriteButton wPlayButton;
		SpriteButton wPurchaseButton;
		SpriteButton wOptionsButton;
		SpriteButton wHighscoreButton;
		SpriteButton wHelpButton;
		SpriteButton wAboutButton;
		SpriteButton wPrev, wNext;

		public MainMenu() {
			super("main_menu", 0);

			setSize(m_wScreen.getSize());
			
			wMenuItems = new Window("menu_items", 0);
			addChild(wMenuItems);

			wPlayButton = createMenuItem("play", "main_menu_play");
			wPlayButton.setOnClickListener(this);
			wPlayButton.show();

			Properties config = m_Game.getConfig();
			// The purchase item exists only when both config flags are true; otherwise
			// wPurchaseButton stays null, the menu has five items instead of six, and onClick
			// never matches it.
			if (config.getBoolean("tanks.lite") && config.getBoolean("android.market")) {
				wPurchaseButton = createMenuItem("purchase", "menu_purchase");
				wPurchaseButton.setOnClickListener(this);
			}

			wOptionsButton = createMenuItem("options", "main_menu_options");
			wOptionsButton.setOnClickListener(this);

			wHighscoreButton = createMenuItem("highscore", "main_menu_highscore");
			wHighscoreButton.setOnClickListener(this);

			wHelpButton = createMenuItem("help", "main_menu_help");
			wHelpButton.setOnClickListener(this);

			wAboutButton = createMenuItem("about", "main_menu_about");
			wAboutButton.setOnClickListener(this);

			// Compute Area Taken By Menus
			int menuWidth = 0;
			int menuHeight = 0;
			int numMenuItems = wMenuItems.getNumChildren();
			for (int i = 0; i < numMenuItems; ++i) {
				Window wMenuItem = wMenuItems.getChild(i);
				menuWidth = Math.max(menuWidth, wMenuItem.getSize().x);
				menuHeight = Math.max(menuHeight, wMenuItem.getSize().y);
			}

			TanksUI ui = (TanksUI) m_Game.getUI();
			int baselineMargin = (int) ui.vDipToPixels(MENU_BASELINE_MARGIN);
			
			// Stack 'Em Up, Starting From The Bottom of the Screen
			int baseY = m_wScreen.getSize().y - baselineMargin - (menuHeight >> 1);
			for (int i = 0; i < numMenuItems; ++i) {
				Window wMenuItem = wMenuItems.getChild(i);
				// Keeps the x offset set by centerTo in createMenuItem and changes only y.
				wMenuItem.setOffset(wMenuItem.getOffset().x, baseY - (wMenuItem.getSize().y >> 1));
			}

			// Horizontally Center them nicely
			int baseX = (m_wScreen.getSize().x - menuWidth) >> 1;
			
			wPlayButton.show();
			
			// Arrows Next To Menu Items
			wPrev = ui.createSpriteButton("prev", "main_menu_prev_arrow", null, null, 0);
			wPrev.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			// The left arrow ends exactly at baseX, and the right arrow below starts at screen
			// width minus baseX (500 in the example), so the arrows flank the widest item.
			wPrev.setOffset(baseX - wPrev.getSize().x, baseY - (wPrev.getSize().y >> 1));
			wPrev.setOnClickListener(this);
			addChild(wPrev);
			
			wNext = ui.createSpriteButton("next", "main_menu_next_arrow", null, null, 0);
			wNext.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			wNext.setOffset(m_wScreen.getSize().x - baseX, baseY - (wNext.getSize().y >> 1));
			wNext.setOnClickListener(this);
			addChild(wNext);
		}
		
		/**
		 * Adds a hidden, centred button with the standard click sound to wMenuItems; its position
		 * in that list is its index in the carousel.
		 */
		private SpriteButton createMenuItem(String name, String sprite) {
			TanksUI tanksUI = (TanksUI) m_Game.getUI();
			SpriteButton wButton = tanksUI.createSpriteButton(name, sprite, null, null, 0);
			wButton.setClickSound(tanksUI.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wButton.hide();
			wButton.centerTo(m_wScreen);
			wMenuItems.addChild(wButton);
			return wButton;
		}
		
		Window getSelected() {
			// Reads through the outer field, which refers to this same menu once construction has
			// finished.
			return m_wMainMenu.wMenuItems.getChild(m_wMainMenu.indexMenu);
		}
		
		/**
		 * Hides the current item, steps, and wraps one step past either end: with six items, index
		 * 0 and step -1 give 5, and index 5 and step 1 give 0. onClick only passes -1 or 1.
		 */
		void cycleMenu(int step) {
			int numMenuItems = wMenuItems.getNumChildren();
			wMenuItems.getChild(indexMenu).hide();
			indexMenu += step;
			if (indexMenu < 0)
				indexMenu = numMenuItems - 1;
			else if (indexMenu >= numMenuItems)
				indexMenu = 0;
			wMenuItems.getChild(indexMenu).show();
		}

		/**
		 * Dispatches on the identity of the sender: menu items push a new mode on the game's
		 * stack, and the arrows cycle the carousel.
		 */
		public void onClick(Window sender, InputEvent e) {
			if (sender == wPlayButton) {
				m_Game.pushMode(new PlayGameMode(m_Game));
			} else if (sender == wPurchaseButton) {
				m_Game.openPurchaseLink();
			} else if (sender == wOptionsButton) {
				m_Game.pushMode(new OptionsMode(m_Game));
			} else if (sender == wHighscoreButton) {
				m_Game.pushMode(new HighScoreMode(m_Game, "survival", GameMode.DIFFICULTY_NORMAL, false));
			} else if (sender == wHelpButton) {
				m_Game.pushMode(new HelpMode(m_Game));
			} else if (sender == wAboutButton) {
				m_Game.pushMode(new AboutMode(m_Game));
			} else if (sender == wPrev) {
				cycleMenu(-1);
			} else if (sender == wNext) {
				cycleMenu(1);
			}
		}
	}
	
	/**
	 * Full-screen dimming dialog with a title and Yes/No buttons stacked by a VerticalManager,
	 * plus a focus frame for gamepad use; idxFocus is 0 for Yes and 1 for No.
	 */
	private class QuitScreen extends SpriteWindow implements Window.OnClickListener {
		int idxFocus;
		SpriteButton wQuitYes;
		SpriteButton wQuitNo;
		FocusWindow wFocus;

		QuitScreen() {
			super("quit_screen", 0);
			
			TanksUI ui = (TanksUI) m_Game.getUI();

			setSize(m_wScreen.getSize().x, m_wScreen.getSize().y);
			// Black at alpha 0xE0, so the menu behind shows through only faintly.
			setColor(0x00, 0x00, 0x00, 0xE0);
			
			// Quit?
			VerticalManager vm = new VerticalManager();
			addChild(vm);
			vm.addChild(ui.createSpriteWindow(null, "quit_menu_title", Window.ALIGN_HCENTER));
			vm.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(QUIT_TITLE_SPACING_Y)));
			
			// Yes
			wQuitYes = ui.createSpriteButton(null, "quit_menu_yes", null, null, Window.ALIGN_HCENTER);
			wQuitYes.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wQuitYes.setOnClickListener(this);
			addChild(wQuitYes);
			vm.addChild(wQuitYes);
			
			vm.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(QUIT_CHOICES_SPACING_Y)));

			// No
			wQuitNo = ui.createSpriteButton(null, "quit_menu_no", null, null, Window.ALIGN_HCENTER);
			wQuitNo.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wQuitNo.setOnClickListener(this);
			addChild(wQuitNo);
			vm.addChild(wQuitNo);

			vm.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(QUIT_CHOICES_SPACING_Y)));
			// Layout must run before centerTo so the manager's size is known when it is centred.
			vm.layout();
			vm.centerTo(this);
			
			wFocus = new FocusWindow(m_Game, "focus", null);
			wFocus.setTargetWindow(wQuitYes);
			// The focus frame is shown only while a gamepad is connected.
			wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
		}

		@Override
		public void onActivate(Window sender) {
			idxFocus = 0;
			super.onActivate(sender);
			// After super, which marks this screen active, so the frame's own activation stops here.
			wFocus.setTargetWindow(wQuitYes);
		}

		
		/**
		 * Yes pops this mode and leaves the main menu; No only hides the dialog.
		 */
		public void onClick(Window sender, InputEvent event) {
			if (sender == wQuitYes) {
				m_Game.popMode();
			} else if (sender == wQuitNo) {
				hide();
			}
		}
		
        /**
         * Up and down move focus between the two choices without wrapping, and the nav sound plays
         * only when the index actually changed; B clicks No. Every event is consumed, and
         * focus-frame visibility is refreshed each time, so a pad connected mid-dialog shows the
         * frame after its next event.
         */
        public boolean onGamePadEvent(GamePadEvent e) {
        	if (e.action == GamePadEvent.ACTION_PRESSED) {
        		int idxFocusPrev = idxFocus;
        		
        		switch (e.button) {
        		case GamePadEvent.BUTTON_DPAD_UP: 
        			if (idxFocus == 1) {
        				idxFocus = 0;
        				wFocus.setTargetWindow(wQuitYes);
        			}
        			break;
        		case GamePadEvent.BUTTON_DPAD_DOWN:
        			if (idxFocus == 0) {
        				idxFocus = 1;
        				wFocus.setTargetWindow(wQuitNo);
        			}
        			break;
        		case GamePadEvent.BUTTON_B: 
        			wQuitNo.onClick(e);
        			break;
        		default: 
        			break;        		
        		}
        		
        		if (idxFocusPrev != idxFocus) {
        			TanksUI ui = (TanksUI) m_Game.getUI();
        			ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
        		}
        	}
        	
    		wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
        	
        	return true;
        }
	}
}
