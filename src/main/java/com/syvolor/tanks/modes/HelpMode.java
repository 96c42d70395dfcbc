/*
 * Builds a paged help screen of static text pages, a game-pad picture page, a radar legend page
 * and one live unit preview page per help-flagged entity define. onStart creates the page buttons
 * and then fills m_Pages in display order while m_NumPages counts them. Only after that does it
 * attach every page to the screen and show page 0. onChangePage swaps visibility between two
 * indexes. onFinish disposes each page, which also despawns the preview entities spawned into the
 * shared World, then unloads the scene texture that all unit previews render through.
 */
package com.syvolor.tanks.modes;

import android.opengl.GLES20;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.EntityWindow;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Pickup;

import java.io.FileNotFoundException;

/**
 * Shows the help pages one at a time, in the order onStart builds them: the Controls text pages,
 * the Moga and radar pages, the Playlists text pages, then one page per listed unit (pickups,
 * towers, tanks, planes, helicopters).
 */
public final class HelpMode extends ControlRoomMode
{
	//---------------------------------------------------------------------------------------------
	// Private Members
	//---------------------------------------------------------------------------------------------

	private Window[]	m_Pages;
	/**
	 * One render target shared by every unit preview page's EntityWindow; created in onStart and
	 * unloaded from the graphics device in onFinish.
	 */
	private Texture2D	m_SceneTexture;

	//---------------------------------------------------------------------------------------------
	// Private Constants
	//---------------------------------------------------------------------------------------------

	private static final int   MAX_PAGES        = 24;

	/**
	 * Layout sizes in density-independent units, converted to pixels with vDipToPixels each time a
	 * page is built, so pages scale with the display.
	 */
	private static final float LINE_SPACING     = 1.6f;
	private static final float PARAGRAPH_SPACING= 4.0f;
	private static final float TOP_MARGIN       = 5.0f;
	private static final float BOTTOM_MARGIN    = 5.0f;

	/**
	 * Used as the gap between a page title and its body; buildTextPages subtracts it twice when
	 * computing the usable body height.
	 */
	private static final float PANEL_MARGIN     = 4.0f;

	/**
	 * Shared colour for the titles of text, game-pad and radar pages; unit pages draw their name
	 * in red instead.
	 */
	private static final Color TITLE_COLOR = new Color(141, 151, 117, 255);
	private static final String TITLE_FONT = "ethnocentric20";

	/**
	 * Each string is one paragraph and becomes its own TextWindow; the leading spaces act as a
	 * first-line indent.
	 */
	private static final String[] BODY_CONTROLS =
	{
		"  Touch the green virtual game pad and drag to move your tank left, right, forward and backward.",
		"  Touch the big red fire button to fire a regular shell.",
		"  Fire a missile using the smaller blue button. The number on the missile button indicates how many missiles you have left.",
		"  In the Options screen there is support to change the size of the game pad as well as switch the handiness.",
		"  Hit the BACK key to pause the game and bring up the mission screen. View the mission map or the briefing.  You can also quit the game from here, at which point your game will be saved.  The next time you play the game you will have the option to resume."
	};

	/**
	 * Single paragraph shown above the radar legend.
	 */
	private static final String[] BODY_RADAR =
	{
		"  Your radar covers the whole screen.  Objects of interest will appear as different color dots.  Use your radar to gauge just how far an enemy unit is."
	};

	/**
	 * Legend labels, matched by index to RADAR_COLORS, so both arrays must keep the same length
	 * and order.
	 */
	private static final String[] RADAR_NAMES =
	{
		"Buildings",
		"Pickups",
		"Guns",
		"Vehicles",
		"Aircraft",
		"Bullets",
		"Player Bullets",
	};
	
	/**
	 * One row per RADAR_NAMES entry, passed as four components to setColor for the swatch fill.
	 */
	private static final byte[][] RADAR_COLORS =
	{
		{ -1,  -1,  -1, -1 },
		{ -1,  -1,   0, -1 },
		{ -1,   0,  -1, -1 },
		{  0,   0,  -1, -1 },
		{  0,  -1,  -1, -1 },
		{ -1,   0,   0, -1 },
		{ -1, 127,   0, -1 },
	};

	/**
	 * Paragraphs for the Playlists pages, paginated by buildTextPages like the controls text.
	 */
	private static final String[] BODY_PLAYLIST =
	{
		"  Enabling Playlists allows the game to use your own music while the game is playing.  This means that when you pause the game, the music will pause.",
		"  Create a Playlist using the Music Player for your device. Next when you run the game you will see a list of all your Playlists in the Options screen."
	};

	//---------------------------------------------------------------------------------------------
	// Private Classes
	//---------------------------------------------------------------------------------------------

	private class UnitInfoPage extends Window
	{
		/**
		 * Lays out a full-screen preview page: a framed live render of the entity at the top
		 * right, plus the unit name and description in the space to its left. The page keeps the
		 * entity and owns it from then on, so dispose removes it from the World.
		 */
		UnitInfoPage(Entity entity,Texture2D sceneTexture)
		{
			super(null, 0);
			m_Entity = entity;
			
			// Reaches the enclosing HelpMode's m_Game, since this is a non-static inner class.
			UI ui = m_Game.getUI();
			Vector2i screenSize = ui.getSize();

			Font titleFont = ui.createFont(TITLE_FONT);
			Font descFont = ui.createFont("arialbd16");

			int shadowSize          = (int) ui.hDipToPixels(0.25f);
			int descSpacing         = (int) ui.vDipToPixels( 3.0f);
			int textWindowMargin    = (int) ui.hDipToPixels( 5.0f);
			int unitNameMargin		= (int) ui.hDipToPixels( 1.5f);
			int unitFrameSize       = (int) ui.vDipToPixels(55.0f);
			int unitFrameMargin     = (int) ui.vDipToPixels( 0.5f);
			int unitFrameHMargin    = (int) ui.hDipToPixels( 5.0f);
			int unitFrameTopMargin  = (int) ui.vDipToPixels(15.0f);
			int lineSpacing         = (int) ui.vDipToPixels( LINE_SPACING);
															
			// Unit frame
			m_wUnitFrame = new SpriteWindow("Frame", 0);
			m_wUnitFrame.initFromSprite(m_Game.getSprite("objective_frame"));
			m_wUnitFrame.setSize(unitFrameSize, unitFrameSize);
			// Right-aligns the frame: x = screen width - margin - frame size, e.g. 1280 - 10 - 110
			// = 1160.
			m_wUnitFrame.setOffset(screenSize.x - unitFrameHMargin - unitFrameSize, unitFrameTopMargin);
			addChild(m_wUnitFrame);

			// Unit rendering window
			m_wEntity = new EntityWindow(m_Game, sceneTexture, m_Entity.getUnitName());
			m_wEntity.setEntity(m_Entity);
			// Insets the render by unitFrameMargin on every side; the shift doubles it, so a 110
			// pixel frame with a 1 pixel margin gives a 108 pixel view.
			m_wEntity.setSize(m_wUnitFrame.getSize().x - (unitFrameMargin<<1), m_wUnitFrame.getSize().y - (unitFrameMargin<<1));
			m_wEntity.centerTo(m_wUnitFrame);
			m_wUnitFrame.addChild(m_wEntity);

			// Lite configurations overlay a badge on units flagged as full-version only, sized to
			// 80% of the render width and centred on the frame.
			if (m_Game.getConfig().getBoolean("tanks.lite") && m_Entity.isFullVersionOnly())
			{
				SpriteWindow fullVersionSprite = new SpriteWindow("FullVersionOnly", 0);				
				fullVersionSprite.initFromSprite(m_Game.getSprite("menu_full_version"));
				fullVersionSprite.scale(0.8f*m_wEntity.getSize().x / fullVersionSprite.getSize().x);
				fullVersionSprite.centerTo(m_wUnitFrame);
				m_wUnitFrame.addChild(fullVersionSprite);
			}

			// Title
			int textWindowWidth = screenSize.x - unitFrameHMargin - unitFrameSize - unitNameMargin - textWindowMargin; 

			m_wName = new TextWindow(null, 0);
			m_wName.setFont(titleFont);
			m_wName.setColor(255, 50, 50, 255);
			m_wName.enableShadow(true);
			m_wName.setShadowOffset(shadowSize, shadowSize);
			m_wName.setLineBreak(textWindowWidth);
			m_wName.setText(m_Entity.getUnitName() + ":");
			m_wName.setVerticalSpacing(lineSpacing);
			// The name's top lines up with the top of the unit frame.
			m_wName.setOffset(	textWindowMargin, m_wUnitFrame.getOffset().y);
			addChild(m_wName);

			// Description
			m_wDesc = new TextWindow(null, 0);
			m_wDesc.setFont(descFont);
			m_wDesc.setColor(0, 0, 0, 255);
			m_wDesc.enableShadow(true);
			m_wDesc.setShadowOffset(shadowSize, shadowSize);
			m_wDesc.setShadowColor(128, 128, 128, 128); 
			m_wDesc.setLineBreak(textWindowWidth);
			m_wDesc.setText(m_Entity.getUnitDescription());
			m_wDesc.setVerticalSpacing(lineSpacing);
			// The description starts below the name's measured height, so the name must have its
			// text and font set before this offset is computed.
			m_wDesc.setOffset(	textWindowMargin, m_wName.getOffset().y + m_wName.getSize().y + descSpacing);
			addChild(m_wDesc);
		}

		/**
		 * Despawns the preview entity after the window tree is released and clears the reference,
		 * so the World does not keep help-only units after the mode ends.
		 */
		@Override
		public void dispose()
		{
			super.dispose();
			m_Game.getWorld().despawnEntity(m_Entity);
			m_Entity = null;
		}

		private Entity		m_Entity;
		private SpriteWindow		m_wUnitFrame;
		private EntityWindow		m_wEntity;
		private TextWindow	m_wName;
		private TextWindow	m_wDesc;
	};

	//---------------------------------------------------------------------------------------------
	// Control room implementation 
	//---------------------------------------------------------------------------------------------

	public HelpMode(TankRecon game)
	{
		super(game, "HelpMode", "camera_help", false);
	}

	/**
	 * Stacks paragraphs startLine up to but not including endLine vertically into one container.
	 * Each TextWindow wraps at lineBreak. The next one is placed at the previous bottom plus
	 * paraSpace, and the panel is then sized to fit its children.
	 */
	private Window makeTextPanel(String[] text, int startLine, int endLine, Font font, int lineBreak, int vertSpace, int paraSpace)
	{
		Window panel = new Window(null, 0);
		int shadowSize = (int) m_Game.getUI().hDipToPixels(0.25f);
		int y = 0;
		int maxWidth = 0;
		for (int i=startLine; i < endLine; ++i)
		{
			TextWindow textWindow = new TextWindow(null, 0);
			textWindow.setText(text[i]);
			textWindow.setFont(font);
			textWindow.setColor(0, 0, 0, 255);
			textWindow.setLineBreak(lineBreak);
			textWindow.setVerticalSpacing(vertSpace);
			textWindow.setOffset(0, y);
			textWindow.enableShadow(true);
			textWindow.setShadowOffset(shadowSize, shadowSize);
			textWindow.setShadowColor(128,128,128,128);
			panel.addChild(textWindow);
			maxWidth = Math.max(maxWidth, textWindow.getSize().x);
			// Reads the size after text, font and wrap width are set, so y advances by the wrapped
			// height of this paragraph.
			y += textWindow.getSize().y + paraSpace;
		}
		panel.sizeToChildren();
		return panel;
	}

	/**
	 * Splits bodyText into as many pages as needed, each repeating the title and holding whole
	 * paragraphs only. It uses the same font, wrap width and spacing for measuring as
	 * makeTextPanel later uses for layout. Each page gets the name title plus its index and starts
	 * hidden.
	 */
	private void buildTextPages(String title, String[] bodyText)
	{
		UI ui = m_Game.getUI();
		Window screen = getScreen();

		Font titleFont = ui.createFont(TITLE_FONT);

		Font bodyFont = ui.createFont("arialbd16");
		int shadowSize = (int) ui.hDipToPixels(0.25f);

		int topMargin        = (int)ui.vDipToPixels(TOP_MARGIN);
		int titleSpacing     = (int)ui.vDipToPixels(PANEL_MARGIN);
		int bottomMargin     = (int)ui.vDipToPixels(BOTTOM_MARGIN);
		int horzMargin       = (int)ui.hDipToPixels(8.0f);
		int vertLineSpacing  = (int)ui.vDipToPixels(LINE_SPACING);
		int paraSpacing      = (int)ui.vDipToPixels(PARAGRAPH_SPACING);

		Vector2i screenSize = screen.getSize();
		Vector2i textSize = new Vector2i();

		int maxWidth = (screenSize.x - horzMargin - horzMargin);

		// Height available for body text: screen height minus the top margin, the title font
		// height, two title gaps and the bottom margin.
		int pageHeight = (screenSize.y - topMargin - titleFont.getHeight() - titleSpacing - titleSpacing - bottomMargin);

		int start = 0;
		int end;
		int height;
		int count;

		while (start < bodyText.length)
		{
			// Determine how many paragraphs can fit on this page
			end = start;
			height = 0;
			count = 0;
			while (end < bodyText.length)
			{
				bodyFont.measure(bodyText[end], maxWidth, vertLineSpacing, textSize);
				// Each paragraph costs its wrapped height plus one paragraph gap. For example,
				// with pageHeight 400 and paragraphs 100, 120 and 150 pixels tall with a 10 pixel
				// gap, the running total is 110, 240, then 400. That last value reaches the limit,
				// so the page takes two paragraphs and the third starts the next page.
				height = height + textSize.y + paraSpacing;

				if (height >= pageHeight)
					break;

				++end;
				++count;
			}
			
			// Make page
			if (count > 0)
			{
				Window page = new Window(title + m_NumPages, 0);
				page.hide();
				page.setSize(screenSize);
				
				TextWindow pageTitle = new TextWindow(null, 0);
				pageTitle.setText(title);
				pageTitle.setFont(titleFont);
				pageTitle.setColor(TITLE_COLOR);
				pageTitle.enableShadow(true);
				pageTitle.setShadowOffset(shadowSize, shadowSize);
				pageTitle.centerTo(page, topMargin);
				page.addChild(pageTitle);
				
				end = start + count;
				Window bodyWindow = makeTextPanel(bodyText, start, end, bodyFont, maxWidth, vertLineSpacing, paraSpacing);
				bodyWindow.setOffset(horzMargin, pageTitle.getOffset().y + pageTitle.getSize().y + titleSpacing);

				page.addChild(bodyWindow);

				m_Pages[m_NumPages++] = page;
			}
			// Moves start to the first paragraph that did not fit, or to the end of the array when
			// all were placed.
			start = end;
		}
	}

	/**
	 * Builds a single page with the game-pad title and a picture scaled to fit. In lite
	 * configurations it adds a centred full-version badge on top.
	 */
	private void makeMogaPage()
	{
		UI ui = m_Game.getUI();
		Vector2i screenSize = getScreen().getSize();

		Font titleFont = ui.createFont(TITLE_FONT);

		int shadowSize          = (int) ui.hDipToPixels(0.25f);
		int topMargin           = (int) ui.vDipToPixels(TOP_MARGIN);

		Window page = new Window("Moga", 0);
		page.hide();
		page.setSize(screenSize);
		
		TextWindow pageTitle = new TextWindow(null, 0);
		pageTitle.setText("Moga GamePad");
		pageTitle.setFont(titleFont);
		pageTitle.setColor(TITLE_COLOR);
		pageTitle.enableShadow(true);
		pageTitle.setShadowOffset(shadowSize, shadowSize);
		pageTitle.centerTo(page, topMargin);
		page.addChild(pageTitle);
		
		SpriteWindow bodyWindow = new SpriteWindow("moga_controller", Window.ALIGN_CENTER);
		bodyWindow.initFromSprite(m_Game.getSprite("moga_controller"));
		// The picture's height budget runs from the title's bottom edge to the next-page button,
		// so makePageButtons must have run before this page is made.
		int maxHeight = m_wNextPageButton.getOffset().y - (pageTitle.getOffset().y + pageTitle.getSize().y);
		float scaleX = (float) m_wScreen.getSize().x / bodyWindow.getSize().x;
		float scaleY = (float) maxHeight / bodyWindow.getSize().y;
		// Takes the smaller of the width-fit and height-fit factors, then shrinks it by 10%. For
		// an 800x400 sprite on a 1280 wide screen with 500 pixels of room, 1.6 and 1.25 give 1.25,
		// so the scale is 1.125.
		float scale = (scaleX < scaleY) ? scaleX : scaleY;
		bodyWindow.scale(0.9f*scale);
		page.addChild(bodyWindow);

		if (m_Game.getConfig().getBoolean("tanks.lite"))
		{
			SpriteWindow fullVersionMsgWindow = new SpriteWindow(null, 0);
			fullVersionMsgWindow.initFromSprite( m_Game.getSprite("menu_full_version") );
			fullVersionMsgWindow.scale(1.5f*ui.getReferenceScale());
			fullVersionMsgWindow.centerTo(page);
			page.addChild(fullVersionMsgWindow);
		}

		m_Pages[m_NumPages++] = page;
	}

	/**
	 * Builds one page with the radar paragraph followed by a legend row per RADAR_NAMES entry.
	 * Each row has a bordered colour swatch at the left margin and its label right-aligned at the
	 * same margin from the right edge.
	 */
	private void makeRadarPage()
	{
		UI ui = m_Game.getUI();
		Vector2i screenSize = getScreen().getSize();

		Font titleFont = ui.createFont(TITLE_FONT);
		Font bodyFont = ui.createFont("arialbd16");
		Font labelFont = ui.createFont("arialbd16");
		
		int shadowSize          	= (int) ui.hDipToPixels(0.25f);
		int topMargin           	= (int) ui.vDipToPixels(TOP_MARGIN);
		int titleSpacing        	= (int) ui.vDipToPixels(PANEL_MARGIN);
		int horzMargin      	    = (int) ui.hDipToPixels( 8.0f);
		int lineSpacing         	= (int) ui.vDipToPixels( LINE_SPACING);
		int paragraphSpacing		= (int) ui.vDipToPixels( PARAGRAPH_SPACING);
		int contentWidth    		= (screenSize.x - horzMargin - horzMargin); 

		int colorBoxMargin			= (int) ui.hDipToPixels(25.0f);
		int colorBoxSize    		= (int) ui.vDipToPixels(6.0f);
		int colorBoxIndent      	= (int) ui.vDipToPixels(0.5f);
		int colorBoxVertSpacing		= (int) ui.vDipToPixels(7.0f);
											  							
		int radarListY;

		Window page = new Window("RadarPage", 0);
		page.hide();
		page.setSize(screenSize);
		
		TextWindow pageTitle = new TextWindow(null, 0);
		pageTitle.setText("Radar");
		pageTitle.setFont(titleFont);
		pageTitle.setColor(TITLE_COLOR);
		pageTitle.enableShadow(true);
		pageTitle.setShadowOffset(shadowSize, shadowSize);
		pageTitle.centerTo(page, topMargin);
		page.addChild(pageTitle);
		
		Window bodyWindow = makeTextPanel(BODY_RADAR, 0, BODY_RADAR.length, bodyFont, contentWidth, lineSpacing, paragraphSpacing);
		bodyWindow.setOffset(horzMargin, pageTitle.getOffset().y + pageTitle.getSize().y + titleSpacing);
		page.addChild(bodyWindow);

		// Add a list of radar items
		radarListY = bodyWindow.getOffset().y + bodyWindow.getSize().y + (int)ui.vDipToPixels(5.0f);
		for (int i=0; i < RADAR_NAMES.length; ++i)
		{
			byte[]	colorBytes = RADAR_COLORS[i];
			String  name       = RADAR_NAMES[i];

			SpriteWindow colorBox = new SpriteWindow(null, 0);
			colorBox.setSize(colorBoxSize, colorBoxSize);
			colorBox.setColor(0,0,0,255);
			colorBox.setOffset(colorBoxMargin, radarListY);
			page.addChild(colorBox);

			SpriteWindow colorFill = new SpriteWindow(null, 0);
			// The fill is inset by colorBoxIndent on each side inside the black box, leaving a
			// black border of that width around the colour.
			colorFill.setSize(colorBoxSize - (colorBoxIndent<<1), colorBoxSize - (colorBoxIndent<<1));
			colorFill.setColor(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
			colorFill.setOffset(colorBoxIndent, colorBoxIndent); 
			colorBox.addChild(colorFill);

			TextWindow textWindow = new TextWindow(null, 0);
			textWindow.setFont(labelFont);
			textWindow.setText(name);
			textWindow.setColor(0,0,0,255);
			// Right alignment uses the label's measured width, so the font and text must be set
			// before this call.
			textWindow.setOffset(page.getSize().x - textWindow.getSize().x - colorBoxMargin, radarListY);
			textWindow.enableShadow(true);
			textWindow.setShadowOffset(shadowSize, shadowSize);
			textWindow.setShadowColor(128,128,128,128);
			page.addChild(textWindow);
			
			// Rows advance by a fixed 7 dip, regardless of label height.
			radarListY += colorBoxVertSpacing;
		}

		m_Pages[m_NumPages++] = page;
	}

	/**
	 * Hides the old page and shows the new one. The null checks skip indexes that hold no page,
	 * since the table has MAX_PAGES slots but only m_NumPages are filled.
	 */
	@Override
	protected void onChangePage(int oldPage, int newPage)
	{
		if (m_Pages[oldPage] != null)
			m_Pages[oldPage].setVisible(false);
		if (m_Pages[newPage] != null)
			m_Pages[newPage].setVisible(true);
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		// The order below sets page order. Page buttons come first because makeMogaPage reads the
		// next-page button's position.
		super.onStart();
		
		World world = m_Game.getWorld();
		Window screen = getScreen();

		// Create pages
		m_Pages = new Window[MAX_PAGES];
		
		makePageButtons(screen);

		buildTextPages("Controls", BODY_CONTROLS);
		makeMogaPage();
		makeRadarPage();
		buildTextPages("Playlists", BODY_PLAYLIST);

		// Shared render target for the unit previews, configured before any UnitInfoPage passes it
		// to its EntityWindow.
		m_SceneTexture = new Texture2D();
		m_SceneTexture.setInternalFormat(GLES20.GL_RGB);
		m_SceneTexture.setMinFilter(GLES20.GL_LINEAR);
		m_SceneTexture.setMagFilter(GLES20.GL_LINEAR);
		m_SceneTexture.setWrapS(GLES20.GL_CLAMP_TO_EDGE);
		m_SceneTexture.setWrapT(GLES20.GL_CLAMP_TO_EDGE);

		// Create unit info pages for units whose define carries flag 0x2000000
		Entity unitEntity;
		UnitInfoPage unitPage;
		int unitTypeID;
		Entity.Define unitDefine;

		// Pickups
		for (unitTypeID=0; unitTypeID < Pickup.getNumDefines(); ++unitTypeID)
		{
			unitDefine = Pickup.getDefine(unitTypeID);
			// Skips define slots that are empty or lack the help preview flag, so type ids with no
			// page leave no gaps in m_Pages.
			if (unitDefine == null || (unitDefine.flags & Entity.FLAG_SHOW_HELP_PREVIEW) == 0)
				continue;
			
			// Spawns a real entity into the game World for the preview; it stays there until that
			// page's dispose despawns it.
			unitEntity = world.spawnEntity(Entity.RTTI_PICKUP, unitTypeID);
			unitPage = new UnitInfoPage(unitEntity, m_SceneTexture);
			m_Pages[m_NumPages++] = unitPage;
			unitPage.hide();
		}

		// Towers
		for (unitTypeID=0; unitTypeID < EnemyTower.getNumDefines(); ++unitTypeID)
		{
			unitDefine = EnemyTower.getDefine(unitTypeID);
			if (unitDefine == null || (unitDefine.flags & Entity.FLAG_SHOW_HELP_PREVIEW) == 0)
				continue;
			
			unitEntity = world.spawnEntity(Entity.RTTI_ENEMY_TOWER, unitTypeID);
			unitPage = new UnitInfoPage(unitEntity, m_SceneTexture);
			m_Pages[m_NumPages++] = unitPage;
			unitPage.hide();
		}

		// Tanks
		for (unitTypeID=0; unitTypeID < EnemyTank.getNumDefines(); ++unitTypeID)
		{
			unitDefine = EnemyTank.getDefine(unitTypeID);
			if (unitDefine == null || (unitDefine.flags & Entity.FLAG_SHOW_HELP_PREVIEW) == 0)
				continue;
			
			unitEntity = world.spawnEntity(Entity.RTTI_ENEMY_TANK, unitTypeID);
			unitPage = new UnitInfoPage(unitEntity, m_SceneTexture);
			m_Pages[m_NumPages++] = unitPage;
			unitPage.hide();
		}

		// Planes
		for (unitTypeID=0; unitTypeID < EnemyPlane.getNumDefines(); ++unitTypeID)
		{
			unitDefine = EnemyPlane.getDefine(unitTypeID);
			if (unitDefine == null || (unitDefine.flags & Entity.FLAG_SHOW_HELP_PREVIEW) == 0)
				continue;
			
			unitEntity = world.spawnEntity(Entity.RTTI_ENEMY_PLANE, unitTypeID);
			unitPage = new UnitInfoPage(unitEntity, m_SceneTexture);
			m_Pages[m_NumPages++] = unitPage;
			unitPage.hide();
		}

		// Helicopters
		for (unitTypeID=0; unitTypeID < EnemyHelicopter.getNumDefines(); ++unitTypeID)
		{
			unitDefine = EnemyHelicopter.getDefine(unitTypeID);
			if (unitDefine == null || (unitDefine.flags & Entity.FLAG_SHOW_HELP_PREVIEW) == 0)
				continue;
			
			unitEntity = world.spawnEntity(Entity.RTTI_ENEMY_HELICOPTER, unitTypeID);
			unitPage = new UnitInfoPage(unitEntity, m_SceneTexture);
			m_Pages[m_NumPages++] = unitPage;
			unitPage.hide();
		}

		// Add pages to screen
		for (int i=0; i < m_NumPages; ++i)
			screen.addChild(m_Pages[i]);

		// Show initial page
		changePage(0);		
	}

	@Override
	protected void onFinish()
	{
		// Disposes every filled page before unloading the shared texture, so no unit preview still
		// refers to it. The table is then dropped and the count reset so a later onStart begins
		// from index 0.
		super.onFinish();
		
		for (int i=0; i < m_NumPages; ++i)
			m_Pages[i].dispose();
		m_Game.getApp().getGraphicsDevice().unloadObject(m_SceneTexture);

		m_Pages = null;
		m_NumPages = 0;
	}
}
