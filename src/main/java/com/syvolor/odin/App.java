package com.syvolor.odin;

import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.net.NetDevice;
import com.syvolor.odin.ui.AlertDialogBuilder;
import com.syvolor.odin.ui.FileDialogBuilder;
import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.odin.utils.Properties;

/**
 * The platform host: runs the lifecycle (AppListeners), hands out the platform subsystems and
 * offers a few services of the system.
 */
public interface App
{
	void addAppListener(AppListener listener);

	void removeAppListener(AppListener listener);

	void quit();

	DeviceInfo getDeviceInfo();

	Logger getLogger();

	/**
	 * Not getDisplay: an Android host inherits Context.getDisplay, which returns another type.
	 */
	Display getDisplay_2();

	Canvas getCanvas();

	Keyboard getKeyboard();

	Mouse getMouse();

	FileSystem getFileSystem();

	GraphicsDevice getGraphicsDevice();

	AudioDevice getAudioDevice();

	NetDevice getNetDevice();

	Accelerometer getAccelerometer();

	Game getGame();

	GamePad getGamePad();

	void openWebpage(String url);

	void vibrate(int milliseconds);

	AlertDialogBuilder createAlertDialogBuilder();

	InputDialogBuilder createInputDialogBuilder();

	/**
	 * May return null where the platform has no file dialog.
	 */
	FileDialogBuilder createFileDialogBuilder();

	Properties createProperties();

	void copyToClipboard(String text);

	/**
	 * Called once per update pass, so the host can poll its input systems.
	 */
	void processSystems();
}
