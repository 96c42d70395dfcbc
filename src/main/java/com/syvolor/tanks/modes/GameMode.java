/*
 * Runs the in-game play state, from a heads-up display built in onStart to teardown in onFinish.
 * onStart lays out every HUD widget inside one full-screen window, applies the southpaw and
 * control-scale options, starts music and loads an ad. Each onUpdate call reads the gamepad or the
 * on-screen controls, refreshes the HUD, advances the world, fills a scene job and hands it to the
 * graphics device, then checks for level completion or player death. Focus changes show or hide
 * the whole HUD tree. Key presses, gamepad buttons and the on-screen pause button are routed to
 * player fire actions or to the pause mode.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.GamePad;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.KeyEvent;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.ui.FireButton;
import com.syvolor.tanks.ui.HealthBar;
import com.syvolor.tanks.ui.NavBar;
import com.syvolor.tanks.ui.NumberWindow;
import com.syvolor.tanks.ui.QuickShotAmmo;
import com.syvolor.tanks.ui.Radar;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.ui.VirtualAnalogPad;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

public final class GameMode extends BaseMode {		
	/**
	 * Difficulty levels index into DIFFICULTY_NAMES, and DIFFICULTY_TOTAL equals the number of
	 * names.
	 */
	public static final int DIFFICULTY_NORMAL = 0;
	public static final int DIFFICULTY_HARD = 1;
	public static final int DIFFICULTY_MENTAL = 2;
	public static final int DIFFICULTY_TOTAL = 3;
	
	public static final String[] DIFFICULTY_NAMES = {
		"Normal",
		"Hard",
		"Mental"
	};

	/**
	 * Both crosshair tints are half transparent (alpha 128); onUpdate blinks between them while
	 * rapid fire is on.
	 */
	public static final Color CROSSHAIR_COLOR_NORMAL = new Color(50,204,102,128);
	public static final Color CROSSHAIR_COLOR_RAPID = new Color(255,204,102,128);
	
	private VirtualAnalogPad m_AnalogPad;
	
	private NumberWindow m_FPS;
	private FireButton m_FireButton;
	private FireButton m_FireMissileButton;
	private HealthBar m_HealthBar;
	private HealthBar m_ShieldsBar;
	private NumberWindow m_MissileAmmo;
	private QuickShotAmmo m_QuickShotAmmo;
	/**
	 * Two candidate Y offsets for the missile button: index 0 sits above the fire button for touch
	 * play, and index 1 sits below the quick-shot ammo when a gamepad is connected. Both are
	 * filled in onStart and one is picked on each update.
	 */
	private int[] m_MissileButtonPosY = new int[2];
	private NumberWindow m_ScoreValue;
	private NavBar m_wNavBar;
	private Radar m_Radar;
	private SpriteWindow m_wCrosshairsNormal;
	private SpriteWindow m_wCrosshairsQuickShot;
	private Window m_wHUD;

	public GameMode(TankRecon game) {
		super(game, "GameMode", 0);
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		World world = m_Game.getWorld();
		
		TanksUI ui = (TanksUI)m_Game.getUI();
		final Vector2i screenSize = ui.getSize();
		final float refScale = ui.getReferenceScale();

		final Font f_fontScore = ui.createFont("q005000m24");
		final Font f_fontInfo = ui.createFont("arialbd16");
		
		// Dip sizes are cast to int, so fractions are truncated; a 0.03 dip border can come out as
		// 0 pixels on a low-density screen.
		final int NAV_BAR_MARGIN = (int)ui.vDipToPixels(1.0f);
		
		final int ESCAPE_X_MARGIN = (int)ui.hDipToPixels(1.0f);
		final int ESCAPE_Y_DEC = (int)ui.vDipToPixels(1.0f);

		final int MARGIN_Y = (int)ui.vDipToPixels(1.0f);
		final int MARGIN_X = (int)ui.hDipToPixels(1.0f);
		
		final int SCORE_BORDER = (int)ui.vDipToPixels(0.03f);
		final int SCORE_FIELDS_X = (int)ui.hDipToPixels(1.6f);
		final int SCORE_FIELDS_Y = (int)ui.vDipToPixels(1.0f);
		
		final int BAR_X_OFS = (int)ui.hDipToPixels(1.0f);
		final int BAR_Y_OFS = (int)ui.hDipToPixels(0.5f);
		
		final int PAD_X_OFS = (int)ui.hDipToPixels(4.0f);
		final int PAD_Y_OFS = (int)ui.vDipToPixels(5.0f);
		final int FIRE_X_OFS = (int)ui.hDipToPixels(4.0f);
		final int FIRE_Y_OFS = (int)ui.vDipToPixels(5.5f);
		final int MISSILE_X_OFS = (int)ui.hDipToPixels(4.0f);
		final int MISSILE_BUTTON_DELTA_Y = (int)ui.vDipToPixels(2.0f);
		// These coordinates are relative to the missile button, since the ammo counter becomes its
		// child; with refScale 2 they are (76, 82).
		final int MISSILE_AMMO_XPOS = (int)(38 * refScale);
		final int MISSILE_AMMO_YPOS = (int)(41 * refScale);
		final int QUICKSHOT_AMMO_X_OFS = (int)ui.hDipToPixels(1.0f);
		final int QUICKSHOT_AMMO_Y_OFS = (int)ui.vDipToPixels(4.0f);
				
		
		// Every HUD widget hangs off this root window, so hiding it or removing it from the UI
		// affects the whole display at once.
		m_wHUD = new Window("HUD", 0);
		m_wHUD.setSize(screenSize);
		m_wHUD.show();
		ui.addChild(m_wHUD);
		
		m_wNavBar = new NavBar(m_Game, refScale);
		// The nav bar is centred horizontally, with its bottom edge NAV_BAR_MARGIN above the
		// bottom of the screen.
		m_wNavBar.centerTo(m_wHUD, screenSize.y-m_wNavBar.getSize().y-NAV_BAR_MARGIN);
		m_wHUD.addChild(m_wNavBar);
		
	    m_ScoreValue = new NumberWindow("Score", 7, 7);
	    m_ScoreValue.setFont(f_fontScore);
	    m_ScoreValue.setNumber(0);
		
		SpriteWindow wScoreBorder = new SpriteWindow(null, 0);
		// The border is sized from the score window, so the score window must already have its
		// font; it is then anchored to the top-right corner.
		wScoreBorder.setSize(m_ScoreValue.getSize().x+SCORE_FIELDS_X, m_ScoreValue.getSize().y+SCORE_FIELDS_Y);
		wScoreBorder.setOffset(screenSize.x-wScoreBorder.getSize().x-MARGIN_X, MARGIN_Y);
		wScoreBorder.setColor(0,0,0,96);
		m_wHUD.addChild(wScoreBorder);
		
		SpriteWindow wScoreShadow = new SpriteWindow(null, 0);
		// The shadow is inset by SCORE_BORDER on every side, so twice that comes off each
		// dimension.
		wScoreShadow.setSize(wScoreBorder.getSize().x-(SCORE_BORDER<<1), wScoreBorder.getSize().y-(SCORE_BORDER<<1));
		wScoreShadow.centerTo(wScoreBorder);
		wScoreShadow.setColor(0,0,0,96);
		wScoreBorder.addChild(wScoreShadow);
		
		// The score sits centred in the shadow, which is centred in the border, so moving the
		// border moves all three.
		m_ScoreValue.centerTo(wScoreShadow);
		wScoreShadow.addChild(m_ScoreValue);
		
		m_HealthBar = new HealthBar(m_Game.getSprite("ui_life_bar"), m_Game.getSprite("ui_life_bar_ticker_v2"), refScale);
		m_HealthBar.setOffset(BAR_X_OFS, MARGIN_Y);				
		m_wHUD.addChild(m_HealthBar);
		
		m_ShieldsBar = new HealthBar(m_Game.getSprite("ui_shield_bar"), m_Game.getSprite("ui_shield_bar_ticker_v2"), refScale);
		// The shields bar is stacked under the health bar with a BAR_Y_OFS gap.
		m_ShieldsBar.setOffset(m_HealthBar.getOffset().x, m_HealthBar.getOffset().y+m_HealthBar.getSize().y+BAR_Y_OFS);
		m_wHUD.addChild(m_ShieldsBar);
				
		m_wEscapeButton = ui.createSpriteButton("pause", "pause_game", null, null, Window.ALWAYS_ON_TOP);
		m_wEscapeButton.setColorAlpha(96);
		m_wEscapeButton.scale(1.0f);
		m_wEscapeButton.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		// The pause button is placed from the shields bar's final offset and size, so it has to be
		// created after that bar.
		m_wEscapeButton.setOffset(ESCAPE_X_MARGIN, m_ShieldsBar.getOffset().y+m_ShieldsBar.getSize().y+ESCAPE_Y_DEC);
		m_wEscapeButton.setOnClickListener(this);
		m_wHUD.addChild(m_wEscapeButton);
		
		Options options = m_Game.getOptions();
		Player player = world.getPlayer();

		// Control size is refScale times (0.75 plus the option); for example, refScale 1.5 and
		// option 0.25 give 1.5.
		final float controlScale = refScale * (0.75f + options.getControlScale());
		m_AnalogPad = new VirtualAnalogPad(m_Game, player, controlScale);
		m_AnalogPad.setOffset(PAD_X_OFS, screenSize.y-PAD_Y_OFS-m_AnalogPad.getSize().y);
		m_AnalogPad.setColor(255,255,255,255);
		m_wHUD.addChild(m_AnalogPad);
		
		// Both fire-button states use the same sprite, and the disabled one is drawn at alpha 96.
		m_FireButton = new FireButton(player, Player.FIRE_SHELL);
		SpriteWindow fireUp = new SpriteWindow(null, 0);
		fireUp.initFromSprite(m_Game.getSprite("ui_firebutton"));
		fireUp.scale(refScale);
		SpriteWindow fireDown = new SpriteWindow(null, 0);
		fireDown.initFromSprite(m_Game.getSprite("ui_firebutton"));
		fireDown.scale(refScale);
		fireDown.setColor(255,255,255,96);
		m_FireButton.setStateWindow(FireButton.STATE_NORMAL, fireUp);
		m_FireButton.setStateWindow(FireButton.STATE_DISABLED, fireDown);
		m_FireButton.setOffset(screenSize.x-m_FireButton.getSize().x-FIRE_X_OFS, screenSize.y-FIRE_Y_OFS-m_FireButton.getSize().y);
		m_wHUD.addChild(m_FireButton);

		m_FireMissileButton = new FireButton(player, Player.FIRE_MISSILE);
		SpriteWindow wMissileOn = new SpriteWindow(null, 0);
		wMissileOn.initFromSprite(m_Game.getSprite("ui_missle_v1_on_button"));
		wMissileOn.scale(refScale);
		SpriteWindow wMissileOff = new SpriteWindow(null, 0);
		wMissileOff.initFromSprite(m_Game.getSprite("ui_missle_v1_off_button"));
		wMissileOff.scale(refScale);
		m_FireMissileButton.setStateWindow(FireButton.STATE_NORMAL, wMissileOn);
		m_FireMissileButton.setStateWindow(FireButton.STATE_DISABLED, wMissileOff);
		// The missile button is right-aligned and sits MISSILE_BUTTON_DELTA_Y above the fire
		// button, so the fire button must be placed first.
		m_FireMissileButton.setOffset(screenSize.x-m_FireMissileButton.getSize().x-MISSILE_X_OFS, m_FireButton.getOffset().y-MISSILE_BUTTON_DELTA_Y-m_FireMissileButton.getSize().y);
		
		m_MissileAmmo = new NumberWindow("MissileAmmo", 1, 1);
		m_MissileAmmo.setFont(f_fontInfo);		
		// The ammo counter is centred horizontally on MISSILE_AMMO_XPOS, and its Y adds half its
		// own height.
		m_MissileAmmo.setOffset(MISSILE_AMMO_XPOS-(m_MissileAmmo.getSize().x>>1), (m_MissileAmmo.getSize().y>>1)+MISSILE_AMMO_YPOS);
		m_FireMissileButton.addChild(m_MissileAmmo);
		
		m_wHUD.addChild(m_FireMissileButton);

		// Southpaw mirrors only the X positions: the pad moves to the right edge and both fire
		// buttons to the left, while their Y offsets stay the same.
		if (options.isSouthpawEnabled()) {
			m_AnalogPad.setOffset(screenSize.x-m_AnalogPad.getSize().x-PAD_X_OFS, m_AnalogPad.getOffset().y);
			m_FireButton.setOffset(FIRE_X_OFS, m_FireButton.getOffset().y);
			m_FireMissileButton.setOffset(MISSILE_X_OFS, m_FireMissileButton.getOffset().y);
		}
		
		m_QuickShotAmmo = new QuickShotAmmo(m_Game.getSprite("ui_quickshot"), Player.MAX_AMMO_QUICKSHOT, refScale);
		m_QuickShotAmmo.setPos(screenSize.x-m_QuickShotAmmo.getSize().x-QUICKSHOT_AMMO_X_OFS, wScoreBorder.getOffset().y+wScoreBorder.getSize().y+QUICKSHOT_AMMO_Y_OFS);
		m_wHUD.addChild(m_QuickShotAmmo);
				
		// Recorded after the southpaw adjustment, but that adjustment changes only X, so this
		// value is the touch-layout Y either way.
		m_MissileButtonPosY[0] = m_FireMissileButton.getOffset().y;
		m_MissileButtonPosY[1] = m_QuickShotAmmo.getOffset().y+m_QuickShotAmmo.getSize().y+MISSILE_BUTTON_DELTA_Y;

		m_Radar = new Radar(m_Game, refScale);
		m_Radar.load();
		// The radar is not added to the HUD; its origin is the screen centre, and onUpdate renders
		// it directly.
		m_Radar.setOrigin(screenSize.x>>1, screenSize.y>>1);
		
		m_wCrosshairsNormal = ui.createSpriteWindow("Crosshairs", "ui_crosshairs", 0);	
		m_wCrosshairsNormal.setColor(CROSSHAIR_COLOR_NORMAL);
		m_wCrosshairsNormal.centerTo(m_wHUD);
		m_wHUD.addChild(m_wCrosshairsNormal);

		m_wCrosshairsQuickShot = ui.createSpriteWindow("CrosshairsQuickShot", "ui_crosshairs_quickshot", 0);	
		m_wCrosshairsQuickShot.setColor(CROSSHAIR_COLOR_NORMAL);
		m_wCrosshairsQuickShot.centerTo(m_wHUD);
		m_wHUD.addChild(m_wCrosshairsQuickShot);

		// Normal crosshairs are the default; onUpdate switches to the quick-shot crosshairs
		// whenever quick-shot ammo remains.
		m_wCrosshairsNormal.show();
		m_wCrosshairsQuickShot.hide();
		
		// The FPS counter starts hidden and is placed below the pause button; nothing in this
		// class shows it.
		m_FPS = new NumberWindow("FPS", 2, 2);
		m_FPS.hide();
		m_FPS.setFont(f_fontInfo);
		m_FPS.setNumber(0);
		m_FPS.setOffset(m_ShieldsBar.getOffset().x, m_wEscapeButton.getOffset().y+m_wEscapeButton.getSize().y+BAR_Y_OFS);
		m_wHUD.addChild(m_FPS);

		// Activate the camera
		m_Game.setActiveCamera(m_Game.getWorld().getLevel().getCamera());
		
		// Start music playback
		AudioDevice audioDevice = m_Game.getApp().getAudioDevice();
		if (options.isPlaylistEnabled()) {
			AudioPlaylist playlist = audioDevice.findPlaylistID(options.getPlaylistID());
			// When the playlist ID is not found, the null result still goes to playMusic, the same
			// call the disabled branch makes. The volume option is divided by 100, mapping 0 to
			// 100 onto 0.0 to 1.0.
			if (playlist != null) {		
				playlist.enableShuffle(options.isShuffleEnabled());
				playlist.setVolume(options.getMusicVolume()/100.0f);
			}
			audioDevice.playMusic(playlist);
		} else {
			audioDevice.playMusic(null);
		}
		
		// Starting a game clears the resume save slot.
		m_Game.clearSaveGame(TankRecon.SAVE_SLOT_RESUME);

		// Load ad
		m_Game.loadAd(0);
	}
	
	@Override
	protected void onFinish() {
		// Teardown resets world entities, detaches the HUD tree, stops all audio and shows the ad
		// loaded in onStart.
		super.onFinish();
		
		m_Game.getWorld().resetEntities();
		m_Game.getUI().removeChild(m_wHUD);
		m_Game.getApp().getAudioDevice().stopAll();		
		m_Game.showAd(0);
	}
	
	@Override
	protected void onGainFocus() {
		m_wHUD.show();
		// The level camera is set active again, and audio resumed, whenever this mode regains
		// focus.
		m_Game.setActiveCamera(m_Game.getWorld().getLevel().getCamera());
		m_Game.getApp().getAudioDevice().resumeAll();
	}
	
	@Override
	protected void onLooseFocus() {
		m_wHUD.hide();
	}

	public Window getHUD() {
		return m_wHUD;
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		World world = m_Game.getWorld();
		
		final int tick = m_Game.getTick();
		
		Player player = world.getPlayer();
		
		final GamePad gamePad = m_Game.getApp().getGamePad();
				
		int missileButtonPosY;
		// With a gamepad, the left stick drives the player, the touch pad, fire and pause widgets
		// are hidden, and the missile button moves up to slot 1. The missile button stays visible,
		// but it is not polled in this branch.
		if (gamePad.isConnected()) {
			final float ax = gamePad.getAxis(0);
			final float ay = gamePad.getAxis(1);
			
			// Update entity inputs
			player.doTurn(ax);
			player.doMove(-ay);

			m_wEscapeButton.hide();
			m_AnalogPad.hide();
			m_FireButton.hide();
			missileButtonPosY = m_MissileButtonPosY[1];
		} else {
			m_wEscapeButton.show();
			m_AnalogPad.show();
			m_FireButton.show();
			missileButtonPosY = m_MissileButtonPosY[0];
									
			// The touch widgets are polled only when no gamepad is connected.
			m_AnalogPad.onUpdate(tick);	
			m_FireButton.onUpdate(tick);
			m_FireMissileButton.onUpdate(tick);
		} 
		// The missile button moves only when its slot changes, and its ammo child is marked dirty
		// so it redraws at the new position.
		if (m_FireMissileButton.getOffset().y != missileButtonPosY) {
			m_FireMissileButton.setOffset(m_FireMissileButton.getOffset().x, missileButtonPosY);
			m_MissileAmmo.markDirty();
		}
		
		m_MissileAmmo.setNumber(player.getAmmo(Player.FIRE_MISSILE));			
		m_QuickShotAmmo.setAmmo(player.getAmmo(Player.FIRE_SHELL_QUICKSHOT));
		
		SpriteWindow wCrosshairs;
		if (player.getAmmo(Player.FIRE_SHELL_QUICKSHOT) > 0) {
			m_wCrosshairsNormal.hide(); 
			m_wCrosshairsQuickShot.show(); 
			wCrosshairs = m_wCrosshairsQuickShot;
		} else {
			m_wCrosshairsNormal.show(); 
			m_wCrosshairsQuickShot.hide(); 
			wCrosshairs = m_wCrosshairsNormal;
		}
		// During rapid fire, ticks divisible by 6 set the rapid tint and other multiples of 3 set
		// the normal tint, so the colour flips every 3 ticks. Ticks 0 to 2 are rapid and ticks 3
		// to 5 normal, and other ticks keep the previous colour.
		if (player.isRapidFireEnabled()) {
			if ((tick % 6) == 0) {
				wCrosshairs.setColor(CROSSHAIR_COLOR_RAPID);
			} else if ((tick % 3) == 0) {
				wCrosshairs.setColor(CROSSHAIR_COLOR_NORMAL);
			}
		} else {
			wCrosshairs.setColor(CROSSHAIR_COLOR_NORMAL);
		}
				
		// Update the world
		world.onUpdate(tick);

		// Update scene graph
		final GraphicsDevice graphicsDevice = m_Game.getApp().getGraphicsDevice();
		
		Options options = m_Game.getOptions();
		
		TanksSceneJob sceneJob = (TanksSceneJob)m_Game.allocSceneJob(1000);
		// When no scene job is available, the frame is skipped, but the world has already been
		// updated this tick and the mode keeps running.
		if (sceneJob == null) {
			return true;
		}
		sceneJob.enableSkybox(true);
		sceneJob.enableSwapBuffers(true);			
		sceneJob.enableEntityLighting(options.isDynamicLightingEnabled());
		sceneJob.setShadowDetail(options.getShadowDetail());
		sceneJob.enableWorldMeshes(true);
		sceneJob.enableWorldAlphaMeshes(options.isAlphaMeshesEnabled());
		sceneJob.enableEntities(true);
		sceneJob.enableEffects(true);
		sceneJob.enableRadar(true);
		// The camera is pushed before world rendering so the world draws from the level's view.
		sceneJob.pushCamera(world.getLevel().getCamera());
		world.onRender(sceneJob);
		
		m_wNavBar.setHeading(player.getHeading());			
		// Integer percentages truncate: health 37 of 120 gives 3700 / 120 = 30.
		m_HealthBar.setPercentage((player.getHealth()*100)/player.getMaxHealth());
		m_ShieldsBar.setPercentage((player.getShields()*100)/player.getMaxShields());
		
		m_ScoreValue.setNumber(player.getScore());	
		
		// The radar and UI tree go into the job after the world content, then the finished job is
		// passed to the graphics device.
		m_Radar.onRender(sceneJob);
		
		m_Game.getUI().onRender(sceneJob);
				
		graphicsDevice.pushJob(sceneJob);
		
		Level level = world.getLevel();
		// Completion is checked first, so if both conditions hold on the same tick,
		// onLevelComplete runs and onGameOver does not.
		if (level.isLevelComplete()) {
			level.onLevelComplete();
		} else if (!player.isFlagEnabled(Entity.FLAG_ALIVE)) {
			level.onGameOver();
		}
		
		return true;
	}

	@Override
	protected boolean onEscape() {
        // Pausing pushes PausedMode and reports the escape as handled.
        m_Game.pushMode(new PausedMode(m_Game));
        return true;
	}
	
	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		// On key press, M fires a missile and space fires a shell; releases and other keys go to
		// the base class.
		if (event.type == KeyEvent.KEY_PRESSED) {
			switch (event.keyCode) {
			case KeyEvent.VK_M: {
				Player player = m_Game.getWorld().getPlayer();
				player.doFire(Player.FIRE_MISSILE);
				return true;
			}
			case KeyEvent.VK_SPACE: {
				Player player = m_Game.getWorld().getPlayer();
				player.doFire(Player.FIRE_SHELL);
				return true;
			}}
		}
		return super.onKeyEvent(event);
	}
	
	@Override
	public void onClick(Window source, InputEvent event) {
		// The on-screen pause button behaves exactly like the escape action.
		if (source == m_wEscapeButton) {
			onEscape();
		} else {
			super.onClick(source, event);
		}
	}
	
	@Override
	protected boolean onUIEvent(UIEvent event) {
		if (event instanceof GamePadEvent) {
			Player player = m_Game.getWorld().getPlayer();
			GamePadEvent gamePadEvent = (GamePadEvent)event;
			// A and L1 fire shells, B and R1 fire missiles, and START pauses; button releases and
			// other buttons fall through to the base class.
			if (gamePadEvent.action == GamePadEvent.ACTION_PRESSED) {
				switch (gamePadEvent.button) {
				case GamePadEvent.BUTTON_A: 
				case GamePadEvent.BUTTON_L1: {
					player.doFire(Player.FIRE_SHELL);
					return true;
				}
				case GamePadEvent.BUTTON_B: 
				case GamePadEvent.BUTTON_R1: {
					player.doFire(Player.FIRE_MISSILE);
					return true;
				}
				
				case GamePadEvent.BUTTON_START: {
					onEscape();
					return true;
				}}
			}
		}	
		return super.onUIEvent(event);
	}

}
