/*
 * Plays the end-of-mission sequence: an orbit camera circles the player while the words "Mission"
 * and "Complete" fade in one after the other, and all sounds are paused. It runs for a fixed tick
 * count or until escape shortens it. onFinish then pops this mode and pushes GameMode and a
 * LoadLevelMode for the next level, the loader last so it sits on top.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.ui.AnimWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.cameras.OrbitCamera;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

public final class MissionCompleteMode extends BaseMode {
	private static final float ORBIT_INITIAL_DISTANCE = 5;
	private static final float ORBIT_FINAL_DISTANCE = 30;
	private static final float ORBIT_SPEED = 0.2f;
	private static final float ORBIT_HEADING_SPEED = 1;
	private final static Color TITLE_COLOR = new Color(0x38, 0x6B, 0x8B, 0xFF);
	/**
	 * Alpha increment per tick that spreads 0 to 255 over two seconds' ticks; if two seconds were
	 * 60 ticks, each step would be 4.25.
	 */
	private final static float FADEIN_STEP = 255.0f / TankRecon.Seconds2Ticks(2);
	private final static int SHOW_TITLE_DELAY = TankRecon.Seconds2Ticks(1);
	private final static int FINISHED_DURATION = TankRecon.Seconds2Ticks(15);

	private String m_NextLevel;
	private int m_LevelDifficulty;

	private Window m_wScreen;
	private AnimWindow [] m_FadeAnims;
	private int m_Duration;

	public MissionCompleteMode(TankRecon game, String nextLevel, int levelDifficulty) {
		super(game, "MissionCompleteMode");
		m_NextLevel = nextLevel;
		m_LevelDifficulty = levelDifficulty;
	}

	private void makeScreens() {
		UI ui = m_Game.getUI();

		// Top Level
		m_wScreen = new Window("MissionCompleteMode", 0);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Vertical Manager For Title
		VerticalManager wvm = new VerticalManager();
		m_wScreen.addChild(wvm);
		
		Font font = ui.createFont("ethnocentric48");
		
		TextWindow wMission = new TextWindow(null, Window.ALIGN_HCENTER);
		wMission.setText("Mission");
		wMission.setFont(font);
		wMission.setColor(TITLE_COLOR);
		wvm.addChild(wMission);

		TextWindow wComplete = new TextWindow(null, Window.ALIGN_HCENTER);
		wComplete.setText("Complete");
		wComplete.setFont(font);
		wComplete.setColor(TITLE_COLOR);
		wvm.addChild(wComplete);

		wvm.layout();
		wvm.centerTo(m_wScreen);

		m_FadeAnims = new AnimWindow[2];
		m_FadeAnims[0] = new AnimFadinText(wMission, SHOW_TITLE_DELAY, FADEIN_STEP);
		// Twice the delay, so "Complete" starts fading one second after "Mission".
		m_FadeAnims[1] = new AnimFadinText(wComplete, SHOW_TITLE_DELAY << 1, FADEIN_STEP);
	}

	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		m_Duration = 0;

		makeScreens();
		
		Player player = m_Game.getWorld().getPlayer();
		Camera activeCamera = m_Game.getActiveCamera();

		OrbitCamera orbitCamera = new OrbitCamera(m_Game, "MissionComplete");
		// Copies the frustum so the view's shape matches the camera that was active during play.
		orbitCamera.copyFrustumAttributes(activeCamera);
		orbitCamera.setOrbitDistance(ORBIT_INITIAL_DISTANCE);
		orbitCamera.setOrbitFinalDistance(ORBIT_FINAL_DISTANCE);
		orbitCamera.setOrbitSpeed(ORBIT_SPEED);
		orbitCamera.setOrbitHeadingSpeed(ORBIT_HEADING_SPEED);
		orbitCamera.attach(player);
		m_Game.setActiveCamera(orbitCamera);
		
		// Turn Off Sounds
		m_Game.getApp().getAudioDevice().pauseAll();
	}

	protected void onFinish() {
		super.onFinish();

		// Kill Top Level Panel
		m_Game.getUI().removeChild(m_wScreen);

		// Stack order matters: LoadLevelMode is pushed after GameMode so it runs first.
		m_Game.popMode();
		m_Game.pushMode(new GameMode(m_Game));
		m_Game.pushMode(new LoadLevelMode(m_Game, m_NextLevel, m_LevelDifficulty));
	}

	protected boolean onUpdate() throws InterruptedException {
		World world = m_Game.getWorld();
		Camera camera = m_Game.getActiveCamera();
		int tick = m_Game.getTick();

		// Fixed Duration
		if (m_Duration++ > FINISHED_DURATION)
			return false;

		//Update Camera
		camera.onUpdate(tick);

		for (int f = 0; f < m_FadeAnims.length; ++f)
			m_FadeAnims[f].onUpdate();

		GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
		Options options = m_Game.getOptions();
		TanksSceneJob sceneJob = (TanksSceneJob) m_Game.allocSceneJob(1000);
		if (sceneJob != null) {
			sceneJob.enableSwapBuffers(true);
			sceneJob.enableSkybox(true);
			sceneJob.enableEntityLighting(options.isDynamicLightingEnabled());
			sceneJob.setShadowDetail(options.getShadowDetail());
			sceneJob.enableWorldMeshes(true);
			sceneJob.enableWorldAlphaMeshes(options.isAlphaMeshesEnabled());
			sceneJob.enableEntities(true);
			sceneJob.enableEffects(true);
			sceneJob.enableRadar(false);
			sceneJob.pushCamera(camera);

			world.onRender(sceneJob);
			// The player is rendered explicitly in addition to the world pass.
			world.getPlayer().onRender(sceneJob);
			m_Game.getUI().onRender(sceneJob);
			graphics.pushJob(sceneJob);

		}

		return true;
	}

	protected boolean onEscape() {
		// Shortens the sequence rather than popping, so onFinish still performs the mode-stack
		// hand-off.
		m_Duration = FINISHED_DURATION;
		return true;
	}
}
