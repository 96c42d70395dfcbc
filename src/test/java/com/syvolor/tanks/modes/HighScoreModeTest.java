package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static com.syvolor.tanks.modes.MenuDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * High Score from the main menu: a page per mission in the lite order, three (Normal, Hard,
 * Mental) for BETA and Resistance, each listing its five best rows; it opens on Survival.
 */
@RunWith(RobolectricTestRunner.class)
public class HighScoreModeTest
{
	private static final String[] MISSIONS = { "hold_fort", "survival", "ambush", "beta", "resistance" };
	private static final String[][] PAGES = {
		{ "Hold The Fort", "Normal" }, { "Survival", "Normal" }, { "Ambush", "Normal" },
		{ "BETA", "Normal" }, { "BETA", "Hard" }, { "BETA", "Mental" },
		{ "Resistance", "Normal" }, { "Resistance", "Hard" }, { "Resistance", "Mental" } };

	/** The page as the user reads it: title, difficulty, then name and score for the five rows, best first. */
	private static List<String> expectedPage(int page)
	{
		int mission = page < 3 ? page : 3 + (page - 3) / 3;
		int difficulty = page < 3 ? 0 : (page - 3) % 3;
		List<String> texts = new ArrayList<>(Arrays.asList("Mission:", PAGES[page][0], PAGES[page][1]));
		for (int row = 5; row >= 1; row--)
			texts.addAll(Arrays.asList("P" + mission + difficulty + row, Integer.toString(100 * row + 10 * mission + difficulty)));
		return texts;
	}

	@Test
	public void aPagePerMissionAndDifficultyEachWithItsFiveRows()
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		// Six scores on every table, as earlier games leave them: the lowest drops off.
		host.onGameThread(() -> {
			for (int m = 0; m < MISSIONS.length; m++)
				for (int d = 0; d < 3; d++)
					for (int row = 0; row <= 5; row++)
						host.game().getHighScoreData().addNewScore(MISSIONS[m], d, "P" + m + d + row, 100 * row + 10 * m + d);
			return null;
		});
		openMenuItem(host, "highscore");
		host.waitForMode(HighScoreMode.class);
		Window screen = host.window("HighScoreMode");
		assertEquals(expectedPage(1), texts(host, screen));
		host.touch("prev");
		assertFalse(host.isShown("prev"));
		for (int page = 0; page < PAGES.length; page++)
		{
			if (page > 0)
				host.touch("next");
			assertEquals("page " + page, expectedPage(page), texts(host, screen));
		}
		assertFalse(host.isShown("next"));

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(MainMenuMode.class);
		host.stop();
	}
}
