/*
 * Gates the game behind a per-device activation code. onStart decides validity: simulators and
 * configs with tanks.license_required set to false pass at once. Otherwise the code stored in the
 * "lic" file is checked, and if it fails, a screen showing the device ID and the current code is
 * built. The dialog callback only stores the trimmed entry in m_LicenseEntered. The next onUpdate
 * validates that entry, saves a good one and pushes a message overlay. Once m_bValidLicense is
 * true, onUpdate replaces this mode with the main menu.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.security.DigestMD5;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.HorizontalManager;
import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.SpriteButton;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.ui.TanksUI;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LicenseMode extends BaseMode {
	
	/**
	 * Set in onStart and after a good entry is accepted; the next onUpdate that sees it true
	 * leaves for the main menu.
	 */
	private boolean m_bValidLicense;
		
	// ui 
	private static final String TITLE_FONT						= "ethnocentric24";
	private static final String LABEL_FONT						= "arialbd20";
	private static final Color TITLE_COLOR 						= new Color(141, 151, 117, 255);
	private static final Color LABEL_COLOR 						= new Color(192, 16, 16, 255);
	
	/**
	 * Created only when the stored code fails in onStart, which is why onFinish checks it for
	 * null.
	 */
	private SpriteWindow		m_wScreen;	
	private SpriteButton		m_btCopyDeviceID;
	/**
	 * Despite its name, clicking this button opens the code-entry dialog through enterLicense; it
	 * does not copy anything.
	 */
	private SpriteButton		m_btCopyLicense;
	
	private static final String	BODY_FONT			= "arialbd20";
	private static final Color 	BODY_COLOR 			= new Color(0, 0, 0, 255);
	/**
	 * Starts with the stored code and is overwritten with each entered code; its parent is the
	 * license row, which enterLicense lays out again after the text changes.
	 */
	private TextWindow			m_wLicense;	
	
	private static final String LIC_FILENAME 		= "lic";
	
	private static final int	LIC_LEN 			= 10; // length of encoded & trimmed license code
	private static final int	LIC_OFFSET 			= 3;  // offset into hex string of trimmed md5 license code
	private static final int	LIC_START			= 3;
	private static final char[] LIC_KEY				= new char[] { 'L', 'I', 'C', 'E', 'N', 'S', 'E', '_', 'K', 'E', 'Y', '_' };

	
	/**
	 * Written by the dialog callback and consumed, then cleared, by onUpdate, so each entry is
	 * checked once.
	 */
	private String				m_LicenseEntered;
		
	/**
	 * Constructs the mode
	 * 
	 * @param game		the game
	 */
	public LicenseMode(TankRecon game) {
		super(game, "LicenseMode", 0);
	}
	
	/**
	 * Creates the UI
	 */	
	private void createUI() {
		TanksUI ui = (TanksUI)m_Game.getUI();
		m_wScreen = new SpriteWindow(m_Name, 0);
		m_wScreen.initFromSprite(m_Game.getSprite("screen_background"));
		
		m_wScreen.setColor(224, 224, 224, 255);
		m_wScreen.setSize(ui.getSize());
		ui.addChild(m_wScreen);
		
		Font titleFont = ui.createFont(TITLE_FONT);
		Font labelFont = ui.createFont(LABEL_FONT);
		Font bodyFont = ui.createFont(BODY_FONT);
		
		// A quarter dip converted to pixels, used for both the x and y shadow offset of every
		// label.
		int shadowOffset = (int)ui.hDipToPixels(0.25f);

		// v layout root
		VerticalManager vRoot = new VerticalManager("Content", 0);
		// Rows are spaced by half the title font height, e.g. a 30 px font gives 15 px between
		// rows.
		vRoot.setVerticalSpacing(titleFont.getHeight() >> 1);
		
			TextWindow lbCode = new TextWindow("Title", 1);
			lbCode.setText("Activation");
			lbCode.setFont(titleFont);
			lbCode.setColor(TITLE_COLOR);
			lbCode.enableShadow(true);
			lbCode.setShadowOffset(shadowOffset, shadowOffset);
			vRoot.addChild(lbCode);
						
			// h device id layout 
			HorizontalManager hDeviceIDLayout = new HorizontalManager();
			hDeviceIDLayout.setHorizontalSpacing((int)ui.hDipToPixels(5.0f));
			
				String deviceID = m_Game.getApp().getDeviceInfo().getDeviceID();
			
				TextWindow lbDeviceIDPrompt = new TextWindow(null, 2);
				lbDeviceIDPrompt.setText("DEVICE ID:");
				lbDeviceIDPrompt.setFont(labelFont);
				lbDeviceIDPrompt.setColor(LABEL_COLOR);
				lbDeviceIDPrompt.enableShadow(true);
				lbDeviceIDPrompt.setShadowOffset(shadowOffset, shadowOffset);
				hDeviceIDLayout.addChild(lbDeviceIDPrompt);
				
				TextWindow lbDeviceID = new TextWindow(null, 2);
				lbDeviceID.setText(deviceID);
				lbDeviceID.setFont(bodyFont);
				lbDeviceID.setColor(BODY_COLOR);
				hDeviceIDLayout.addChild(lbDeviceID);				
								
				m_btCopyDeviceID = ui.createSpriteButton("copy", "copy_button", null, null, 0);
				m_btCopyDeviceID.setClickSound(ui.getSound(0));
				m_btCopyDeviceID.setOnClickListener(this);
				hDeviceIDLayout.addChild(m_btCopyDeviceID);	
												
			vRoot.addChild(hDeviceIDLayout);
			
			// h license layout 
			HorizontalManager hLicenseLayout = new HorizontalManager();
			hLicenseLayout.setHorizontalSpacing((int)ui.hDipToPixels(5.0f));
			
				// May be null when no license file could be read, in which case the label starts
				// with that value.
				String licenseKey = loadLicenseKey();
				
				TextWindow lbLicensePrompt = new TextWindow(null, 2);
				lbLicensePrompt.setText("LICENSE:");
				lbLicensePrompt.setFont(labelFont);
				lbLicensePrompt.setColor(LABEL_COLOR);
				lbLicensePrompt.enableShadow(true);
				lbLicensePrompt.setShadowOffset(shadowOffset, shadowOffset);
				hLicenseLayout.addChild(lbLicensePrompt);

				m_wLicense = new TextWindow(null, 2);
				m_wLicense.setText(licenseKey);
				m_wLicense.setFont(bodyFont);								
				m_wLicense.setColor(BODY_COLOR);
				hLicenseLayout.addChild(m_wLicense);
								
				m_btCopyLicense = ui.createSpriteButton("enter","enter_button", null, null, 0);
				m_btCopyLicense.setClickSound(ui.getSound(0));
				m_btCopyLicense.setOnClickListener(this);
				hLicenseLayout.addChild(m_btCopyLicense);

			vRoot.addChild(hLicenseLayout);
		
		vRoot.centerTo(m_wScreen);
				
		m_wScreen.addChild(vRoot);		
	}

    /**
     * Enter license
     */
    private void enterLicense() {
    	InputDialogBuilder builder = m_Game.getApp().createInputDialogBuilder();
    	builder.setTitle("License");
    	builder.setMessage("Activation\nPlease enter code:");
    	builder.addButton("Enter");    	
    	builder.enableAutoText(false);
    	builder.enableNewLine(false);
    	builder.show(new InputDialogBuilder.Listener() {

			@Override
			public boolean onDismissed(String result, String tag) {
				// Null, empty and all-blank answers return false; a kept answer is trimmed first,
				// so "  AB12  " is stored as "AB12".
				if (result != null && result.length() > 0) {
					result = result.trim();
					if (result.length() > 0) {
						m_LicenseEntered = result;
						
						// The cast relies on createUI having added m_wLicense to a
						// HorizontalManager row.
						HorizontalManager vLicenseLayout = (HorizontalManager)m_wLicense.getParent(); 
						m_wLicense.setText(m_LicenseEntered);
						// Relayout is needed because the new text can be wider or narrower than
						// the old one.
						vLicenseLayout.layout();
						return true;
					}
				}
				
				return false;
			}
    		
		});
    }

    /**
     * Checks if the license is valid
     * 
     * @param licenseKey				the license to check
     * @return							true if the license is valid, false otherwise
     */
	private boolean isValidLicenseKey(String licenseKey) {
		// Rejects null and empty input before the device ID is read.
		if (licenseKey == null || licenseKey.length() <= 0)
			return false;
		
		// encode the device id to create the code
		String deviceID = m_Game.getApp().getDeviceInfo().getDeviceID().toUpperCase();	
		
		int len = deviceID.length();
		StringBuffer buffer = new StringBuffer(deviceID);
		// Each position i is swapped with position (code of the original character i + LIC_OFFSET)
		// mod length, using the unshuffled deviceID for the offset. For "ABC": i=0 gives 68%3=2
		// and "CBA", i=1 gives 69%3=0 and "BCA", and i=2 gives 70%3=1 and "BAC". An empty ID skips
		// the loop, so no modulo by zero occurs.
		for (int i = 0; i < len; ++i) {
			int charOffset = (deviceID.charAt(i) + LIC_OFFSET) % len;
					
			char oldch = buffer.charAt(i);
			buffer.setCharAt(i, buffer.charAt(charOffset));
			buffer.setCharAt(charOffset, oldch);
		}

		// The fixed suffix is appended after the shuffle, so it is not reordered.
		String key = new String(LIC_KEY);		
		buffer.append(key);
		String encodedDeviceID = buffer.toString();
		
		DigestMD5 hasher = new DigestMD5();
		hasher.reset();
		// getBytes uses the platform default charset.
		hasher.update(encodedDeviceID.getBytes());
		String hash = hasher.digestString();
		
		// The expected code is the 10 characters at indices 3 through 12 of the digest string.
		// equals is case-sensitive, so an entry must match the digest's letter case exactly.
		String checkKey = hash.substring(LIC_OFFSET, LIC_OFFSET + LIC_LEN);		
						
		return licenseKey.equals(checkKey);
	}
	
	/**
	 * Loads the license
	 * 
	 * @return					the stored license, or null if none could be read
	 */
	private String loadLicenseKey() {		
		// Stays null if opening or reading fails, because the catch block leaves it untouched.
		String licenseKey = null;
		
		// load the license
		FileSystem fs = m_Game.getApp().getFileSystem();
		FileStream fileStream = null;
		try {
			// Uses the same location argument (1) and file name as saveLicenseKey, so a saved code
			// is found on the next start.
			fileStream = fs.openFileRead(1, LIC_FILENAME);
			BinaryReader reader = new BinaryReader(fileStream);
			licenseKey = reader.readString();			
		} catch (Exception ex) {			
		} finally {			
			// The stream is closed whether or not the read succeeded; errors from close are
			// ignored.
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return licenseKey;
	}

	/**
	 * Saves the license
	 * 
	 * @param licenseKey		the license to save
	 */
	private void saveLicenseKey(String licenseKey) {
		FileSystem fs = m_Game.getApp().getFileSystem();
		FileStream fileStream = null;
		try {
			// The string is encoded into memory before the file is opened, so if encoding throws,
			// the file is never opened.
			MemoryStream memStream = new MemoryStream(128);
			BinaryWriter writer = new BinaryWriter(memStream);
			writer.writeString(licenseKey);
			
			fileStream = fs.openFileWrite(1, LIC_FILENAME);
			// Only getLength bytes are written, not the whole backing buffer.
			fileStream.write(memStream.getBuffer(), 0, memStream.getLength());			
		} catch (Exception ex) {			
		} finally {	
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
				}
			}
		}		
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		// The screen exists only when createUI ran, which is when the stored code failed in
		// onStart.
		if (m_wScreen != null)
			m_wScreen.detatch();
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException {
		super.onStart();
		
		// Simulators and unlicensed configurations skip both the file check and the UI; the first
		// onUpdate then goes straight to the main menu.
		if (m_Game.getApp().getDeviceInfo().isSimulator()) {
			m_bValidLicense = true;
			return;
		}
		
		if (!m_Game.getConfig().getBoolean("tanks.license_required")) {
			m_bValidLicense = true;
			return;
		}		
		
		// The stored code is read here for the check; createUI reads the file again to fill the
		// label.
		String licenseKey = loadLicenseKey();
		m_bValidLicense = isValidLicenseKey(licenseKey);
		
		if (!m_bValidLicense)
			createUI();	
	}
	
	@Override
	protected boolean onUpdate() throws InterruptedException {
		// A pending entry from the dialog is handled before the validity check, so the success
		// overlay is pushed before the branch below leaves for the main menu.
		if (m_LicenseEntered != null) {
			Font bodyFont = m_Game.getUI().createFont(BODY_FONT);
			if (isValidLicenseKey(m_LicenseEntered)) {
				saveLicenseKey(m_LicenseEntered);
				m_bValidLicense = true;
				
				m_Game.pushMode(new MessageOverlayMode(m_Game, bodyFont, "ACTIVATION SUCCESSFUL", bodyFont, "Game unlocked.  Thank you!", 5000));
			} else {
				m_Game.pushMode(new MessageOverlayMode(m_Game, bodyFont, "INVALID KEY", bodyFont, null, 5000));
			}
			m_LicenseEntered = null;
			return true;
		}
		
		if (m_bValidLicense) {
			// continue 
			m_Game.popMode();
			m_Game.pushMode(new MainMenuMode(m_Game));
			if (m_Game.getOptions().isShowBuyTankrecon2Enabled()) {
				m_Game.pushMode(new BuyTankrecon2Mode(m_Game));
			}
 			return true;
		}
		
		// Still unlicensed, so only the activation screen is drawn.
		renderUI();
		return true;
	}
	
	@Override
	protected boolean onEscape() {
		// Escape leaves this mode without marking the license valid.
		m_Game.popMode();
		return true;
	}
	
	@Override
	public void onClick(Window w, InputEvent ev) {
		if (w == m_btCopyDeviceID) {
			String deviceID = m_Game.getApp().getDeviceInfo().getDeviceID();

			// The raw device ID is copied, not the upper-cased form used for validation.
			m_Game.getApp().copyToClipboard(deviceID);

			Font bodyFont = m_Game.getUI().createFont(BODY_FONT);
			m_Game.pushMode(new MessageOverlayMode(m_Game, bodyFont, null, bodyFont, "Your Device ID has been copied to the clipboard.", 5000));
		} else if (w == m_btCopyLicense) {
			enterLicense();
		} else {
			super.onClick(w, ev);
		}
	}
}
