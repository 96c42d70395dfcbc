/*
 * Runs after a mission ends. It checks whether the player's score qualifies for the high-score
 * table of that mission and difficulty. If it does, a name-entry dialog opens; if not, the mode
 * flags itself to exit. onDismissed stores the entered name and score. onFinish unwinds the mode
 * stack to the main menu and then pushes the high-score table when a score was saved. Escape is
 * swallowed, so the dialog can only be left by entering a name.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.World;

import java.io.FileNotFoundException;

public final class EnterHighScoreMode extends BaseMode implements InputDialogBuilder.Listener {


	private String m_MissionName;
	private int m_Difficulty;
	private int m_Score;
	private boolean m_bExit;
	private boolean m_bShowHighscores;
	private InputDialogBuilder m_Builder;
	

	public EnterHighScoreMode(TankRecon game) {
		super(game, "EnterHighScoreMode");
	}

	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
	    final World world = m_Game.getWorld();
	    final Level level = world.getLevel();
		
		// Mission, difficulty and score are captured here so that onDismissed and onFinish use the
		// same values later.
		m_MissionName = level.getMissionName();
		m_Difficulty = level.getDifficulty();
		m_Score = world.getPlayer().getScore();
		
		final HighScoreData highScoreData = m_Game.getHighScoreData();
		if (highScoreData.isHighScore(m_MissionName, m_Difficulty, m_Score)) {
			m_Builder = m_Game.getApp().createInputDialogBuilder();
			m_Builder.setTitle("New High Score");
			m_Builder.setMessage("Enter name:");
			m_Builder.setDefaultInput(highScoreData.getDefaultName());
			m_Builder.addButton("Enter");
			m_Builder.enableAutoText(true);
			m_Builder.enableNewLine(false);
			m_Builder.show(this);
		} else {
			m_bExit = true;
			m_bShowHighscores = false;
		}
		
		// Stop any sounds from playing
		m_Game.getApp().getAudioDevice().stopAll();
	}
	
	
	@Override
	protected void onFinish() {
		super.onFinish();
		
		m_Builder = null;
		
		// Pop modes until the main menu is the current mode
		for (;;) {
			// The loop ends when the stack is empty (popMode returns null) or when the main menu
			// becomes the current mode.
			if (m_Game.popMode() == null || (m_Game.getCurrentMode() instanceof MainMenuMode))
				break;
		}
		
		if (m_bShowHighscores)
			m_Game.pushMode(new HighScoreMode(m_Game, m_MissionName, m_Difficulty, true));
	}
	
	
	@Override
	protected boolean onUpdate() throws InterruptedException {
		// The mode keeps running until m_bExit is set, either at start when the score does not
		// qualify or after a name is entered.
		return !m_bExit;
	}

	
	public boolean onDismissed(String input, String button) {
		// Null, empty or whitespace-only input (for example "  " trims to "") saves nothing,
		// returns false and leaves the mode running.
		if (input != null && input.length() > 0) {
			final String name = input.trim();
			if (name.length() > 0) {
				final HighScoreData highScoreData = m_Game.getHighScoreData();
				highScoreData.addNewScore(m_MissionName, m_Difficulty, name, m_Score);
				m_bExit = true;
				m_bShowHighscores = true;
				return true;
			}
		}
		return false;
	}


	@Override
	protected boolean onEscape() {
		// Do nothing
		return true;
	}
	
}
