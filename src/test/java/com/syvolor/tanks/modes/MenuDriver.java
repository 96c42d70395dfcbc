package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu tests' way of driving the screens beyond GameHost's touches: the carousel, slider
 * drags and the texts shown.
 */
final class MenuDriver
{
	private MenuDriver() {}

	/** The main menu's carousel turned with its next arrow to the item, which is then touched. */
	static void openMenuItem(GameHost host, String item)
	{
		host.waitForMode(MainMenuMode.class);
		for (int i = 0; i < 6 && !host.isShown(item); i++)
			host.touch("next");
		host.touch(item);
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
		int[] from = host.centre(tab);
		int x = host.onGameThread(() -> slider.getPos().x + (int)(slider.getWidth() * fraction));
		host.drag(from[0], from[1], x, from[1], 60);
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
