package com.syvolor.tanks.tools;

import java.io.File;

/**
 * Writes every run-time data file of the game into one folder, normally src/main/assets
 * (FileSystem root 0). Run through tools/generate-assets.sh.
 */
public final class AssetGenerator {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "src/main/assets");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalStateException("cannot create " + dir);
		}

		ArtAssets.write(dir);
		WorldAssets.write(dir);
	}
}
