/*
 * Shows a full-screen promotional image with a buy button. onStart loads the "tankrecon2" atlas if
 * its sprite is missing, adds a tinted background sized to the UI, covers it with the image and
 * places the button on the image. Both the button and escape pop the mode. onFinish unloads the
 * image texture, removes the windows and saves the options with the promotion turned off.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public class BuyTankrecon2Mode extends BaseMode {

	
	private SpriteButton m_btBuy;
	private SpriteWindow m_wScreen;
	
	
	public BuyTankrecon2Mode(TankRecon game) {
		super(game, "BuyTankrecon2Mode", FLAG_USE_ESCAPE_BUTTON);
	}
	
	
	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();

		// The hasSprite check avoids loading the atlas a second time when the mode is entered
		// again before the texture is unloaded.
		if (!m_Game.hasSprite("tankrecon2"))  {
			final GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
			graphics.loadObject(m_Game.loadAtlas(0, "tankrecon2.atlas"));
		}
		
		final TanksUI ui = (TanksUI)m_Game.getUI();
		
		m_wScreen = new SpriteWindow(m_Name, 0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		m_wScreen.setColor(224, 224, 224, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);

		// Image
		final SpriteWindow wImage = ui.createSpriteWindow(null, "tankrecon2", 0);
		// Uniform scaling to cover keeps the aspect ratio, so the image fills the whole screen and
		// may spill past one pair of edges.
		wImage.scaleUniformToCover(m_wScreen);
		wImage.centerTo(m_wScreen);
		m_wScreen.addChild(wImage);
		
		// Buy button
		m_btBuy = ui.createSpriteButton("nunow", "buynow_button", null, null, 0);
		// The offset is in the image's coordinates. The button is inset from the left by its own
		// height and placed so that its bottom edge meets the screen height.
		m_btBuy.setOffset(m_btBuy.getHeight(), m_wScreen.getHeight() - m_btBuy.getHeight());
		m_btBuy.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
		m_btBuy.setOnClickListener(this);
		wImage.addChild(m_btBuy);
	}
	

	@Override
	protected void onFinish() {
		super.onFinish();
		
		final Sprite logo = m_Game.getSprite("tankrecon2");
		if (logo != null) {
			final GraphicsDevice graphics = m_Game.getApp().getGraphicsDevice();
			graphics.unloadObject(logo.getTexture());
		}
		
		if (m_wScreen != null)
			m_wScreen.detatch();
		
		final Options options = m_Game.getOptions();
		// The flag is cleared and saved on every exit, whether through buy or back, so the
		// promotion is shown at most once.
		options.enableShowBuyTankrecon2(false);
		options.save();
	}
	
	
	@Override
	protected boolean onUpdate() throws InterruptedException {
		// Only the UI is drawn, and super.onUpdate is not called, so the back button is not
		// toggled by gamepad state here.
		renderUI();
		return true;
	}
	

	@Override
	protected boolean onEscape() {
		m_Game.popMode();
		return true;
	}


	@Override
	public void onClick(Window window, InputEvent event) {
		if (window == m_btBuy) {
			m_Game.openPurchaseTankrecon2();
			m_Game.popMode();
		} else {
			super.onClick(window, event);
		}
	}
	
}
