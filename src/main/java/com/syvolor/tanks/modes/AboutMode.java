package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;

public final class AboutMode extends ControlRoomMode {

	
	/**
	 * Names laid out in two columns of five rows: indices 0 to 4 go on the left and indices 5
	 * onward are right-aligned on the right, with each column starting at TESTERS_POSY.
	 */
	static final String Testers[] = {
		"Alan Pruitt",
		"Brian Castell",
		"Carl Denning",
		"Derek Holm",
		"Evan Marsh",
		"Frank Otley",
		"Glen Rowe",
		"Henry Stroud",
		"Ian Whitby"
	};

	
	public AboutMode(TankRecon game) {
		// The camera moves toward the "camera_about" world flag instead of jumping to it, because
		// startShowing is false.
		super(game, "AboutMode", "camera_about", false);
	}

	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		final UI ui = m_Game.getUI();
		final Window screen = getScreen();
		
		final Font titleFont = ui.createFont("arialbd16");
		final Font versionFont = ui.createFont("arialbd16");
		final Font copyrightFont = ui.createFont("ariali14");
		
		// The same horizontal conversion sets both shadow offsets, so the shadow falls diagonally
		// by equal pixel amounts.
		final int FONT_SHADOW_POSX = (int)ui.hDipToPixels(0.25f);
		final int FONT_SHADOW_POSY = FONT_SHADOW_POSX;
		
		final float REFERENCE_SCALE = ui.getReferenceScale();
		final int VERSION_POSX = (int)ui.hDipToPixels(62.5f);
		final int AUTHOR_POSY = (int)ui.vDipToPixels(30);
		final int DESIGN_POSY = (int)ui.vDipToPixels(38);
		final int TESTING_POSY = (int)ui.vDipToPixels(46);
		final int TESTERS_POSY = (int)ui.vDipToPixels(55);
		final int TESTERS_LINE_HEIGHT = (int)ui.vDipToPixels(5.5f);
		final int TESTERS_POSX = (int)ui.hDipToPixels(15);
		
		String titleSpriteName = "main_menu_title";
		
		// A lite build picks a different title sprite by appending a suffix, giving
		// "main_menu_title_lite".
		final boolean BUILD_LITE_GAME = m_Game.getConfig().getBoolean("tanks.lite");
		if (BUILD_LITE_GAME)
			titleSpriteName += "_lite";
		
		final SpriteWindow wTitle = new SpriteWindow("Title", 0);
		wTitle.initFromSprite(m_Game.getSprite(titleSpriteName));
		wTitle.scale(REFERENCE_SCALE);
		wTitle.centerTo(screen, (int)ui.vDipToPixels(TITLE_UNITS_POSY));
		screen.addChild(wTitle);		
		
		final String VERSION_STRING = m_Game.getConfig().getProperty("app.version.string");

		final TextWindow wVersion = new TextWindow(null, 0);
		wVersion.setFont(versionFont);
		wVersion.setText(VERSION_STRING);
		wVersion.setColor(0, 0, 0, 255);
		wVersion.enableShadow(true);
		wVersion.setShadowOffset(FONT_SHADOW_POSX, FONT_SHADOW_POSY);
		wVersion.setShadowColor(128, 128, 128, 128);
		// The version text starts at the title's bottom edge (its offset plus its height) minus 2
		// pixels, so it sits tucked just under the title art.
		wVersion.setOffset(VERSION_POSX,  wTitle.getOffset().y + wTitle.getSize().y - 2);
		screen.addChild(wVersion);
		
		final TextWindow wAuthor = new TextWindow(null, Window.ALIGN_HCENTER);
		wAuthor.setFont(titleFont);
		wAuthor.setText("By Sam Oakridge");
		wAuthor.setColor(0, 0, 0, 255);
		wAuthor.enableShadow(true);
		wAuthor.setShadowOffset(FONT_SHADOW_POSX, FONT_SHADOW_POSY);
		wAuthor.setShadowColor(128, 128, 128, 128);
		wAuthor.setOffset(0, AUTHOR_POSY);
		screen.addChild(wAuthor);
		
		final TextWindow wDesign = new TextWindow(null, Window.ALIGN_HCENTER);
		wDesign.setFont(titleFont);
		wDesign.setText("UI Design & Art by pixelR");
		wDesign.setColor(0, 0, 0, 255);
		wDesign.enableShadow(true);
		wDesign.setShadowOffset(FONT_SHADOW_POSX, FONT_SHADOW_POSY);
		wDesign.setShadowColor(128, 128, 128, 128);
		wDesign.setOffset(0, DESIGN_POSY);
		screen.addChild(wDesign);
		
		final TextWindow wTesting = new TextWindow(null, Window.ALIGN_HCENTER);
		wTesting.setFont(titleFont);
		wTesting.setText("Testing & Design");
		// The header is drawn in an accent colour, and because setShadowColor is not called it
		// keeps the TextWindow's default shadow colour.
		wTesting.setColor(141, 151, 117, 255);
		wTesting.enableShadow(true);
		wTesting.setShadowOffset(FONT_SHADOW_POSX, FONT_SHADOW_POSY);
		wTesting.setOffset(0, TESTING_POSY);
		screen.addChild(wTesting);
		
		int curPosy = 0;
		for (int i = 0; i < Testers.length; i++) {
			// The row position resets at i = 0 and at i = 5, so both columns start on the same
			// row; for example i = 7 lands at TESTERS_POSY plus two line heights in the right
			// column.
			if ((i % 5) == 0)
				curPosy = TESTERS_POSY;
			final TextWindow wTester = new TextWindow(null, 0);
			wTester.setFont(titleFont);
			wTester.setText(Testers[i]);
			wTester.setColor(0, 0, 0, 255);
			wTester.enableShadow(true);
			wTester.setShadowOffset(FONT_SHADOW_POSX, FONT_SHADOW_POSY);
			wTester.setShadowColor(128, 128, 128, 128);
			if (i < 5)
				wTester.setOffset(TESTERS_POSX, curPosy);
			else
				wTester.setOffset(screen.getSize().x - wTester.getSize().x - TESTERS_POSX, curPosy);
			screen.addChild(wTester);
			curPosy += TESTERS_LINE_HEIGHT;
		}
		
		final TextWindow wCopyright = new TextWindow(null, 0);
		wCopyright.setFont(copyrightFont);
		wCopyright.setText(m_Game.getConfig().getProperty("app.copyright"));
		wCopyright.setColor(0, 0, 0, 255);
		wCopyright.enableShadow(true);
		wCopyright.setShadowOffset(FONT_SHADOW_POSX, FONT_SHADOW_POSY);
		wCopyright.setShadowColor(128, 128, 128, 128);
		wCopyright.centerTo(screen, screen.getSize().y - wCopyright.getSize().y - TESTERS_LINE_HEIGHT);
		screen.addChild(wCopyright);
	}
	
}
