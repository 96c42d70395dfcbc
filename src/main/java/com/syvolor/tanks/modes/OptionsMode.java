/*
 * Builds a paged options screen. onStart creates the shared fonts and the page arrows, and each
 * make* method then builds one page of labelled checkboxes and sliders and records the ordered
 * controls that gamepad focus can move through. After that, onStart loads every setting control
 * from the game's Options. The inherited paging logic indexes m_Pages up to m_NumPages and calls
 * onChangePage, which shows one frame and resets its focus. onFinish writes each control back to
 * Options, turning 0..1 slider values into 0..100 volumes, then saves and drops the pages. A
 * playlist is chosen either through a file dialog, whose onDismissed callback stores the chosen
 * file as the playlist ID, or through a pushed SelectPlaylistMode.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.GamePad;
import com.syvolor.odin.audio.AudioPlaylist;
import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.ui.FileDialogBuilder;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.GamePadEvent;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.Options;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.Checkbox;
import com.syvolor.tanks.ui.CheckboxGroup;
import com.syvolor.tanks.ui.FocusWindow;
import com.syvolor.tanks.ui.Slider;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;

public final class OptionsMode extends ControlRoomMode implements FileDialogBuilder.Listener {
    /**
     * Capacity of m_Pages. makePage indexes it with m_NumPages, so at most this many pages may be
     * registered per start; onStart registers six.
     */
    private static final int MAX_PAGES = 20;

    private static final float VERTICAL_SPACING = 3.5f;
    /**
     * Label that updatePlaylistName shows when no playlist ID is set or the ID matches no playlist
     * on the audio device.
     */
    private static final String EMPTY = "EMPTY";
    private static final String TITLE_FONT = "ethnocentric24";
    private static final String LABEL_FONT = "arialbd20";

    private static final Color LABEL_COLOR = new Color(0, 0, 0, 255);
    private static final Color TITLE_COLOR = new Color(141, 151, 117, 255);

    /**
     * Allocated in onStart, filled by makePage in creation order and set to null in onFinish; only
     * the first m_NumPages entries are set.
     */
    private Page[] m_Pages;
    private Font m_FontTitle;
    private Font m_FontSection;

    /**
     * Setting controls are kept as fields so that onStart can load them from Options and onFinish
     * can write them back.
     */
    private CheckboxItem m_wVibrate;
    private CheckboxItem m_wSouthpaw;
    private CheckboxItem m_wLighting;
    private CheckboxItem m_wGroundDetail;
    private CheckboxItem m_wEngineSound;
    private CheckboxItem m_wPlaylist;
    private CheckboxItem m_wPlaylistShuffle;

    private SliderItem m_wControlSize;
    private SliderItem m_wEffectsVolume;
    private SliderItem m_wMusicVolume;

    private TextWindow m_wPlaylistName;
    private SpriteButton m_btSelectPlaylists;

    /**
     * Shared by the three shadow checkboxes; its selected index is read from and written to the
     * Options shadow detail value.
     */
    private CheckboxGroup m_ShadowsGroup;

    /**
     * Builds a bare checkbox from the back and check sprites and gives it the checkbox click
     * sound; callers pass a null group for a standalone checkbox.
     */
    private Checkbox createCheckbox(String id, int flags, CheckboxGroup group) {
        TanksUI ui = (TanksUI)m_Game.getUI();

        SpriteWindow wCheckboxBack = ui.createSpriteWindow(null, "checkbox_back", 0);
        SpriteWindow wCheckboxCheck = ui.createSpriteWindow(null, "checkbox_check", 0);

        Checkbox wCheckbox = new Checkbox(id, wCheckboxBack, wCheckboxCheck, flags, group);
        wCheckbox.setClickSound(ui.getSound(TanksUI.SOUND_CHECKBOX_CLICK));

        return wCheckbox;
    }

    /**
     * The row is what a page lays out, and the checkbox is what goes into the page's focus tabs
     * and is read for the setting.
     */
    private class CheckboxItem {
        Checkbox wCheckbox;
        HorizontalManager wManager;
    }

    /**
     * The row is the checkbox, a spacer, then the shaded label; id and flags go to the row, while
     * the checkbox itself is created with no id.
     */
    private CheckboxItem createCheckboxItem(String id, String label, int flags, CheckboxGroup group) {
        UI ui = m_Game.getUI();

        Font fontLabel = ui.createFont(LABEL_FONT);
        // Shadow offset of a quarter horizontal dip, used for both x and y.
        int pixelOffset = (int) ui.hDipToPixels(0.25f);

        Checkbox wCheckbox = createCheckbox(null, 0, group);

        TextWindow wText = new TextWindow(null, Window.ALIGN_VCENTER);
        wText.setText(label);
        wText.setFont(fontLabel);
        wText.setColor(LABEL_COLOR);
        wText.enableShadow(true);
        wText.setShadowOffset(pixelOffset, pixelOffset);
        wText.setShadowColor(128, 128, 128, 128);

        HorizontalManager wManager = new HorizontalManager(id, flags);
        wManager.addChild(wCheckbox);
        // The gap is half the checkbox width because of the shift by one, e.g. a 40-pixel checkbox
        // gets a 20-pixel gap.
        wManager.addChild(new SpacerWindow(wCheckbox.getSize().x >> 1, 0));
        wManager.addChild(wText);
        // Called once all three children are in place, so the layout covers the whole row.
        wManager.layout();

        CheckboxItem wItem = new CheckboxItem();
        wItem.wManager = wManager;
        wItem.wCheckbox = wCheckbox;

        return wItem;
    }

    private class SliderItem {
        HorizontalManager wManager;
        Slider wSlider;
    }

    /**
     * The row is label, spacer, slider. The spacer is sized so the slider ends at a fixed 50-dip
     * column whatever the label width. Unlike checkbox rows, this row is not laid out here.
     */
    private SliderItem createSliderItem(String id, String label, int flags) {
        UI ui = m_Game.getUI();

        Font fontLabel = ui.createFont(LABEL_FONT);
        int pixelOffset = (int) ui.hDipToPixels(0.25f);
        int columnWidth = (int)ui.hDipToPixels(50.0f);
        int controlWidth = (int)ui.hDipToPixels(35.0f);

        TextWindow wText = new TextWindow(null, Window.ALIGN_VCENTER);
        wText.setText(label);
        wText.setFont(fontLabel);
        wText.setColor(LABEL_COLOR);
        wText.enableShadow(true);
        wText.setShadowOffset(pixelOffset, pixelOffset);
        wText.setShadowColor(128, 128, 128, 128);

        Slider wSlider = new Slider(m_Game, null, controlWidth, 0);

        HorizontalManager wManager = new HorizontalManager(id, flags);
        wManager.addChild(wText);
        // Gap is column minus slider minus label: a 500 px column, a 350 px slider and a 120 px
        // label give 30 px, so the row spans 500 px; a label wider than 150 px gives a negative
        // width.
        wManager.addChild(new SpacerWindow(columnWidth - controlWidth - wText.getSize().x, 0));
        wManager.addChild(wSlider);

        SliderItem wItem = new SliderItem();
        wItem.wManager = wManager;
        wItem.wSlider = wSlider;

        return wItem;
    }

    /**
     * Only passes the mode id and camera name up; all UI is built later in onStart.
     */
    public OptionsMode(TankRecon game) {
        super(game, "OptionsMode", "camera_options", false);
    }

    /**
     * Per-page state: the frame that is shown or hidden, its centred content column, the ordered
     * controls gamepad focus can land on, the focused index and the focus indicator.
     */
    private class Page {
        Window wFrame;
        VerticalManager wContent;
        int idxFocus;
        Window[] wTabs;
        FocusWindow wFocus;

        Page(Window frame, VerticalManager content) {
            wFrame = frame;
            wContent = content;
            idxFocus = 0;
            // Starts empty; each make* method replaces this array once its controls exist.
            wTabs = new Window[0];
            wFocus = new FocusWindow(m_Game, "focus", null);
        }

        void center() {
            wContent.centerTo(wFrame);
        }

        /**
         * Moves focus by delta, clamps it to the tab range and plays the navigation click only
         * when the index changes. With 4 tabs, idxFocus 3 and delta +1, min(4, 3) gives 3, so
         * nothing happens and no sound plays.
         */
        void cycleVertical(int delta) {
            int idxFocusNext = idxFocus;
            idxFocusNext += delta;
            idxFocusNext = Math.max(0, Math.min(idxFocusNext, wTabs.length-1));
            if (idxFocusNext != idxFocus) {
                idxFocus = idxFocusNext;
                TanksUI ui = (TanksUI)m_Game.getUI();
                ui.playSoundEffect(ui.getSound(TanksUI.SOUND_NAV_CLICK));
            }
        }

        /**
         * Acts only when the focused tab is a Slider, clamping its value to 0..1; e.g. 0.95 + 0.1
         * gives 1.0. Checkbox and button tabs ignore horizontal input.
         */
        void cycleHorizontal(float delta) {
            Window wTab = wTabs[idxFocus];
            if (wTab != null && wTab instanceof Slider) {
                Slider slider = (Slider)wTab;
                float value = slider.getValue();
                value += delta;
                value = Math.max(0.0f, Math.min(value, 1.0f));
                slider.setValue(value);
            }
        }
    }

    /**
     * Hides the old frame, shows the new one and moves focus back to its first tab. On the first
     * call from onStart both indices are 0, so the same frame is hidden and then shown, and it
     * ends up visible.
     */
    @Override
    protected void onChangePage(int oldPage, int newPage) {
        if (m_Pages[oldPage] != null)
            m_Pages[oldPage].wFrame.hide();
        if (m_Pages[newPage] != null) {
            Page page = m_Pages[newPage];
            page.wFrame.show();
            page.idxFocus = 0;
            page.wFocus.setTargetWindow(page.wTabs[page.idxFocus]);
            page.wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
        }
    }

    /**
     * Creates a hidden frame as wide as the screen and as tall as the previous arrow's top offset,
     * so content sits above the arrows. makePageButtons must run first because this reads
     * m_wPrevPageButton. With addToPages false the page is built but not registered.
     */
    private Page makePage(String title, boolean addToPages) {
        UI ui = m_Game.getUI();
        Window wContainer = getScreen();
        int pixelOffset = (int) ui.hDipToPixels(0.25f);

        Window wPage = new Window("GamePlay", 0);
        wPage.hide();
        wPage.setSize(wContainer.getSize().x, m_wPrevPageButton.getOffset().y);

        TextWindow wTitle = new TextWindow("Title", Window.ALIGN_HCENTER);
        wTitle.setText(title);
        wTitle.setFont(m_FontTitle);
        wTitle.setColor(TITLE_COLOR);
        wTitle.enableShadow(true);
        wTitle.setShadowOffset(pixelOffset, pixelOffset);
        VerticalManager wContent = new VerticalManager("Content", 0);
        // Row spacing is half the title font height, e.g. a 30 px title font gives 15 px between
        // rows.
        wContent.setVerticalSpacing(m_FontTitle.getHeight() >> 1);
        wContent.addChild(wTitle);
        wPage.addChild(wContent);

        Page page = new Page(wPage, wContent);
        // Registration order is page order, so the first page made becomes page 0.
        if (addToPages)
            m_Pages[m_NumPages++] = page;

        return page;
    }

    private void makeGamePlay() {
        Page page = makePage("GamePlay", true);

        m_wVibrate = createCheckboxItem("Vibrate", "Vibrate when damaged", 0, null);
        page.wContent.addChild(m_wVibrate.wManager);

        // Centring happens after the rows are added so it uses the final content size; every make*
        // method follows this order.
        page.center();
        page.wTabs = new Window[1];
        page.wTabs[0] = m_wVibrate.wCheckbox;
    }

    private void makeControls() {
        Page page = makePage("Controls", true);

        m_wSouthpaw = createCheckboxItem("Southpaw", "Southpaw layout", 0, null);
        page.wContent.addChild(m_wSouthpaw.wManager);

        m_wControlSize = createSliderItem("ControlSize", "Scale", 0);
        page.wContent.addChild(m_wControlSize.wManager);

        page.center();
        page.wTabs = new Window[2];
        page.wTabs[0] = m_wSouthpaw.wCheckbox;
        page.wTabs[1] = m_wControlSize.wSlider;
    }

    /**
     * The three shadow checkboxes share m_ShadowsGroup, and the tab order Off, Low, High matches
     * their screen order. They sit in a nested column with dip-based spacing under a section
     * title.
     */
    private void makeShadows() {
        UI ui = m_Game.getUI();
        int pixelsVertical = (int) ui.vDipToPixels(VERTICAL_SPACING);
        int pixelOffset = (int) ui.hDipToPixels(0.25f);

        Page page = makePage("Graphics", true);

        VerticalManager wSection = new VerticalManager("Content", 0);
        wSection.setVerticalSpacing(pixelsVertical);

        m_ShadowsGroup = new CheckboxGroup();

        TextWindow wTitle = new TextWindow(null, 0);
        wTitle.setText("Shadows:");
        wTitle.setFont(m_FontSection);
        wTitle.setColor(LABEL_COLOR);
        wTitle.enableShadow(true);
        wTitle.setShadowOffset(pixelOffset, pixelOffset);
        wTitle.setShadowColor(128, 128, 128, 128);

        CheckboxItem wShadowsOff = createCheckboxItem("ShadowsOff", "Off", 0, m_ShadowsGroup);
        CheckboxItem wShadowsLow = createCheckboxItem("ShadowsLow", "Low", 0, m_ShadowsGroup);
        CheckboxItem wShadowsHigh = createCheckboxItem("ShadowsHigh", "High", 0, m_ShadowsGroup);

        wSection.addChild(wTitle);
        wSection.addChild(wShadowsOff.wManager);
        wSection.addChild(wShadowsLow.wManager);
        wSection.addChild(wShadowsHigh.wManager);
        page.wContent.addChild(wSection);

        page.center();
        page.wTabs = new Window[3];
        page.wTabs[0] = wShadowsOff.wCheckbox;
        page.wTabs[1] = wShadowsLow.wCheckbox;
        page.wTabs[2] = wShadowsHigh.wCheckbox;
    }

    /**
     * The ground detail row is placed on screen only when the graphics device returns a GL11
     * interface. Its checkbox is created either way, so onStart and onFinish can always read and
     * write it.
     */
    private void makeGraphics() {
        UI ui = m_Game.getUI();
        int pixelsVertical = (int) ui.vDipToPixels(VERTICAL_SPACING);

        Page page = makePage("Graphics", true);

        VerticalManager wSection = new VerticalManager("Content", 0);
        wSection.setVerticalSpacing(pixelsVertical);

        m_wLighting = createCheckboxItem("Lighting", "Dynamic lighting", 0, null);
        wSection.addChild(m_wLighting.wManager);

        m_wGroundDetail = createCheckboxItem("GroundDetail", "Ground Detail", 0, null);
        if (m_Game.getApp().getGraphicsDevice().getGL11() != null)
            wSection.addChild(m_wGroundDetail.wManager);

        page.wContent.addChild(wSection);

        page.center();
        page.wTabs = new Window[2];
        page.wTabs[0] = m_wLighting.wCheckbox;
        page.wTabs[1] = m_wGroundDetail.wCheckbox;
    }

    /**
     * The engine sound row is shown only when Options reports support for looping effects; its
     * checkbox always exists for loading and saving.
     */
    private void makeAudio() {
        UI ui = m_Game.getUI();
        int pixelsVertical = (int)ui.vDipToPixels(VERTICAL_SPACING);

        Page page = makePage("Sound Effects", true);

        VerticalManager wSection = new VerticalManager();
        wSection.setVerticalSpacing(pixelsVertical);

        Options options = m_Game.getOptions();

        m_wEffectsVolume = createSliderItem("EffectsVolume", "Volume", Window.ALIGN_VCENTER);
        wSection.addChild(m_wEffectsVolume.wManager);

        m_wEngineSound = createCheckboxItem("EngineSound", "Engine sound", 0, null);
        if (options.canSupportLoopingEffects())
            wSection.addChild(m_wEngineSound.wManager);

        page.wContent.addChild(wSection);

        page.center();
        page.wTabs = new Window[2];
        page.wTabs[0] = m_wEffectsVolume.wSlider;
        page.wTabs[1] = m_wEngineSound.wCheckbox;
    }

    /**
     * Rows are enable, shuffle and volume, then a horizontal section pairing the select button
     * with the playlist name. When music and effects cannot play together, this mode also listens
     * to the enable checkbox; onClick passes those clicks to the superclass.
     */
    private void makePlaylists() {
        TanksUI ui = (TanksUI)m_Game.getUI();
        Options options = m_Game.getOptions();

        Page page = makePage("Playlists", true);

        m_wPlaylist = createCheckboxItem("Playlist", "Enable", 0, null);
        if (!options.canSupportMusicWithEffects())
            m_wPlaylist.wCheckbox.setOnClickListener(this);
        page.wContent.addChild(m_wPlaylist.wManager);

        m_wPlaylistShuffle = createCheckboxItem("PlaylistShuffle", "Shuffle", 0, null);
        page.wContent.addChild(m_wPlaylistShuffle.wManager);

        m_wMusicVolume = createSliderItem("MusicVolume", "Volume", Window.ALIGN_VCENTER);
        page.wContent.addChild(m_wMusicVolume.wManager);

        HorizontalManager wSection = new HorizontalManager();
        wSection.setHorizontalSpacing((int)ui.hDipToPixels(2.0f));

        m_btSelectPlaylists = ui.createSpriteButton("select_playlist", "select_button", null, null, 0);
        m_btSelectPlaylists.setClickSound(ui.getSound(TanksUI.SOUND_BUTTON_CLICK));
        m_btSelectPlaylists.setOnClickListener(this);
        wSection.addChild(m_btSelectPlaylists);

        Font fontLabel = ui.createFont(LABEL_FONT);
        int pixelOffset = (int) ui.hDipToPixels(0.25f);

        m_wPlaylistName = new TextWindow(null, Window.ALIGN_VCENTER);
        // Placeholder until updatePlaylistName runs at the end of onStart.
        m_wPlaylistName.setText(EMPTY);
        m_wPlaylistName.setFont(fontLabel);
        m_wPlaylistName.setColor(LABEL_COLOR);
        m_wPlaylistName.enableShadow(true);
        m_wPlaylistName.setShadowOffset(pixelOffset, pixelOffset);
        m_wPlaylistName.setShadowColor(128, 128, 128, 128);
        wSection.addChild(m_wPlaylistName);

        page.wContent.addChild(wSection);

        page.center();
        page.wTabs = new Window[4];
        page.wTabs[0] = m_wPlaylist.wCheckbox;
        page.wTabs[1] = m_wPlaylistShuffle.wCheckbox;
        page.wTabs[2] = m_wMusicVolume.wSlider;
        page.wTabs[3] = m_btSelectPlaylists;
    }

    /**
     * Looks the stored ID up on the audio device and shows that playlist's name, or EMPTY when the
     * ID is null or matches nothing.
     */
    private void updatePlaylistName() {
        String name = EMPTY;
        String id = m_Game.getOptions().getPlaylistID();
        if (id != null) {
            AudioPlaylist playlist = m_Game.getApp().getAudioDevice().findPlaylistID(id);
            if (playlist != null)
                name = playlist.getName();
        }
        m_wPlaylistName.setText(name);
    }

    /**
     * Order matters: fonts come before pages because makePage uses the title font, and the arrows
     * come before pages because page height reads the previous arrow. Pages must exist before
     * values load because the make* methods set the fields. changePage(0) runs last so the first
     * page is shown with focus.
     */
    @Override
    protected void onStart() throws InterruptedException, FileNotFoundException {
        super.onStart();

        UI ui = m_Game.getUI();
        Window container = getScreen();

        m_Pages = new Page[MAX_PAGES];

        m_FontTitle = ui.createFont(TITLE_FONT);
        m_FontSection = ui.createFont("ethnocentric18");

        makePageButtons(container);

        makeGamePlay();
        makeControls();
        makeShadows();
        makeGraphics();
        makeAudio();
        makePlaylists();

        // Frames are attached to the screen only after every page is built, in page order.
        for (int i=0; i<m_NumPages; i++)
            container.addChild(m_Pages[i].wFrame);

        Options options = m_Game.getOptions();
        m_wVibrate.wCheckbox.setChecked(options.isVibrateEnabled());
        m_wSouthpaw.wCheckbox.setChecked(options.isSouthpawEnabled());
        m_wControlSize.wSlider.setValue(options.getControlScale());
        m_wLighting.wCheckbox.setChecked(options.isDynamicLightingEnabled());
        m_wGroundDetail.wCheckbox.setChecked(options.isDetailTextureEnabled());
        m_ShadowsGroup.setSelectedIndex(options.getShadowDetail());
        m_wEngineSound.wCheckbox.setChecked(options.isEngineSoundEnabled());
        // Options holds volumes as 0..100 integers while sliders hold 0..1, e.g. 75 becomes 0.75.
        m_wEffectsVolume.wSlider.setValue(options.getEffectsVolume() / 100.0f);
        m_wMusicVolume.wSlider.setValue(options.getMusicVolume() / 100.0f);
        m_wPlaylist.wCheckbox.setChecked(options.isPlaylistEnabled());
        m_wPlaylistShuffle.wCheckbox.setChecked(options.isShuffleEnabled());

        updatePlaylistName();
        changePage(0);
    }

    /**
     * Refreshes the playlist name each time this mode regains focus, since the stored ID may have
     * changed while another mode was active.
     */
    @Override
    protected void onGainFocus() throws InterruptedException {
        super.onGainFocus();
        updatePlaylistName();
    }

    /**
     * Writes back each setting control before saving. Volumes truncate back to integers, e.g.
     * 0.756 * 100 = 75.6 gives 75. The pages are then released and the count reset, so a later
     * onStart rebuilds from scratch.
     */
    @Override
    protected void onFinish() {
        super.onFinish();

        Options options = m_Game.getOptions();

        options.enableVibrate(m_wVibrate.wCheckbox.isChecked());
        options.enableSouthpaw(m_wSouthpaw.wCheckbox.isChecked());
        options.setControlScale(m_wControlSize.wSlider.getValue());
        options.enableDynamicLighting(m_wLighting.wCheckbox.isChecked());
        options.enableDetailTexture(m_wGroundDetail.wCheckbox.isChecked());
        options.setShadowDetail(m_ShadowsGroup.getSelectedIndex());
        options.enableEngineSound(m_wEngineSound.wCheckbox.isChecked());
        options.setEffectsVolume((int)(m_wEffectsVolume.wSlider.getValue() * 100.0f));
        options.setMusicVolume((int)(m_wMusicVolume.wSlider.getValue() * 100.0f));
        options.enablePlaylist(m_wPlaylist.wCheckbox.isChecked());
        options.enableShuffle(m_wPlaylistShuffle.wCheckbox.isChecked());

        options.save();

        m_Pages = null;
        m_NumPages = 0;
    }

    @Override
    protected boolean onUpdate() throws InterruptedException, FileNotFoundException {
        // While a gamepad is connected, each update adds axis 2 times 0.05 to the focused slider,
        // so a reading of 1.0 moves it 0.05 per update and a reading of 0 leaves it unchanged.
        GamePad gamePad = m_Game.getApp().getGamePad();
        if (gamePad.isConnected())
            m_Pages[m_IdxPage].cycleHorizontal(gamePad.getAxis(2) * 0.05f);

        return super.onUpdate();
    }

    /**
     * Focus and slider presses are consumed here. Any other gamepad event re-targets the focus
     * indicator at the current tab. Every event not consumed continues to PagedMode for paging and
     * escape handling.
     */
    @Override
    protected boolean onUIEvent(UIEvent event) {
        if (event instanceof GamePadEvent) {
            GamePadEvent ev = (GamePadEvent)event;
            Page page = m_Pages[m_IdxPage];

            // Buttons 8/9 move the focus between tabs, 6/7 adjust the focused slider
            if (ev.action == GamePadEvent.ACTION_PRESSED)
            switch (ev.button) {
                case GamePadEvent.BUTTON_DPAD_UP:
                    page.cycleVertical(-1);
                    return true;

                case GamePadEvent.BUTTON_DPAD_DOWN:
                    page.cycleVertical(1);
                    return true;

                case GamePadEvent.BUTTON_L1:
                    page.cycleHorizontal(-0.1f);
                    return true;

                case GamePadEvent.BUTTON_R1:
                    page.cycleHorizontal(0.1f);
                    return true;
            }

            page.wFocus.setTargetWindow(page.wTabs[page.idxFocus]);
            page.wFocus.showAndActivate(m_Game.getApp().getGamePad().isConnected());
        }

        return super.onUIEvent(event);
    }

    /**
     * The select button opens a file dialog filtered to .m3u, with this mode as listener, when the
     * configured platform name equals the checked literal; on any other platform it pushes
     * SelectPlaylistMode. Other clicks, the page arrows included, go to PagedMode.onClick.
     */
    @Override
    public void onClick(Window window, InputEvent event) {
        if (window == m_btSelectPlaylists) {
            if (m_Game.getConfig().getProperty("platform.name").equals("BlackBerry")) {
                FileDialogBuilder builder = m_Game.getApp().createFileDialogBuilder();
                builder.setTitle("Select Playlist");
                builder.addExtension(".m3u");
                builder.show(this);
            } else {
                m_Game.pushMode(new SelectPlaylistMode(m_Game));
            }
        } else
            super.onClick(window, event);
    }

    /**
     * Dialog callback: the chosen file name is stored as the playlist ID, and the label then shows
     * EMPTY if the audio device has no playlist with that ID.
     */
    @Override
    public void onDismissed(String fileName) {
        m_Game.getOptions().setPlaylistID(fileName);
        updatePlaylistName();
    }
}
