/*
 * Reads and writes the options file field by field, in the order Options.save writes them. read
 * parses each field with DataInputStream and throws if any byte is left over, so a field added to
 * the save breaks it. writeDefaults writes the same layout, so a test can launch the app with a
 * chosen play count. Both go through file(), under the Robolectric application's files dir.
 */
package com.syvolor.tanks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/**
 * The options file "b" in the app's files dir (version 17, big-endian), read and written field by
 * field in the order Options.save writes them.
 */
public final class OptionsFile
{
	public int version, controls, shadowDetail, effectsVolume, musicVolume, numTimesPlayed;
	public boolean vibrate, dynamicLighting, engineSound, effects, music, playlist, shuffle, southpaw,
		alphaMeshes, detailTexture, showBuyTankrecon2;
	public String playlistID;
	public float controlsScale;

	public static File file()
	{
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "b");
	}

	public static OptionsFile read() throws IOException
	{
		OptionsFile o = new OptionsFile();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file())))
		{
			o.version = in.readInt();
			o.controls = in.readInt();
			o.vibrate = in.readBoolean();
			o.shadowDetail = in.readInt();
			o.dynamicLighting = in.readBoolean();
			o.engineSound = in.readBoolean();
			o.effects = in.readBoolean();
			o.effectsVolume = in.readInt();
			o.music = in.readBoolean();
			o.musicVolume = in.readInt();
			o.playlist = in.readBoolean();
			// The playlist id is stored as a length, then that many bytes; a length of 0 reads
			// back as null.
			byte[] id = new byte[in.readInt()];
			in.readFully(id);
			o.playlistID = id.length == 0 ? null : new String(id, "UTF8");
			o.shuffle = in.readBoolean();
			o.southpaw = in.readBoolean();
			o.alphaMeshes = in.readBoolean();
			o.detailTexture = in.readBoolean();
			o.controlsScale = in.readFloat();
			o.showBuyTankrecon2 = in.readBoolean();
			o.numTimesPlayed = in.readInt();
			// A byte left after numTimesPlayed means the file holds more fields than this reader
			// knows.
			if (in.read() != -1)
				throw new IOException("options file longer than its fields");
		}
		return o;
	}

	/** A version-17 file holding the defaults and this play count, as an earlier launch leaves it. */
	public static void writeDefaults(int numTimesPlayed) throws IOException
	{
		// Creates the files dir first, because a test can write before any launch has made it.
		file().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file())))
		{
			out.writeInt(17);
			out.writeInt(Options.CONTROLS_TOUCH);
			out.writeBoolean(true);
			out.writeInt(Options.SHADOWS_HIGH);
			out.writeBoolean(true);
			out.writeBoolean(true);
			out.writeBoolean(true);
			// The two 70s are the effects and music volumes. The 0 that follows the playlist flag
			// is the id's length, so no id bytes follow.
			out.writeInt(70);
			out.writeBoolean(false);
			out.writeInt(70);
			out.writeBoolean(false);
			out.writeInt(0);
			out.writeBoolean(true);
			out.writeBoolean(false);
			out.writeBoolean(true);
			out.writeBoolean(true);
			// Controls scale 0.5, then the promo flag false.
			out.writeFloat(0.5f);
			out.writeBoolean(false);
			// The count is written last, so OptionsTest can compare two saves on all but their
			// final four bytes.
			out.writeInt(numTimesPlayed);
		}
	}
}
