/*
 * Runs game logic on a dedicated update thread that loops over onUpdate: each pass processes the
 * app's systems, runs runnables queued by invoke, dispatches queued UI events to listeners, and
 * then blocks while paused. onAppCreate must run first, because it builds the thread, queues, mode
 * stack and resource tables and starts the thread in a paused state. onAppDestroy stops the thread
 * and drops those tables. A stack of modes drives play: updateMode updates the top mode, pops it
 * when its update returns false, and quits the app once the stack is empty. Loader methods read
 * binary textures, atlases, fonts and sprite animations through the app's file system and register
 * them by name for later lookup.
 */
package com.syvolor.odin;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.SpriteAnim;
import com.syvolor.odin.graphics.Texture;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.lua.OdinLua;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.UIEventListener;
import com.syvolor.odin.utils.Properties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.luaj.vm2.LuaValue;

public abstract class Game implements AppListener, Runnable
{
	public static final String CONFIG_APP_COPYRIGHT = "app.copyright";
	public static final String CONFIG_APP_DIR = "app.dir";
	public static final String CONFIG_APP_NAME = "app.name";
	public static final String CONFIG_APP_PACKAGE = "app.package";
	public static final String CONFIG_APP_TITLE = "app.title";
	public static final String CONFIG_APP_VERSION_NUMBER = "app.version.number";
	public static final String CONFIG_APP_VERSION_STRING = "app.version.string";
	public static final String CONFIG_AUDIO_MAXSOURCES = "audio.maxsources";
	public static final String CONFIG_CANVAS_HEIGHT = "canvas.height";
	public static final String CONFIG_CANVAS_POSX = "canvas.posx";
	public static final String CONFIG_CANVAS_POSY = "canvas.posy";
	public static final String CONFIG_CANVAS_WIDTH = "canvas.width";
	public static final String CONFIG_DISPLAY_FULLSCREEN = "display.fullscreen";
	public static final String CONFIG_DISPLAY_ORIENTATION = "display.orientation";
	public static final String CONFIG_FILENAME = "config.filename";
	public static final String CONFIG_OGL_DEPTH_BUFFER = "ogl.deoth_buffer";
	public static final String CONFIG_OGL_HALF_SIZED_TEXTURES = "ogl.half_sized_textures";
	public static final String CONFIG_OGL_NO_INTERLEAVED_ARRAYS = "ogl.no_interleaved_arrays";
	public static final String CONFIG_OGL_NO_TEXTURE_MATRIX = "ogl.no_texture_matrix";
	public static final String CONFIG_PLATFORM_NAME = "platform.name";
	public static final String CONFIG_PLATFORM_REQUIRED_OS = "platform.required.os";
	public static final String CONFIG_RESOURCE_PATH = "resource.path";

	//
	// Constants
	//
	private static final int MODES_STACK_SIZE = 10;

	//
	// Game data
	//
	private Properties m_Config;
	private App m_App;

	//
	// Game state
	//
	private boolean m_bKill;
	/**
	 * Set to true by onAppCreate, so the update thread makes one pass and then waits in onUpdate
	 * until pause(false) is called.
	 */
	private boolean m_bPause;

	/**
	 * Besides running the update loop, this thread object is the monitor that guards the runnable
	 * queue, the pause wait and the completion wait in invoke.
	 */
	private Thread m_UpdateThread;

	//
	// Mode stack
	//
	protected Mode[] m_ModeStack;
	/**
	 * Index of the top mode, or -1 when the stack is empty. The array holds ten slots, and
	 * pushMode does not check that bound, so callers must keep the depth at ten or fewer.
	 */
	protected int m_ModeTop;

	//
	// Hash of resources
	//
	private Hashtable<String, Texture> m_Textures;
	private Hashtable<String, Font> m_Fonts;
	private Hashtable<String, Sprite> m_Sprites;
	private Hashtable<String, SpriteAnim> m_SpriteAnim;

	//
	// Thread update queue
	//
	private Vector<RunnableRec> m_RunnableQueue;

	//
	// UI events
	//
	private Vector<UIEventListener> m_UIEventListeners;
	/**
	 * Filled by postUIEvent from any thread and drained first-in first-out on the update thread by
	 * processEventQueue.
	 */
	private Vector<UIEvent> m_UIEventQueue;

	public Game(Properties config)
	{
		m_Config = config;
	}

	/**
	 * Each event is removed under the queue lock, and the lock is released before listeners run,
	 * so posting threads are not blocked while events are handled.
	 */
	private void processEventQueue() throws InterruptedException, FileNotFoundException
	{
		while (!m_UIEventQueue.isEmpty())
		{
			UIEvent event;

			synchronized (m_UIEventQueue)
			{
				event = m_UIEventQueue.elementAt(0);
				m_UIEventQueue.removeElementAt(0);
			}

			// Listeners are asked in registration order, and the first one that returns true
			// consumes the event; the rest are skipped.
			for (int i = 0; i < m_UIEventListeners.size(); i++)
			{
				if (m_UIEventListeners.elementAt(i).onUIEvent(event))
					break;
			}

			// The event is disposed whether or not a listener consumed it.
			event.dispose();
		}
	}

	/**
	 * Runs while holding the update-thread monitor, so invoke cannot add records in the middle of
	 * a drain. A record added during a drain waits until the loop finishes.
	 */
	private void processRunnables()
	{
		synchronized (m_UpdateThread)
		{
			while (!m_RunnableQueue.isEmpty())
			{
				RunnableRec rec = m_RunnableQueue.elementAt(0);
				m_RunnableQueue.removeElementAt(0);
				try
				{
					rec.run();
				}
				finally
				{
					// Done in finally so a synchronous invoke caller wakes and rechecks
					// hasCompleted even when the runnable throws. The exception still leaves
					// onUpdate and ends run.
					m_UpdateThread.notifyAll();
				}
			}
		}
	}

	/**
	 * Example: with one mode whose update returns false, popMode drops m_ModeTop from 0 to -1, and
	 * the check below then quits the app. A null top slot is left in place and is not popped.
	 */
	protected void updateMode() throws InterruptedException, FileNotFoundException
	{
		if (m_ModeTop >= 0)
		{
			Mode mode;
			mode = m_ModeStack[m_ModeTop];
			if (mode != null)
			{
				if (!mode.update())
				{
					popMode();
				}
			}
		}
		// This also runs when the method is entered with an empty stack, so calling it before any
		// pushMode quits the app.
		if (m_ModeTop < 0)
			getApp().quit();
	}

	public void addTexture(Texture texture)
	{
		m_Textures.put(texture.getName(), texture);
	}

	public void addUIEventListener(UIEventListener listener)
	{
		m_UIEventListeners.addElement(listener);
	}

	public App getApp()
	{
		return m_App;
	}

	public Properties getConfig()
	{
		return m_Config;
	}

	public final Mode getCurrentMode()
	{
		// Returns null when the stack is empty.
		return m_ModeTop >= 0 ? m_ModeStack[m_ModeTop] : null;
	}

	public Font getFont(String name)
	{
		Font font = m_Fonts.get(name);
		// An unknown name throws instead of returning null. Sprites can be checked first with
		// hasSprite; fonts and animations have no such check.
		if (font == null)
			throw new RuntimeException("failed to find font: " + name, null);
		return font;
	}

	public Sprite getSprite(String name)
	{
		Sprite sprite = m_Sprites.get(name);
		if (sprite == null)
			throw new RuntimeException("failed to find Sprite: " + name, null);
		return sprite;
	}
	
	public boolean hasSprite(String name)
	{
		return m_Sprites.get(name) != null;
	}

	public SpriteAnim getSpriteAnim(String name)
	{
		SpriteAnim anim = m_SpriteAnim.get(name);
		if (anim == null)
			throw new RuntimeException("failed to find SpriteAnim: " + name, null);
		return anim;
	}

	public Texture getTexture(String name)
	{
		// Guards against a null name, which Hashtable.get rejects with NullPointerException. An
		// unknown name also yields null here rather than an exception.
		if (name == null)
			return null;
		return m_Textures.get(name);
	}

	/**
	 * Runs the object on the update thread; when bSync is set, waits until it has run.
	 */
	public void invoke(Runnable object, boolean bSync) throws InterruptedException
	{
		// Running directly on the update thread avoids queuing a record and then waiting on the
		// same thread that would have to run it.
		if (Thread.currentThread().equals(m_UpdateThread))
		{
			object.run();
		}
		else
		{
			RunnableRec rec = new RunnableRec(object);
			synchronized (m_UpdateThread)
			{
				m_RunnableQueue.addElement(rec);

				// Wakes an update thread that is paused in onUpdate, so queued work still runs
				// while paused: onUpdate returns, the loop calls it again, and processRunnables
				// drains the queue.
				m_UpdateThread.notifyAll();
				if (bSync)
				{
					// wait releases the monitor so processRunnables can run the record. The loop
					// repeats on spurious wakeups and on notifications sent for other records.
					// With bSync false, the caller returns as soon as the record is queued.
					do m_UpdateThread.wait();
					while (!rec.hasCompleted());
				}
			}
		}
	}

	public abstract SceneJob allocSceneJob(int timeoutMs) throws InterruptedException;

	public UI getUI()
	{
		// The base class supplies no UI; a subclass can override this.
		return null;
	}

	public OdinLua getLua()
	{
		return null;
	}

	public LuaValue luaCast(Object value, String name)
	{
		return null;
	}

	public Texture2D loadAtlas(int fsid, String filename) throws FileNotFoundException
	{
		m_App.getLogger().debug("Game.loadAtlas: " + filename);
		Stream stream = null;
		Texture2D texture = null;
		try
		{
			FileSystem fs = m_App.getFileSystem();
			try
			{
				// The plain file is tried first. On any IOException the same name with ".gz" is
				// opened and decompressed, so "ui.atlas" falls back to "ui.atlas.gz".
				stream = fs.openFileRead(fsid, filename);
			}
			catch (IOException e)
			{
				stream = new GZipStream(fs.openFileRead(fsid, filename + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader reader = new BinaryReader(stream);

			texture = new Texture2D();
			texture.load(reader);
			m_Textures.put(texture.getName(), texture);

			// The file holds the texture data, then a 32-bit sprite count, then that many sprites,
			// each registered under its ID. A later sprite with the same ID replaces an earlier
			// one.
			int count = reader.readS32();

			for (int i = 0; i < count; i++)
			{
				Sprite sprite = new Sprite();
				sprite.load(this, reader);
				m_Sprites.put(sprite.getID(), sprite);
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing atlas is passed to the caller as FileNotFoundException, unlike the other
			// loaders, which wrap it. This happens when the ".gz" fallback also cannot be found.
			throw e;
		}
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadAtlas: error loading [" + filename + "]", e);
		}
		finally
		{
			// Closing in finally releases the stream on success and on failure. Close errors are
			// ignored so they cannot hide the load result or the original exception.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
		return texture;
	}
	

	/**
	 * Uses the same plain-then-".gz" fallback as loadAtlas but on the default file system. If
	 * neither file opens, a RuntimeException is thrown.
	 */
	public Font loadFont(String filename)
	{
		m_App.getLogger().debug("Game.loadFont: " + filename);
		Stream stream = null;
		Font font = null;
		try
		{
			FileSystem fs = m_App.getFileSystem();
			try
			{
				stream = fs.openFileRead(filename);
			}
			catch (IOException e)
			{
				stream = new GZipStream(fs.openFileRead(filename + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader reader = new BinaryReader(stream);
			font = new Font();
			font.load(reader);
			m_Fonts.put(font.getName(), font);
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadFont: not found [" + filename + "]", e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadFont: error loading [" + filename + "]", e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
		return font;
	}

	/**
	 * The manifest is a 32-bit count followed by that many font filenames. Each name is passed to
	 * loadFont, which reads from the default file system rather than fsid. A count of zero yields
	 * an empty array.
	 */
	public Font[] loadFontManifest(int fsid, String filename)
	{
		m_App.getLogger().debug("Game.loadFontManifest: " + filename);
		FileStream stream = null;
		try
		{
			stream = m_App.getFileSystem().openFileRead(fsid, filename);
			BinaryReader reader = new BinaryReader(stream);
			int count = reader.readS32();
			Font[] fonts = new Font[count];
			for (int i = 0; i < count; i++)
				fonts[i] = loadFont(reader.readString());
			return fonts;
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadFontManifest: not found [" + filename + "]", e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadFontManifest: error loading [" + filename + "]", e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * The file holds a group count, and each group holds an animation count followed by its
	 * animations. The groups are flattened into one table keyed by animation name, so a duplicate
	 * name keeps the last animation loaded.
	 */
	public void loadSpriteAnims(String filename)
	{
		m_App.getLogger().debug("Game.loadSpriteAnims: " + filename);
		FileStream stream = null;
		try
		{
			stream = m_App.getFileSystem().openFileRead(filename);
			BinaryReader reader = new BinaryReader(stream);
			int groupCount = reader.readS32();
			for (int i = 0; i < groupCount; i++)
			{
				int animCount = reader.readS32();
				for (int j = 0; j < animCount; j++)
				{
					SpriteAnim anim = new SpriteAnim();
					anim.load(this, reader);
					m_SpriteAnim.put(anim.getName(), anim);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadSpriteAnims: not found [" + filename + "]", e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadSpriteAnims: error loading [" + filename + "]", e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Unlike loadAtlas and loadFont, this loader has no ".gz" fallback. The texture is registered
	 * through addTexture before it is returned.
	 */
	public Texture loadTexture(String filename)
	{
		m_App.getLogger().debug("Game.loadTexture: " + filename);
		FileStream stream = null;
		Texture2D texture = null;
		try
		{
			stream = m_App.getFileSystem().openFileRead(filename);
			BinaryReader reader = new BinaryReader(stream);

			texture = new Texture2D();
			texture.load(reader);
			addTexture(texture);
			return texture;
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadTexture: not found [" + filename + "]", e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadTexture: error loading [" + filename + "]", e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Each texture is both registered by name and returned in file order. A later texture with the
	 * same name replaces the earlier one in the table, but both stay in the array.
	 */
	public Texture2D[] loadTextureArchive(int fsid, String filename)
	{
		m_App.getLogger().debug("Game.loadTextureArchive: " + filename);
		FileStream stream = null;
		try
		{
			stream = m_App.getFileSystem().openFileRead(fsid, filename);
			BinaryReader reader = new BinaryReader(stream);

			int count = reader.readS32();
			Texture2D[] textures = new Texture2D[count];

			for (int i = 0; i < count; i++)
			{

				Texture2D texture = new Texture2D();
				texture.load(reader);
				m_Textures.put(texture.getName(), texture);

				textures[i] = texture;
			}

			return textures;
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException("Game.loadTextureArchive: not found [" + filename + "]", e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Game.loadTextureArchive: error loading [" + filename + "]", e);
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					// Ignore
				}
			}
		}
	}

	public void onAppActivated()
	{
		m_App.getLogger().info("Game.onAppActivated:");
	}

	public void onAppCreate(App app, Stream systemStream)
	{
		app.getLogger().info("Game.onAppCreate:");
		m_App = app;

		// Initialise state
		m_bPause = true;
		m_bKill = false;

		// Every field the update thread reads is assigned before start is called below, and
		// Thread.start makes those writes visible to the new thread.
		m_UpdateThread = new Thread(this);
		m_RunnableQueue = new Vector<RunnableRec>();
		m_ModeStack = new Mode[MODES_STACK_SIZE];
		m_ModeTop = -1;

		m_Textures = new Hashtable<String, Texture>();
		m_Fonts = new Hashtable<String, Font>();
		m_Sprites = new Hashtable<String, Sprite>();
		m_SpriteAnim = new Hashtable<String, SpriteAnim>();

		m_UIEventListeners = new Vector<UIEventListener>();
		m_UIEventQueue = new Vector<UIEvent>();

		// Start the game thread
		m_UpdateThread.start();

		// Build "vX.Y.Z" from the packed version number when no version string is set
		if (m_Config.getProperty(CONFIG_APP_VERSION_STRING) == null)
		{
			StringBuffer strbuf = new StringBuffer(512);

			int num = m_Config.getInteger(CONFIG_APP_VERSION_NUMBER);

			// The packed number splits into millions, thousands and units. For example, 1002003
			// gives v0 = 1, v1 = (1002003 - 1000000) / 1000 = 2 and v2 = 1002003 - 1000000 - 2000
			// = 3, producing "v1.2.3".
			int v0 = num / 1000000;
			int v1 = (num - v0 * 1000000) / 1000;
			int v2 = num - v0 * 1000000 - v1 * 1000;

			strbuf.append("v").append(v0).append(".").append(v1).append(".").append(v2);
			m_Config.setProperty(CONFIG_APP_VERSION_STRING, strbuf.toString());
		}
	}

	public void onAppDeactivated()
	{
		m_App.getLogger().info("Game.onAppDeactivated:");
	}

	public void onAppDestroy()
	{
		m_App.getLogger().info("Game.onAppDestroy:");
		// Clears the pause so a thread blocked in onUpdate wakes up and can see the kill flag.
		pause(false);

		// Tell the update thread to die
		m_bKill = true;
		// Interrupting breaks any wait in progress with InterruptedException; run catches it and
		// exits the loop.
		m_UpdateThread.interrupt();

		// Wait for update to quit gracefully
		try
		{
			// The resource tables are dropped only after the thread has finished, so a pass still
			// in progress cannot see them set to null.
			m_UpdateThread.join();
		}
		catch (InterruptedException e)
		{
			// Ignore
		}

		// No more thread
		m_UpdateThread = null;
		m_RunnableQueue = null;

		// Destroy resources
		m_Textures = null;
		m_Fonts = null;
		m_Sprites = null;
		m_SpriteAnim = null;
	}

	public void onAppGainedFocus()
	{
		m_App.getLogger().info("Game.onAppGainedFocus:");
	}

	public void onAppLooseFocus()
	{
		m_App.getLogger().info("Game.onAppLooseFocus:");
	}

	public void onAppSaveState(BinaryWriter writer)
	{
		m_App.getLogger().info("Game.onAppSaveState:");
	}

	/**
	 * The order within each pass is app systems, then queued runnables, then UI events, then the
	 * optional pause wait. Work queued by invoke therefore runs before the UI events of the same
	 * pass.
	 */
	public void onUpdate() throws InterruptedException, FileNotFoundException
	{
		//
		// Process app systems
		//
		m_App.processSystems();

		//
		// Process runnables
		//
		processRunnables();

		//
		// Process UI events
		//
		processEventQueue();

		//
		// Pause if needed
		//
		synchronized (m_UpdateThread)
		{
			if (m_bPause)
			{
				// The wait ends on pause, invoke or destroy notifications, or by interrupt, which
				// throws and ends run.
				m_UpdateThread.wait();
				return;
			}
		}
	}

	/**
	 * pause(true) takes effect at the end of the current onUpdate pass. pause(false) wakes a
	 * waiting thread at once.
	 */
	public void pause(boolean pause)
	{
		synchronized (m_UpdateThread)
		{
			m_bPause = pause;
			m_UpdateThread.notifyAll();
		}
	}

	public void postUIEvent(UIEvent event)
	{
		// Null events are dropped, and so are events posted before onAppCreate has created the
		// queue.
		if (event != null && m_UIEventQueue != null)
		{
			m_UIEventQueue.addElement(event);
		}
	}

	public final Mode popMode()
	{
		if (m_ModeTop < 0)
			return null;

		Mode mode = m_ModeStack[m_ModeTop];
		// Clearing the slot stops the stack from holding the removed mode. finish is called only
		// after the mode is off the stack.
		m_ModeStack[m_ModeTop--] = null;

		if (mode != null)
		{
			mode.finish();
		}

		return mode;
	}

	public final void pushMode(Mode mode)
	{
		if (m_ModeTop >= 0)
		{
			// The outgoing top mode is told it lost focus before the new mode takes the next slot;
			// the new mode receives no call here.
			m_ModeStack[m_ModeTop].looseFocus();
		}
		m_ModeStack[++m_ModeTop] = mode;
	}

	public void removeTexture(Texture texture)
	{
		m_Textures.remove(texture.getName());
	}

	public void removeUIEventListener(UIEventListener listener)
	{
		m_UIEventListeners.removeElement(listener);
	}

	public void resetGraphicsDevice(GraphicsDevice device)
	{
	}

	/**
	 * Loops until m_bKill is set. An interrupt restores the thread's interrupt flag and exits
	 * normally. Any other throwable is printed and rethrown, wrapped with the device's free memory
	 * in the message, which ends the thread.
	 */
	public void run()
	{
		Logger logger = m_App.getLogger();
		logger.info("Game.run: start");
		try
		{
			while (!m_bKill)
				onUpdate();
		}
		catch (InterruptedException e)
		{
			logger.debug("Game.run: interrupted");
			Thread.currentThread().interrupt();
			m_bKill = true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			throw new RuntimeException("Game.run: exception (free: " + m_App.getDeviceInfo().getFreeMemory() + ")!", e);
		}
		logger.info("Game.run: exit");
	}

	/**
	 * Wraps a queued runnable with a completion flag. The flag is written in processRunnables and
	 * read in invoke, both while holding the update-thread monitor, so the waiting thread sees the
	 * update.
	 */
	private static class RunnableRec
	{
		private Runnable m_Object;
		private boolean m_bComplete;

		RunnableRec(Runnable object)
		{
			m_Object = object;
			m_bComplete = false;
		}

		public boolean hasCompleted()
		{
			return m_bComplete;
		}

		public void run()
		{
			try
			{
				m_Object.run();
			}
			finally
			{
				// This flag is set even when the wrapped object throws.
				m_bComplete = true;
			}
		}
	}
}
