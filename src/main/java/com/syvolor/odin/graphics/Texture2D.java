/*
 * Texture2D holds the settings of one 2D OpenGL ES texture, which load reads from a BinaryReader,
 * and uploadObject turns them into a GL texture object. uploadObject creates and binds the object,
 * applies the filter and wrap settings, then tries files in a fixed order. First it tries an ATITC
 * DDS, then an S3TC DDS and a PVRTC PVR, each only if the device supports it. After those come a
 * plain PVR and finally a device Image. uploadDDS and uploadPVR read the file (or its ".gz" twin),
 * parse the header, copy the pixel data into a direct buffer and upload it level by level, summing
 * bytes into m_VRAM. deleteObject frees the GL object and unregisters it, and the static IdArray
 * is the scratch slot for every GL ID exchange.
 */
package com.syvolor.odin.graphics;

import android.opengl.GLES20;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.MemoryStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.utils.BufferUtils;
import com.syvolor.odin.utils.DirectBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D extends Texture {
	/**
	 * When set, the half-sized upload path in uploadDDS and uploadPVR is turned off for this
	 * texture; flagsFromString is the only shown place that produces it from text.
	 */
	public static final int FLAG_NO_RESIZE = 0x00000001;
	
	// Compressed texture formats
	static final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG = 0x8C00;
	static final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG = 0x8C01;
	static final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG = 0x8C02;
	static final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG = 0x8C03;
	static final int GL_COMPRESSED_RGB_S3TC_DXT1_EXT = 0x83F0;
	static final int GL_COMPRESSED_RGBA_S3TC_DXT1_EXT = 0x83F1;
	static final int GL_COMPRESSED_RGBA_S3TC_DXT3_EXT = 0x83F2;
	static final int GL_COMPRESSED_RGBA_S3TC_DXT5_EXT = 0x83F3;
	static final int GL_COMPRESSED_ATC_RGB_AMD = 0x8C92;
	static final int GL_COMPRESSED_ATC_RGBA_EXPLICIT_ALPHA_AMD = 0x8C93;
	static final int GL_COMPRESSED_ATC_RGBA_INTERPOLATED_ALPHA_AMD = 0x87EE;
	
	// Image file format IDs (FourCC, little-endian)
	static final int PF_ATC_RGBA_IA = (('I'<<24)+('C'<<16)+('T'<<8)+'A');
	/**
	 * Each constant packs four readable characters low byte first, so they compare equal to the
	 * FourCC int the DDS reader gets after swizzling.
	 */
	static final int PF_ATC_RGBA_EA = (('A'<<24)+('C'<<16)+('T'<<8)+'A');
	static final int PF_ATC_RGB = ((' '<<24)+('C'<<16)+('T'<<8)+'A');
	static final int PF_DXT1 = (('1'<<24)+('T'<<16)+('X'<<8)+'D');
	static final int PF_DXT3 = (('3'<<24)+('T'<<16)+('X'<<8)+'D');
	static final int PF_DXT5 = (('5'<<24)+('T'<<16)+('X'<<8)+'D');
	
	// PVR header flags and pixel formats
	static final int PVR_ALPHA_IN_TEXTURE = 0x8000;
	static final int PVR_TWIDDLED = 0x0200;
	static final int PVR_NORMAL_MAP = 0x0400;
	static final int PVR_MIPMAPS = 0x0100;
	static final int PVR_CUBE_MAP = 0x1000;
	static final int PVR_FALSE_COLOR_MIPMAPS = 0x2000;
	static final int PVR_ADDED_BORDER = 0x0800;
	static final int PVR_VERTICALLY_FLIPPED = 0x10000;
	static final int PVR_VOLUME_TEXTURE = 0x4000;
	static final int PVR_FORMAT_OGL1555 = 0x11;
	static final int PVR_FORMAT_OGL4444 = 0x10;
	static final int PVR_FORMAT_OGL565 = 0x13;
	static final int PVR_FORMAT_OGL555 = 0x14;
	static final int PVR_FORMAT_OGL888 = 0x15;
	static final int PVR_FORMAT_OGL8888 = 0x12;
	static final int PVR_FORMAT_OGLPVRTC2 = 0x18;
	static final int PVR_FORMAT_OGLPVRTC4 = 0x19;
	
	// PVR limitations
	static final int PVRTC2_MIN_TEXWIDTH = 16;
	static final int PVRTC2_MIN_TEXHEIGHT = 8;
	static final int PVRTC4_MIN_TEXWIDTH = 8;
	static final int PVRTC4_MIN_TEXHEIGHT = 8;
	
	// Array for storing OpenGL TextureID when allocating
	protected static int[] IdArray = new int[1];
	
	// Default fields
	private String m_Name;
	private String m_FileName;
	protected int m_Flags;
	/**
	 * Holds Integer.MAX_VALUE whenever the texture is not loaded, as set by load and deleteObject.
	 */
	protected int m_OpenGLID;
	protected int m_InternalFormat;
	protected int m_MinFilter;
	protected int m_MagFilter;
	protected int m_WrapS;
	protected int m_WrapT;
	
	/**
	 * Load DDS texture
	 */
	private boolean uploadDDS(GraphicsDevice device, String fileName) {
		device.checkErrors();
		
		Stream imgStream = null;
		
		try {
			// Open file
			FileSystem fileSystem = device.getApp().getFileSystem();
			try {
				imgStream = fileSystem.openFileRead(fileName);
			} catch (IOException e) {
				// If the plain name cannot be opened, the gzip copy is tried; a failure here also
				// throws IOException, which the outer catch turns into a false result.
				imgStream = new GZipStream(fileSystem.openFileRead(fileName + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			
			MemoryStream stream = new MemoryStream(imgStream);
			// The reader and the later getBuffer copy both work on this same stream, so the skips
			// below move the point the next readInt reads from.
			BinaryReader reader = new BinaryReader(stream);
			
			// Read header
			int headerTag = BufferUtils.swizzle(reader.readInt());
			int headerSize = BufferUtils.swizzle(reader.readInt());
			// The tag must equal the characters "DDS " packed low byte first, and the header size
			// must be 124; either mismatch returns false, and the finally block still closes the
			// file.
			if(headerTag != ((('D'))|(('D')<<8)|(('S')<<16)|(' '<<24))) {
				return false;
			}
			if(headerSize != 124) {
				return false;
			}
			
			stream.setPosition(stream.getPosition() + 4); // Flags
			
			int height = BufferUtils.swizzle(reader.readInt());
			int width = BufferUtils.swizzle(reader.readInt());
			
			stream.setPosition(stream.getPosition() + 8); // Pitch, depth
			
			int mipMapCount = BufferUtils.swizzle(reader.readInt());
			
			stream.setPosition(stream.getPosition() + 44); // Reserved
			// Pixel format
			stream.setPosition(stream.getPosition() + 8); // pxSize, flags
			int fourCC = BufferUtils.swizzle(reader.readInt());
			
			stream.setPosition(stream.getPosition() + 4); // Bitcount
			stream.setPosition(stream.getPosition() + 16); // Masks
			stream.setPosition(stream.getPosition() + 8); // Caps
			stream.setPosition(stream.getPosition() + 12); // Caps, reserved
			
			// Summing the fields read and skipped gives 4 + 124 = 128, so the pixel data starts at
			// byte 128 of the file.
			int dataOffset = stream.getPosition();
			
			// Determine texture format from file
			int glInternalFormat = 0;
			switch(fourCC)
			{
				case PF_DXT1: glInternalFormat = GL_COMPRESSED_RGBA_S3TC_DXT1_EXT; break;
				case PF_DXT3: glInternalFormat = GL_COMPRESSED_RGBA_S3TC_DXT3_EXT; break;
				case PF_DXT5: glInternalFormat = GL_COMPRESSED_RGBA_S3TC_DXT5_EXT; break;
				case PF_ATC_RGB: glInternalFormat = GL_COMPRESSED_ATC_RGB_AMD; break;
				case PF_ATC_RGBA_EA: glInternalFormat = GL_COMPRESSED_ATC_RGBA_EXPLICIT_ALPHA_AMD; break;
				case PF_ATC_RGBA_IA: glInternalFormat = GL_COMPRESSED_ATC_RGBA_INTERPOLATED_ALPHA_AMD; break;
			}
			
			// Determine texture size
			int dataSize = stream.getLength() - stream.getPosition();
			
			// The buffer holds every mip level back to back; each upload reads from the buffer's
			// current position, which is why it is rewound to 0 here.
			ByteBuffer buffer = DirectBuffer.allocateBuffer(dataSize);
			buffer.put(stream.getBuffer(),dataOffset,dataSize);
			buffer.rewind();
			
			GL10 gl10 = device.getGL10();
			
			// Half-sized mode needs at least two levels so a smaller one exists to become level 0.
			// For example, a 256x256 file with 9 levels uploads its 128x128 level as level 0 and
			// drops the full-size one.
			boolean bHalfSized = device.useHalfSizedTextures() && mipMapCount > 1 && !isFlagEnabled(FLAG_NO_RESIZE);
			
			// Upload to OpenGL ES
			m_VRAM = 0;
			for(int i = 0; i < mipMapCount; i++) {
				int size = 0;
				switch(fourCC)
				{
					// DXT sizes count 4x4 blocks, rounding partial blocks up: DXT1 at 256x256
					// gives 64*64*8 = 32768 bytes, and a 1x1 level still takes one 8-byte block.
					// ATC sizes have a floor, so a 2x2 ATC RGB level gives max(2, 8) = 8.
					case PF_DXT1: size = ((width+3)/4) * ((height+3)/4) * 8; break;
					case PF_DXT3:
					case PF_DXT5: size = ((width+3)/4) * ((height+3)/4) * 16; break;
					case PF_ATC_RGB: size = Math.max(width*height/2,8); break;
					case PF_ATC_RGBA_EA:
					case PF_ATC_RGBA_IA: size = Math.max(width*height,16); break;
				}
				
				if(bHalfSized) {
					if(i > 0) {
						// Level i is stored as i-1 so the second file level becomes GL level 0;
						// when i is 0 nothing is uploaded, but the buffer still advances below.
						gl10.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D,i-1, glInternalFormat,width,height,0,size,buffer);
						m_VRAM += size;
					}
				} else {
					gl10.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D,i, glInternalFormat,width,height,0,size,buffer);
					m_VRAM += size;
				}
	            
				// An error aborts the whole load with false, which lets uploadObject move on to
				// the next file format.
				if(device.checkErrors()) {
					return false;
				}
				
				// Skipping by size happens even for a level that was not uploaded, keeping the
				// buffer aligned to the start of the next level in the file.
				buffer.position(buffer.position() + size);
				// Halving stops at 1, so a 1x1 level stays 1x1 for any further levels.
				width = Math.max(width >> 1, 1);
				height = Math.max(height >> 1, 1);
			}
		} catch(IOException e) { // Invalid file
			return false;
		} finally {
			if(imgStream != null) {
				try {
					imgStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Load and upload PVR texture
	 */
	private boolean uploadPVR(GraphicsDevice device, String fileName) {
		device.checkErrors();
		
		Stream imgStream = null;
		
		try {
			// Open file
			FileSystem fileSystem = device.getApp().getFileSystem();
			try {
				imgStream = fileSystem.openFileRead(fileName);
			} catch (IOException e) {
				imgStream = new GZipStream(fileSystem.openFileRead(fileName + ".gz"), GZipStream.MODE_DECOMPRESS);
			}
			
			MemoryStream stream = new MemoryStream(imgStream);
			
			BinaryReader reader = new BinaryReader(stream); 
			
			// Read header info
			int headerSize = BufferUtils.swizzle(reader.readInt());
			int height = BufferUtils.swizzle(reader.readInt());
			int width = BufferUtils.swizzle(reader.readInt());
			int mipMapCount = BufferUtils.swizzle(reader.readInt());
			int flags = BufferUtils.swizzle(reader.readInt());
			int textureDataSize = BufferUtils.swizzle(reader.readInt());
			int pixelSize = BufferUtils.swizzle(reader.readInt());
			
			// Determine texture info
			boolean bIsCompressed = false;
			
			int internalFormat = -1;
			int format = -1;
			
			int type = -1;
			
			// The low byte of flags selects the pixel format, and the alpha bit only chooses
			// between the RGB and RGBA variants of the PVRTC formats.
			int formatId = flags & 0xFF;
			boolean bHasAlpha = (flags & PVR_ALPHA_IN_TEXTURE) != 0;
			
			// Only these six format IDs set a GL format; other IDs leave internalFormat, format
			// and type at -1 and bIsCompressed false.
			switch(formatId)
			{
				// Compressed texture formats
				case PVR_FORMAT_OGLPVRTC2:
					internalFormat = bHasAlpha ? GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG;
					bIsCompressed = true;
					break;
					
				case PVR_FORMAT_OGLPVRTC4:
					internalFormat = bHasAlpha ? GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG : GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG;
					bIsCompressed = true;
					break;
				
				// Uncompressed texture formats
				case PVR_FORMAT_OGL4444:
					internalFormat = GLES20.GL_RGBA;
					format = GLES20.GL_RGBA;
					type = GLES20.GL_UNSIGNED_SHORT_4_4_4_4;
					break;
					
				case PVR_FORMAT_OGL565:
					internalFormat = GLES20.GL_RGB;
					format = GLES20.GL_RGB;
					type = GLES20.GL_UNSIGNED_SHORT_5_6_5;
					break;
					
				case PVR_FORMAT_OGL888:
					internalFormat = GLES20.GL_RGB;
					format = GLES20.GL_RGB;
					type = GLES20.GL_UNSIGNED_BYTE;
					break;
					
				case PVR_FORMAT_OGL8888:
					internalFormat = GLES20.GL_RGBA;
					format = GLES20.GL_RGBA;
					type = GLES20.GL_UNSIGNED_BYTE;
					break;
			}
			
			ByteBuffer buffer = DirectBuffer.allocateBuffer(textureDataSize);
			// Pixel data is copied starting at headerSize, taking textureDataSize bytes as stated
			// by the header, not the remaining length of the file.
			buffer.put(stream.getBuffer(), headerSize,textureDataSize);
			buffer.rewind();
			
			GL10 gl10 = device.getGL10();
			
			boolean bHalfSized = device.useHalfSizedTextures() && mipMapCount > 1 && !isFlagEnabled(FLAG_NO_RESIZE);
			
			m_VRAM = 0;
			
			// Upload to OpenGL ES
			if(!bIsCompressed) {
				// The loop uses <=, so mipMapCount + 1 levels are walked, which are the base level
				// plus mipMapCount smaller ones.
				for(int i = 0; i <= mipMapCount; i++) {
					// Multiplication binds before the shift, so this is total bits divided by 8; a
					// 64x64 level at 16 bits per pixel gives 8192 bytes.
					int imageSize = width * height * pixelSize >> 3;
					if(bHalfSized) {
						if(i > 0) {
							gl10.glTexImage2D(GLES20.GL_TEXTURE_2D,i-1, internalFormat,width,height,0,format,type,buffer);
							m_VRAM += imageSize;
						}
					} else {
						gl10.glTexImage2D(GLES20.GL_TEXTURE_2D,i, internalFormat,width,height,0,format,type,buffer);
						m_VRAM += imageSize;
					}
		            
					if(device.checkErrors()) {
						return false;
					}
					
					buffer.position(buffer.position() + imageSize);
					width = Math.max(width >> 1, 1);
					height = Math.max(height >> 1, 1);
				}
			} else {
				int size = 0;
				for(int i = 0; i <= mipMapCount; i++) {
					switch(formatId) {
						case PVR_FORMAT_OGLPVRTC2:
							// Sizes are clamped to a minimum footprint. A 4x4 level at 2 bpp
							// counts as 16x8*2/8 = 32 bytes, and at 4 bpp as 8x8*4/8 = 32 bytes.
							size = Math.max(width,PVRTC2_MIN_TEXWIDTH) * Math.max(height,PVRTC2_MIN_TEXHEIGHT) * pixelSize / 8;
							break;
								
						case PVR_FORMAT_OGLPVRTC4:
							size = Math.max(width,PVRTC4_MIN_TEXWIDTH) * Math.max(height,PVRTC4_MIN_TEXHEIGHT) * pixelSize / 8;
							break;
					}
					
					if(bHalfSized) {
						if(i > 0) {
							gl10.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D,i-1, internalFormat,width,height,0,size,buffer);
							m_VRAM += size;
						}
					} else {
						gl10.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D,i, internalFormat,width,height,0,size,buffer);
						m_VRAM += size;
					}
		            
					if(device.checkErrors()) {
						return false;
					}
					
					buffer.position(buffer.position() + size);
					width = Math.max(width >> 1, 1);
					height = Math.max(height >> 1, 1);
				}
			}
		} catch(IOException e) { // Invalid file
			return false;
		} finally {
			if(imgStream != null) {
				try {
					imgStream.close();
				} catch (IOException e) {
				}
			}
		}
	
		return true;
	}
	
	@Override
	public void deleteObject(GraphicsDevice device) {
		// Only a loaded texture is freed, so calling this twice is harmless; afterwards
		// uploadObject will create a new GL object.
		if(m_bLoaded) {
			IdArray[0] = m_OpenGLID;
			device.getGL10().glDeleteTextures(1, IdArray,0);
			// Pairs with addManaged in uploadObject.
			device.removedManaged(this);
			m_OpenGLID = Integer.MAX_VALUE;
			m_bLoaded = false;
		}
	}
	
	/**
	 * Retrieve file name of texture
	 * @return Texture's file name
	 */
	public String getFileName() {
		return m_FileName;
	}
	
	/**
	 * Retrieve flags
	 * @return Flags
	 */
	public final int getFlags() {
		return m_Flags;
	}
	
	/**
	 * Determine if a flag is enabled
	 * @param flag Flag to check
	 * @return True if enabled
	 */
	public final boolean isFlagEnabled(int flag) {
		// Returns true if any bit of flag is set, not only when all of them are.
		return (flag & m_Flags) != 0;
	}
	
	/**
	 * Enable flag
	 * @param flag Flag to enable
	 */
	public final void enableFlags(int flag) {
		m_Flags = m_Flags | flag;
	}
	
	/**
	 * Clear flag
	 * @param flag Flag to clear
	 */
	public final void clearFlags(int flag) {
		m_Flags = m_Flags & ~flag;
	}
	
	/**
	 * Retrieve internal format
	 * @return Internal format
	 */
	public int getInternalFormat() {
		return m_InternalFormat;
	}
	
	/**
	 * Retrieve magnification filter
	 * @return Magnification filter
	 */
	public int getMagFilter() {
		return m_MagFilter;
	}
	
	/**
	 * Retrieve minification filter
	 * @return Minification filter
	 */
	public int getMinFilter() {
		return m_MinFilter;
	}

	/**
	 * Retrieve texture name
	 * @return Texture's name
	 */
	@Override
	public String getName() {
		return m_Name;
	}
	
	/**
	 * Retrieve OpenGL ID
	 * @return OpenGL ID
	 */
	public int getOpenGLID() {
		return m_OpenGLID;
	}
	
	/**
	 * Retrieve S wrap mode
	 * @return S wrap mode
	 */
	public int getWrapS() {
		return m_WrapS;
	}
	
	/**
	 * Retrieve T wrap mode
	 * @return T wrap mode
	 */
	public int getWrapT() {
		return m_WrapT;
	}
	
	/**
	 * The eight strings must appear in exactly this order. The loaded state is reset so the next
	 * uploadObject call creates a fresh GL object with these settings.
	 */
	public void load(BinaryReader reader) throws IOException {
		m_Name = reader.readString();
		m_FileName = reader.readString();
		m_Flags = Texture2D.flagsFromString(reader.readString());
		m_InternalFormat = formatFromName(reader.readString());
		m_MinFilter = filterFromName(reader.readString());
		m_MagFilter = filterFromName(reader.readString());
		m_WrapS = wrapModeFromName(reader.readString());
		m_WrapT = wrapModeFromName(reader.readString());
		
		m_bLoaded = false;
		m_OpenGLID = Integer.MAX_VALUE;
	}
	
	/**
	 * Set file name of texture
	 * @param fileName File name of texture
	 */
	public void setFileName(String fileName) {
		m_FileName = fileName;
	}
	
	/**
	 * Set internal format
	 * @param internalFormat Internal format
	 */
	public void setInternalFormat(int internalFormat) {
		m_InternalFormat = internalFormat;
	}
	
	/**
	 * Set magnification filter
	 * @param magFilter Magnification filter
	 */
	public void setMagFilter(int magFilter) {
		m_MagFilter = magFilter;
	}
	
	/**
	 * Set minification filter
	 * @param minFilter Minification Filter
	 */
	public void setMinFilter(int minFilter) {
		m_MinFilter = minFilter;
	}
	
	/**
	 * Set texture name
	 * @param name Name of texture
	 */
	public void setName(String name) {
		m_Name = name;
	}
	
	/**
	 * Set S wrap mode
	 * @param wrapS Wrap mode
	 */
	public void setWrapS(int wrapS) {
		m_WrapS = wrapS;
	}
	
	/**
	 * Set T wrap mode
	 * @param wrapT Wrap mode
	 */
	public void setWrapT(int wrapT) {
		m_WrapT = wrapT;
	}
	
	@Override
	public void uploadObject(GraphicsDevice device) {
		if(!m_bLoaded) {
			GL10 gl10 = device.getGL10();
			gl10.glGenTextures(1, IdArray, 0);
			// Binding first makes the parameter and image calls below act on this new texture.
			gl10.glBindTexture(GLES20.GL_TEXTURE_2D,IdArray[0]);
			gl10.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, m_MinFilter);
			gl10.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, m_MagFilter);
			gl10.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, m_WrapS);
			gl10.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, m_WrapT);
			
			// With no file name, the GL object is still created and marked loaded, with parameters
			// set but no image data.
			if(m_FileName != null) {
				boolean bUploaded = false;
				
				// Each supported format is tried in turn until one of them uploads. The fallback
				// runs only when none of them did.
				if(device.isATITCSupported()) {
					bUploaded = uploadDDS(device, m_Name + "_atitc.dds");
				}
				
				if(!bUploaded && device.isS3TCSupported()) {
					bUploaded = uploadDDS(device, m_Name + "_s3tc.dds");
				}
				
				if(!bUploaded && device.isPVRTCSupported()) {
					bUploaded = uploadPVR(device, m_Name + "_pvrtc.pvr");
				}
				
				if(!bUploaded) {
					// A plain .pvr is tried regardless of device support. If that also fails, the
					// device Image uploads into the texture that is still bound and is then
					// destroyed.
					if(!uploadPVR(device, m_Name + ".pvr")) {
						Image image = device.createImage();
						image.uploadTexture(device, this);
						image.destroy();
					}
				}
			}
			
			m_OpenGLID = IdArray[0];
			m_bLoaded = true;
			// Registration happens only after the GL object exists, so removedManaged in
			// deleteObject always has a matching entry.
			device.addManaged(this);
		}
	}
	
	static public int flagsFromString(String flagsString) {
		// Substring match, so any string containing the token, such as "FLAG_NO_RESIZE|OTHER",
		// gives FLAG_NO_RESIZE; a null argument throws NullPointerException.
		return flagsString.indexOf("FLAG_NO_RESIZE") != -1 ? FLAG_NO_RESIZE : 0;
	}
}
