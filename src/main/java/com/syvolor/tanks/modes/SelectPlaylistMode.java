/*
 * Builds a playlist picker: a title above a five-slot listbox with up/down scroll buttons, plus a
 * dimmed "Scanning" overlay that covers the UI while a background thread queries the audio device
 * and fills the listbox with the names of non-null playlists. onUpdate keeps the mode running, and
 * once that thread has ended it drops the thread reference and detaches the overlay; onEscape
 * interrupts the thread. On finish the playlists are queried again and the listbox selection is
 * mapped back to an array index so its playlist ID can be stored in the game options.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.Listbox;
import com.syvolor.tanks.ui.ListboxTextItem;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public class SelectPlaylistMode extends ControlRoomMode
{	
	/**
	 * Count of item slots added to the listbox, which fixes its height before the backing panel
	 * and the button spacing are sized from it.
	 */
	private static final int MAX_PLAYLIST_LISTITEMS = 5;
	
	private static final String TITLE_FONT = "ethnocentric24";
	private static final Color TITLE_COLOR	= new Color(0x8d, 0x97, 0x75, 0xff);
	
	private Listbox m_wPlaylists;
	private SpriteWindow m_wScanning;
	private Thread m_ScanningThread;
	
	public SelectPlaylistMode(TankRecon game)
	{
		super(game, "SelectPlaylistMode", "camera_options", true);
	}		

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();
		
		TanksUI ui = (TanksUI)m_Game.getUI();		
		Window screen = getScreen();		
				
		final int shadowOffset = (int)ui.hDipToPixels(0.25f);
		
		Font font = ui.createFont(TITLE_FONT);
		
		VerticalManager content = new VerticalManager("Content", 0);
		// Spacing between the title and the panel is half the title font height, e.g. a font
		// height of 24 gives 12.
		content.setVerticalSpacing(font.getHeight() >> 1);
		screen.addChild(content);
		
		TextWindow wTitle = new TextWindow(null, Window.ALIGN_HCENTER);
		wTitle.setText("Select");
		wTitle.setFont(font);
		wTitle.setColor(TITLE_COLOR);
		wTitle.enableShadow(true);
		wTitle.setShadowOffset(shadowOffset, shadowOffset);
		content.addChild(wTitle);		    		
		
		font = ui.createFont("ethnocentric14");		
		
		// create listbox
		final int VERTICAL_SPACING = (int)ui.vDipToPixels(1.0f);
		final int ITEM_WIDTH = (int)ui.hDipToPixels(50.0f);
		// Each item is one and a half font heights tall: a font height of 20 gives 20 + 10 = 30.
		final int ITEM_HEIGHT = font.getHeight() + (font.getHeight() >> 1);

		m_wPlaylists = new Listbox(null, Window.ALIGN_HCENTER);
		m_wPlaylists.setClickSound(ui.getSound(TanksUI.SOUND_LISTBOX_CLICK));
		m_wPlaylists.setVerticalSpacing(VERTICAL_SPACING);
		for( int i = 0; i < MAX_PLAYLIST_LISTITEMS; ++i )
		{
			ListboxTextItem wItem = new ListboxTextItem(ui, null, 0);
			wItem.setFont(font);
			wItem.setSize(ITEM_WIDTH, ITEM_HEIGHT);
			m_wPlaylists.addItemSlot(wItem);
		}				
		SpriteWindow wListbox = new SpriteWindow(null, 0);
		wListbox.setColor(0, 0, 0, 128);		
		// The backing panel is the listbox size plus twice VERTICAL_SPACING on each axis, so
		// centering the listbox in it leaves a VERTICAL_SPACING margin on every side.
		wListbox.setSize(m_wPlaylists.getSize().x + (VERTICAL_SPACING << 1), m_wPlaylists.getSize().y + (VERTICAL_SPACING << 1));
		wListbox.addChild(m_wPlaylists);
		m_wPlaylists.centerTo(wListbox);		

		HorizontalManager panel = new HorizontalManager();		
		panel.setHorizontalSpacing((int)ui.hDipToPixels(2.0f));
						
		// create controls
		VerticalManager vButtons = new VerticalManager();

		// up button
		SpriteButton wButtonUp = ui.createSpriteButton(null, "lisbox_button_up", null, null, 0);
		wButtonUp.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		wButtonUp.setOnClickListener(new Window.OnClickListener()
		{
			public void onClick(Window sender, InputEvent args)
			{
				m_wPlaylists.scrollList(-1);				
			}
		});

		// down button
		SpriteButton wButtonDown = ui.createSpriteButton(null, "lisbox_button_down", null, null, 0);
		wButtonDown.setClickSound(ui.getSound(TanksUI.SOUND_NAV_CLICK));
		wButtonDown.setOnClickListener(new Window.OnClickListener()
		{
			public void onClick(Window sender, InputEvent args)
			{
				m_wPlaylists.scrollList(1);
			}
		});
		
		// The spacing is the panel height minus both button heights, so the up button lines up
		// with the panel's top edge and the down button with its bottom edge; e.g. a 200 px panel
		// with two 40 px buttons gives 120.
		vButtons.setVerticalSpacing(wListbox.getSize().y - wButtonUp.getSize().y - wButtonDown.getStateWindow(SpriteButton.STATE_NORMAL).getSize().y);
		vButtons.addChild(wButtonUp);
		vButtons.addChild(wButtonDown);
		
		panel.addChild(wListbox);
		content.addChild(panel);			
		content.centerTo(screen);
		
		panel.addChild(vButtons);	
		
		Font overlayFont = m_Game.getFont("ethnocentric20");

		m_wScanning = new SpriteWindow("Scanning", 0);		
		m_wScanning.setColor(0, 0, 0, 128);
		// The overlay spans the full UI size and stays until onUpdate sees that the scanning
		// thread has ended.
		m_wScanning.setSize(ui.getSize());
		
		TextWindow wText = new TextWindow(null, 0);
		wText.setFont(overlayFont);
		wText.setText("Scanning for playlists...");		
		wText.centerTo(m_wScanning);		
		m_wScanning.addChild(wText);		
		
		screen.addChild(m_wScanning);
		
		// Scanning runs on its own thread so onUpdate can keep returning while the audio device is
		// queried; the listbox is filled from that thread.
		m_ScanningThread = new Thread(new Runnable() {
			public void run()
			{
				long startTime = System.currentTimeMillis();
				
				try
				{
					AudioPlaylist[] playlists = m_Game.getApp().getAudioDevice().queryPlaylists(true);
					
					// The query is padded to at least one second so the overlay stays visible that
					// long: a 300 ms query sleeps another 700 ms. An interrupt during this sleep
					// only cuts the wait short, and the names are still added.
					final long MIN_QUERY_DURATION_MS = 1000;
					long queryDuration = System.currentTimeMillis() - startTime;
					
					if( queryDuration < MIN_QUERY_DURATION_MS )
					{
						try
						{
							Thread.sleep(MIN_QUERY_DURATION_MS - queryDuration);
						}
						catch( InterruptedException e )
						{
							
						}
					}
					
					for( int i = 0; i < playlists.length; ++i )
					{												
						AudioPlaylist playlist = playlists[i];						
						// Null entries are skipped, so every listbox index after a null slot is
						// lower than its array index; onFinish undoes that shift.
						if( playlist != null )
						{
							m_wPlaylists.addItem(playlist.getName());						
						}
					}
				}
				catch( InterruptedException e )
				{
					
				}
			}												
		});
		m_ScanningThread.start();						
	}	
	
	@Override
	protected void onFinish()
	{
		super.onFinish();
		
		try
		{
			AudioPlaylist[] playlists = m_Game.getApp().getAudioDevice().queryPlaylists(false);
			
			// Steps over each null entry at or before the running index to turn the listbox index
			// into an array index. Example: [A, null, B] is shown as [A, B]; selecting 1 meets the
			// null at i=1, which raises the index to 2, giving B. A negative index skips both the
			// loop and the range check, so no ID is stored.
			int selectedIdx = m_wPlaylists.getSelectedIndex();
			for( int i = 0; i < playlists.length && i <= selectedIdx; ++i )
			{
				if( playlists[i] == null )
				{
					++selectedIdx;
				}
			}
			if( selectedIdx >= 0 && selectedIdx < playlists.length )
			{
				m_Game.getOptions().setPlaylistID(playlists[selectedIdx].getID());
			}
		}
		catch( InterruptedException e )
		{
			
		}
	}	
	
	@Override
	protected boolean onUpdate() throws InterruptedException, FileNotFoundException
	{
		super.onUpdate();
		
		if( m_ScanningThread != null )
		{
			// While the thread is alive the mode sleeps 30 ms per update and returns true to stay
			// active; once it has ended the reference is cleared so the overlay is detached only
			// once.
			if( m_ScanningThread.isAlive() )
			{
				// let scanning thread finish
				Thread.sleep(30);			
				return true;
			}
			else
			{
				m_ScanningThread = null;
				m_wScanning.detatch();
			}
		}		
		
		return true;
	}	
	
	@Override
	protected boolean onUIEvent(UIEvent event)		
	{
		if( event instanceof GamePadEvent )
		{
			GamePadEvent evt = (GamePadEvent)event;
			
			TanksUI ui = (TanksUI)m_Game.getUI();
			
			if( evt.action == GamePadEvent.ACTION_PRESSED )
			{
				switch( evt.button )
				{
					// D-pad presses scroll one item, play the same click as the on-screen buttons
					// and are consumed; all other events go to the base handler.
					case GamePadEvent.BUTTON_DPAD_UP:
						m_wPlaylists.scrollList(-1);
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						return true;
						
					case GamePadEvent.BUTTON_DPAD_DOWN:
						m_wPlaylists.scrollList(1);								
						ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
						return true;					
				}
			}				
		}		
		
		return super.onUIEvent(event);
	}	
	
	@Override
	protected boolean onEscape()
	{
		super.onEscape();
	
		if( m_ScanningThread != null )
		{
			// An interrupt during the padding sleep only ends the wait; if it makes queryPlaylists
			// throw, the thread ends before any names are added.
			m_ScanningThread.interrupt();
		}
		
		return true;
	}	
}
