package com.syvolor.odin.io;

public class FileUtils {
	/**
	 * Returns the base name of the specified file path, which is that part after the last path separator up to the start
	 * of the extension.
	 * 
	 * @param fileName the file path to extract the base name from.
	 * @return the file path's base name.
	 */
	public static String getBaseName( String fileName ) {
		// Both separator kinds are stripped, so "a\b/c.tar.gz" gives "c.tar". Only the last
		// extension is removed.
		int		index = fileName.lastIndexOf( '\\' );
		if ( index >= 0 ) {
			fileName = fileName.substring( index + 1 );
		}
		
		index = fileName.lastIndexOf( '/' );
		if ( index >= 0 ) {
			fileName = fileName.substring( index + 1 );
		}
		
		index = fileName.lastIndexOf( '.' );
		if ( index >= 0 ) {
			fileName = fileName.substring( 0, index );
		}
		
		return fileName;
	}

	/**
	 * Returns the extension of the specified file path, which is that part from the last extension separator to the end
	 * of the path.
	 * 
	 * @param fileName the file path to extract the extension from.
	 * @return the file path's extension, or <code>null</code> if it has no extension.
	 */
	public static String getExtension( String fileName ) {
		// The result includes the dot, e.g. "c.tar.gz" gives ".gz". Dots in directory names also
		// count.
		int		index = fileName.lastIndexOf( '.' );
		if ( index >= 0 ) {
			return fileName.substring( index );
		} else {
			return null;
		}
	}
}
