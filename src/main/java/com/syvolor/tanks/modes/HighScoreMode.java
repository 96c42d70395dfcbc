/*
 * Shows one page of high scores per mission and difficulty, read from the game's HighScoreData,
 * and lets the player switch between the pages using the paging inherited from ControlRoomMode.
 * onStart builds every page hidden, stores the pages in m_Pages, and calls changePage for the page
 * matching the requested mission and difficulty; onChangePage then hides the old page and shows
 * the new one. Two buttons, submit and view, open SubmitHighScoreMode or a web page. A game pad
 * moves a focus window between these two buttons through m_idxFocus, which indexes m_wTabs.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.DeviceInfo;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;
import java.util.Vector;

// Mode for viewing high scores
public final class HighScoreMode extends ControlRoomMode {
    private static final String TITLE_LABEL_FONT = "ethnocentric20";
    private static final String TITLE_NAME_FONT = "ethnocentric20";
    private static final String DIFFICULTY_FONT = "ethnocentric20";
    private static final String SCORE_NAME_FONT = "ethnocentric18";
    private static final String SCORE_FONT = "ethnocentric18";
    private static final float TITLE_TOP_MARGIN = 5f;
    private static final float DIFFICULTY_HEIGHT = 15f;
    private static final float SCORE_PANEL_MARGIN = 10f;
    private static final Color TITLE_LABEL_COLOR = new Color(141, 151, 117, 255);
    private static final Color TITLE_NAME_COLOR = new Color(255, 50, 50, 255);
    private static final Color SCORE_NAME_COLOR = new Color(0, 0, 0, 255);
    private static final Color SCORE_COLOR = new Color(0, 0, 0, 255);
    /**
     * Base address used by viewScores; the platform name and the device ID are appended to it as
     * query parameters.
     */
    private static final String DISPLAY_URL = "http://scores.example/TankRecon/view_scores2.php";
    private SpriteButton m_btSubmitScores;
    private SpriteButton m_btViewScores;
    private FocusWindow m_wFocus;
    /**
     * One hidden window per page, in the same mission-then-difficulty order that onStart later
     * walks again to find the initial page number.
     */
    private Window[] m_Pages;
    /**
     * Index 0 is the submit button and index 1 the view button; the submit button is placed above
     * the view button, so D-pad up moves toward index 0.
     */
    private Window[] m_wTabs; 
    /**
     * Starts at 0, so the focus window first targets the submit button, and onUIEvent keeps it
     * within 0 to 1.
     */
    private int m_idxFocus;
    private String m_InitialMissionName;
    private int m_InitialDifficulty;
    
    public HighScoreMode(TankRecon game,
                         String initialMissionName,
                         int initialDifficulty,
                         boolean startShowing)
    {
        super(game, "HighScoreMode", "camera_highscore", startShowing);
        m_InitialMissionName = initialMissionName;
        m_InitialDifficulty = initialDifficulty;
    }
    
    // Transition to scores submission mode
    private void submitScores() {
        // Pushes a new mode on top of this one instead of replacing it.
        m_Game.pushMode(new SubmitHighScoreMode(m_Game));
    }
    
    // View scores on the web
    private void viewScores() {
        // Builds the address from DISPLAY_URL, the configured "platform.name" property and the
        // device ID, then asks the app to open it.
        StringBuffer sb = new StringBuffer(512);
        DeviceInfo deviceInfo = m_Game.getApp().getDeviceInfo();
        Properties config = m_Game.getConfig(); 
        sb.append(DISPLAY_URL).
           append("?os=").append(config.getProperty("platform.name")).
           append("&id=").append(deviceInfo.getDeviceID()); 
        String url = sb.toString();
        m_Game.getApp().openWebpage(url);
    }
    
    // Make a high score page for a mission and difficulty
    private Window makePage(Mission mission, int difficulty) {
        UI ui = m_Game.getUI();
        Window screen = getScreen();
        
        Font titleLabelFont = ui.createFont(TITLE_LABEL_FONT);
        Font titleNameFont = ui.createFont(TITLE_NAME_FONT);
        Font difficultyFont = ui.createFont(DIFFICULTY_FONT);
        // The shadow offset is 0.3 dip converted to pixels and cast to int, so on low-density
        // screens it can be 0.
        int shadowSize = (int)ui.hDipToPixels(0.3f); 
        int topMargin = (int)ui.vDipToPixels(TITLE_TOP_MARGIN);
        int difficultyHeight = (int)ui.vDipToPixels(DIFFICULTY_HEIGHT);
        int margin = (int)ui.vDipToPixels(SCORE_PANEL_MARGIN);
        
        // Main vertical manager for this page 
        VerticalManager vmPage = new VerticalManager(mission.toString() + difficulty, Window.ALIGN_HCENTER);
        vmPage.hide();
        
        // Title panel
        HorizontalManager hmTitle = new HorizontalManager("TitleBar", Window.ALIGN_HCENTER);
        // The gap between the label and the mission name is half the label font height.
        hmTitle.setHorizontalSpacing(titleLabelFont.getHeight() >> 1);
        
        // Add mission label
        TextWindow wLabel = new TextWindow(null, 0);
        wLabel.setText("Mission:");
        wLabel.setFont(titleLabelFont);
        wLabel.setColor(TITLE_LABEL_COLOR);
        wLabel.enableShadow(true);
        wLabel.setShadowOffset(shadowSize, shadowSize);
        hmTitle.addChild(wLabel);
        
        // Add mission name
        TextWindow wTitle = new TextWindow(null, 0);
        wTitle.setText(mission.getShortName());
        wTitle.setFont(titleNameFont);
        wTitle.setColor(TITLE_NAME_COLOR);
        wTitle.enableShadow(true);
        wTitle.setShadowOffset(shadowSize, shadowSize);
        hmTitle.addChild(wTitle);
        
        // Setup page
        vmPage.addChild(new SpacerWindow(0, topMargin));
        vmPage.addChild(hmTitle);
        
        // Difficulty panel
        Window wDifficulty = new Window("DifficultyPanel", 0);
        wDifficulty.setSize(0, difficultyHeight);
        
        // Add difficulty name
        TextWindow wDifficultyName = new TextWindow(null, Window.ALIGN_VCENTER);
        wDifficultyName.setText(GameMode.DIFFICULTY_NAMES[difficulty]);
        wDifficultyName.setFont(difficultyFont);
        wDifficultyName.enableShadow(true);
        wDifficultyName.setShadowOffset(shadowSize, shadowSize);
        wDifficulty.addChild(wDifficultyName);
        
        // Add difficulty
        vmPage.addChild(wDifficulty);
        
        // Find the scores for the specified mission and difficulty
        HighScoreData hsd = m_Game.getHighScoreData();
        // The scores are looked up by mission name, and the code reads difficulties from the
        // result without checking for null.
        HighScoreData.MissionRecord missionRecord = hsd.findMission(mission.getName());
        
        // Score panels for all the high scores
        Font scoreNameFont = ui.createFont(SCORE_NAME_FONT);
        Font scoreFont = ui.createFont(SCORE_FONT);
        VerticalManager wScorePanel = new VerticalManager("ScoresPanel", 0);
        wScorePanel.setVerticalSpacing(scoreNameFont.getHeight() / 6);
        HighScoreData.ScoreRecord[] scoreRecords = missionRecord.difficulties[difficulty].scores;
        for (int i = 0; i < scoreRecords.length; i++) {
            HighScoreData.ScoreRecord scoreRecord = scoreRecords[i];
            // Slots that were never filled have a null name and get no row, so a page can show
            // fewer than NUM_ENTRIES rows.
            if (scoreRecord.name != null) {
                Window wRow = new Window("Row"+i,0);

                TextWindow wName = new TextWindow(null,0);
                wName.setText(scoreRecord.name);
                wName.setFont(scoreNameFont);
                wName.setColor(SCORE_NAME_COLOR);
                wName.enableShadow(true);
                wName.setShadowOffset(shadowSize,shadowSize);
                wName.setShadowColor(128,128,128,128);
                wRow.addChild(wName);
                
                // Right-align the score within the screen margins
                TextWindow wScore = new TextWindow(null,0);
                wScore.setText(Integer.toString(scoreRecord.score));
                wScore.setFont(scoreFont);
                wScore.setColor(SCORE_COLOR);
                wScore.enableShadow(true);
                wScore.setShadowOffset(shadowSize,shadowSize);
                // Places the score so that its right edge sits at the screen width minus two
                // margins. For example, with an 800-pixel screen, a margin of 10 and a 60-pixel
                // score, the x offset is 720.
                wScore.setOffset(
                    screen.getSize().x - (margin << 1) - wScore.getSize().x, 0
                );
                wScore.setShadowColor(128,128,128,128);
                wRow.addChild(wScore);
                
                wRow.sizeToChildren(); 
                wScorePanel.addChild(wRow);
                
            }
        }
        vmPage.addChild(wScorePanel);
        
        return vmPage;
    }

    @Override
    protected void onChangePage(int oldPageNum, int newPageNum) {
        // Either page may be null, so each one is checked before it is hidden or shown.
        if (m_Pages[oldPageNum] != null)
            m_Pages[oldPageNum].hide();
        if (m_Pages[newPageNum] != null)
            m_Pages[newPageNum].show();
    }
    
    @Override
    protected void onStart() throws InterruptedException, FileNotFoundException {
        super.onStart();
        
        Window screen = getScreen();
        
        // Show page buttons
        makePageButtons(screen);
        
        // Setup the high scores pages
        MissionManager mm = m_Game.getMissionManager();
        int numMissions = mm.getNumMissions();
        Vector pages = new Vector();
        for (int i = 0; i < numMissions; i++) {
            Mission mission = mm.getMissionByIndex(i);
            // Missions with flag 8 enabled get a page for every difficulty; all other missions get
            // only a difficulty 0 page.
            int numDifficulties = 1;
            if (mission.isFlagEnabled(8))
                numDifficulties = GameMode.DIFFICULTY_TOTAL;
            for (int difficulty = 0; difficulty < numDifficulties; difficulty++) {
                Window page = makePage(mission,difficulty);
                pages.addElement(page);
            }
        }
        m_Pages = new Window[pages.size()];
        for (int i = 0; i < m_Pages.length; i++) {
            Window w = (Window)pages.elementAt(i);
            screen.addChild(w);
            m_Pages[i] = w;
        }
        // Tells the inherited paging how many pages exist; this must be set before changePage is
        // called below.
        m_NumPages = m_Pages.length;
        
        // Setup buttons
        TanksUI ui = (TanksUI)m_Game.getUI();
        int topMargin = (int)ui.vDipToPixels(18);
        int margin = (int)ui.vDipToPixels(6);
                
        // View score
        m_btViewScores = ui.createSpriteButton("leader", "high_score_viewscore", null, null, 0);
        m_btViewScores.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
        // The view button is centered horizontally, with its bottom 18 dip above the bottom of the
        // screen.
        m_btViewScores.centerTo(screen, screen.getSize().y - topMargin - m_btViewScores.getSize().y);
        m_btViewScores.setOnClickListener(this);
        screen.addChild(m_btViewScores);
        
        // Submit score
        m_btSubmitScores = ui.createSpriteButton("submit", "high_score_submitscore", null, null, 0);
        m_btSubmitScores.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
        // The submit button sits 6 dip above the view button, so the view button must be placed
        // first.
        m_btSubmitScores.centerTo(screen, m_btViewScores.getOffset().y - margin - m_btSubmitScores.getSize().y);
        m_btSubmitScores.setOnClickListener(this);
        screen.addChild(m_btSubmitScores);
        
        // Setup control
        m_wTabs = new Window[2];
        m_wTabs[0] = m_btSubmitScores;
        m_wTabs[1] = m_btViewScores;
        m_wFocus = new FocusWindow(m_Game, "focus", null);
        m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
        // The focus window is shown only when a game pad is connected.
        m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
        
        // Find the page for the initial mission and difficulty
        int pageNum = 0;
        boolean foundInitialPage = false;
        // Repeats the page-building loop so that pageNum counts pages in the same order as
        // m_Pages. For example, if the first mission has one page and the target is difficulty 1
        // of the second mission, pageNum ends at 2.
        for (int i = 0; i < numMissions; i++) {
            Mission mission = mm.getMissionByIndex(i);
            int numDifficulties = 1;
            if (mission.isFlagEnabled(8))
                numDifficulties = GameMode.DIFFICULTY_TOTAL;
            for (int difficulty = 0; difficulty < numDifficulties; difficulty++) {
            	if (mission.getName().equals(m_InitialMissionName) && difficulty == m_InitialDifficulty) {
            		foundInitialPage = true;
            		break;
            	}
                pageNum++;
            }
            if (foundInitialPage)
            	break;
        }
        // Fall back to the first page
        if (!foundInitialPage)
            pageNum = 0;
        // With no match, this opens the first page.
        changePage(pageNum);
    }
    
    @Override
    protected void onLooseFocus() {
        super.onLooseFocus();
    
        // Shows the screen again after the inherited focus-loss handling, so it stays visible
        // while this mode has lost focus.
        if (m_wScreen != null)
            m_wScreen.show();
    }

    @Override
    protected boolean onUIEvent(UIEvent event) {
        if (event instanceof GamePadEvent) {
            GamePadEvent e = (GamePadEvent)event;
            boolean handled = false;
            switch (e.action) {
            case GamePadEvent.ACTION_PRESSED:
                {
                    // The old index is kept so that the navigation sound plays only when the focus
                    // actually moves; pressing up at index 0 or down at index 1 is silent.
                    int old_focus = m_idxFocus;
                    switch (e.button) {
                    case GamePadEvent.BUTTON_DPAD_LEFT:
                    case GamePadEvent.BUTTON_DPAD_RIGHT:
                        // Left and right are consumed here, so they do not reach the inherited
                        // handler.
                        handled = true;
                        break;
                    case GamePadEvent.BUTTON_DPAD_UP:
                        m_idxFocus = Math.max(0, Math.min(m_idxFocus - 1, 1));
                        handled = true;
                        break;
                    case GamePadEvent.BUTTON_DPAD_DOWN:
                        m_idxFocus = Math.max(0, Math.min(m_idxFocus + 1, 1));
                        handled = true;
                        break;
                    }
                    if (old_focus != m_idxFocus) {
                        TanksUI ui = (TanksUI)m_Game.getUI();
                        ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
                    }
                }
                break;
            case GamePadEvent.ACTION_RELEASED:
                // Every release is consumed, whatever the button.
                handled = true;
                break;
            }
            // The focus window is retargeted and its visibility refreshed for every game pad
            // event, including ones that are not handled here.
            m_wFocus.setTargetWindow(m_wTabs[m_idxFocus]);
            m_wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
            if (handled)
                return true;
        }
        
        // Non-game-pad events, and game pad presses not handled above, go to the base class.
        return super.onUIEvent(event);
    }
    
    @Override
    public void onClick(Window window, InputEvent event) {
        // The two buttons are matched by identity; any other clicked window is passed to the base
        // class.
        if (window == m_btViewScores) {
            viewScores();
        } else if (window == m_btSubmitScores) {
            submitScores();
        } else {
            super.onClick(window, event);
        }
    }
}
