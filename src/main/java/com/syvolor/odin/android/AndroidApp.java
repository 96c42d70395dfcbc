/*
 * Base activity that hosts the engine on Android. onCreate builds the logger, the display, a
 * full-screen SurfaceView inside a RelativeLayout and each platform module, and the lifecycle
 * callbacks then drive the registered AppListeners. checkAppCreate creates the engine only once
 * the activity is running, the surface is ready and the window has focus. onPause writes listener
 * state into a memory stream, onSaveInstanceState puts it in the bundle, and onCreate reads it
 * back when the activity is recreated. onCreate calls getGame().getConfig() first, so a subclass
 * must override getGame to return a game.
 */
package com.syvolor.odin.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.syvolor.odin.Accelerometer;
import com.syvolor.odin.App;
import com.syvolor.odin.AppListener;
import com.syvolor.odin.Canvas;
import com.syvolor.odin.DeviceInfo;
import com.syvolor.odin.Display;
import com.syvolor.odin.Game;
import com.syvolor.odin.GamePad;
import com.syvolor.odin.Keyboard;
import com.syvolor.odin.Mouse;
import com.syvolor.odin.android.audio.AndroidAudioDevice;
import com.syvolor.odin.android.graphics.AndroidGraphicsDevice;
import com.syvolor.odin.android.io.AndroidFileSystem;
import com.syvolor.odin.android.logger.AndroidLogger;
import com.syvolor.odin.android.net.AndroidNetDevice;
import com.syvolor.odin.android.ui.AndroidAlertDialog;
import com.syvolor.odin.android.ui.AndroidInputDialog;
import com.syvolor.odin.android.utils.AndroidProperties;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.net.NetDevice;
import com.syvolor.odin.ui.AlertDialogBuilder;
import com.syvolor.odin.ui.FileDialogBuilder;
import com.syvolor.odin.ui.InputDialogBuilder;
import com.syvolor.odin.ui.TrackpadEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;
import com.syvolor.odin.utils.Properties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public abstract class AndroidApp extends AppCompatActivity implements App, SurfaceHolder.Callback
{
	// Construction
	public AndroidApp()
	{
		// Listeners are notified in the order they were added.
		m_AppListeners = new Vector<AppListener>();
	}
	
	// App Overrides
	@Override
	public void addAppListener(AppListener _listener)
	{
		// No duplicate check: a listener added twice receives every callback twice, and
		// removeElement removes only its first occurrence.
		m_AppListeners.addElement(_listener);
	}

	@Override
	public void removeAppListener(AppListener _listener)
	{
		m_AppListeners.removeElement(_listener);		
	}

	@Override
	public void quit()
	{
		m_Logger.info("AndroidApp.quit");
		finish();
	}

	@Override
	public DeviceInfo getDeviceInfo()
	{
		return m_DeviceInfo;
	}

	@Override
	public Logger getLogger()
	{
		return m_Logger;
	}

	@Override
	public Display getDisplay_2()
	{
		return m_Display;
	}

	@Override
	public Canvas getCanvas()
	{
		return m_Canvas;
	}

	@Override
	public Keyboard getKeyboard()
	{
		return m_Keyboard;
	}
	
	@Override
	public Mouse getMouse()
	{
		return null;
	}

	@Override
	public FileSystem getFileSystem()
	{
		return m_FileSystem;
	}

	@Override
	public GraphicsDevice getGraphicsDevice()
	{
		return m_GraphicsDevice;
	}

	@Override
	public AudioDevice getAudioDevice()
	{
		return m_AudioDevice;
	}

	@Override
	public NetDevice getNetDevice() {
		return m_NetDevice;
	}

	@Override
	public Accelerometer getAccelerometer() {
		return m_Accelerometer;
	}

	@Override
	public Game getGame()
	{
		return null;
	}

	@Override
	public GamePad getGamePad()
	{
		// The MOGA game pad built in onCreate serves as the platform game pad.
		return m_GamePadMOGA;
	}

	@Override
	public void openWebpage(String _url)
	{
		// If the URL cannot be opened, for example when no activity handles the intent, the
		// exception is swallowed and nothing happens.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
			startActivity(intent);
		} catch(Exception x) {
		}
	}

	@Override
	public void vibrate(int _milliseconds)
	{
		try {
			// API 26 (O) and later use a one-shot VibrationEffect at the default amplitude; older
			// releases take the plain millisecond overload, and any exception is ignored.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				VibrationEffect vibe = VibrationEffect.createOneShot(_milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
				m_Vibrator.vibrate(vibe);
			}
			else
			{
				m_Vibrator.vibrate(_milliseconds);
			}
		} catch (Exception x) {
		}
	}

	@Override
	public AlertDialogBuilder createAlertDialogBuilder()
	{
		return new AndroidAlertDialog(this);
	}

	@Override
	public InputDialogBuilder createInputDialogBuilder()
	{
		return new AndroidInputDialog(this);
	}

	@Override
	public FileDialogBuilder createFileDialogBuilder()
	{
		return null;
	}

	@Override
	public Properties createProperties()
	{
		return new AndroidProperties(null);
	}

	@Override
	public void copyToClipboard(final String _text)
	{
		// The clipboard work is posted to the UI thread, so this may be called from any thread;
		// the text serves as both the clip label and its content.
		runOnUiThread(
			new Runnable() {
				@Override
				public void run()
				{
					try {
						ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(_text, _text);
						clipboard.setPrimaryClip(clip);
					} catch(Exception x) {
					}
				}
			}
		);
	}

	@Override
	public void processSystems()
	{
		// Polls the game pad once for each call to processSystems.
		if(m_GamePadMOGA != null)
			m_GamePadMOGA.onUpdate();
	}

	// Activity Overrides
	@Override	
    protected void onCreate(Bundle savedInstanceState)
	{
		// Logger
		Properties configuration = getGame().getConfig();
		// The logger is built before super.onCreate so that the rest of creation can log, and it
		// takes its name from the game's "app.name" setting.
		m_Logger = new AndroidLogger(configuration.getProperty("app.name"));

		m_Logger.info("AndroidApp.onCreate:");
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configuration
		configuration.setProperty("platform.name", "Android");
		String versionCode = Integer.toString(2016000);
		String versionName = "2.16.7." + Integer.toString(7);
		configuration.setProperty("app.version.number", versionCode);
		configuration.setProperty("app.version.string", versionName);
		
		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create display
		m_Display = new AndroidDisplay(this);
		// Initial screen orientation comes from the "display.orientation" configuration value.
		m_Display.setOrientation(configuration.getInteger("display.orientation"));
		
		// Make full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Create view
		m_View = new SurfaceView(this);
		SurfaceHolder holder = m_View.getHolder();
		holder.addCallback(this);
		// The surface is requested in 16-bit RGB_565 format, and this activity receives the
		// surface callbacks that gate app creation.
		holder.setFormat(PixelFormat.RGB_565);

		// Create layout
		m_Layout = new RelativeLayout(this);
		m_Layout.addView(m_View);
	
		// Restore instance state (if we have one)
        if(savedInstanceState != null)
        {
			m_Logger.debug("AndroidApp.onCreate: has savedInstanceState");
			byte[] saveState = savedInstanceState.getByteArray("AppSaveState");
			// A missing or empty array counts as no saved state, so onAppCreate later receives
			// null.
			if(saveState != null && saveState.length > 0)
			{
				m_Logger.debug("AndroidApp.onCreate: has AppSaveState");
				m_SavedInstanceState = new MemoryStream(saveState,false);
			}
        }
		
		// Create modules
		m_DeviceInfo = new AndroidDeviceInfo(this);
		// The canvas takes the view for touch input, and the graphics device takes the canvas, so
		// the canvas must be built first.
		m_Canvas = new AndroidCanvas(this,m_View);
		m_GraphicsDevice = new AndroidGraphicsDevice(this,m_Canvas);
		m_Keyboard = new AndroidKeyboard(this);
		m_FileSystem = new AndroidFileSystem(this);
		m_AudioDevice = new AndroidAudioDevice(this);
		m_NetDevice = new AndroidNetDevice();
		m_Accelerometer = new AndroidAccelerometer(this);
		m_GamePadMOGA = new AndroidMogaGamePad(this);
		// May be null if the service is missing; vibrate swallows the resulting exception.
		m_Vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		// Trackpad events
		m_TrackpadEvents = new FreeList(25,new FreeList.Creator() { public Object create(Allocator _allocator) { return new TrackpadEvent(_allocator);}});

		// Set view
		setContentView(m_Layout);
    }

	@Override
	protected void onRestart()
	{
		m_Logger.info("AndroidApp.onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		m_Logger.info("AndroidApp.onStart");
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		m_Logger.info("AndroidApp.onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		m_Logger.info("AndroidApp.onResume");
		// Resuming drops the state captured at the last pause, because it is stale once the app
		// runs again.
		super.onResume();
		m_GamePadMOGA.onResume();
		m_bRunning = true;
		m_TmpSavedState = null;
		checkAppCreate();
		// Listeners hear onAppActivated only after creation; before that, resuming just sets
		// m_bRunning for checkAppCreate.
		if(m_bAppCreated)
		{
			for(AppListener i : m_AppListeners) {
				i.onAppActivated();
			}
		}
		
		// Activity listener
		if (m_ActivityListener != null)
			m_ActivityListener.onResumeActivity();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		m_Logger.info("AndroidApp.onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// Only state captured by the last onPause is stored. It is null if the app was never
		// created or has resumed since.
		// Only the bytes the listeners wrote are stored.
		try {
			// If reading the stream throws IOException, the bundle is left without the
			// "AppSaveState" key.
			if(m_TmpSavedState != null)
				outState.putByteArray("AppSaveState", Arrays.copyOf(m_TmpSavedState.getBuffer(), m_TmpSavedState.getLength()));
		} catch(IOException x) {
		}
	}

	@Override
	protected void onPause()
	{
		m_Logger.info("AndroidApp.onPause");
		super.onPause();
		m_GamePadMOGA.onPause();
		m_bRunning = false;
		// Cleared first so that, if the app was never created, onSaveInstanceState stores nothing.
		m_TmpSavedState = null;
		if(m_bAppCreated)
		{
			// Every listener writes its state through one shared writer before any listener is
			// deactivated, so the state is captured while the app is still active.
			m_TmpSavedState = new MemoryStream(1024);
			BinaryWriter writer = new BinaryWriter(m_TmpSavedState);
			for(AppListener i : m_AppListeners) {
				i.onAppSaveState(writer);
			}

			for(AppListener i : m_AppListeners) {
				i.onAppDeactivated();
			}
		}
	
		// Activity listener
		if(m_ActivityListener != null)
			m_ActivityListener.onPauseActivity();
	}

	@Override
	protected void onStop()
	{
		m_Logger.info("AndroidApp.onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		m_Logger.info("AndroidApp.onDestroy");

		// Clean up
		m_GamePadMOGA.destroy();
		if(m_bAppCreated)
		{
			for(AppListener i : m_AppListeners) {
				i.onAppDestroy();
			}
		}

		// Activity listener
		if (m_ActivityListener != null)
			m_ActivityListener.onDestroyActivity();

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Permission results that arrive before the app is created are dropped.
		if (m_bAppCreated)
		{
			for (AppListener i : m_AppListeners)
			{
				i.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	// Methods
	private void checkAppCreate()
	{
		// Example: onResume sets m_bRunning, surfaceChanged sets m_bSurfaceCreated and
		// onWindowFocusChanged(true) sets m_bWindowHasFocus, and whichever comes last triggers
		// creation. All listeners get onAppCreate with the restored stream, then all get
		// onAppActivated, then all get onAppGainedFocus.
		if(!m_bAppCreated && m_bRunning && m_bSurfaceCreated && m_bWindowHasFocus)
		{
			for(AppListener i : m_AppListeners) {
				i.onAppCreate(this,m_SavedInstanceState);
			}
			// Restored state is handed over only once.
			m_SavedInstanceState = null;
			for(AppListener i : m_AppListeners) {
				i.onAppActivated();
			}
			for(AppListener i : m_AppListeners) {
				i.onAppGainedFocus();
			}
			// Nothing in this class clears this flag, so creation happens at most once per
			// activity instance.
			m_bAppCreated = true;
		}
	}
	
	// SurfaceHolder.Callback Overrides
	@Override
	public void surfaceCreated(SurfaceHolder _holder)
	{
		m_Logger.info("AndroidApp.surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height)
	{
		m_Logger.info("AndroidApp.surfaceChanged");
		// The flag is set in surfaceChanged rather than surfaceCreated, so creation waits until
		// the surface has its format and size.
		m_bSurfaceCreated = true;
		checkAppCreate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder _holder)
	{
		m_Logger.info("AndroidApp.surfaceDestroyed");
		// Losing the surface does not destroy the app; it only keeps checkAppCreate from creating
		// it while the surface is gone.
		m_bSurfaceCreated = false;
	}

	// Activity Overrides
	@Override
	public void onWindowFocusChanged(boolean _bHasFocus)
	{
		m_Logger.info("AndroidApp.onWindowFocusChanged: " + _bHasFocus);
		super.onWindowFocusChanged(_bHasFocus);
		m_bWindowHasFocus = _bHasFocus;
		checkAppCreate();
		// Once the app exists, each change of focus is forwarded as a gained or lost focus
		// callback.
		if(m_bAppCreated)
		{
			if(m_bWindowHasFocus)
			{
				for(AppListener i : m_AppListeners) {
					i.onAppGainedFocus();
				}
			}
			else
			{
				for(AppListener i : m_AppListeners) {
					i.onAppLooseFocus();
				}
			}
		}
	}

	// Activity Overrides
	@Override
	public void onLowMemory()
	{
		m_Logger.info("AndroidApp.onLowMemory");
		super.onLowMemory();
	}

	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _keyEvent)
	{
		// The keyboard module sees keys first; keys it does not handle go to the default activity
		// handling.
		if(m_Keyboard != null && m_Keyboard.onKeyDown(_keyCode, _keyEvent))
			return true;
		return super.onKeyDown(_keyCode, _keyEvent);
	}
	
	@Override
	public boolean onKeyUp(int _keyCode, KeyEvent _keyEvent)
	{
		if(m_Keyboard != null && m_Keyboard.onKeyUp(_keyCode, _keyEvent))
			return true;
		return super.onKeyUp(_keyCode, _keyEvent);
	}
	
	// Trackball overrides
	@Override
	public boolean onTrackballEvent(MotionEvent _event)
	{
		// For other actions, or when the pool is empty, event stays null and is still passed to
		// postUIEvent.
		TrackpadEvent event = null;
		switch(_event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				event = (TrackpadEvent)m_TrackpadEvents.alloc();
				if(event != null)
				{
					 event.action = TrackpadEvent.ACTION_PUSHED;
				}
				break;

			case MotionEvent.ACTION_UP:
				event = (TrackpadEvent)m_TrackpadEvents.alloc();
				if(event != null)
				{
					 event.action = TrackpadEvent.ACTION_RELEASED;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				event = (TrackpadEvent)m_TrackpadEvents.alloc();
				if(event != null)
				{
					event.action = TrackpadEvent.ACTION_MOVE;
					 // Only moves carry coordinates; pushed and released events keep whatever x
					 // and y the pooled object already holds.
					 event.x = _event.getX();
					 event.y = _event.getY();
				}
				break;
		}
		getGame().postUIEvent(event);
        // Every trackball event is reported as consumed.
        return true;
    }

	// Methods
	public void setActivityListener(AndroidActivityListener _listener)
	{
		m_ActivityListener = _listener;
	}

	public ViewGroup getContentLayout()
	{
		return m_Layout;
	}

	public Activity getActivity()
	{
		// Modules such as AndroidAccelerometer call this to reach system services and the window
		// manager.
		return this;
	}

	// Members
	private boolean m_bRunning;
	/**
	 * These three flags, together with m_bRunning, are the conditions checkAppCreate waits for.
	 */
	private boolean m_bSurfaceCreated;
	private boolean m_bWindowHasFocus;
	private boolean m_bAppCreated;
	/**
	 * Bytes restored from the bundle in onCreate, handed to onAppCreate and then cleared.
	 */
	private MemoryStream m_SavedInstanceState;
	/**
	 * State written by the listeners in the last onPause, or null since the last resume.
	 */
	private MemoryStream m_TmpSavedState;
	private ViewGroup m_Layout;

	private AndroidDeviceInfo m_DeviceInfo;
	private AndroidLogger m_Logger;
	private AndroidDisplay m_Display;
	private AndroidCanvas m_Canvas;
	private AndroidKeyboard m_Keyboard;
	private AndroidFileSystem m_FileSystem;
	private AndroidGraphicsDevice m_GraphicsDevice;
	private AndroidAudioDevice m_AudioDevice;
	private AndroidNetDevice m_NetDevice;
	private AndroidAccelerometer m_Accelerometer;
	private AndroidMogaGamePad m_GamePadMOGA;
	private Vibrator m_Vibrator;
	private SurfaceView m_View;
	private Vector<AppListener> m_AppListeners;
	private FreeList m_TrackpadEvents;

	/**
	 * Optional; it receives resume, pause and destroy notices when it is set.
	 */
	private AndroidActivityListener m_ActivityListener;
}
