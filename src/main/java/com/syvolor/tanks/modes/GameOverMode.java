/*
 * Runs the game-over screen: it shows a "Game Over" title and a boxed score summary over the
 * world, and an orbiting camera circles the player. Each update advances a tick counter, steps the
 * camera and two reveal animations, and renders the world with the UI on top. After
 * FINISHED_DURATION ticks it pushes the high-score entry mode. Escape skips straight to the end,
 * while each click on the screen skips one stage: first the title animation, then the summary,
 * then the wait. onStart must build the screens before any update or click, because both use
 * m_FadeAnims and m_wScreen.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.ui.AnimShow;
import com.syvolor.tanks.ui.AnimWindow;
import com.syvolor.tanks.ui.NumberWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.cameras.OrbitCamera;
import com.syvolor.tanks.world.entities.Player;

import java.io.FileNotFoundException;

public final class GameOverMode extends BaseMode {

	private static final float ORBIT_FINAL_DISTANCE = 30.0f;
	private static final float ORBIT_HEADING_SPEED = 1.0f;
	private static final float ORBIT_INITIAL_DISTANCE = 5.0f;
	private static final float ORBIT_SPEED = 0.2f;

	private static final Color GAMEOVER_COLOR = new Color(255, 16, 16, 255);
	/**
	 * Alpha added per tick so that a full 0 to 255 fade spans two seconds of ticks; if that were
	 * 120 ticks, the step would be 2.125.
	 */
	private static final float FADEIN_STEP = 255.0f / TankRecon.Seconds2Ticks(2.0f);

	private static final int SHOW_GAMEOVER_DELAY = TankRecon.Seconds2Ticks(2.0f);
	private static final int SHOW_SUMMARY_DELAY = TankRecon.Seconds2Ticks(10.0f);
	private static final int FINISHED_DURATION = TankRecon.Seconds2Ticks(30.0f);

	/**
	 * Updates counted since onStart, which resets it; compared against FINISHED_DURATION.
	 */
	private int m_Duration;
	/**
	 * Index 0 fades in the title and index 1 shows the summary; onClick relies on this order.
	 */
	private AnimWindow[] m_FadeAnims;
	private Window m_wScreen;

	public GameOverMode(TankRecon game) {
		super(game, "GameOverMode", 0);
	}

	private void makeScreens() {
		// Setup user interface elements
		UI ui = m_Game.getUI();
		m_wScreen = new Window("GameOverMode", 0);
		m_wScreen.setSize(ui.getSize());
		m_wScreen.setOnClickListener(this);
		ui.addChild(m_wScreen);

		// Add User Interfact Elements
		VerticalManager wLayout = new VerticalManager();
		m_wScreen.addChild(wLayout);

		// Title Text
		Font fHuge = ui.createFont("ethnocentric48");
		Font fLarge = ui.createFont("ethnocentric24");

		TextWindow wGameOverText = new TextWindow(null, Window.ALIGN_HCENTER);
		wGameOverText.setText("Game Over");
		wGameOverText.setFont(fHuge);
		wGameOverText.setColor(GAMEOVER_COLOR);
		wGameOverText.centerTo(m_wScreen);
		// Hidden so that its animation can reveal it later.
		wGameOverText.hide();
		wLayout.addChild(wGameOverText);

		wLayout.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(5.0f)));

		VerticalManager wSummary = new VerticalManager(null, Window.ALIGN_HCENTER);
		wSummary.hide();
		wLayout.addChild(wSummary);

		final int MIN_SCORE_DIGITS = 6;
		final int MAX_SCORE_DIGITS = 7;

		HorizontalManager wScoreSummaryRow = new HorizontalManager(null, Window.ALIGN_HCENTER);

		TextWindow wScoreText = new TextWindow(null, 0);
		wScoreText.setFont(fLarge);
		wScoreText.setText("Score:");

		NumberWindow wScore = new NumberWindow(null, MIN_SCORE_DIGITS, MAX_SCORE_DIGITS, Window.ALIGN_VCENTER);
		wScore.setFont(ui.createFont("q005000m24"));
		wScore.setNumber(m_Game.getWorld().getPlayer().getScore());
		wScoreSummaryRow.addChild(wScoreText);
		// The gap is the number window's width divided by MIN_SCORE_DIGITS, so a 120 px wide
		// window gives a 20 px gap.
		wScoreSummaryRow.addChild(new SpacerWindow(wScore.getSize().x / MIN_SCORE_DIGITS, 0));
		wScoreSummaryRow.addChild(wScore);
		// The row is laid out before its size is read to size the box below.
		wScoreSummaryRow.layout();

		SpriteWindow wRowBox = new SpriteWindow(null, 0);
		// Ten pixels wider and taller than the row, which leaves a 5 px border on each side once
		// the row is centered inside it.
		wRowBox.setSize(wScoreSummaryRow.getSize().x + 10, wScoreSummaryRow.getSize().y + 10);
		wRowBox.setColor(0, 0, 0, 48);
		wScoreSummaryRow.centerTo(wRowBox);
		wRowBox.addChild(wScoreSummaryRow);

		wSummary.addChild(wRowBox);

		// Inner managers are laid out before the outer one so their sizes are known before the
		// whole block is centered.
		wSummary.layout();
		wLayout.layout();
		wLayout.centerTo(m_wScreen);

		m_FadeAnims = new AnimWindow[2];
		m_FadeAnims[0] = new AnimFadinText(wGameOverText, SHOW_GAMEOVER_DELAY, FADEIN_STEP);
		m_FadeAnims[1] = new AnimShow(wSummary, SHOW_SUMMARY_DELAY);
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		m_Duration = 0;
		makeScreens();

		// Setup game specific elements
		Player player = m_Game.getWorld().getPlayer();

		// Setup the camera
		OrbitCamera camera = new OrbitCamera(m_Game, "GameOver");
		// Copies the frustum settings from the camera still active, before the new camera replaces
		// it.
		camera.copyFrustumAttributes(m_Game.getActiveCamera());
		camera.setOrbitDistance(ORBIT_INITIAL_DISTANCE);
		camera.setOrbitFinalDistance(ORBIT_FINAL_DISTANCE);
		camera.setOrbitSpeed(ORBIT_SPEED);
		camera.setOrbitHeadingSpeed(ORBIT_HEADING_SPEED);
		camera.attach(player);
		m_Game.setActiveCamera(camera);
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		// Takes the screen off the shared UI so it is not drawn in later modes.
		m_Game.getUI().removeChild(m_wScreen);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		// Save a few things to local variables bocuase we'll need them over and over.
		World world = m_Game.getWorld();
		Camera activeCamera = m_Game.getActiveCamera();
		int tick = m_Game.getTick();

		++m_Duration;
		// Once the limit is passed, the high-score mode is pushed and this frame skips updating
		// and rendering.
		if(m_Duration > FINISHED_DURATION) {
			m_Game.pushMode(new EnterHighScoreMode(m_Game));
			return true;
		}

		// Update the objects.
		activeCamera.onUpdate(tick);
		for(int i = 0; i < m_FadeAnims.length; ++i) m_FadeAnims[i].onUpdate();

		// Setup and render the scene.
		GraphicsDevice gd = m_Game.getApp().getGraphicsDevice();
		Options options = m_Game.getOptions();
		TanksSceneJob j = (TanksSceneJob)m_Game.allocSceneJob(1000);
		// With no scene job this frame is not drawn, but the duration has already advanced.
		if(j == null) return true;

		j.enableSkybox(true);
		j.enableSwapBuffers(true);
		j.enableEntityLighting(options.isDynamicLightingEnabled());
		j.setShadowDetail(options.getShadowDetail());
		j.enableWorldMeshes(true);
		j.enableWorldAlphaMeshes(options.isAlphaMeshesEnabled());
		j.enableEntities(true);
		j.enableEffects(true);
		j.enableRadar(false);
		j.pushCamera(activeCamera);

		world.onUpdate(tick);
		world.onRender(j);
		world.getPlayer().onRender(j);

		// Render the ui on the scene
		m_Game.getUI().onRender(j);

		// Send the finished scene to the graphics device for rendering.
		gd.pushJob(j);

		return true;
	}

	@Override
	protected boolean onEscape() {
		// Setting the counter equal to the limit is enough, because the next update increments it
		// before comparing, so the mode ends on that update.
		m_Duration = FINISHED_DURATION;
		return true;
	}

	@Override
	public void onClick(Window wSender, InputEvent e) {
		if(wSender == m_wScreen) {
			// Each click completes only the earliest stage still running, so three clicks go from
			// the start to the high-score mode.
			if(m_FadeAnims[0].isFinished()) {
				if(m_FadeAnims[1].isFinished()) m_Duration = FINISHED_DURATION;
				else m_FadeAnims[1].forceFinish();
			} else {
				m_FadeAnims[0].forceFinish();
			}
		} else {
			// Clicks from any other window go to the base mode's handling.
			super.onClick(wSender, e);
		}
	}
}
