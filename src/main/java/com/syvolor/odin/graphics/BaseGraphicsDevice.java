/*
 * Base OpenGL ES 1.x device that keeps its own copy of capability, client-array and
 * per-texture-unit state so that repeated requests for the same setting skip the GL call. It also
 * keeps a registry of GLObjects and their summed VRAM, and a job queue where callers push
 * RenderJobs and a consumer takes them with popJob. On context loss, onContextLost notifies every
 * registered object; resetContext clears the cached state, applies defaults, reads extension and
 * config flags and ends by calling the game's reset hook, and loadManagedObjects re-uploads the
 * registry. The enableState and enableClientState methods take array indices into m_StateEnums and
 * m_ClientStateEnums, not GL enums.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.App;
import com.syvolor.odin.graphics.jobs.LoadObjectJob;
import com.syvolor.odin.graphics.jobs.RenderJob;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreePool;
import com.syvolor.odin.utils.Properties;

import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseGraphicsDevice implements GraphicsDevice {
	
	/**
	 * Sets the size of the texture-unit cache, so valid unit indices are 0 to 7; a higher active
	 * unit makes bindTexture and enableTexture index past m_TextureUnits.
	 */
	private static final int MAX_TEXTURE_UNITS = 8;
	
	/**
	 * Holds the last values sent to GL for one texture unit; -1 in clientStates means unknown, and
	 * since callers pass 0 or 1 the next request always reaches GL.
	 */
	static class TextureUnit {
		boolean bEnabled;
		Texture2D boundTexture2D;
		/**
		 * Indexed like m_ClientStateEnums; enableClientState uses all four slots only in unit 0
		 * and only slot 2 in the other units.
		 */
		int[] clientStates;
		
		TextureUnit() {
			clientStates = new int[4];
			reset();
		}
		
		void reset() {
			bEnabled = false;
			boundTexture2D = null;
			for (int i=0; i < clientStates.length; i++) {
				clientStates[i] = -1;
			}
		}
	};
		
	protected App m_App;
	protected Logger m_Logger;
	
	/**
	 * Used as its own monitor: push, pop and waitEmpty all synchronize on it, and its wait/notify
	 * couples producers with the consumer.
	 */
	protected Vector<RenderJob> m_JobQueue;
	
	protected Vector<GLObject> m_GLObjects;
	
	protected boolean m_bPVRTCSupported;
	protected boolean m_bS3TCSupported;
	protected boolean m_bATITCSupported;
	protected boolean m_bInterleavedArrays;
	protected boolean m_bTextureMatrixSupported;
	protected boolean m_bUseHalfSizedTextures;
	
	/**
	 * Recycles LoadObjectJob instances between load and unload requests instead of allocating a
	 * new job per call.
	 */
	protected FreePool m_LoadObjectJobs;
	
	protected int m_ActiveTextureUnit;
	protected TextureUnit[] m_TextureUnits;
	
	/**
	 * Last value passed to enableState per capability index; resetContext fills it with -1 so the
	 * defaults it applies are really sent.
	 */
	protected int[] m_States;
	protected int[] m_StateEnums;
	protected int[] m_ClientStateEnums;
	
	protected int m_TotalVRAMUsed;
	
	public BaseGraphicsDevice(App app) {
		
		m_App = app;
		m_Logger = m_App.getLogger();
		 
		m_JobQueue = new Vector<RenderJob>(20);
		
		m_GLObjects = new Vector<GLObject>(20);
		
		m_LoadObjectJobs = new FreePool(new FreePool.Creator() {
			@Override
			public Object create(Allocator allocator) {
				return new LoadObjectJob(allocator);
			}
		});
		
		m_ActiveTextureUnit = 0;
		m_TextureUnits = new TextureUnit[MAX_TEXTURE_UNITS];
		for (int i=0; i < m_TextureUnits.length; i++) {
			m_TextureUnits[i] = new TextureUnit();
		}
		
		// Maps state indices to their OpenGL capability enums
		m_States = new int[11];
		m_StateEnums = new int[11];
		m_StateEnums[0] = GL10.GL_ALPHA_TEST;
		m_StateEnums[1] = GL10.GL_BLEND;
		m_StateEnums[2] = GL10.GL_COLOR_MATERIAL;
		m_StateEnums[3] = GL10.GL_CULL_FACE;
		m_StateEnums[4] = GL10.GL_DEPTH_TEST;
		m_StateEnums[5] = GL10.GL_DITHER;
		m_StateEnums[6] = GL10.GL_FOG;
		m_StateEnums[7] = GL10.GL_LIGHTING;
		m_StateEnums[8] = GL10.GL_NORMALIZE;
		m_StateEnums[9] = GL10.GL_RESCALE_NORMAL;
		m_StateEnums[10] = GL10.GL_SCISSOR_TEST;
		
		// Maps client state indices to their OpenGL array enums
		m_ClientStateEnums = new int[4];
		m_ClientStateEnums[0] = GL10.GL_COLOR_ARRAY;
		m_ClientStateEnums[1] = GL10.GL_NORMAL_ARRAY;
		m_ClientStateEnums[2] = GL10.GL_TEXTURE_COORD_ARRAY;
		m_ClientStateEnums[3] = GL10.GL_VERTEX_ARRAY;
	}
	
	/**
	 * Rebuilds the total from scratch by summing getVRAM over every non-null registered object, so
	 * it reflects current sizes after uploads as well as adds and removals.
	 */
	protected void calculateTotalVRAMUsed() {
		
		int total = 0;
		
		int n = m_GLObjects.size();
		for (int i=0; i < n; i++) {
			GLObject obj = m_GLObjects.elementAt(i);
			if (obj != null) {
				total += obj.getVRAM();
			}
		}
		
		m_TotalVRAMUsed = total;
	}
	
	/**
	 * The format count is read first and sizes the array for the format query; formats outside the
	 * palette cases are counted in the log but not named.
	 */
	protected void dumpOpenGLDriverInfo() {
		GL10 gl = getGL10();
		m_Logger.verbose("GL Vendor:     " + gl.glGetString(GL10.GL_VENDOR));
		m_Logger.verbose("GL Renderer:   " + gl.glGetString(GL10.GL_RENDERER));
		m_Logger.verbose("GL Version:    " + gl.glGetString(GL10.GL_VERSION));
		m_Logger.verbose("GL Extensions: " + gl.glGetString(GL10.GL_EXTENSIONS));
		
		int[] integer = new int[1];
		
		gl.glGetIntegerv(GL10.GL_NUM_COMPRESSED_TEXTURE_FORMATS, integer, 0);
		m_Logger.verbose("Compressed Formats: " + integer[0]);		
		
		int[] compressedTextureFormats = new int[integer[0]];
		gl.glGetIntegerv(GL10.GL_COMPRESSED_TEXTURE_FORMATS, compressedTextureFormats, 0);
		for (int i=0; i < integer[0]; i++) {
			switch(compressedTextureFormats[i]) {
			
			case GL10.GL_PALETTE4_RGB8_OES:
				m_Logger.verbose("\tGL_PALETTE4_RGB8_OES");
				break;
			case GL10.GL_PALETTE4_RGBA8_OES: 
				m_Logger.verbose("\tGL_PALETTE4_RGBA8_OES");
				break;
			case GL10.GL_PALETTE4_R5_G6_B5_OES: 
				m_Logger.verbose("\tGL_PALETTE4_R5_G6_B5_OES");
				break;
			case GL10.GL_PALETTE4_RGBA4_OES: 
				m_Logger.verbose("\tGL_PALETTE4_RGBA4_OES");
				break;
			case GL10.GL_PALETTE4_RGB5_A1_OES:
				m_Logger.verbose("\tGL_PALETTE4_RGB5_A1_OES");
				break;
			case GL10.GL_PALETTE8_RGB8_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGB8_OES");
				break;
			case GL10.GL_PALETTE8_RGBA8_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGBA8_OES");
				break;
			case GL10.GL_PALETTE8_R5_G6_B5_OES:
				m_Logger.verbose("\tGL_PALETTE8_R5_G6_B5_OES");
				break;
			case GL10.GL_PALETTE8_RGBA4_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGBA4_OES");
				break;
			case GL10.GL_PALETTE8_RGB5_A1_OES:
				m_Logger.verbose("\tGL_PALETTE8_RGB5_A1_OES");
				break;
			}
		}
		
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, integer, 0);
		m_Logger.verbose("Max Texture Units:\t\t" + integer[0]);
	}
	
	/**
	 * Uploads each registered object and only then recounts VRAM, so the total includes the sizes
	 * the uploads produce.
	 */
	protected void loadManagedObjects() {
		
		m_Logger.verbose("BaseGraphicsDevice.loadManagedObjects");
		
		if (m_GLObjects != null) {
			int n = m_GLObjects.size();
			for (int i=0; i < n; i++) {
				GLObject obj = m_GLObjects.elementAt(i);
				if (obj != null) {
					obj.uploadObject(this);
				}
			}
			calculateTotalVRAMUsed();
		}
	}
	
	/**
	 * Clearing the caches first matters: a stale cache entry equal to a default would make
	 * enableState or enableClientState skip the call on the new context.
	 */
	protected void resetContext() {
		
		m_Logger.verbose("BaseGraphicsDevice.resetContext");
		
		// Clear some cached stuff
		for (int i=0; i < m_States.length; i++) {
			m_States[i] = -1;
		}
		
		for (int i=0; i < m_TextureUnits.length; i++) {
			m_TextureUnits[i].reset();
		}
		
		// Recounted from the objects that stay registered.
		calculateTotalVRAMUsed();
		
		GL10 gl = getGL10();

		// Reset matrix state		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Initialize state to default values
		enableState(5, 0);	// dither
		enableState(9, 0);	// rescale normal
		enableState(8, 0);	// normalize
		enableState(3, 1);	// cull face
		gl.glCullFace(GL10.GL_BACK);
		gl.glFrontFace(GL10.GL_CCW);
		
		gl.glDepthMask(true);
		enableState(4, 1);	// depth test
		
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		enableState(0, 0);	// alpha test
		gl.glAlphaFunc(GL10.GL_GREATER, 0.0f);	
		enableState(1, 0);	// blend
		
		gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);	
		enableState(7, 0);	// lighting
		
		// Disables texturing on unit 1 and enables it on unit 0, leaving unit 0 active with
		// modulate mode applied to it.
		activateTextureUnit(1);
		enableTexture(false);
		activateTextureUnit(0);
		enableTexture(true);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		enableState(2, 0);	// color material
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		enableClientState(3, 1);	// vertex array
		enableClientState(2, 1);	// texture coord array
		
		enableClientState(0, 0);	// color array
		enableClientState(1, 0);	// normal array
		
		gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 0.0f);
		
		// Enable/Disable compressed texture formats
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		if (extensions.indexOf("GL_IMG_texture_compression_pvrtc") != -1) {	
			m_bPVRTCSupported = true;
			m_Logger.verbose("pvrtc supported");
		}
		
		if (extensions.indexOf("GL_EXT_texture_compression_s3tc") != -1) {
			m_bS3TCSupported = true;
			m_Logger.verbose("s3tc supported");
		}
		
		// Either extension name enables ATITC support.
		if (extensions.indexOf("GL_ATI_compressed_texture_atitc") != -1 || extensions.indexOf("GL_ATI_texture_compression_atitc") != -1) {
			m_bATITCSupported = true;
			m_Logger.verbose("atitc supported");
		}
		
		// The config keys are negative switches: a true value turns the feature off.
		Properties config = m_App.getGame().getConfig();
		m_bInterleavedArrays = !config.getBoolean("ogl.no_interleaved_arrays");
		m_bTextureMatrixSupported = !config.getBoolean("ogl.no_texture_matrix");
		
		m_bUseHalfSizedTextures = m_App.getGame().getConfig().getBoolean("ogl.half_sized_textures");
		
		checkErrors();
	
		// Called last so the game's reset sees the default state and the final support flags.
		m_App.getGame().resetGraphicsDevice(this);
	}
	
	/**
	 * Only notifies objects; the registry is kept, so loadManagedObjects can upload the same
	 * objects again on the new context.
	 */
	protected void onContextLost() {
		
		m_Logger.verbose("BaseGraphicsDevice.onContextLost");
		
		if (m_GLObjects != null) {
			int n = m_GLObjects.size();
			for (int i=0; i < n; i++) {
				GLObject obj = m_GLObjects.elementAt(i);
				if (obj != null) {
					obj.onGLContextLost();
				}
			}
		}
	}
	
	@Override
	public void activateTextureUnit(int textureUnit) {
		if (m_ActiveTextureUnit != textureUnit) {
			GL10 gl = getGL10();
			// For example, unit 1 gives GL_TEXTURE1; both server and client active texture are
			// switched so texture-coordinate array calls follow the same unit.
			int textureEnum = GL10.GL_TEXTURE0 + textureUnit;
			gl.glActiveTexture(textureEnum);
			gl.glClientActiveTexture(textureEnum);
			m_ActiveTextureUnit = textureUnit;
		}
	}
	
	@Override
	public void addManaged(GLObject managed) {
		if (!m_GLObjects.contains(managed)) {
			m_GLObjects.addElement(managed);			
		}
		
		calculateTotalVRAMUsed();
	}
	
	@Override
	public boolean areInterleavedArraysSupported() {
		return m_bInterleavedArrays;
	}
	
	@Override
	public void bindTexture(Texture2D texture) {
		// Uses the active unit's cache, so binding the same texture twice on unit 0 issues one
		// glBindTexture; a texture not yet loaded is uploaded before its ID is bound, and null
		// binds 0.
		TextureUnit textureUnit = m_TextureUnits[m_ActiveTextureUnit];
		if (textureUnit.boundTexture2D != texture) {
			GL10 gl = getGL10();
			if (texture != null) {
				if (!texture.isLoaded()) {
					texture.uploadObject(this);
				}
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getOpenGLID());	
			}
			else {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			}
			textureUnit.boundTexture2D = texture;
		}	
	}
	
	@Override
	public boolean checkErrors() {
		
		GL10 gl = getGL10();
		if (gl != null) {
			int err = gl.glGetError();
			if (err != GL10.GL_NO_ERROR) {
				m_Logger.debug("OGL: " + GLErrorString(err));
				return true;
			}			
		}
		
		return false;
	}
		
	/**
	 * For example, texture-coordinate requests (index 2) with unit 1 active are checked against
	 * unit 1's record, while a vertex-array request (index 3) always uses unit 0's record.
	 */
	@Override
	public void enableClientState(int clientState, int enabled) {
		TextureUnit textureUnit = m_TextureUnits[clientState == 2 ? m_ActiveTextureUnit : 0];
		// Only the texture coord array is cached per texture unit. The other arrays are shared by
		// all units and are always recorded in unit 0's record.
		if (textureUnit.clientStates[clientState] != enabled) {
			GL10 gl = getGL10();
			if (enabled == 0) {
				gl.glDisableClientState(m_ClientStateEnums[clientState]);
			}
			else {
				gl.glEnableClientState(m_ClientStateEnums[clientState]);
			}
			textureUnit.clientStates[clientState] = enabled;
		}		
	}
	
	/**
	 * The cache keeps the raw enabled value, so any non-zero value enables; calling with 1 and
	 * then 2 sends glEnable twice.
	 */
	@Override
	public void enableState(int state, int enabled) {
		if (m_States[state] != enabled) {
			GL10 gl = getGL10();
			if (enabled == 0) {
				gl.glDisable(m_StateEnums[state]);
			}
			else {
				gl.glEnable(m_StateEnums[state]);
			}
			m_States[state] = enabled;
		}
	}
	
	@Override
	public void enableTexture(boolean bEnabled) {
		
		// The enabled flag is tracked per unit, so it applies to whichever unit
		// activateTextureUnit last selected.
		TextureUnit textureUnit = m_TextureUnits[m_ActiveTextureUnit];
		if (textureUnit.bEnabled != bEnabled) {
			GL10 gl = getGL10();
			if (bEnabled) { 
				gl.glEnable(GL10.GL_TEXTURE_2D);
			}
			else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			textureUnit.bEnabled = bEnabled;
		}
	}
	
	@Override
	public App getApp() {
		return m_App;
	}
	
	@Override
	public int getVRAMUsed() {
		return m_TotalVRAMUsed;
	}
	
	@Override
	public boolean isATITCSupported() {
		return m_bATITCSupported;
	}
	
	@Override
	public boolean isPVRTCSupported() {
		return m_bPVRTCSupported;
	}
	
	@Override
	public boolean isS3TCSupported() {
		return m_bS3TCSupported;
	}
	
	@Override
	public boolean isTextureMatrixSupported() {
		return m_bTextureMatrixSupported;
	}
	
	@Override
	public boolean useHalfSizedTextures() {
		return m_bUseHalfSizedTextures;
	}
	
	@Override
	public void loadObject(GLObject obj) {
		
		// The object is only queued here, with true meaning load and false meaning unload; the
		// work happens when the consumer pops and runs the job.
		LoadObjectJob job = (LoadObjectJob)m_LoadObjectJobs.alloc();
		job.setObject(obj, true);
		
		pushJob(job);
	}
	
	@Override
	public void unloadObject(GLObject obj) {
		
		LoadObjectJob job = (LoadObjectJob)m_LoadObjectJobs.alloc();
		job.setObject(obj, false);

		pushJob(job);
	}
	
	/**
	 * Waits at most waitInterval ms, and only once when the queue is empty, so it returns null
	 * after a timeout or an early wake; a value of 0 waits with no time limit, as Object.wait(0)
	 * does.
	 */
	public RenderJob popJob(int waitInterval) throws InterruptedException {
		
		RenderJob job = null;
		
		synchronized (m_JobQueue) {
			if (m_JobQueue.isEmpty()) {
				m_JobQueue.wait(waitInterval);
			}
			
			if(!m_JobQueue.isEmpty()) {
				job = m_JobQueue.elementAt(0);
				m_JobQueue.removeElementAt(0);
				
				if (job != null) {
					// Wakes threads in waitEmpty so they re-check the queue; a popped null entry
					// is removed without this notify.
					m_JobQueue.notifyAll();
				}
			}
		}
		
		return job;
	}
	
	@Override
	public void pushJob(RenderJob job) {
		
		synchronized (m_JobQueue) {
			m_JobQueue.addElement(job);
			m_JobQueue.notifyAll();
		}
	}
	
	@Override
	public void removedManaged(GLObject managed) {
		// VRAM is recounted only when the object was really registered.
		if (m_GLObjects.removeElement(managed)) {
			calculateTotalVRAMUsed();
		}
	}
	
	@Override
	public void waitEmpty() throws InterruptedException {
		
		synchronized (m_JobQueue) {
			// The loop re-checks after every wake-up, and it returns once the last job has been
			// popped, not when that job has finished running.
			while (!m_JobQueue.isEmpty()) {
				m_JobQueue.wait();
			}
		}
	}
	
	/**
	 * Maps an EGL error code to its constant's name, or "unknown error" for any other value.
	 */
	public static String EGLErrorString(int err) {
		switch(err) {
		case EGL10.EGL_SUCCESS:	return "EGL_SUCCESS";
		case EGL10.EGL_NOT_INITIALIZED:	return "EGL_NOT_INITIALIZED"; 
		case EGL10.EGL_BAD_ACCESS:	return "EGL_BAD_ACCESS"; 
		case EGL10.EGL_BAD_ALLOC:	return "EGL_BAD_ALLOC"; 
		case EGL10.EGL_BAD_ATTRIBUTE:	return "EGL_BAD_ATTRIBUTE"; 
		case EGL10.EGL_BAD_CONFIG:	return "EGL_BAD_CONFIG";
		case EGL10.EGL_BAD_CONTEXT:	return "EGL_BAD_CONTEXT";
		case EGL10.EGL_BAD_CURRENT_SURFACE:	return "EGL_BAD_CURRENT_SURFACE";
		case EGL10.EGL_BAD_DISPLAY:	return "EGL_BAD_DISPLAY"; 
		case EGL10.EGL_BAD_MATCH:	return "EGL_BAD_MATCH"; 
		case EGL10.EGL_BAD_NATIVE_PIXMAP:	return "EGL_BAD_NATIVE_PIXMAP"; 
		case EGL10.EGL_BAD_NATIVE_WINDOW:	return "EGL_BAD_NATIVE_WINDOW"; 
		case EGL10.EGL_BAD_PARAMETER:	return "EGL_BAD_PARAMETER";
		case EGL10.EGL_BAD_SURFACE:	return "EGL_BAD_SURFACE"; 	
		}
		
		return "unknown error";
	}
	
	/**
	 * Maps a glGetError code to its constant's name, or "unknown error" for any other value;
	 * checkErrors uses it for logging.
	 */
	public static String GLErrorString(int err) {
		switch(err) {
		case GL10.GL_NO_ERROR:			return "GL_NO_ERROR";
		case GL10.GL_INVALID_ENUM:		return "GL_INVALID_ENUM";
		case GL10.GL_INVALID_VALUE:		return "GL_INVALID_VALUE";
		case GL10.GL_INVALID_OPERATION:	return "GL_INVALID_OPERATION";
		case GL10.GL_STACK_OVERFLOW:	return "GL_STACK_OVERFLOW";
		case GL10.GL_STACK_UNDERFLOW:	return "GL_STACK_UNDERFLOW";
		case GL10.GL_OUT_OF_MEMORY:		return "GL_OUT_OF_MEMORY";
		}
		
		return "unknown error";
	}
}
