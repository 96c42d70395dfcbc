package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu tests' way of driving the screens: windows found where they are on screen (several
 * modes reuse ids such as "next" and "back"), touches and slider drags on them.
 */
final class MenuDriver
{
	private MenuDriver() {}

	/** The window with this id that is on screen (it and all its parents visible), once it is. */
	static Window shown(GameHost host, String id)
	{
		Window[] found = new Window[1];
		host.waitUntil("window " + id + " on screen", 20000,
			() -> (found[0] = host.onGameThread(() -> findShown(host.game().getUI(), id))) != null);
		return found[0];
	}

	/** True when a window with this id is on screen now. */
	static boolean isShown(GameHost host, String id)
	{
		return host.onGameThread(() -> findShown(host.game().getUI(), id)) != null;
	}

	private static Window findShown(Window w, String id)
	{
		if (!w.isVisible())
			return null;
		if (id.equals(w.getID()))
			return w;
		for (int i = 0; i < w.getNumChildren(); i++)
		{
			Window found = findShown(w.getChild(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	static void touch(GameHost host, Window w)
	{
		int[] c = centre(host, w);
		host.touchAt(c[0], c[1]);
	}

	static void touch(GameHost host, String id)
	{
		touch(host, shown(host, id));
	}

	/** The main menu's carousel turned with its next arrow to the item, which is then touched. */
	static void openMenuItem(GameHost host, String item)
	{
		host.waitForMode(MainMenuMode.class);
		for (int i = 0; i < 6 && !isShown(host, item); i++)
			touch(host, "next");
		touch(host, item);
	}

	/** A finger put on the slider's tab, slid to the fraction of the slider's width, and lifted. */
	static void drag(GameHost host, Window slider, float fraction)
	{
		Window tab = host.onGameThread(() -> {
			for (int i = 0; i < slider.getNumChildren(); i++)
				if (slider.getChild(i).getClass().getSimpleName().equals("Tab"))
					return slider.getChild(i);
			throw new AssertionError("no tab on " + slider);
		});
		int[] from = centre(host, tab);
		int x = host.onGameThread(() -> slider.getPos().x + (int)(slider.getWidth() * fraction));
		host.drag(from[0], from[1], x, from[1], 60);
	}

	/** The centre of the window, which must be on the screen for a finger to reach it. */
	private static int[] centre(GameHost host, Window w)
	{
		int[] c = host.onGameThread(() -> new int[] { w.getPos().x + w.getWidth() / 2, w.getPos().y + w.getHeight() / 2,
			host.game().getUI().getWidth(), host.game().getUI().getHeight() });
		if (c[0] < 0 || c[1] < 0 || c[0] >= c[2] || c[1] >= c[3])
			throw new AssertionError(w + " is off the " + c[2] + "x" + c[3] + " screen at " + c[0] + "," + c[1]);
		return c;
	}

	/** Every text shown under the window, in tree order (empty ones left out). */
	static List<String> texts(GameHost host, Window w)
	{
		return host.onGameThread(() -> { List<String> out = new ArrayList<>(); collectTexts(w, out); return out; });
	}

	private static void collectTexts(Window w, List<String> out)
	{
		if (!w.isVisible())
			return;
		if (w instanceof TextWindow && ((TextWindow)w).getText() != null && !((TextWindow)w).getText().isEmpty())
			out.add(((TextWindow)w).getText());
		for (int i = 0; i < w.getNumChildren(); i++)
			collectTexts(w.getChild(i), out);
	}
}
