// Stand-in for com.google.android.gles_jni.EGLImpl, the platform's native EGL (android-all), which
// cannot load on a desktop JVM (UnsatisfiedLinkError in its static initializer). This pure-Java
// EGL succeeds at every call: one display, EGL 1.4, one RGB565/D16 window config, contexts whose
// GL draws nothing (see EGLContextImpl), and surfaces for any native window (the host's fake
// SurfaceHolder included). javax.microedition.khronos.egl.EGLContext creates it with new EGLImpl().
// EGL10's EGL_NO_DISPLAY/EGL_NO_SURFACE use EGLDisplayImpl/EGLSurfaceImpl of android-all, which are
// plain Java and are used here as they are.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
	public EGLImpl()
	{
		m_Display = new EGLDisplayImpl(1);
		m_Config = new EGLConfigImpl(1);
		// No EGL10 constant is read here: EGL10's static initializer may be the one creating this
		// object (through EGLContext), and its later constants are still null then.
	}

	// Display
	public synchronized EGLDisplay eglGetDisplay(Object native_display)
	{
		return m_Display;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor)
	{
		if (major_minor != null && major_minor.length >= 2) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return true;
	}

	public boolean eglTerminate(EGLDisplay display)
	{
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name)
	{
		switch (name) {
		case EGL_VENDOR:		return "stand-in";
		case EGL_VERSION:		return "1.4 stand-in";
		case EGL_EXTENSIONS:	return "";
		}
		return null;
	}

	public int eglGetError()
	{
		return EGL_SUCCESS;
	}

	// Configs: exactly one, RGB565 with a 16-bit depth buffer, window and pbuffer capable.
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config)
	{
		return eglChooseConfig(display, null, configs, config_size, num_config);
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
	{
		int n = 1;
		if (configs != null) {
			n = Math.min(1, Math.min(config_size, configs.length));
			if (n > 0)
				configs[0] = m_Config;
		}
		if (num_config != null)
			num_config[0] = n;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		int v;
		switch (attribute) {
		case EGL_BUFFER_SIZE:			v = 16; break;
		case EGL_RED_SIZE:				v = 5; break;
		case EGL_GREEN_SIZE:			v = 6; break;
		case EGL_BLUE_SIZE:				v = 5; break;
		case EGL_DEPTH_SIZE:			v = 16; break;
		case EGL_CONFIG_ID:				v = 1; break;
		case EGL_CONFIG_CAVEAT:			v = EGL_NONE; break;
		case EGL_NATIVE_VISUAL_TYPE:	v = EGL_NONE; break;
		case EGL_TRANSPARENT_TYPE:		v = EGL_NONE; break;
		case EGL_SURFACE_TYPE:			v = EGL_WINDOW_BIT | EGL_PBUFFER_BIT; break;
		case EGL_RENDERABLE_TYPE:		v = 1; break;	// EGL_OPENGL_ES_BIT
		case EGL_MAX_PBUFFER_WIDTH:		v = 2048; break;
		case EGL_MAX_PBUFFER_HEIGHT:	v = 2048; break;
		case EGL_MAX_PBUFFER_PIXELS:	v = 2048 * 2048; break;
		default:						v = 0; break;	// alpha, stencil, level, samples, ...
		}
		value[0] = v;
		return true;
	}

	// Contexts and surfaces
	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
	{
		return new EGLContextImpl(++m_NextHandle);
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		return true;
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
	{
		// Any native window is accepted; nothing is ever shown on it.
		return new EGLSurfaceImpl(++m_NextHandle);
	}

	public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list)
	{
		return new EGLSurfaceImpl(++m_NextHandle);
	}

	public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list)
	{
		return new EGLSurfaceImpl(++m_NextHandle);
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		// The size of the native window is not known here, so width and height read 0.
		value[0] = (attribute == EGL_CONFIG_ID) ? 1 : 0;
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
	{
		value[0] = (attribute == EGL_CONFIG_ID) ? 1 : 0;
		return true;
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		m_CurrentDisplay = display;
		m_CurrentContext = context;
		m_CurrentSurface = draw;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext()
	{
		return (m_CurrentContext != null) ? m_CurrentContext : EGL10.EGL_NO_CONTEXT;
	}

	public synchronized EGLDisplay eglGetCurrentDisplay()
	{
		return (m_CurrentContext != null && m_CurrentContext != EGL10.EGL_NO_CONTEXT) ? m_CurrentDisplay : EGL10.EGL_NO_DISPLAY;
	}

	public synchronized EGLSurface eglGetCurrentSurface(int readdraw)
	{
		return (m_CurrentSurface != null) ? m_CurrentSurface : EGL10.EGL_NO_SURFACE;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap)
	{
		return true;
	}

	public boolean eglWaitGL()
	{
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget)
	{
		return true;
	}

	public boolean eglReleaseThread()
	{
		return true;
	}

	private final EGLDisplay m_Display;
	private final EGLConfig m_Config;
	private long m_NextHandle;
	private EGLDisplay m_CurrentDisplay;
	private EGLContext m_CurrentContext;
	private EGLSurface m_CurrentSurface;
}
