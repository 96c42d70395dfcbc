/*
 * Runs the game: it fills in the app settings, builds the UI, options and a pool of two scene
 * jobs, and pushes the start-up modes when the app is created. load then reads audio, atlases,
 * textures, fonts, models, entity defines, the world, missions and high scores, reporting progress
 * as it goes. onUpdate runs a fixed 30-tick-per-second loop that advances the mode stack and
 * counts m_Tick. Saves store the version, a header, the tick and the world data in numbered slot
 * files, XOR-encoded and MD5-checked, and resumeGame reads them back. Models are registered by
 * name in loadModel and looked up by findModel, so that lookup only works after loading.
 */
package com.syvolor.tanks;

import com.syvolor.odin.App;
import com.syvolor.odin.Canvas;
import com.syvolor.odin.Game;
import com.syvolor.odin.audio.AudioDevice;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.NopRenderJob;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileStream;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.security.DigestMD5;
import com.syvolor.odin.ui.AlertDialogBuilder;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.UIEvent;
import com.syvolor.odin.ui.UIEventListener;
import com.syvolor.odin.utils.BufferUtils;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.odin.utils.FreeList;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.HighScoreData;
import com.syvolor.tanks.modes.LicenseMode;
import com.syvolor.tanks.modes.LoadLevelMode;
import com.syvolor.tanks.modes.LoadingMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.PermissionsMode;
import com.syvolor.tanks.modes.ProgressListener;
import com.syvolor.tanks.modes.ResumeGameMode;
import com.syvolor.tanks.modes.SplashScreenMode;
import com.syvolor.tanks.ui.TanksUI;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Bullet;
import com.syvolor.tanks.world.entities.EnemyHelicopter;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Exploding;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.ParticleEmitter;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;
import com.syvolor.tanks.world.entities.Spawner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Game supplies the mode stack, invoke, pause and the lifecycle hooks. This class also registers
 * itself as a UI listener so it can hand events to whatever mode is on top.
 */
public class TankRecon extends Game implements UIEventListener {
	
	// configs
	
	public static final String CONFIG_VERSION_LITE = "tanks.lite";
	/**
	 * Keys looked up with getBoolean. In this class VERSION_LITE controls the gamepad, VERSION_DEV
	 * skips pausing on focus loss, and ANDROID_MARKET is only logged.
	 */
	public static final String CONFIG_VERSION_DEV = "tanks.dev";
	public static final String CONFIG_ANDROID_MARKET = "android.market";
	public static final String CONFIG_GLREADPIXELS_BROKEN = "tanks.glreadpixels_broken";
	public static final String CONFIG_LICENSE_REQUIRED = "tanks.license_required";
	public static final String CONFIG_ADMOB = "tanks.admob";
		
	// constants
		
	public static final int AD_ID_GAMEOVER  = 0;
	public static final int AD_ID_TOTAL		= 1;
	
	/**
	 * Layout size handed to the UI as its reference; the real canvas size is set separately
	 * through setSize.
	 */
	public static final int UI_REFERENCE_WIDTH					= 480;
	public static final int UI_REFERENCE_HEIGHT					= 360;
	
	/**
	 * Every timing value below is based on this rate, so TICK_LENGTH_MS is 1000 / 30 = 33.33 ms.
	 */
	public static final double TICKS_PER_SEC = 30.0;
	public static final double TICK_LENGTH_MS = 1000.0 / TICKS_PER_SEC;
	
	/**
	 * Truncates toward zero, so 1.5 s gives 45 ticks and 0.05 s gives 1.5, which becomes 1 tick.
	 */
	public static final int Seconds2Ticks(float seconds) {
		return (int)(seconds * (float)TICKS_PER_SEC);
	}
	
	/**
	 * Converts a rate per second to a rate per tick: 45 per second gives 1.5 per tick.
	 */
	public static final float PerSecond2PerTick(float perSecond) {
		return perSecond / (float)TICKS_PER_SEC;
	}
	
	// game data
	private Logger					m_Logger;
	private Options 				m_Options;
	private Tweaks					m_Tweaks;
	/**
	 * Maps a model's own name to the loaded model; loadModel fills it and findModel reads it.
	 * onAppCreate creates it and unload sets it to null.
	 */
	private Hashtable<String, Model> m_MapModels;
	private MissionManager			m_MissionManager;
	private HighScoreData			m_HighScoreData;
	/**
	 * One generator for the whole game, handed out through getRand.
	 */
	private RandomMT				m_Random = new RandomMT();
	
	// entity defines
	private Vector<Entity.Define[]> m_EntityDefines;

	// UI
	private TanksUI		m_UI;
	/**
	 * Pool of reusable TanksSceneJob instances, drawn from by allocSceneJob.
	 */
	private FreeList	m_SceneJobs;
	private Camera		m_MenuCamera;
	private Camera		m_ActiveCamera;
	/**
	 * Number of game ticks run so far; onUpdate adds one per tick. saveGame writes it into the
	 * save and resumeGame restores it.
	 */
	private int			m_Tick;
	/**
	 * Scheduled time of the last tick, not the wall-clock time it ran; onUpdate steps it forward
	 * by whole tick lengths.
	 */
	private long		m_LastTickTime;
	/**
	 * Measured in ticks per second rather than rendered frames, over windows longer than 200 ms.
	 */
	private float		m_fFPS;
	private long		m_FPSTimeLast;
	private int			m_FPSTickLast;
	
	/**
	 * Set once a FileNotFoundException reaches onUpdate; from then on onUpdate returns before
	 * running any tick.
	 */
	private boolean		m_bCriticalError;
	
	// world
	private World	m_World;
	
	public TankRecon(Properties configs) {
		super(configs);
		
		configs.setProperty("app.name", "Tank Recon 3D");
		configs.setProperty("app.title", "Tank Recon 3D");
		configs.setProperty("app.copyright", "Copyright 2011 Example Studio");
		configs.setProperty("app.dir", "com/syvolor/tankrecon3d/");
		configs.setInteger("display.orientation", 1);
		configs.setInteger("audio.maxsources", 8);
	}
	
	/**
	 * Builds the per-run state in this order: UI and listeners, options, the scene job pool, the
	 * resume slot copy, the model map, and finally the start-up modes. When resumeStream is
	 * non-null, its bytes are copied into the file for SAVE_SLOT_RESUME, so the normal
	 * slot-reading path can load them later. Errors during that copy are only printed, and
	 * start-up carries on.
	 */
	@Override
	public void onAppCreate(App app, Stream resumeStream) {
		super.onAppCreate(app, resumeStream);
		
		Properties configs = getConfig();
		boolean bVersionLite = configs.getBoolean(CONFIG_VERSION_LITE);
		
		// gamepad only in the full version
		m_Logger = app.getLogger();
		m_Logger.info("VERSION_LITE: " + bVersionLite);
		m_Logger.info("ANDROID_MARKET: " + configs.getBoolean(CONFIG_ANDROID_MARKET));
		app.getGamePad().enable(!bVersionLite);
		
		// timing
		m_LastTickTime = 0;
		m_Tick = 0;
		
		// create UI
		Canvas canvas = app.getCanvas();
		m_UI = new TanksUI(app);
		m_UI.setSize(canvas.getWidth(), canvas.getHeight());
		m_UI.setReferenceSize(UI_REFERENCE_WIDTH, UI_REFERENCE_HEIGHT);
		// The UI is registered before the game itself; onUIEvent below passes events on to the
		// current mode.
		addUIEventListener(m_UI);
		
		// set myself as UIEventListener (to handle global events)
		this.addUIEventListener(this);
		
		// options & tweaks
		m_Options = new Options(this);
		// Persisted settings are loaded at once, because rendering, vibration and sound effects
		// all read m_Options.
		m_Options.load();
		m_Tweaks = new Tweaks();
		
		// create scene jobs
		m_SceneJobs = new FreeList(2);
		// Two pooled scene jobs; while both are in use, allocSceneJob waits up to its time-out
		// and can then return null.
		for (int i = 0; i < m_SceneJobs.capacity(); i++)	
			m_SceneJobs.setFree(i, new TanksSceneJob(this, m_SceneJobs));
		
		// Copy resume state (if any)
		if (resumeStream != null) {
			FileStream resumeSlotStream = null;
			try {
				m_Logger.debug("TankRecon.onAppCreate: writing resume slot");
				
				FileSystem fileSystem = getApp().getFileSystem();
				
				// write resume stream to slot RESUME
				resumeSlotStream = fileSystem.openFileWrite(FileRoot.TYPE_APP_STORE, Integer.toString(SAVE_SLOT_RESUME));
				resumeStream.copyTo(resumeSlotStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (resumeSlotStream != null) {
					try { resumeSlotStream.close(); } catch (IOException e){ }		
				}
			}
		}
		
		m_MapModels = new Hashtable<String, Model>();
		
		// start modes		
		pushMode(new LicenseMode(this));
		// The modes are pushed in this order, so PermissionsMode goes on last, above the other
		// three.
		pushMode(new LoadingMode(this));
		pushMode(new SplashScreenMode(this));
		pushMode(new PermissionsMode(this));
	}
	
	@Override
	public void onAppActivated() {
		
		super.onAppActivated();
	}
	
	/**
	 * The deferred task resets m_LastTickTime to now. Without that, onUpdate would see the whole
	 * unfocused gap as lost time before its lag reset applies. Audio is resumed only when a
	 * GameMode is on top, matching onAppLooseFocus.
	 */
	@Override
	public void onAppGainedFocus() {
		super.onAppGainedFocus();

		try {
			invoke(new Runnable() {
				@Override
				public void run() {
					Mode mode = getCurrentMode();
					if (mode != null && mode instanceof GameMode) {
						getApp().getAudioDevice().resumeAll();			
					}
					m_LastTickTime = System.currentTimeMillis();
					pause(false);
				}
			}, false); 
		} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
	
	/**
	 * Uses getGameMode, which searches the whole stack, so a game in progress is saved even when a
	 * menu mode sits above it.
	 */
	@Override
	public void onAppSaveState(BinaryWriter resumeStream) {
		try {
			invoke(new Runnable() {
				@Override
				public void run() {
					GameMode mode = getGameMode();
					// Saves only when a GameMode is on the stack and is not MODESTATE_STOPPED. The
					// data goes to the resume slot file, not to resumeStream.
					if (mode != null && mode.getModeState() != Mode.MODESTATE_STOPPED) {
						m_Logger.info("TankRecon.onAppSaveState: save game");						
						saveGame(SAVE_SLOT_RESUME);
						m_Logger.info("TankRecon.onAppSaveState: done");
					}
				}
			}, true);
		} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
	
	/**
	 * Pauses audio only for a GameMode on top, then pauses the game. onAppGainedFocus undoes both
	 * steps and also restarts the tick clock.
	 */
	@Override
	public void onAppLooseFocus() {		
		super.onAppLooseFocus();
		
		// dev builds don't pause when losing focus
		if (getConfig().getBoolean(CONFIG_VERSION_DEV))
			return;

		try {
			invoke(new Runnable() {
				@Override
				public void run() {
					Mode mode = getCurrentMode();
					if (mode != null && mode instanceof GameMode) {
						getApp().getAudioDevice().pauseAll();
					}
					pause(true);
				}
			}, true);
		} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
	
	@Override
	public void onAppDeactivated() {
		super.onAppDeactivated();
	}
	
	@Override
	public void onAppDestroy() {
		super.onAppDestroy();
	}
	
	/**
	 * Results go only to the current mode; with an empty mode stack they are dropped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Mode mode = getCurrentMode();
		if (mode != null) mode.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Returns the current mode's handleUIEvent result, or false when no mode is on the stack.
	 */
	@Override
	public boolean onUIEvent(UIEvent e) throws InterruptedException, FileNotFoundException {
		Mode mode = getCurrentMode();
		return (mode != null) ? mode.handleUIEvent(e) : false;
	}
	
	/**
	 * Sets the fixed-function material and light0 right after the base reset, as global GL state
	 * rather than per draw. A shininess of 96 lies within the 0 to 128 range GL allows for
	 * GL_SHININESS.
	 */
	@Override
	public void resetGraphicsDevice(GraphicsDevice gd) {
		super.resetGraphicsDevice(gd);
		
		GL10 gl = gd.getGL10();
		
		// global material
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, TanksSceneJob.GL_MATERIAL_AMBIENT, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, TanksSceneJob.GL_MATERIAL_DIFFUSE, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, TanksSceneJob.GL_MATERIAL_SPECULAR, 0);
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 96f);
		
		// global light0
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, TanksSceneJob.GL_LIGHT0_AMBIENT, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, TanksSceneJob.GL_LIGHT0_DIFFUSE, 0);
	}
	
	/**
	 * Progress is reported in order: 0 after the atlases, then one step for every 8 textures, then
	 * the fonts, then one step for every 12 models, then fixed values of 9 and 10. Entity defines
	 * are loaded after the models, and the world, missions and high scores after that.
	 */
	public void load(ProgressListener listener) throws InterruptedException, FileNotFoundException {
		m_Logger.info("TankRecon.load:");
		
		TanksUI ui = (TanksUI)getUI();
		GraphicsDevice gd = getApp().getGraphicsDevice();
		AudioDevice ad = getApp().getAudioDevice();
		
		// load audio
		ad.loadAudioManifest(FileRoot.TYPE_RESOURCE, "audio.manifest");
		ui.loadSounds();
		m_Logger.debug("TankRecon.load: audio created.");
		
		// load all atlases
		String[] nameAtlases = new String[] {
			"ui4.atlas",
			"options.atlas",
			"hud.atlas",
			"preview.atlas",
			"particles.atlas"
		};
		for (int i = 0; i < nameAtlases.length; i++) {
			gd.loadObject(loadAtlas(FileRoot.TYPE_RESOURCE, nameAtlases[i]));	
		}
		listener.progressTick(0);
		m_Logger.debug("TankRecon.load: atlases loaded");
		
		// load textures
		int progress = 1;
		Texture2D[] textures = loadTextureArchive(FileRoot.TYPE_RESOURCE, "global.textures");
		for (int i = 0; i < textures.length; i++) {
			gd.loadObject(textures[i]);
			// Ticks fire at i = 8, 16 and so on. With 20 textures that reports 1 and 2 and leaves
			// progress at 3, which the fonts step then reports.
			if ((i > 0) && (i % 8) == 0) {
				listener.progressTick(progress); progress++;
			}
		}
		m_Logger.debug("TankRecon.load: textures loaded");
		
		loadFontManifest(FileRoot.TYPE_RESOURCE, "global.fonts");
		listener.progressTick(progress);
		m_Logger.debug("TankRecon.load: fonts loaded");
		
		// global models
		Model[] models = loadModelManifest("global.models", progress + 1, listener);
		for (int i = 0; i < models.length; i++) {
			gd.loadObject(models[i]);
		}
		m_Logger.debug("TankRecon.load: models loaded");
		// Reports 9 no matter how many steps the textures and models used.
		listener.progressTick(9);
		
		// entity defs
		loadClassDefines();
		
		// load world
		m_World = new World(this);
		m_World.load();
		m_Logger.debug("TankRecon.load: World created");
		
		// missions & high score data
		m_MissionManager = new MissionManager(this);
		m_HighScoreData = new HighScoreData(this);
		m_HighScoreData.load();
		m_Logger.debug("TankRecon.load: finished");
		
		listener.progressTick(10);
	}
	
	/**
	 * Interruption of the world unload is ignored. allocSceneJob and findModel both use the pool
	 * and model map that are set to null here.
	 */
	public void unload() {	
		m_Logger.info("TankRecon.unload:");
		if (m_World != null) {
			try { m_World.unload(); } catch (InterruptedException e) { }
			m_World = null;
		}
		m_Options = null;
		m_HighScoreData = null;
		m_MissionManager = null;
		m_ActiveCamera = null;		
		m_SceneJobs = null;
		m_MapModels = null;
	}
	
	/**
	 * Waits up to timeoutMs for a free pooled job and calls acquire on it before returning it. On
	 * a time-out it returns null, so callers must check.
	 */
	@Override
	public SceneJob allocSceneJob(int timeoutMs) throws InterruptedException {
		SceneJob sceneJob = (SceneJob)m_SceneJobs.allocBlocking(timeoutMs);
		if (sceneJob != null) {
			sceneJob.acquire();
			return sceneJob;
		}
		return null;
	}
	
	/**
	 * Reads a count followed by that many records. Each record is a class name, then that class's
	 * data, read by the matching loadDefines. m_EntityDefines gets one entry per record in file
	 * order, so positions follow the file. An unknown name throws, because the rest of the stream
	 * could not be parsed. Read errors are rethrown as RuntimeException.
	 */
	public void loadClassDefines() {
		m_Logger.debug("TankRecon.loadClassDefines: entities.def");
		
		m_EntityDefines = new Vector<Entity.Define[]>();
		
		FileSystem fileSystem = getApp().getFileSystem();

		Stream stream = null;
		try {
			// fall back to the .gz file
			try {
				stream = fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, "entities.def");	
			}
			catch (IOException e) {
				stream = new GZipStream(fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, "entities.def" + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			BinaryReader streamReader = new BinaryReader(stream);
			
			// read classes
			int numClasses = streamReader.readS32();
			for (int i = 0; i < numClasses; ++i) {
				String className = streamReader.readString();
				Entity.Define[] defs = null;
				if (className.equals("Building")) {
					defs = Building.loadDefines(this, streamReader);
				}
				else if (className.equals("Bullet")) {
					defs = Bullet.loadDefines(this, streamReader);
				}
				else if (className.equals("EnemyPlane")) {
					defs = EnemyPlane.loadDefines(this, streamReader);
				}
				else if (className.equals("EnemyHelicopter")) {
					defs = EnemyHelicopter.loadDefines(this, streamReader);
				}
				else if (className.equals("EnemyTank")) {
					defs = EnemyTank.loadDefines(this, streamReader);
				}
				else if (className.equals("EnemyTower")) {
					defs = EnemyTower.loadDefines(this, streamReader);
				}
				else if (className.equals("Exploding")) {
					defs = Exploding.loadDefines(this, streamReader);
				}
				else if (className.equals("Obstacle")) {
					defs = Obstacle.loadDefines(this, streamReader);
				}
				else if (className.equals("ParticleEmitter")) {
					defs = ParticleEmitter.loadDefines(this, streamReader);
				}
				else if (className.equals("Pickup")) {
					defs = Pickup.loadDefines(this, streamReader);
				}
				else if (className.equals("Player")) {
					defs = Player.loadDefines(this, streamReader);
				}
				else if (className.equals("Spawner")) {
					defs = Spawner.loadDefines(this, streamReader);
				}
				
				else if (className.equals("Level")) {
					// Level.loadDefines is called so that its part of the stream is read; nothing
					// from it is stored in the list.
					defs = null; Level.loadDefines(this, streamReader);
				}
				
				else if (!className.equals("Enemy") && !className.equals("Entity") && !className.equals("Object")) {
					throw new RuntimeException("TankRecon.loadClassDefines: class not found [" + className + "]");
				}
				
				m_EntityDefines.addElement(defs);	// null for classes without entity defines
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("TankRecon.loadClassDefines: not found", e);
		} catch (IOException e) {
			throw new RuntimeException("TankRecon.loadClassDefines: error loading", e);
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException e){ }		
			}
		}
	}

	/**
	 * The manifest holds a count and then model file names, and each model is registered by
	 * loadModel. Progress steps come at i = 0, 12, 24 and so on, so 30 models starting at 4 report
	 * 4, 5 and 6. Unlike the models themselves, the manifest has no .gz fallback.
	 */
	public Model[] loadModelManifest(String fileName, int progress, ProgressListener listener) throws InterruptedException {
		m_Logger.debug("TankRecon.loadModelManifest: " + fileName);		
		
		FileStream fileStream = null;
		try {
			FileSystem fileSystem = getApp().getFileSystem();

			fileStream = fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fileName);
			BinaryReader streamReader = new BinaryReader(fileStream);

			int numModels = streamReader.readInt();
			Model[] models = new Model[numModels];
			for (int i = 0; i < numModels; ++i) {
				String modelName = streamReader.readString();
				models[i] = loadModel(modelName);
				if ((i % 12) == 0) {
					listener.progressTick(progress); progress += 1;
				}
			}
			return models;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("TankRecon.loadModelManifest: not found [" + fileName + "]", e);
		} catch (IOException e) {
			throw new RuntimeException("TankRecon.loadModelManifest: error loading [" + fileName + "]", e);
		} finally {
			if (fileStream != null) {
				try { fileStream.close(); } catch (IOException e){ }		
			}		
		}		
	}	

	/**
	 * Tries the plain file first, then the gzipped one. The model is registered under the name
	 * read from its data, not under fileName, and a later model with the same name replaces the
	 * earlier entry in the Hashtable.
	 */
	public Model loadModel(String fileName) {
		m_Logger.debug("TankRecon.loadModel: " + fileName);
		
		Stream stream = null;
		try {
			FileSystem fileSystem = getApp().getFileSystem();
			// fall back to the .gz file
			try {
				stream = fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fileName);	
			}
			catch (IOException e) {
				stream = new GZipStream(fileSystem.openFileRead(FileRoot.TYPE_RESOURCE, fileName + ".gz"), GZipStream.MODE_DECOMPRESS);
			}			
			BinaryReader streamReader = new BinaryReader(stream);

			Model model = new Model();
			model.load(this, streamReader);

			m_MapModels.put(model.name, model);
			return model;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("TankRecon.loadModel: not found [" + fileName + "]", e);
		} catch (IOException e) {
			throw new RuntimeException("TankRecon.loadModel: error loading [" + fileName + "]", e);
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException e){ }		
			}
		}		
	}	

	/**
	 * A null name returns null without a lookup. A non-null name that is not registered throws, so
	 * callers must only pass names of loaded models.
	 */
	public Model findModel(String name) {
		if (name == null) return null;
		Model model = m_MapModels.get(name);
		if (model == null) {
			throw new RuntimeException("TabkRecon.findModel: not found [" + name + "]");			
		}
		return model;
	}
	
	public int getTick() {
		return m_Tick;
	}
	
	public float getFPS() {
		return m_fFPS;
	}
	
	public Options getOptions() {
		return m_Options;
	}
	
	public World getWorld() {
		return m_World;
	}
	
	public RandomMT getRand() {
		return m_Random;
	}
	
	@Override
	public UI getUI() {
		return m_UI;
	}
	
	public MissionManager getMissionManager() {
		return m_MissionManager;
	}
	
	public HighScoreData getHighScoreData() {
		return m_HighScoreData;
	}
	
	/**
	 * unload clears the active camera but leaves the menu camera as it is.
	 */
	public void setActiveCamera(Camera camera) {
		m_ActiveCamera = camera;
	}	
	
	public Camera getActiveCamera() {
		return m_ActiveCamera;
	}
	
	public void setMenuCamera(Camera camera) {
		m_MenuCamera = camera;
	}
	
	public Camera getMenuCamera() {
		return m_MenuCamera;
	}

	// purchase enhancements	
	public void showAd(int id) {
	}
	
	public void loadAd(int id) {
	}
	
	public void openPurchaseTankrecon2() {
	}
	
	public void openPurchaseLink() {
	}
	
	/**
	 * Pushes GameMode first and LoadLevelMode on top of it, the same layering resumeGame uses with
	 * ResumeGameMode. difficulty is passed on as it is.
	 */
	public void playMission(Mission mission, int difficulty) {
		m_Logger.info("TankRecon.playMission: " + mission.toString());
		String firstLevelName = mission.getFirstLevelName();
		pushMode(new GameMode(this));
		pushMode(new LoadLevelMode(this, firstLevelName, difficulty));
	}
	
	// save games
	
	private static String SAVEGAME_ENCODING_KEY = "SAVEGAME_KEY_PLACEHOLDER";
	/**
	 * Written first in every save. getSavedGameSlot rejects any file whose first value differs, so
	 * changing this makes existing saves unreadable.
	 */
	private static final int SAVEGAME_VERSION = 32;
	
	/**
	 * The slot number becomes the file name in the app store, so this slot is stored as the file
	 * "42".
	 */
	public static final int SAVE_SLOT_RESUME = 42;
	
	/**
	 * Renders the level camera's view into a square TEXTURE_DIM buffer with 4 bytes per pixel; a
	 * dimension of 64, for example, needs 16384 bytes. The nop job plus waitEmpty make sure the
	 * render has finished before the copy. If no scene job is free within 1000 ms, the buffer is
	 * copied without any render. Interruption returns null, and the direct buffer is freed on both
	 * paths.
	 */
	public final byte[] renderSaveGame() {
		GraphicsDevice gd = getApp().getGraphicsDevice();
		ByteBuffer screenshotBuffer = DirectBuffer.allocateBuffer(SaveGameHeader.TEXTURE_DIM * SaveGameHeader.TEXTURE_DIM * 4);
		try {
			TanksSceneJob sceneJob = (TanksSceneJob)allocSceneJob(1000);
			if (sceneJob != null) {
				sceneJob.setViewport(0, 0, SaveGameHeader.TEXTURE_DIM, SaveGameHeader.TEXTURE_DIM);
				sceneJob.pushScreenShotBuffer(screenshotBuffer);
				sceneJob.enableSkybox(true);
				sceneJob.enableEntityLighting(m_Options.isDynamicLightingEnabled());
				sceneJob.setShadowDetail(m_Options.getShadowDetail());
				sceneJob.enableWorldMeshes(true);
				sceneJob.enableWorldAlphaMeshes(m_Options.isAlphaMeshesEnabled());
				sceneJob.enableEntities(true);
				sceneJob.enableEffects(true);
				sceneJob.enableRadar(true);
				sceneJob.pushCamera(m_World.getLevel().getCamera());
				m_World.onRender(sceneJob);
				gd.pushJob(sceneJob);
				// always end in nop job to make sure the render surface is in proper order
				gd.pushJob(new NopRenderJob());				
				// block until idle
				gd.waitEmpty();
			}
			// copy to byte array
			final byte[] screenBuf = new byte[SaveGameHeader.TEXTURE_DIM * SaveGameHeader.TEXTURE_DIM * 4];
			((Buffer)screenshotBuffer).rewind();
			screenshotBuffer.get(screenBuf);
			DirectBuffer.freeBuffer(screenshotBuffer);
			return screenBuf;
			
		} catch (InterruptedException e) {
			DirectBuffer.freeBuffer(screenshotBuffer);
			return null;
		}
		
	}
	
	/**
	 * The stream holds the version, then the header, then m_Tick, then the world data. All of it
	 * is encoded together and then written to the slot file. IOExceptions are only logged.
	 */
	public void saveGame(int slot) {		
		m_Logger.debug("TankRecon.saveGame: " + slot);
		FileStream fileStream = null;
		try {
			// create memory stream
			MemoryStream memStream = new MemoryStream(512);
			BinaryWriter streamWriter = new BinaryWriter(memStream);
			
			// write data
			streamWriter.writeInt(TankRecon.SAVEGAME_VERSION);
			
			// write header
			Level level = m_World.getLevel();
			Mission mission = m_MissionManager.findMission(level.getMissionName());
						
			// Get current date, format it and set it to savegame.
			Calendar time = Calendar.getInstance();
			int dayOfMonth = time.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from 0, hence the +1.
			int month = time.get(Calendar.MONTH) + 1;
			int year = time.get(Calendar.YEAR);
			
			int hour = time.get(Calendar.HOUR_OF_DAY);
			int minutes = time.get(Calendar.MINUTE);
			int seconds = time.get(Calendar.SECOND);

			// YYYY/M/D and HH:MM:SS
			StringBuffer timeBuf = new StringBuffer();
			timeBuf.append(year);
			timeBuf.append("/");
			timeBuf.append(month);
			timeBuf.append("/");
			timeBuf.append(dayOfMonth);
			timeBuf.append(" ");
			// Only the time fields get a leading zero; 9 h 5 min 7 s prints as 09:05:07, while the
			// month and day stay unpadded.
			if (hour < 10)
				timeBuf.append("0");
			timeBuf.append(hour);
			timeBuf.append(":");
			if (minutes < 10)
				timeBuf.append("0");
			timeBuf.append(minutes);
			timeBuf.append(":");
			if (seconds < 10)
				timeBuf.append("0");
			timeBuf.append(seconds);
			
			SaveGameHeader header = new SaveGameHeader();
			// This is the app's version number; the save format is guarded separately by
			// SAVEGAME_VERSION.
			header.version = getConfig().getInteger("app.version.number");
			header.missionName = mission.getShortName();
			// Holds a level name only for missions flagged as having levels, and null otherwise.
			header.levelName = mission.isFlagEnabled(Mission.FLAG_HAS_LEVELS) ? level.getShortName() : null;
			header.dateString = timeBuf.toString(); 
			header.imageBuffer = renderSaveGame();
			header.save(streamWriter);
			
			// write current tick
			streamWriter.writeInt(m_Tick);
			
			// write world data
			m_World.onSaveGame(streamWriter);
			
			// encode stream
			memStream.setPosition(0);
			memStream = encodeStream(memStream, SAVEGAME_ENCODING_KEY.getBytes());
			
			// write to file
			if (memStream != null) {
				fileStream = getApp().getFileSystem().openFileWrite(FileRoot.TYPE_APP_STORE, Integer.toString(slot));
				memStream.setPosition(0);
				memStream.copyTo(fileStream);
			}
		} catch (IOException e) {
			m_Logger.debug("TankRecon.saveGame:", e);
		} finally {
			if (fileStream != null) {
				try { fileStream.close(); } catch (IOException e){ }		
			}
		}
	}
	
	/**
	 * Reads and decodes the whole slot file, then checks the version. A missing file, a checksum
	 * mismatch, a wrong version or any exception all give null. The returned reader sits just
	 * after the version, at the header.
	 */
	private BinaryReader getSavedGameSlot(int slot) {
		String fileName = Integer.toString(slot);
		FileStream fileStream = null;
		try {
			fileStream = getApp().getFileSystem().openFileRead(FileRoot.TYPE_APP_STORE, fileName);
			MemoryStream memStream = new MemoryStream(fileStream);
			memStream = decodeStream(memStream, SAVEGAME_ENCODING_KEY.getBytes());
			if (memStream != null) {
				memStream.setPosition(0);
				BinaryReader streamReader = new BinaryReader(memStream);
				// check version
				if (streamReader.readS32() == SAVEGAME_VERSION) {
					return streamReader;
				}
			}
		} catch (Exception e) {
		} finally {
			if (fileStream != null) {
				try { fileStream.close(); } catch (IOException e){ }
			}
		}
		return null;
	}
	
	/**
	 * Returns null for an empty or unreadable slot, or if reading the header fails.
	 */
	public SaveGameHeader getSavedGameSlotHeader(int slot) {
		try {
			BinaryReader streamReader = getSavedGameSlot(slot);
			if (streamReader != null) {
				SaveGameHeader header = new SaveGameHeader();
				header.load(streamReader);
				return header;
			}
		} catch (IOException e) {			
		}
		return null;
	}
	
	/**
	 * The header is read only to move past it, and m_Tick is restored before the modes are pushed.
	 * ResumeGameMode gets the reader positioned at the world data written by onSaveGame. On any
	 * failure the current mode is popped instead.
	 */
	public void resumeGame(int slot) {
		try {
			BinaryReader streamReader = getSavedGameSlot(slot);
			if (streamReader != null) {
				// skip the header
				SaveGameHeader header = new SaveGameHeader();
				header.load(streamReader);
				
				// read current tick
				m_Tick = streamReader.readInt();
				
				// transition to a new world and resume the game
				pushMode(new GameMode(this));
				pushMode(new ResumeGameMode(this, streamReader));				
				return;
			}
		}
		catch (IOException e) {			
		}		

		// return to previous
		popMode();				
	}
	
	/**
	 * Any error while removing the file, including a file that is not there, is swallowed.
	 */
	public void clearSaveGame(int slot) {
		m_Logger.debug("TankRecon.clearSaveGame: clearing slot " + slot);
		try { getApp().getFileSystem().removeFile(FileRoot.TYPE_APP_STORE, Integer.toString(slot)); } catch (Exception e) { }
	}
	
	// modes
	public final GameMode getGameMode() {
		// Walks from the top of the stack down and returns the highest GameMode, even if other
		// modes sit above it.
		for (int i = m_ModeTop; i >= 0; i--) {
			Mode mode = m_ModeStack[i];
			if (mode instanceof GameMode) {
				return (GameMode)mode;
			}
		}
		return null;
	}
	
	/**
	 * Always pops at least once, so a MainMenuMode already on top is popped too. It stops when
	 * MainMenuMode is on top or when popMode returns null.
	 */
	public final void popToMainMenu() {
		do { 
			if (popMode() == null) break; 
		} while (!(getCurrentMode() instanceof MainMenuMode));
	}
	
	/**
	 * Runs at most one tick per call. m_LastTickTime goes up by TICK_LENGTH_MS, but compound
	 * assignment to a long truncates, so 1000 becomes 1033. If the game is still more than four
	 * ticks (133 ms) behind after a tick, the clock jumps to now and the missed ticks are dropped.
	 * For example, after a 1 s stall one tick runs and the clock resets; at 100 ms behind, each
	 * following call runs one tick until it catches up.
	 */
	@Override
	public void onUpdate() throws InterruptedException, FileNotFoundException {
		try {
			super.onUpdate();
			
			// no need to continue
			if (m_bCriticalError) return;
			
			// Do 30 ticks per second for the game.
			long currentTime = System.currentTimeMillis();
			if ((currentTime - m_LastTickTime) >= TICK_LENGTH_MS) {
				// compute frames per second
				long timeDelta = currentTime - m_FPSTimeLast;
				if (timeDelta > 200) {
					// For example, 9 ticks over 300 ms gives 9000 / 300 = 30.0.
					m_fFPS = (float)(1000 * (m_Tick - m_FPSTickLast)) / (float)timeDelta;
					m_FPSTimeLast = currentTime;
					m_FPSTickLast = m_Tick;
				}
				
				updateMode();
				
				// update tick count and tick time
				m_Tick++;
				m_LastTickTime += TICK_LENGTH_MS;
				
				// if tick time is more then max tick time behind, reset it
				// this could happen if the game has been paused
				long fixedTickTime = System.currentTimeMillis();
				if (fixedTickTime - m_LastTickTime > TICK_LENGTH_MS * 4) {
					m_LastTickTime = fixedTickTime;
				}
			}
		}
		catch (FileNotFoundException e) {
			// The flag stops any further ticks, and the dialog's only button quits the app.
			m_bCriticalError = true;
			
			// show modal
			AlertDialogBuilder builder = getApp().createAlertDialogBuilder();
			builder.setTitle("Critical Error: file not found!");
			builder.setMessage("This could be caused by an invalid install or low memory. If the problem persists try one of the following:\n" +
							   "1) Reboot your device.\n" +
							   "2) Remove the application and reinstall.");
			builder.addButton("QUIT");
			builder.show(new AlertDialogBuilder.Listener() {
				@Override
				public boolean onDismissed(String id) {
					getApp().quit();
					return false;
				}
			});
		}
	}		
	
	/**
	 * Vibrates only when the vibrate option is turned on.
	 */
	public void startVibrate(int milliseconds) {
		if (m_Options.isVibrateEnabled())
			getApp().vibrate(milliseconds);        
	}
		
	/**
	 * Scales the volume by the effects percentage, so 0.8 at 50% plays at 0.4. A percentage of
	 * zero or less plays nothing and returns -1; otherwise the audio device's return value is
	 * passed back.
	 */
	public int playEffect(int soundId, float volume, boolean loop, int priority) {
		int volumeEffectsPercent = m_Options.getEffectsVolume();
		if (volumeEffectsPercent > 0) {
			float volumeFloat = volumeEffectsPercent / 100.f;
			return getApp().getAudioDevice().play(soundId, volume * volumeFloat, loop, priority);
		}
		return -1;
	}
	
	/**
	 * XORs the input buffer in place, so the caller's stream is changed. It then takes an MD5 of
	 * the encoded bytes plus the key, and writes the digest string followed by the encoded bytes.
	 * The extra 64 bytes of capacity leave room for the digest string.
	 */
	public static final MemoryStream encodeStream(MemoryStream stream, byte[] xorKey) throws IOException {
		// xor-crypt data
		BufferUtils.xorBuffer(stream.getBuffer(), stream.getLength(), xorKey, xorKey.length, stream.getBuffer());
		
		// pick an MD5 algorithm to do a simple checksum as well
		DigestMD5 algorithm = new DigestMD5(); 
		
		// checksum of the stream
		algorithm.reset();
		algorithm.update(stream.getBuffer(), stream.getPosition(), stream.getLength());
		algorithm.update(xorKey);
		
		// create output stream
		MemoryStream outputStream = new MemoryStream(stream.getLength() - stream.getPosition() + 64);
		BinaryWriter writer = new BinaryWriter(outputStream);
		
		// write checksum
		writer.writeString(algorithm.digestString());
		
		// write data
		outputStream.write(stream.getBuffer(), 0, stream.getLength());
		
		return outputStream;
	}

	/**
	 * The reverse of encodeStream: it reads the digest string, copies the remaining bytes, hashes
	 * the copy's buffer plus the key, and XORs the bytes back only when the digests match. A
	 * mismatch returns null, which getSavedGameSlot treats as an unreadable slot.
	 */
	public static final MemoryStream decodeStream(MemoryStream stream, byte[] xorKey) throws IOException {
		// pick an MD5 algorithm to do a simple checksum as well
		DigestMD5 algorithm = new DigestMD5();
		
		// read checksum
		BinaryReader reader = new BinaryReader(stream);
		String checkSumString = reader.readString();
		
		int dataLength = stream.getLength() - stream.getPosition();
		MemoryStream outputStream = new MemoryStream(dataLength);
		outputStream.write(stream.getBuffer(), stream.getPosition(), dataLength);
		
		// checksum of the stream
		algorithm.reset();
		algorithm.update(outputStream.getBuffer());
		algorithm.update(xorKey);

		if (algorithm.digestString().equals(checkSumString)) {
			BufferUtils.xorBuffer(outputStream.getBuffer(), dataLength, xorKey, xorKey.length, outputStream.getBuffer());
			return outputStream;
		}
		return null;
	}
}
