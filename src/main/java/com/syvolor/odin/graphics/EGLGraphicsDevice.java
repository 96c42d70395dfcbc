/*
 * Brings up EGL on the default display, logs what the driver offers and tears it all down again,
 * leaving subclasses to build the context and surface. createEGL gets the EGL interface, opens and
 * initializes the display, then dumps the vendor, version, extensions and every config through the
 * dump helpers. The protected fields start at the EGL_NO_* sentinels, and each destroy method
 * checks and restores them. destroy releases the surface first, then the context, then the
 * display, so each step still has the handles it needs. checkErrors adds the pending EGL error to
 * the base class check.
 */
package com.syvolor.odin.graphics;

import com.syvolor.odin.App;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLGraphicsDevice extends BaseGraphicsDevice implements Runnable {

	/**
	 * Handles hold the EGL_NO_* sentinels whenever nothing is live, which lets the destroy methods
	 * skip work and be called more than once.
	 */
	protected EGL10                 m_Egl         = null;
	protected EGLDisplay            m_EglDisplay  = EGL10.EGL_NO_DISPLAY;
	protected EGLConfig             m_EglConfig   = null;
	protected EGLContext            m_EglContext  = EGL10.EGL_NO_CONTEXT;
	protected EGLSurface            m_EglSurface  = EGL10.EGL_NO_SURFACE;
	protected GL10                  m_GL10        = null;
	protected GL11                  m_GL11        = null;
		
	public EGLGraphicsDevice(App app) {
		super(app);
	}

	/**
	 * Subclasses fill this in; the destroy methods later rely on m_EglContext being either a real
	 * context or EGL_NO_CONTEXT.
	 */
	protected abstract boolean createEglContext();

	/**
	 * Each failure stops setup with a RuntimeException, so a caller never gets a half-initialized
	 * display, and m_Egl and m_EglDisplay are set before anything reads them.
	 */
	protected void createEGL() {
		m_Egl = (EGL10) EGLContext.getEGL();
		if (m_Egl == null) {
			throw new RuntimeException("EGLContext.getEGL: " + "is null!", null);
		}
		
		m_EglDisplay = m_Egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (m_EglDisplay == null || m_EglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay: " + "no display!", null);
		}
		
		// eglInitialize writes the major and minor EGL version into these two slots.
		int[] verBuf  = new int[2];
		if (!m_Egl.eglInitialize(m_EglDisplay, verBuf)) {
			throw new RuntimeException("EGL." + "eglInitialize: " + EGLErrorString(m_Egl.eglGetError()), null);
		}

		// Runs only after a successful initialize, because the config queries need an initialized
		// display.
		dumpEGLDriverInfo();
 	}

	/**
	 * Terminates the display last; call it after the surface and context are gone, then clear both
	 * handles so a second call does nothing.
	 */
	protected void destroyEgl() {
		m_Logger.verbose("destroyEglSurface:");
		
		if (m_EglDisplay != EGL10.EGL_NO_DISPLAY) {				
			m_Egl.eglTerminate(m_EglDisplay);
		}
		
		m_EglDisplay = EGL10.EGL_NO_DISPLAY;
		m_Egl        = null;
	}
	
	protected void destroyEglContext() {
		m_Logger.verbose("destroyEglSurface:");
		
		if (m_EglDisplay != EGL10.EGL_NO_DISPLAY && 
			m_EglContext != EGL10.EGL_NO_CONTEXT) 
		{
			// Listeners hear about the loss while the context still exists, before
			// eglDestroyContext releases it.
			onContextLost();
			m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
		}
		
		m_EglContext = EGL10.EGL_NO_CONTEXT;
		// The GL wrappers belong to the destroyed context, so they are dropped and getGL10/getGL11
		// return null until a new context is made.
		m_GL10       = null;
		m_GL11       = null;
	}
	
	protected void destroyEglSurface() {
		m_Logger.verbose("destroyEglSurface:");

		if (m_EglDisplay != EGL10.EGL_NO_DISPLAY && 
			m_EglSurface != EGL10.EGL_NO_SURFACE) 
		{
			// Unbinds the current context and surfaces before destroying the surface, so the
			// surface is not still current when it is destroyed.
			m_Egl.eglMakeCurrent(m_EglDisplay, 
								 EGL10.EGL_NO_SURFACE, 
								 EGL10.EGL_NO_SURFACE, 
								 EGL10.EGL_NO_CONTEXT);
			m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
		}
		
		m_EglSurface = EGL10.EGL_NO_SURFACE;
	}
	
	/**
	 * Logs one config's attributes one by one; enumerated ones get their symbolic names and
	 * unknown codes print as "unknown".
	 */
	protected void dumpEglConfig(EGLConfig config) {
		if (config == null || m_Egl == null || m_EglDisplay == EGL10.EGL_NO_DISPLAY) {
			return;
		}
		
		// One scratch slot is reused for every query; a failed query leaves its attribute
		// unlogged.
		int[]  value = new int[1];
		String str = null;
		
		dumpEglConfigAttribute(config, "EGL_BUFFER_SIZE", EGL10.EGL_BUFFER_SIZE);
		dumpEglConfigAttribute(config, "EGL_RED_SIZE",    EGL10.EGL_RED_SIZE);		
		dumpEglConfigAttribute(config, "EGL_GREEN_SIZE",  EGL10.EGL_GREEN_SIZE);
		dumpEglConfigAttribute(config, "EGL_BLUE_SIZE",   EGL10.EGL_BLUE_SIZE);
		dumpEglConfigAttribute(config, "EGL_ALPHA_SIZE",  EGL10.EGL_ALPHA_SIZE);
		dumpEglConfigAttribute(config, "EGL_DEPTH_SIZE",  EGL10.EGL_DEPTH_SIZE);
		dumpEglConfigAttribute(config, "EGL_STENCIL_SIZE", EGL10.EGL_STENCIL_SIZE);
		dumpEglConfigAttribute(config, "EGL_NATIVE_RENDERABLE", EGL10.EGL_NATIVE_RENDERABLE);
		
		if (m_Egl.eglGetConfigAttrib(m_EglDisplay, 
									 config, 
									 EGL10.EGL_CONFIG_CAVEAT, 
									 value)) {
			str = "\tEGL_CONFIG_CAVEAT: ";
			
			switch (value[0]) {
				case EGL10.EGL_NONE: 
					str += "EGL_NONE";
					break;
				case EGL10.EGL_SLOW_CONFIG:
					str += "EGL_SLOW_CONFIG";
					break;
				case EGL10.EGL_NON_CONFORMANT_CONFIG:
					str += "EGL_NON_CONFORMANT_CONFIG";
					break;				
				default:
					str += "unknown";
					break;
			}
			
			m_Logger.verbose(str);
		}
		
		dumpEglConfigAttribute(config, "EGL_LEVEL", EGL10.EGL_LEVEL);
		
		if (m_Egl.eglGetConfigAttrib(m_EglDisplay, 
									 config, 
									 EGL10.EGL_NATIVE_VISUAL_TYPE, 
									 value)) {
			str = "\tEGL_NATIVE_VISUAL_TYPE: ";
			
			switch (value[0]) {
				case EGL10.EGL_NONE: 
					str += "EGL_NONE";
					break;
				default:
					str += "unknown";
					break;
			}
			
			m_Logger.verbose(str);			
		}
		
		if (m_Egl.eglGetConfigAttrib(m_EglDisplay, 
				 					 config, 
				 					 EGL10.EGL_SURFACE_TYPE, 
				 					 value)) { 
			str = "\tEGL_SURFACE_TYPE: ";
			// EGL_SURFACE_TYPE is a bitmask, so every set bit is listed in turn, e.g. 0x5 logs
			// "EGL_WINDOW_BIT EGL_PBUFFER_BIT ".
			if ((value[0] & EGL10.EGL_WINDOW_BIT) != 0) {
				str += "EGL_WINDOW_BIT ";
			}
			if ((value[0] & EGL10.EGL_PIXMAP_BIT) != 0) {
				str += "EGL_PIXMAP_BIT ";
			}
			if ((value[0] & EGL10.EGL_PBUFFER_BIT) != 0) {
				str += "EGL_PBUFFER_BIT ";
			}
			
			str += "\n";			
			
			m_Logger.verbose(str);
		}
		
		if (m_Egl.eglGetConfigAttrib(m_EglDisplay, 
									 config, 
									 EGL10.EGL_TRANSPARENT_TYPE, 
									 value)) {
			str = "\tEGL_TRANSPARENT_TYPE: ";
			
			switch (value[0]) {
				case EGL10.EGL_NONE: 
					str += "EGL_NONE";
					break;
				case EGL10.EGL_TRANSPARENT_RGB:
					str += "EGL_TRANSPARENT_RGB";
					break;
				default:
					str += "unknown";
					break;
			}
			
			m_Logger.verbose(str);
		}
		
		dumpEglConfigAttribute(config, "EGL_MAX_PBUFFER_WIDTH",  EGL10.EGL_MAX_PBUFFER_WIDTH);
		dumpEglConfigAttribute(config, "EGL_MAX_PBUFFER_HEIGHT", EGL10.EGL_MAX_PBUFFER_HEIGHT);
		dumpEglConfigAttribute(config, "EGL_MAX_PBUFFER_PIXELS", EGL10.EGL_MAX_PBUFFER_PIXELS);
		
		dumpEglConfigAttribute(config, "EGL_SAMPLES",        EGL10.EGL_SAMPLES);
		dumpEglConfigAttribute(config, "EGL_SAMPLE_BUFFERS", EGL10.EGL_SAMPLE_BUFFERS);
	}

	/**
	 * Logs an integer attribute as "name: value" only when the driver answers the query.
	 */
	protected void dumpEglConfigAttribute(EGLConfig config, String name, int attrName) {
		int[] value = new int[1];
		
		if (m_Egl.eglGetConfigAttrib(m_EglDisplay, config, attrName, value)) {
			m_Logger.verbose("\t" + name + ": " + value[0]);
		}	
	} 

	protected void dumpEGLDriverInfo() {		
	    int[] num = new int[1];
	   
	    if (m_Egl == null || m_EglDisplay == EGL10.EGL_NO_DISPLAY) {
			return;
	    }
	    
	    m_Logger.verbose("EGL Vendor:     " + m_Egl.eglQueryString(m_EglDisplay, EGL10.EGL_VENDOR));
	    m_Logger.verbose("EGL Version:    " + m_Egl.eglQueryString(m_EglDisplay, EGL10.EGL_VERSION));
	    m_Logger.verbose("EGL Extensions: " + m_Egl.eglQueryString(m_EglDisplay, EGL10.EGL_EXTENSIONS));
	    
	    // A first call with a null array only counts the configs, and the second call fills an
	    // array of exactly that size.
	    if (m_Egl.eglGetConfigs(m_EglDisplay, null, 0, num) == false) {
	        throw new Error("eglGetConfigs: " + EGLErrorString(m_Egl.eglGetError()));
	    }
	    
	    EGLConfig[] cfg = new EGLConfig[num[0]];
	    if (m_Egl.eglGetConfigs(m_EglDisplay, cfg, cfg.length, num) == false) {
	    	throw new Error("eglGetConfigs: " + EGLErrorString(m_Egl.eglGetError()));
	    }
	    
	    m_Logger.verbose("There are " + num[0] + " configurations");
	    
	    for (int i = 0; i < num[0]; i++) {
	    	m_Logger.verbose("EGL Config: " + i);
	    	dumpEglConfig(cfg[i]);
	    }
	}

	@Override
	public boolean checkErrors() {
		// Returns true if the base class found an error or EGL reports anything other than
		// EGL_SUCCESS; reading the EGL error also resets it for the calling thread.
		boolean bErrorExists = super.checkErrors();
		
		int egl;
	    switch (egl = m_Egl.eglGetError()) {
		    case EGL10.EGL_SUCCESS:
		    	// Just never log this one...
		    	break;
		    default:
		    {
		    	// Any other error, lets log.
		    	m_Logger.debug("EGL:" + EGLErrorString(egl));
		    	bErrorExists = true;
		    	break;
		    }
	    }
	    
	    return bErrorExists;
	}
	
    @Override
    public void destroy() {
        // The surface goes first because it is unbound with the context, then the context, then
        // the display that owns both.
        destroyEglSurface();
        destroyEglContext();
        destroyEgl();        
    }
    
    @Override
    public GL10 getGL10() { 
    	return m_GL10;
    }
	
    @Override
    public GL11 getGL11() {
    	return m_GL11;		 
    }


}
