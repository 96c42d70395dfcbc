package com.syvolor.odin.android.graphics;

import android.view.SurfaceHolder;

import com.syvolor.odin.App;
import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.android.AndroidCanvas;
import com.syvolor.odin.graphics.EGLGraphicsDevice;
import com.syvolor.odin.graphics.Image;
import com.syvolor.odin.graphics.jobs.RenderJob;
import com.syvolor.odin.logger.Logger;

import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Class used to implement an Open GL ES graphics device.
 */
public class AndroidGraphicsDevice extends EGLGraphicsDevice implements SurfaceHolder.Callback 
{
	//---------------------------------------------------------------------
	// Types
	//---------------------------------------------------------------------

	/**
	 * EGL config sorting class to choose the best config available.
	 */
    static class ConfigSort implements Comparator<EGLConfig>
    {
    	/**
    	 * Constructor.
    	 * @param egl EGL instance.
    	 * @param display EGL diplay.
    	 */
        ConfigSort(EGL10 egl, EGLDisplay display)
        {
        	// The comparator keeps one scratch array and reuses it for every attribute query
        	// instead of allocating per comparison.
        	m_EGL = egl;
        	m_Display = display;
        	m_TmpValue = new int[1];
        }
        
        /**
         * Find config attribute value.
         * @param config EGL config to query.
         * @param attribute Config attribute.
         * @param defaultValue Default config attribute value.
         * @return Config value.
         */
        private int findConfigAttrib(EGLConfig config, int attribute, int defaultValue)
        {
            // If the query fails, defaultValue is returned, so a config that cannot be queried
            // ranks as having zero bits.
            if (m_EGL.eglGetConfigAttrib(m_Display, config, attribute, m_TmpValue)) {
        		return m_TmpValue[0];
            }
            return defaultValue;
        }
        
    	/**
    	 * {@inheritDoc}
    	 */
        @Override
        public int compare(EGLConfig a, EGLConfig b)
        {
        	// Nulls sort after every real config. The configs array is sized to the total config
        	// count, so unused trailing slots are null and end up last.
        	if (b == null)
        		return -1;
        	if (a == null)
        		return 1;
        	// The primary key is depth size, descending: a 24-bit depth config sorts before a
        	// 16-bit one.
        	int aValue = findConfigAttrib(a, EGL10.EGL_DEPTH_SIZE, 0);
        	int bValue = findConfigAttrib(b, EGL10.EGL_DEPTH_SIZE, 0);
        	if (aValue > bValue)
        		return -1;
        	if (aValue < bValue)
        		return 1;
        	// On equal depth, the summed RGBA bits sort ascending. For example, 5+6+5+0=16 sorts
        	// before 8+8+8+8=32.
        	aValue = findConfigAttrib(a, EGL10.EGL_RED_SIZE, 0);
        	bValue = findConfigAttrib(b, EGL10.EGL_RED_SIZE, 0);
        	aValue += findConfigAttrib(a, EGL10.EGL_GREEN_SIZE, 0);
        	bValue += findConfigAttrib(b, EGL10.EGL_GREEN_SIZE, 0);
        	aValue += findConfigAttrib(a, EGL10.EGL_BLUE_SIZE, 0);
        	bValue += findConfigAttrib(b, EGL10.EGL_BLUE_SIZE, 0);
        	aValue += findConfigAttrib(a, EGL10.EGL_ALPHA_SIZE, 0);
        	bValue += findConfigAttrib(b, EGL10.EGL_ALPHA_SIZE, 0);
        	if (aValue < bValue)
        		return -1;
        	if (aValue > bValue)
        		return 1;
        	return 0;
        }
        
        private EGL10 m_EGL;
        private EGLDisplay m_Display;
        private int[] m_TmpValue;
    }

	//---------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------
	private AndroidApp m_AndroidApp;										///< Application.
	private AndroidCanvas m_Canvas;											///< Canvas.
	private int m_SurfaceFormat;											///< Surface pixel format.
	private int m_SurfaceWidth;												///< Surface width (pixels).
	private int m_SurfaceHeight;											///< Surface height (pixels).
	private boolean m_bHasSurfaceView;										///< Does the surface view exist?
	private boolean m_bShutdown;											///< Shutdown request flag.
	private Thread m_Thread;												///< Render thread.

	//---------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------
	/**
	 * Constructor.
	 * @param app Application.
	 * @param canvas Canvas to use for rendering.
	 */
	public AndroidGraphicsDevice(AndroidApp app, AndroidCanvas canvas)
	{
		super(app);

		app.getLogger().verbose("AndroidGraphicsDevice: create");

		m_AndroidApp = app;
		m_Canvas = canvas;
		m_SurfaceFormat = 0;
		m_SurfaceWidth = 0;
		m_SurfaceHeight = 0;
		m_bShutdown = false;
		// The render thread starts at once but waits in guardedRun until both surfaceCreated and
		// surfaceChanged have supplied a usable surface.
		m_Thread = new Thread(this);
		m_Thread.start();
		m_Canvas.getView().getHolder().addCallback(this);
	}

	//---------------------------------------------------------------------
	// Public methods
	//---------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
	@Override
	public void destroy() 
    {
		synchronized(m_Thread) {
			m_bShutdown = true;
			m_Thread.notifyAll();
		}
		super.destroy();
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public App getApp() 
	{
		return m_AndroidApp;
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pushJob(RenderJob job) 
    {
		// The job is queued before the notify, so a woken render thread finds it.
		super.pushJob(job);

		// Wake up the graphics thread if necessary.
		synchronized(m_Thread) 
		{
			m_Thread.notifyAll();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beginScene()
	{
		// Make sure that the Android View has been initialized.
		// This should not result in any window locking issues since if
		// the wait is actually required we have not issued any GL commands 
		// yet for this frame.
		if(!m_Egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, m_Canvas.getView().getHolder())) 
		{
            // A failed wait is only logged, and the frame still goes ahead.
            m_Logger.debug("EGL.eglWaitNative:" + EGLErrorString(m_Egl.eglGetError()));
        }
        	
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean createEglContext()
	{
		int index;
		EGLConfig config;
        
		m_Logger.info("AndroidGraphicsDevice.createEglContext:");

		// Query available list of configurations.
		int[] numConfigs = new int[1];
        // With a null config array this call only reports how many configs exist in total.
        if ( !m_Egl.eglGetConfigs( m_EglDisplay, null, 0, numConfigs )) {
            throw new RuntimeException("eglGetConfigs: " + EGLErrorString(m_Egl.eglGetError()), null);
        }        

        // Query available configurations that meet our needs.
        int requestedConfigs[] = {
        	EGL10.EGL_RED_SIZE, 5,
        	EGL10.EGL_GREEN_SIZE, 6,
        	EGL10.EGL_BLUE_SIZE, 5,
        	EGL10.EGL_DEPTH_SIZE, 16,
        	EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
        	EGL10.EGL_NONE
        };
        // Sizing the array to the total count lets eglChooseConfig return every match. Slots past
        // numFound stay null.
        EGLConfig configs[] = new EGLConfig[numConfigs[0]];
        if (!m_Egl.eglChooseConfig(m_EglDisplay, requestedConfigs, configs, configs.length, numConfigs)) {
            throw new RuntimeException("eglChooseConfig: " + EGLErrorString(m_Egl.eglGetError()), null);
        }
        int numFound = numConfigs[0];
        if (numFound == 0) {
        	throw new RuntimeException("No valid EGLConfig(s) found!", null);
        }
		// After sorting, the first numFound entries are the matches in preference order, because
		// nulls sort last.
		Arrays.sort(configs, new ConfigSort(m_Egl, m_EglDisplay));
        	
        // Try available configurations.
		m_EglConfig = null;
		// Every failed attempt resets the surface and context to the NO_ values, so a later
		// attempt or a later guardedRun pass starts from nothing.
		for (index=0; index<numFound; ++index) {
			
			// Clear current context.
		    m_Egl.eglMakeCurrent(m_EglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

		    // Fetch config.
			config = configs[index];
			if (config != null) {
				m_Logger.verbose("Try EGLConfig: " + index);
				dumpEglConfig(config);

				// Create context.
	   			m_EglContext = m_Egl.eglCreateContext(m_EglDisplay, config, EGL10.EGL_NO_CONTEXT, null);
	   			if ((m_EglContext != null) && (m_EglContext != EGL10.EGL_NO_CONTEXT)) {
	   					
					// Create surface (so we can render to the canvas).
	   				if (!createEglSurface(config)) {
						m_Logger.verbose("EGL.eglCreateWindowSurface: failed ("+ EGLErrorString(m_Egl.eglGetError()) + ")");
		   				m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
		   				m_EglSurface = EGL10.EGL_NO_SURFACE;
		   				m_EglContext = EGL10.EGL_NO_CONTEXT;
					} else {
							
				        // Test the config.
				        if (m_Egl.eglMakeCurrent(m_EglDisplay, m_EglSurface, m_EglSurface, m_EglContext)) {
				    		m_Logger.verbose("Accepted EGLConfig:");
				    		m_EglConfig = config;
				    		// On acceptance the context and surface stay current for this thread.
				    		break;
				        } else {
				    		m_Logger.verbose("EGL.eglMakeCurrent:" + EGLErrorString(m_Egl.eglGetError()));
			   				m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
				    		m_Egl.eglDestroyContext(m_EglDisplay, m_EglContext);
				    		m_EglSurface = EGL10.EGL_NO_SURFACE;
			    			m_EglContext = EGL10.EGL_NO_CONTEXT;
				        }
					}
	   			} else {
	   				m_Logger.verbose("EGL.eglCreateContext: failed (" + EGLErrorString(m_Egl.eglGetError()) + ")");
	   				m_Egl.eglDestroySurface(m_EglDisplay, m_EglSurface);
	   				m_EglSurface = EGL10.EGL_NO_SURFACE;
		   			m_EglContext = EGL10.EGL_NO_CONTEXT;
	   			}
			}
		}

		// Did we find an acceptable config?
		boolean bSuccess = false;
        // Initialization runs only after eglMakeCurrent has succeeded. On failure m_EglContext
        // stays NO_CONTEXT, so the next guardedRun pass tries again.
        if( m_EglConfig != null){
            m_GL10 = (GL10)m_EglContext.getGL();
            m_GL11 = (GL11)m_EglContext.getGL();
    		dumpEglConfig(m_EglConfig);
            dumpOpenGLDriverInfo();
            checkErrors();
            resetContext();	// reset all of our internal caches, etc
            loadManagedObjects();
            bSuccess = true;
            m_Logger.info("OGL context created");
        }  else {
            m_Logger.info("OGL context failed to create");
        }
		return bSuccess;
	}

	/**
	 * Create EGL surface.
	 * @param config EGL config.
	 * @return TRUE if surface created successfully. 
	 */
	protected boolean createEglSurface(EGLConfig config)
	{
		boolean bSuccess = false;

		m_Logger.info("AndroidGraphicsDevice.createEglSurface:");

		// Make sure that we start from a clean slate.
		try {

			// Clear current context.
			m_Egl.eglMakeCurrent(m_EglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

			// Create window surface.
			m_EglSurface = m_Egl.eglCreateWindowSurface(m_EglDisplay, 
					config, 
					m_Canvas.getView().getHolder(), 
					null );
			// Both null and EGL_NO_SURFACE count as failure, and the field is normalized to
			// EGL_NO_SURFACE.
			if ( m_EglSurface == null || m_EglSurface == EGL10.EGL_NO_SURFACE) {
				m_Logger.verbose("EGL.eglCreateWindowSurface: failed ("+ EGLErrorString(m_Egl.eglGetError()) + ")");
				m_EglSurface = EGL10.EGL_NO_SURFACE;
			} else {
				bSuccess = true;
			}
		} catch (Exception ex) {
			m_Logger.verbose("EGL.eglCreateWindowSurface: " + ex.getMessage());
			m_EglSurface = EGL10.EGL_NO_SURFACE;
        }
		
		return bSuccess;
	}
	
	/**
	 * Swap graphics buffer so that the new image is presented on screen.
	 */
	@Override
	public void endScene(boolean bPresent)
	{
		// Swap the front and back buffers so that the newly rendered image is displayed.
		if (bPresent)  {
	        // Pending GL commands are finished before the swap.
	        m_Egl.eglWaitGL();
			if (!m_Egl.eglSwapBuffers(m_EglDisplay, m_EglSurface)) {
				// Only a lost context triggers teardown. Any other swap failure is ignored, and
				// the next frame continues as normal.
				if (m_Egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
					m_Logger.info("AndroidGraphicsDevice.endScene: context lost");
					
					// Destroy the context and surface so that they are re-created
					// if the surface comes back.
					destroyEglSurface();
					destroyEglContext();
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image createImage()
	{
		return new AndroidImage();
	}
	
	//---------------------------------------------------------------------
	// Canvas events.
	//---------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
		m_Logger.verbose("AndroidGraphicsDevice.surfaceChanged:");
		synchronized (m_Thread) {
			// These values are written under the m_Thread lock. guardedRun treats a format of -1
			// or a non-positive size as a surface that is still initializing.
			m_SurfaceFormat = format;
			m_SurfaceWidth = width;
			m_SurfaceHeight = height;
            m_Thread.notifyAll();
        }
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void surfaceCreated(SurfaceHolder holder)
    {
		m_Logger.verbose("AndroidGraphicsDevice.surfaceCreated:");
    	synchronized (m_Thread) {
    		m_bHasSurfaceView = true;
            m_Thread.notifyAll();
        }
    }
    
    /**
     * Surface has been destroyed.
     * This method will block until the rendering thread has let go of both the surface and the EGL surface.
     * @param holder Surface holder.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
		m_Logger.verbose("AndroidGraphicsDevice.surfaceDestroyed:");
        synchronized(m_Thread) { 
        	m_bHasSurfaceView = false;
            // The -1 sentinels keep the render loop from treating stale sizes as ready if the
            // surface comes back.
            m_SurfaceFormat = -1;
            m_SurfaceWidth = -1;
            m_SurfaceHeight = -1;
            m_Thread.notifyAll();
				
			// Wait for surface to be destroyed.
			boolean bInterrupted = false;
			while (m_EglSurface != EGL10.EGL_NO_SURFACE) {
				try {
					m_Thread.wait();
				} catch (InterruptedException ex) {
					// The interrupt is remembered and re-flagged after the loop, and the wait continues,
					// because the surface must be released before this method returns.
					bInterrupted = true;
				}					
            }
            if (bInterrupted) {
            	Thread.currentThread().interrupt();
            }
        }
    }

	/**
	  * The Render thread loop code.
	  * @return true to run loop, false to exit thread.
	  * @throws InterruptedException
	  */
	private boolean guardedRun() throws InterruptedException
	{   
		// Ensure that we are ready to continue with the loop.
	    boolean bReady;
		// The readiness state is read under the same lock the surface callbacks use, and wait()
		// releases that lock while blocked.
		synchronized(m_Thread) 
		{
		    while (true) 
		    {	
		    	bReady = false;
		    	if (m_bShutdown) {
					m_Logger.verbose("AndroidGraphicsDevice.guardedRun: shutdown");
		    		return false;
		    	} else if (!m_bHasSurfaceView) {
		    		// Surface has been destroyed. We are no longer able to render.
		        	if (m_EglSurface != EGL10.EGL_NO_SURFACE) {
	    				// The surface is destroyed while the lock is held, and then waiters are
	    				// notified. This is what releases surfaceDestroyed.
	    				destroyEglSurface();
                        m_Thread.notifyAll();
		    		}
                } else if ((m_SurfaceFormat == -1) || (m_SurfaceWidth <= 0) || (m_SurfaceHeight <= 0)) {
		        	// The surface is still initializing.
		        } else {
		        	bReady = true;		            	
		        }
		    			        
		        if (!bReady) {
			        // We don't have a surface to render to.
					m_Logger.verbose("AndroidGraphicsDevice.guardedRun: wait (not ready)");
		        	m_Thread.wait();
		        } else {
		        	// We have all the requirements to proceed with the loop.
		        	break;
		        }
		    }
		} // synchronized
		
		// Do we need to initialize EGL context?
		if (m_Egl == null) {

			// Each pass performs only one setup step: EGL first, then the context, then the
			// surface. It then returns, so readiness is checked again between steps.
			createEGL();
			
		} else if (m_EglContext == EGL10.EGL_NO_CONTEXT) {

			createEglContext();

		} else if (m_EglSurface == EGL10.EGL_NO_SURFACE) {

			// This path is for a context that survived while the surface was recreated, for
			// example after surfaceDestroyed. The context is rebound to the new surface.
			createEglSurface(m_EglConfig);

			// Restore context.
   			m_Egl.eglMakeCurrent(m_EglDisplay, m_EglSurface, m_EglSurface, m_EglContext);
			
		} else {
			// Execute render jobs.
			RenderJob job = popJob(10);
			if (job != null) {
				job.render(this);
			}
		} 
				
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		Logger logger = m_AndroidApp.getLogger();
		logger.info("AndroidGraphicsDevice: thread start");
		
		// Notify that thread has started.
    	synchronized(m_Thread){
	        // Threads waiting on m_Thread are woken once the render thread is running.
	        m_Thread.notifyAll();
		}
			
	    try {
	    	// Each pass re-checks readiness, so shutdown or surface loss is seen between jobs.
	    	while (guardedRun()) {}
	    } catch (InterruptedException e) {
	        // fall thru and exit normally
	    	Thread.currentThread().interrupt();
	    }

		// Cleanup EGL context and surface.
		destroyEglSurface();
		destroyEglContext();
		
    	synchronized(m_Thread) {
	        // This wakes surfaceDestroyed if it is still waiting for the surface to go away.
	        m_Thread.notifyAll();
		}
		logger.info("AndroidGraphicsDevice: thread exit");
	}
}
