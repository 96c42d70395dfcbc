package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;

import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.ui.ConfirmDialog;
import com.syvolor.tanks.ui.SaveGameSlotWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pause (map and objectives), saving into slots 0-3 with overwrite and delete, the autosave that
 * Quit and the app's pause write, and Load Game resuming it, driven as a user drives the game.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest
{
	private static final String DATE = "\\d{4}/\\d{1,2}/\\d{1,2} \\d\\d:\\d\\d:\\d\\d";

	/** The slot card at this index of the carousel (a spacer, the card, a spacer per page). */
	static SaveGameSlotWindow card(GameHost host, int index)
	{
		Window carousel = host.window("select_slot");
		return host.onGameThread(() -> (SaveGameSlotWindow)carousel.getChild(3 * index + 1));
	}

	/** The buttons under the window in tree order: a ConfirmDialog's Yes then No, a card's X. */
	static List<SpriteButton> buttons(GameHost host, Window w)
	{
		return host.onGameThread(() -> { List<SpriteButton> out = new ArrayList<>(); collectButtons(w, out); return out; });
	}

	private static void collectButtons(Window w, List<SpriteButton> out)
	{
		if (w instanceof SpriteButton)
			out.add((SpriteButton)w);
		for (int i = 0; i < w.getNumChildren(); i++)
			collectButtons(w.getChild(i), out);
	}

	/** The Yes/No dialog on screen, once it is there. */
	static ConfirmDialog dialog(GameHost host)
	{
		ConfirmDialog[] d = new ConfirmDialog[1];
		host.waitUntil("a confirm dialog", 5000, () -> (d[0] = host.onGameThread(() -> (ConfirmDialog)host.game().getUI().getModalWindow())) != null);
		return d[0];
	}

	/** Touches Yes or No and waits until the dialog is gone, which is after its answer has run. */
	static void answer(GameHost host, ConfirmDialog dialog, boolean yes)
	{
		host.touch(buttons(host, dialog).get(yes ? 0 : 1));
		host.waitUntil("the dialog closed", 5000, () -> host.onGameThread(() -> host.game().getUI().getModalWindow()) == null);
	}

	static File saveFile(GameHost host, int slot)
	{
		return new File(host.activity.getFilesDir(), Integer.toString(slot));
	}

	static float[] playerPosition(GameHost host)
	{
		return host.onGameThread(() -> {
			float[] e = host.game().getWorld().getPlayer().getLocal().e;
			return new float[] { e[12], e[13] };
		});
	}

	/** Play, Load Game: the Autosave card leads the list. */
	static void openLoadGame(GameHost host)
	{
		host.touch("play");
		host.waitForMode(PlayGameMode.class);
		host.touch("resume");
		host.waitForMode(SavedGamesMode.class);
	}

	/** Taps the Autosave card (it leads the Load Game list) and waits until the game runs again. */
	static void resumeAutosave(GameHost host, float[] savedPosition)
	{
		SaveGameSlotWindow autosave = card(host, 0);
		assertEquals(TankRecon.SAVE_SLOT_RESUME, autosave.getSlotNumber());
		List<String> shown = texts(host, autosave);
		assertTrue(shown.toString(), shown.contains("Autosave") && shown.contains("Survival"));
		host.touch(autosave);
		host.waitUntil("the saved game resumed", 30000, () -> host.mode() instanceof GameMode
			&& host.onGameThread(() -> host.game().getUI().findDecendant("ResumeGame.ProgressBack")) == null);
		assertEquals("survival", host.onGameThread(() -> host.game().getWorld().getLevel().getName()));
		float[] resumed = playerPosition(host);
		assertEquals(savedPosition[0], resumed[0], 0.5f);
		assertEquals(savedPosition[1], resumed[1], 0.5f);
		// The autosave is used up by the game it resumed, when that game's mode starts on its next tick.
		host.waitUntil("the autosave used up", 5000, () -> !saveFile(host, TankRecon.SAVE_SLOT_RESUME).exists());
	}

	@Test
	public void pauseShowsMapThenObjectivesAndBackResumes()
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		host.touch("pause");
		host.waitForMode(PausedMode.class);
		host.window("PausedMap");
		host.window("save");
		host.window("quit");

		host.touch("Objectives");
		host.window("ObjectivesWindow");
		host.window("save");
		assertNull(host.onGameThread(() -> host.game().getUI().findDecendant("PausedMap")));

		host.touch("MapButton");
		host.window("PausedMap");
		assertNull(host.onGameThread(() -> host.game().getUI().findDecendant("ObjectivesWindow")));

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(GameMode.class);
		host.window("HUD");
		assertNull(host.onGameThread(() -> host.game().getUI().findDecendant("PausedMode")));
		host.stop();
	}

	@Test
	public void saveIntoAnEmptySlotAskBeforeOverwriteAndDelete() throws Exception
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		host.touch("pause");
		host.waitForMode(PausedMode.class);
		host.touch("save");
		host.waitForMode(SavedGamesMode.class);
		SaveGameSlotWindow slot0 = card(host, 0);
		assertEquals(Arrays.asList("EMPTY"), texts(host, slot0));

		// An empty slot saves at once, and its card shows the thumbnail, the mission and the date.
		host.touch(slot0);
		host.waitUntil("the card filled", 10000, () -> texts(host, slot0).size() == 2);
		List<String> shown = texts(host, slot0);
		assertEquals("Survival", shown.get(0));
		assertTrue(shown.get(1), shown.get(1).matches(DATE));
		assertEquals(256 * 256 * 4, (int)host.onGameThread(() -> host.game().getSavedGameSlotHeader(0).imageBuffer.length));
		File file = saveFile(host, 0);
		byte[] first = Files.readAllBytes(file.toPath());

		// A filled slot asks first: No keeps the save, Yes writes the game anew.
		host.touch(slot0);
		ConfirmDialog overwrite = dialog(host);
		assertTrue(texts(host, overwrite).contains("Overwrite save\ngame?"));
		answer(host, overwrite, false);
		assertArrayEquals(first, Files.readAllBytes(file.toPath()));
		host.touch(slot0);
		answer(host, dialog(host), true);
		assertFalse(Arrays.equals(first, Files.readAllBytes(file.toPath())));
		assertEquals("Survival", texts(host, slot0).get(0));

		// The X asks Delete?; No keeps the save, Yes empties the slot.
		host.touch(buttons(host, slot0).get(0));
		ConfirmDialog delete = dialog(host);
		assertTrue(texts(host, delete).contains("Delete save\ngame?"));
		answer(host, delete, false);
		assertTrue(file.isFile());
		host.touch(buttons(host, slot0).get(0));
		answer(host, dialog(host), true);
		assertEquals(Arrays.asList("EMPTY"), texts(host, slot0));
		assertFalse(file.exists());

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(PausedMode.class);
		host.stop();
	}

	@Test
	public void quitAutosavesAndLoadGameListsItAndResumesTheSavedWorld() throws Exception
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		host.pause(500);
		host.touch("pause");
		host.waitForMode(PausedMode.class);
		float[] saved = playerPosition(host);
		host.touch("quit");
		host.waitForMode(MainMenuMode.class);
		File autosave = saveFile(host, TankRecon.SAVE_SLOT_RESUME);
		assertTrue(autosave.isFile());

		// Beside it: slot 1 a copy with one byte changed, slot 2 a save of another format
		// version, slot 3 a good copy. Only the good ones are offered.
		byte[] bytes = Files.readAllBytes(autosave.toPath());
		byte[] damaged = bytes.clone();
		damaged[damaged.length - 1] ^= 1;
		Files.write(saveFile(host, 1).toPath(), damaged);
		Files.write(saveFile(host, 2).toPath(), withVersion(bytes, 31));
		Files.write(saveFile(host, 3).toPath(), bytes);

		openLoadGame(host);
		for (int slot = 0; slot <= 2; slot++)
			assertEquals("slot " + slot, Arrays.asList("EMPTY"), texts(host, card(host, slot + 1)));
		List<String> good = texts(host, card(host, 4));
		assertTrue(good.toString(), good.get(0).equals("Survival") && good.get(1).matches(DATE));

		resumeAutosave(host, saved);
		host.stop();
	}

	/** The save re-encoded with another number in its leading format version. */
	private static byte[] withVersion(byte[] save, int version) throws Exception
	{
		Field keyField = TankRecon.class.getDeclaredField("SAVEGAME_ENCODING_KEY");
		keyField.setAccessible(true);
		byte[] key = ((String)keyField.get(null)).getBytes();
		MemoryStream plain = TankRecon.decodeStream(new MemoryStream(save, false), key);
		plain.setPosition(0);
		new BinaryWriter(plain).writeInt(version);
		plain.setPosition(0);
		MemoryStream encoded = TankRecon.encodeStream(plain, key);
		return Arrays.copyOf(encoded.getBuffer(), encoded.getLength());
	}

	@Test
	public void appPausedInAGameKeepsItsAutosaveThroughTheActivityRecreatedFromItsState()
	{
		GameHost host = new GameHost();
		host.play("survival", 1);
		host.pause(500);
		host.controller.pause();
		float[] saved = playerPosition(host);
		assertTrue(saveFile(host, TankRecon.SAVE_SLOT_RESUME).isFile());
		Bundle state = new Bundle();
		host.controller.saveInstanceState(state);
		host.stop();

		GameHost again = new GameHost(state);
		again.waitForMode(MainMenuMode.class);
		openLoadGame(again);
		resumeAutosave(again, saved);
		again.stop();
	}
}
