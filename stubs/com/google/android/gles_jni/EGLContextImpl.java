// Stand-in for com.google.android.gles_jni.EGLContextImpl of android-all, whose GL (GLImpl) is
// native and cannot load on a desktop JVM. EGL10.EGL_NO_CONTEXT is built with new EGLContextImpl(0).
// getGL() gives a GL10/GL10Ext/GL11/GL11Ext/GL11ExtensionPack that draws nothing: glGetString
// names a GLES 1.1 driver with no extensions, glGetIntegerv answers the limits, glGen* hands out
// increasing names, glGetError is 0, glReadPixels fills the buffer with the clear colour, and every
// other call returns its type's default value.
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class EGLContextImpl extends EGLContext
{
	public EGLContextImpl(long ctx)
	{
		mEGLContext = ctx;
		m_GL = (GL)Proxy.newProxyInstance(GL.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class },
			new NullGL());
	}

	@Override
	public GL getGL()
	{
		return m_GL;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		return mEGLContext == ((EGLContextImpl)o).mEGLContext;
	}

	@Override
	public int hashCode()
	{
		return 527 + (int)(mEGLContext ^ (mEGLContext >>> 32));
	}

	/**
	 * The GL behind the proxy. It runs on the one thread the context is current on.
	 */
	private static class NullGL implements InvocationHandler
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (method.getDeclaringClass() == Object.class) {
				if (name.equals("equals"))
					return proxy == args[0];
				if (name.equals("hashCode"))
					return System.identityHashCode(proxy);
				return "GL stand-in";
			}

			if (name.equals("glGetString")) {
				switch ((Integer)args[0]) {
				case GL10.GL_VENDOR:		return "stand-in";
				case GL10.GL_RENDERER:		return "stand-in (draws nothing)";
				case GL10.GL_VERSION:		return "OpenGL ES-CM 1.1";
				case GL10.GL_EXTENSIONS:	return "";
				}
				return null;
			}
			if (name.equals("glGetIntegerv")) {
				int value = integer((Integer)args[0]);
				if (value != -1) {
					if (args[1] instanceof int[])
						((int[])args[1])[(Integer)args[2]] = value;
					else
						((IntBuffer)args[1]).put(((IntBuffer)args[1]).position(), value);
				}
				return null;
			}
			if (name.startsWith("glGen") && args.length >= 2) {
				// glGenTextures, glGenBuffers, glGenFramebuffersOES, ...: (n, int[], offset) or (n, IntBuffer)
				int n = (Integer)args[0];
				for (int i = 0; i < n; i++) {
					if (args[1] instanceof int[])
						((int[])args[1])[(Integer)args[2] + i] = ++m_NextName;
					else
						((IntBuffer)args[1]).put(((IntBuffer)args[1]).position() + i, ++m_NextName);
				}
				return null;
			}
			if (name.equals("glClearColor")) {
				for (int i = 0; i < 4; i++)
					m_ClearColor[i] = (byte)Math.round(Math.max(0f, Math.min(1f, (Float)args[i])) * 255f);
				return null;
			}
			if (name.equals("glReadPixels")) {
				readPixels((Integer)args[2], (Integer)args[3], (Integer)args[4], (Buffer)args[6]);
				return null;
			}

			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;	// glGetError: GL_NO_ERROR
			if (type == float.class)
				return 0f;
			return null;
		}

		/**
		 * Value of a glGetIntegerv query, -1 for a query that writes nothing.
		 */
		private static int integer(int pname)
		{
			switch (pname) {
			case GL10.GL_MAX_TEXTURE_SIZE:				return 2048;
			case GL10.GL_MAX_TEXTURE_UNITS:				return 2;
			case GL10.GL_MAX_LIGHTS:					return 8;
			case GL10.GL_MAX_MODELVIEW_STACK_DEPTH:		return 16;
			case GL10.GL_MAX_PROJECTION_STACK_DEPTH:	return 2;
			case GL10.GL_MAX_TEXTURE_STACK_DEPTH:		return 2;
			case GL10.GL_NUM_COMPRESSED_TEXTURE_FORMATS:	return 0;
			case GL10.GL_RED_BITS:						return 5;
			case GL10.GL_GREEN_BITS:					return 6;
			case GL10.GL_BLUE_BITS:						return 5;
			case GL10.GL_ALPHA_BITS:					return 0;
			case GL10.GL_DEPTH_BITS:					return 16;
			case GL10.GL_STENCIL_BITS:					return 0;
			}
			return -1;	// e.g. GL_COMPRESSED_TEXTURE_FORMATS: an empty list
		}

		private void readPixels(int width, int height, int format, Buffer pixels)
		{
			// Every pixel reads back as the clear colour, written from the buffer's position on,
			// which stays where it is.
			if (!(pixels instanceof ByteBuffer))
				return;
			ByteBuffer bytes = (ByteBuffer)pixels;
			int components = (format == GL10.GL_RGB) ? 3 : 4;
			int end = Math.min(bytes.limit(), bytes.position() + width * height * components);
			for (int i = bytes.position(), c = 0; i < end; i++, c = (c + 1) % components)
				bytes.put(i, m_ClearColor[c]);
		}

		private final byte[] m_ClearColor = new byte[4];
		private int m_NextName;
	}

	private final GL m_GL;
	long mEGLContext;
}
