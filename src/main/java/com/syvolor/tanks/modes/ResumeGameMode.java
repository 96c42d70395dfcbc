package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.ProgressBar;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Restores the world from a save reader while showing progress. The world load reports back
 * through progressTick.
 */
public final class ResumeGameMode extends BaseMode implements ProgressListener {

	// Menu screen
	private SpriteWindow	m_wDialog;

	// Controls
	private ProgressBar		m_wProgressBar;
	private TextWindow		m_wMessage;
	
	// Save game
	private BinaryReader	m_SaveGame;
	
	/**
	 * Constructor
	 * @param game owner
	 * @param reader save game reader
	 */
	public ResumeGameMode(TankRecon game, BinaryReader reader) {
		super(game,"ResumeGameMode");
		
		// Prepare save game data
		m_SaveGame = reader;
	}
	
	/**
	 * Progress ticker
	 * @param progress Overall progress
	 */
	@Override public void progressTick(int progress) throws InterruptedException {
		// Update progress bar
		m_wProgressBar.progress(progress);

		// Get graphics device
		GraphicsDevice graphicsDevice = m_Game.getApp().getGraphicsDevice();

		// Allocate scene job
		TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		// With no scene job the bar value is still updated but nothing is drawn this tick.
		if (job == null)
			return;

		// Initialize job
		job.enableSwapBuffers(true);

		// Render UI
		UI ui = m_Game.getUI();
		ui.onRender(job);

		// Push job onto graphics device
		graphicsDevice.pushJob(job);
	}
	
	/**
	 * @see BaseMode#onStart()
	 */
	@Override protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		// Get UI
		UI ui = m_Game.getUI();
		
		// Get UI density
		int dp2 = (int)ui.vDipToPixels(2f);
		
		// Create progress window
		m_wDialog = new SpriteWindow("ResumeGame.ProgressBack", 0);
		m_wDialog.setColor(0,0,0,255);
		m_wDialog.setSize(ui.getSize());
		
		// Load font
		Font font = ui.createFont("ethnocentric24");
		
		// Create load message window
		m_wMessage = new TextWindow("ResumeGame.Message", 0);
		m_wMessage.setFont(font);
		m_wMessage.setText("Resuming...");
		m_wMessage.centerTo(m_wDialog);
		m_wDialog.addChild(m_wMessage);
		
		// Create progress bar
		m_wProgressBar = new ProgressBar(m_Game, "ProgressBar", "loading_screen_loading_frame", "loading_screen_loading_bar", "loading_screen_loading_text");
		// Places the bar 2 dp above the bottom edge.
		m_wProgressBar.centerTo(m_wDialog, ui.getSize().y - m_wProgressBar.getSize().y - dp2);
		m_wDialog.addChild(m_wProgressBar);
		
		// Add progress dialog
		m_Game.getUI().addChild(m_wDialog);
	}
	
	/**
	 * @see BaseMode#onFinish()
	 */
	@Override protected void onFinish() {
		super.onFinish();
		
		// Remove the load dialog
		m_Game.getUI().removeChild(m_wDialog);
	}

	/**
	 * @see BaseMode#onUpdate()
	 */
	@Override protected boolean onUpdate() throws InterruptedException {
		// Returns false once loaded, ending the mode. An IOException unwinds to the main menu
		// instead.
		try {
			// Load back into the game world
			m_Game.getWorld().onLoadGame(m_Game, m_SaveGame, this);			
		}
		catch (IOException e) {
			m_Game.popToMainMenu();
			return true;
		}
		
		// Finished
		return false;
	}
	
	/**
	 * @see BaseMode#onEscape()
	 * @return is event handled
	 */
	@Override protected boolean onEscape() {
		// Swallows escape so the load cannot be interrupted.
		return true;
	}
}
