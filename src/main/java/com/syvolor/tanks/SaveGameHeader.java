/*
 * Serializes a save slot's header through BinaryWriter and BinaryReader in one fixed order that
 * save and load share: the version, three strings and an optional image.
 */
package com.syvolor.tanks;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;

import java.io.IOException;

public final class SaveGameHeader
{
	public int version;
	public String missionName;
	public String levelName;
	public String dateString;
	public byte[] imageBuffer;
	
	public static final int TEXTURE_DIM = 256;


	public void save(BinaryWriter w) throws IOException
	{
		w.writeInt(version);
		w.writeString(missionName);
		w.writeString(levelName);
		w.writeString(dateString);
		// The image is length-prefixed. A null image is written as length 0, so load gives back an
		// empty array rather than null.
		if (imageBuffer == null)
		{
			w.writeInt(0);
		}
		else
		{
			w.writeInt(imageBuffer.length);
			w.write(imageBuffer);
		}
	}
		
	
	public void load(BinaryReader r) throws IOException
	{
		version = r.readInt();
		missionName = r.readString();
		levelName = r.readString();
		dateString = r.readString();
		imageBuffer = new byte[r.readInt()];
		r.read(imageBuffer);
	}
}
