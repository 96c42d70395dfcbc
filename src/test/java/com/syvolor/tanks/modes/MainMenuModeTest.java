/*
 * Drives the lite main menu. The carousel is stepped forward through all six items, wrapping back
 * to the first, then one step back to the last, and exactly one item must be visible after each
 * step. The quit screen is then opened with BACK and declined, and opened again with the back
 * arrow and confirmed. The activity must finish only after that confirmation. A second test
 * touches Purchase and expects a view intent for the full version's store page, while the menu,
 * the Purchase item and the lite flag stay as they were.
 */
package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main menu as the lite build shows it: the carousel and its arrows, Quit? on BACK or the back
 * arrow, and the Purchase item's store link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuModeTest
{
	private static final String[] ITEMS = { "play", "purchase", "options", "highscore", "help", "about" };

	private static void assertItemShown(GameHost host, int index)
	{
		for (int i = 0; i < ITEMS.length; i++)
			assertEquals(ITEMS[i], i == index, host.isShown(ITEMS[i]));
	}

	@Test
	public void carouselTurnsBothWaysAndQuitAsksFirst()
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		host.window("main_menu");
		assertItemShown(host, 0);
		for (int i = 1; i <= ITEMS.length; i++)
		{
			host.touch("next");
			// i % ITEMS.length makes the sixth touch expect item 0, so the carousel must wrap
			// around rather than stop at the end.
			assertItemShown(host, i % ITEMS.length);
		}
		host.touch("prev");
		assertItemShown(host, ITEMS.length - 1);

		host.key(KeyEvent.KEYCODE_BACK);
		Window quit = host.window("quit_screen");
		// Child 4 of the quit screen's first child is taken as No, and child 2 as Yes. Any change
		// to that layout breaks these lookups.
		Window no = host.onGameThread(() -> quit.getChild(0).getChild(4));
		host.touch(no);
		assertFalse(host.isShown("quit_screen"));
		assertFalse(host.activity.isFinishing());

		host.touch("back");
		host.window("quit_screen");
		Window yes = host.onGameThread(() -> quit.getChild(0).getChild(2));
		host.touch(yes);
		host.waitUntil("the activity to finish", 10000, host.activity::isFinishing);
		host.stop();
	}

	@Test
	public void purchaseOpensTheFullVersionsStorePageAndUnlocksNothing()
	{
		GameHost host = new GameHost();
		openMenuItem(host, "purchase");
		host.waitUntil("the store", 10000, () -> shadowOf(host.activity).peekNextStartedActivity() != null);
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.syvolor.tanks.androidpaid", store.getDataString());
		host.pause(200);
		assertTrue(host.mode() instanceof MainMenuMode);
		assertTrue(host.isShown("purchase"));
		assertTrue(host.game().getConfig().getBoolean("tanks.lite"));
		host.stop();
	}
}
