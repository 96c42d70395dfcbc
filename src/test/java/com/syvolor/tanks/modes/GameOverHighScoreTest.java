package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static com.syvolor.tanks.modes.MenuDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Bullet;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The player's tank destroyed: Game Over, the name asked for a qualifying score, High Scores on
 * the mission's page, and the table kept in file "a" across a restart; then the rules of which
 * score qualifies and where it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOverHighScoreTest
{
	/** The name dialog on screen, once one other than the one given is up. */
	private static AlertDialog nameDialog(GameHost host, AlertDialog other)
	{
		host.waitUntil("the name dialog", 10000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != other && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void enter(AlertDialog dialog, String name)
	{
		EditText field = (EditText)shadowOf(dialog).getView();
		field.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void destroyedTankGivesGameOverThenNameEntryThenTheScoreOnItsPageKeptAcrossARestart()
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		// A first enemy tank shot down by the player's shell, then the player's own tank
		// destroyed, both through the game's damage path.
		host.waitUntil("an enemy tank", 20000, () -> host.onGameThread(() -> host.game().getWorld().getEnemyTanks().size() > 0));
		int score = host.onGameThread(() -> {
			World world = host.game().getWorld();
			Player player = world.getPlayer();
			Bullet shell = new Bullet(world, 0);
			shell.setOwner(player, 0);
			Entity tank = world.getEnemyTanks().get(0);
			tank.onHitByBullet(shell, tank.getHealth() + tank.getShields());
			player.onDamage(player.getHealth() + player.getShields());
			return player.getScore();
		});
		assertTrue("score " + score, score > 0);

		host.waitForMode(GameOverMode.class);
		host.touch("GameOverMode");
		assertEquals(Arrays.asList("Game Over"), texts(host, host.window("GameOverMode")));
		host.touch("GameOverMode");
		assertEquals(Arrays.asList("Game Over", "Score:"), texts(host, host.window("GameOverMode")).subList(0, 2));
		assertTrue(host.mode() instanceof GameOverMode);
		host.touch("GameOverMode");
		host.waitForMode(EnterHighScoreMode.class);

		// An empty name asks again; a long one is cut to 20 characters.
		AlertDialog first = nameDialog(host, null);
		enter(first, "");
		AlertDialog second = nameDialog(host, first);
		assertNotSame(first, second);
		enter(second, "Tank Commander Number One");
		host.waitForMode(HighScoreMode.class);
		List<String> page = texts(host, host.window("HighScoreMode"));
		assertEquals(Arrays.asList("Mission:", "Survival", "Normal", "Tank Commander Numbe", Integer.toString(score)),
			page.subList(0, 5));
		assertTrue(new File(host.activity.getFilesDir(), "a").isFile());
		host.stop();

		GameHost again = new GameHost();
		openMenuItem(again, "highscore");
		again.waitForMode(HighScoreMode.class);
		assertEquals(page, texts(again, again.window("HighScoreMode")));
		again.stop();
	}

	@Test
	public void aScoreQualifiesAboveZeroAndAboveTheLowestOfAFullTableAndGoesBelowEqualOnes()
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		HighScoreData data = host.game().getHighScoreData();
		host.onGameThread(() -> {
			assertFalse(data.isHighScore("survival", 0, 0));
			assertTrue(data.isHighScore("survival", 0, 1));
			for (int i = 1; i <= 5; i++)
				data.addNewScore("survival", 0, "P" + i, 100 * i);
			assertFalse(data.isHighScore("survival", 0, 100));
			assertTrue(data.isHighScore("survival", 0, 101));
			assertTrue(data.isHighScore("survival", 1, 1));
			assertTrue(data.isHighScore("ambush", 0, 1));
			data.addNewScore("survival", 0, "Equal", 300);
			return null;
		});
		openMenuItem(host, "highscore");
		host.waitForMode(HighScoreMode.class);
		assertEquals(Arrays.asList("Mission:", "Survival", "Normal", "P5", "500", "P4", "400", "P3", "300", "Equal", "300", "P2", "200"),
			texts(host, host.window("HighScoreMode")));
		host.stop();
	}

	@Test
	public void aSavedTableNamingAMissionNoLongerListedStillReadsTheMissionsAfterIt() throws IOException
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		// The file's layout: version 5, default name, mission count, then each mission's name and
		// its 3 x 5 (name, score) rows.
		MemoryStream table = new MemoryStream(512);
		BinaryWriter writer = new BinaryWriter(table);
		writer.writeInt(5);
		writer.writeString("Ace");
		writer.writeInt(2);
		for (String mission : new String[] { "retired_mission", "survival" })
		{
			writer.writeString(mission);
			for (int row = 0; row < 3 * HighScoreData.NUM_ENTRIES; row++)
			{
				writer.writeString("P" + row);
				writer.writeInt(1000 - row);
			}
		}
		table.setPosition(0);
		// Read here, not on the game thread, so that a failure fails the test and leaves the game running.
		HighScoreData data = host.game().getHighScoreData();
		data.load(new BinaryReader(table));
		assertFalse(data.isHighScore("survival", 0, 996));
		assertTrue(data.isHighScore("survival", 0, 997));
		host.stop();
	}
}
