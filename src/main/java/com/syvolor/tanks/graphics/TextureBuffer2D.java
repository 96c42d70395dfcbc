/*
 * Holds a raw pixel byte array with its width, height and pixel type, and sends it to OpenGL ES as
 * a 2D texture. Every setter marks the texture dirty, so isLoaded reports false until uploadObject
 * runs again. The first uploadObject call creates the GL texture name and registers the texture
 * with the device. Any later call re-sends the filter, wrap and pixel data only while changes are
 * pending.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TextureBuffer2D extends Texture2D
{
	// Private Data
	private byte[] m_Buffer;
	private int	m_Width;
	private int	m_Height;
	private int	m_PixelType;
	private boolean m_bDirty;
	
	public TextureBuffer2D()
	{
		super();
	}
	
	public void setBuffer( byte[] buffer )
	{
		m_Buffer = buffer;
		m_bDirty = true;
	}
	
	public void setHeight( int height )
	{
		m_Height = height;
		m_bDirty = true;
	}
	
	public void setPixelType( int pixelType )
	{
		m_PixelType = pixelType;
		m_bDirty = true;
	}	
	
	public void setWidth( int width )
	{
		m_Width = width;
		m_bDirty = true;
	}
	
	//
	// Object Overrides
	//
	
	@Override public boolean isLoaded()
	{
		// Reports unloaded while setter changes are pending, so a caller that checks isLoaded
		// uploads again.
		return m_bLoaded && !m_bDirty;
	}
	
	//
	// Resource Overrides
	//
	
	@Override public void uploadObject( GraphicsDevice device )
	{
		GL10 gl = device.getGL10();
		
		if( !m_bLoaded )
		{
			gl.glGenTextures( 1, IdArray, 0 );
			m_OpenGLID = IdArray[0];
			// Forces the first upload to send pixels even when no setter has run since
			// construction.
			m_bDirty = true;
			m_bLoaded = true;
			device.addManaged( this );
		}
		
		if( m_bDirty )
		{
			gl.glBindTexture( GL10.GL_TEXTURE_2D, m_OpenGLID );

			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, m_MinFilter );
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, m_MagFilter );
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, m_WrapS );
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, m_WrapT );
			ByteBuffer buffer = ByteBuffer.wrap( m_Buffer );
			buffer.rewind();
			gl.glTexImage2D( GL10.GL_TEXTURE_2D, 0, m_InternalFormat, m_Width, m_Height, 0, m_InternalFormat, m_PixelType, buffer );
	
			// The VRAM figure is the byte length of the array, so a 64x64 image at 4 bytes per
			// pixel counts 16384.
			m_VRAM = m_Buffer.length;
			m_bDirty = false;
		}
	}
}
