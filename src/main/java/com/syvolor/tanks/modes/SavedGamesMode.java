/*
 * Shows a paged screen of save slots that either loads or saves a game, depending on the flag
 * passed to the constructor. onStart builds the background, the inherited page buttons and then
 * the slot strip in makeSaveSlots, and starts on page 0. Each onUpdate eases the strip toward the
 * current page and renders the UI. A click on the current page's slot, or gamepad A, either pops
 * two modes and resumes from that slot, or saves into it, asking through a modal dialog first when
 * the slot already holds a game. onFinish detaches the screen and unloads every slot.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.ui.ConfirmDialog;
import com.syvolor.tanks.ui.SaveGameSlotWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public class SavedGamesMode extends PagedMode 
{

	/**
	 * Horizontal scroll position of the slot strip in pixels, eased every update toward the
	 * current page's offset.
	 */
	private float m_fOffset;
	private SpriteWindow m_wScreen;
	private Window m_wSelection;
	private SaveGameSlotWindow[] m_wSlots;
	private HorizontalManager m_wSlotsManager;
	/**
	 * When true, a click resumes the slot's saved game; when false, it saves into the slot.
	 */
	private boolean m_bLoadMode;

	private void makeSaveSlots()
	{
		m_wSelection = new Window(null,0);
		// Width is 65% of the screen, and the height reaches down to the top of the previous-page
		// button, so makePageButtons must already have run.
		m_wSelection.setSize((int)(m_wScreen.getSize().x*0.65f),m_wPrevPageButton.getOffset().y);
		m_wSelection.centerTo(m_wScreen,0);
		m_wScreen.addChild(m_wSelection);

		// Slots take 65% of the selection area in each dimension; for example, an 832-pixel-wide
		// area gives 540-pixel-wide slots.
		int slotWidth = (int)(m_wSelection.getSize().x*0.65f);
		int slotHeight = (int)(m_wSelection.getSize().y*0.65f);
		m_wSlotsManager = new HorizontalManager("select_slot",0);

		// Make a pile of slot windows for each save game!
		int[] slotNumbers = null;
		// The resume slot leads the list only in load mode and only when it has a header, so it is never
		// offered for saving.
		if (m_bLoadMode && m_Game.getSavedGameSlotHeader(TankRecon.SAVE_SLOT_RESUME) != null)
		{
			slotNumbers = new int[] {
				TankRecon.SAVE_SLOT_RESUME,
				0,
				1,
				2,
				3,
			};
		}
		else
		{
			slotNumbers = new int[] {
				0,
				1,
				2,
				3,
			};
		}

		// m_NumPages is raised once per slot below, so each page shows exactly one slot window.
		m_wSlots = new SaveGameSlotWindow[slotNumbers.length];
		final TanksUI ui = (TanksUI)m_Game.getUI();
		for (int i=0; i<slotNumbers.length; i++)
		{
			SaveGameSlotWindow wSlot = new SaveGameSlotWindow(m_Game,slotNumbers[i],slotWidth,slotHeight,null,Window.ALIGN_VCENTER);
			wSlot.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
			wSlot.setOnClickListener(new Window.OnClickListener()
			{
				@Override
				public void onClick(Window window,InputEvent ev)
				{
					// The handler acts on the current page's slot rather than the window argument,
					// so a pointer click and gamepad A follow the same path.
					final SaveGameSlotWindow wSlot = m_wSlots[m_IdxPage];
					if (m_bLoadMode)
					{
						if (!wSlot.isEmpty())
						{
							// Resume the saved game
							m_Game.popMode();
							// Two modes are popped, this one and the one beneath it, before the
							// game resumes from the slot's number.
							m_Game.popMode();
							m_Game.resumeGame(wSlot.getSlotNumber());
						}
					}
					else
					{
						if (!wSlot.isEmpty())
						{
							// Confirm overwriting of old save game!
							ConfirmDialog wConfirm = new ConfirmDialog(m_Game,"Overwrite save\ngame?","confirm_yes","confirm_no",Window.ALIGN_CENTER)
							{
								@Override
								protected void onYes()
								{
									// The modal window is cleared before saving, so the dialog is
									// gone whatever the save does.
									ui.setModalWindow(null);
									m_Game.saveGame(wSlot.getSlotNumber());
									// Refreshing makes the slot show the header of the game just
									// written.
									wSlot.refresh();
								}

								@Override
								protected void onNo()
								{
									ui.setModalWindow(null);
								}
								
								@Override
								public boolean onEscape()
								{
									// Escape is treated like No, and returning true marks the key
									// as handled.
									onNo();
									
									return true;
								}
							};
							
							ui.setModalWindow(wConfirm);
						}
						else
						{
							// Save the game!
							m_Game.saveGame(wSlot.getSlotNumber());
							wSlot.refresh();
						}
					}
				}
			});

			// Subtraction binds before the shift, so this is half the leftover width on each side.
			// For example, (832 - 540) >> 1 = 146, and 146 + 540 + 146 = 832, so page n starts n
			// area-widths along, matching the target in onUpdate.
			int horizontalSpacing = m_wSelection.getSize().x-wSlot.getSize().x >> 1;

			m_wSlotsManager.addChild(new SpacerWindow(horizontalSpacing,0));
			m_wSlotsManager.addChild(wSlot);
			m_wSlotsManager.addChild(new SpacerWindow(horizontalSpacing,0));

			m_wSlots[i] = wSlot;
			m_NumPages++;
		}

		m_wSlotsManager.layout();
		// The strip is centred vertically in the space above the page buttons: (button y minus
		// strip height) >> 1.
		m_wSlotsManager.setOffset(0,m_wPrevPageButton.getOffset().y-m_wSlotsManager.getSize().y >> 1);

		m_wSelection.addChild(m_wSlotsManager);
	}

	public SavedGamesMode(TankRecon game,boolean bLoadMode)
	{
		super(game,"SavedGamesMode");

		m_bLoadMode = bLoadMode;
	}

	protected void onStart() throws InterruptedException,FileNotFoundException 
	{
		super.onStart();

		UI ui = m_Game.getUI();

		// Make displayed window
		m_wScreen = new SpriteWindow("SavedGamesMode",0);
		m_wScreen.initFromSprite(m_Game.getSprite("pause_menu_bg"));
		m_wScreen.setSize(ui.getSize());

		// Add window
		ui.addChild(m_wScreen);

		// Page buttons come first because makeSaveSlots reads the previous-page button's offset.
		makePageButtons(m_wScreen);
		makeSaveSlots();

		// Start on the first page
		m_IdxPage = 0;
		// Zeroing the offset with page 0 means the strip starts in place instead of easing in.
		m_fOffset = 0f;
		changePage(0);
	}

	@Override
	protected void onFinish() 
	{
		super.onFinish();

		// Remove windows
		m_wScreen.detatch();

		// Clear saved game slots
		for (int i=0; i<m_wSlots.length; i++)
			m_wSlots[i].unload();
	}

	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException 
	{
		super.onUpdate();

		// Animate page offset
		int targetOffset = -m_wSelection.getSize().x*m_IdxPage;
		// Each update covers 20% of the remaining distance. Going from 0 to -832, the offset
		// becomes -166.4, then -299.5, and so on, slowing as it nears the target.
		m_fOffset = m_fOffset*0.8f+ targetOffset*0.2f;
		m_wSlotsManager.setOffset((int)m_fOffset,m_wSlotsManager.getOffset().y);

		// Draw screen
		GraphicsDevice graphicsDevice = m_Game.getApp().getGraphicsDevice();
		// A null job skips drawing for this frame, but the update still reports success.
		TanksSceneJob job = (TanksSceneJob)m_Game.allocSceneJob(1000);
		if (job != null)
		{
			job.enableSwapBuffers(true);
			// The frame is cleared to opaque black before the UI renders over it.
			job.pushClearColor(0f,0f,0f,1f);
			m_Game.getUI().onRender(job);
			graphicsDevice.pushJob(job);
		}

		return true;
	}

	@Override
	protected boolean onEscape()
	{
		// Escape leaves only this mode and returns to the one beneath it.
		m_Game.popMode();

		return true;
	}

	@Override
	protected boolean onUIEvent(UIEvent ev)
	{
		if (ev instanceof GamePadEvent)
		{
			GamePadEvent evGamePad = (GamePadEvent)ev;
			if (evGamePad.action == GamePadEvent.ACTION_PRESSED)
			{
				switch (evGamePad.button)
				{
				case GamePadEvent.BUTTON_A:
					// A clicks the slot on the current page, running the same handler as a pointer
					// click; other pressed buttons go to the base class.
					m_wSlots[m_IdxPage].onClick(evGamePad);
					break;

				default:
					return super.onUIEvent(ev);
				}

				return true;
			}
		}

		return super.onUIEvent(ev);
	}

	@Override
	protected void onChangePage(int oldPage,int newPage)
	{
		// Activate the slot of the current page
		m_wSlots[m_IdxPage].activate();

		super.onChangePage(oldPage,newPage);
	}
}
