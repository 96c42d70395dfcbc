/*
 * Shows an optional title and an optional message, each wrapped at half the screen width, on a
 * dimmed full-screen panel for a fixed number of milliseconds. onUpdate renders only the UI and
 * ends the mode once the deadline passes; escape pops it early.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

import java.io.FileNotFoundException;

public class MessageOverlayMode extends BaseMode {

	private Font m_TitleFont;
	private String m_Title;
	private Font m_Font;
	private String m_Message;
	private int m_Duration;
	private SpriteWindow m_wScreen;
	/**
	 * Absolute wall-clock deadline in milliseconds, fixed once in onStart.
	 */
	private long m_Timeout;
	
	public MessageOverlayMode(TankRecon game, Font titleFont, String title, Font msgFont, String message, int duration) {
		super(game, "MessageOverlayMode");
		m_TitleFont = titleFont;
		m_Title = title;
		m_Font = msgFont;
		m_Message = message;
		m_Duration = duration;
	}
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		UI ui = m_Game.getUI();

		m_wScreen = new SpriteWindow("MessageOverlay", 0);
		m_wScreen.setColor(0x00, 0x00, 0x00, 0xC0);
		m_wScreen.setSize(ui.getSize());		

		VerticalManager vm = new VerticalManager(null, Window.ALIGN_CENTER);
		vm.setVerticalSpacing((int)ui.vDipToPixels(4));
		
		if (m_Title != null) {
			TextWindow wText = new TextWindow(null, 0);
			wText.setFont(m_TitleFont);
			wText.setText(m_Title);
			wText.setLineBreak(m_wScreen.getSize().x >> 1);
			vm.addChild(wText);
		}
		
		if (m_Message != null) {
			TextWindow wText = new TextWindow(null, 0);
			wText.setFont(m_Font);
			wText.setText(m_Message);
			wText.setLineBreak(m_wScreen.getSize().x >> 1);
			vm.addChild(wText);
		}
		
		m_wScreen.addChild(vm);
		m_Game.getUI().addChild(m_wScreen);
		
		// A duration of 3000 ends the overlay three seconds after start.
		m_Timeout = System.currentTimeMillis() + m_Duration;
	}
	
	@Override
	protected void onFinish() {
		super.onFinish();
		m_wScreen.detatch();
	}

	@Override
	protected boolean onUpdate() throws InterruptedException {
		renderUI();
		
    	// Uses >= so the mode stays alive through the deadline millisecond itself.
    	return m_Timeout >= System.currentTimeMillis();
	}
	
	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}
}
