/*
 * Builds a modal yes/no prompt on the "plain_dlg" skin: a centred message above two sprite
 * buttons. The buttons call the onYes and onNo hooks, which subclasses override. For gamepad use,
 * the two buttons form a tab list: left and right move a focus frame between them, and B clicks
 * No. The frame is shown only while a gamepad is connected.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;

public class ConfirmDialog extends Dialog
{
	private int m_idxFocus;
	private Window[] m_wTabs;
	private FocusWindow m_wFocus;
	private SpriteButton m_wYesButton;
	private SpriteButton m_wNoButton;

	public ConfirmDialog(TankRecon game, String message, String yesText, String noText, int flags)
	{
		super(game, "plain_dlg", null, flags);

		TanksUI ui = (TanksUI)game.getUI();
		
		VerticalManager vert = new VerticalManager();
		vert.setVerticalSpacing((int)ui.vDipToPixels(10.0f));
		{
			TextWindow text = new TextWindow(null, Window.ALIGN_HCENTER);
			text.setFont(ui.createFont("ethnocentric24"));
			text.setText(message);
			text.setColor(236, 236, 217, 255);
			vert.addChild(text);

			HorizontalManager horiz = new HorizontalManager();
			{
				m_wYesButton = ui.createSpriteButton(null, yesText, null, null, 0);
				m_wYesButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
				m_wYesButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(Window sender, InputEvent event)
					{
						onYes();
					}
				});
				horiz.addChild(m_wYesButton);

				m_wNoButton = ui.createSpriteButton(null, noText, null, null, 0);
				m_wNoButton.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
				m_wNoButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(Window sender, InputEvent event)
					{
						onNo();
					}
				});
				horiz.addChild(m_wNoButton);

				// The gap makes the button row as wide as the message, e.g. text 300 wide and
				// buttons 100 each leave a gap of 100.
				horiz.setHorizontalSpacing(text.getSize().x - m_wYesButton.getSize().x - m_wNoButton.getSize().x);
			}
			vert.addChild(horiz);
		}
		getContentWindow().addChild(vert);
		pack();
		
		// Setup tabs
		m_wTabs = new Window[2];
		m_wTabs[0] = m_wYesButton;
		m_wTabs[1] = m_wNoButton;

		// m_idxFocus is still 0 here, so Yes starts focused.
		m_wFocus = new FocusWindow(m_Game, "focus", null);
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
	}
	
	@Override
	public boolean onGamePadEvent(GamePadEvent event)
	{
		if (event.action == GamePadEvent.ACTION_PRESSED)
		{
			int idxFocusPrev = m_idxFocus;

			switch (event.button)
			{
			case GamePadEvent.BUTTON_DPAD_UP:
			case GamePadEvent.BUTTON_DPAD_DOWN:
				// Up and down are consumed without moving focus, playing a sound or refreshing the
				// focus frame.
				return true;

			case GamePadEvent.BUTTON_DPAD_LEFT:
				// Clamped to the tab range, so left on Yes stays at 0 and right on No stays at 1.
				m_idxFocus = Math.max(0, Math.min(m_idxFocus - 1, m_wTabs.length - 1));
				break;
			case GamePadEvent.BUTTON_DPAD_RIGHT:
				m_idxFocus = Math.max(0, Math.min(m_idxFocus + 1, m_wTabs.length - 1));
				break;

			case GamePadEvent.BUTTON_B:
				// Cancel the dialog
				m_wNoButton.onClick(event);
				break;
			}
			// The navigation sound plays only when the focus really moved, not when pressing
			// against an end.
			if (idxFocusPrev != m_idxFocus)
			{		
				TanksUI ui = (TanksUI)m_Game.getUI();
				ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
			}
		}
		// Runs for released events too, so the frame tracks a gamepad that connects or disconnects
		// meanwhile.
		m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
		m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
		return true;
	}

	protected void onYes()
	{
		// Override me
	}

	protected void onNo()
	{
		// Override me
	}
}
