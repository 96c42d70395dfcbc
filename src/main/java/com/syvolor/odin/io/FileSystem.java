/*
 * Defines file operations keyed by a root type and a path, plus overloads that take one prefixed
 * name, parse it with FileRoot and forward its type and path to the abstract versions.
 */
package com.syvolor.odin.io;

import java.io.FileNotFoundException;

public abstract class FileSystem {
    public abstract boolean fileExists( int root, String path ) throws IllegalArgumentException;
    public abstract boolean removeFile( int root, String path ) throws SecurityException, FileNotFoundException, IllegalArgumentException;

    public abstract FileStream openFileRead( int root, String path ) throws FileNotFoundException, IllegalArgumentException;
    public abstract FileStream openFileWrite( int root, String path ) throws FileNotFoundException, IllegalArgumentException;

    // Overloads taking a prefixed file name
    public boolean fileExists( String fileName ) throws IllegalArgumentException {
        // An invalid name reaches the abstract method with root TYPE_INVALID (-1) and the whole
        // name as path; what happens then is up to the subclass.
        FileRoot file = new FileRoot( fileName );
        return fileExists( file.getType(), file.getPath() );
    }

    public FileStream openFileRead( String fileName ) throws FileNotFoundException, IllegalArgumentException {
        FileRoot file = new FileRoot( fileName );
        return openFileRead( file.getType(), file.getPath() );
    }

    public FileStream openFileWrite( String fileName ) throws FileNotFoundException, IllegalArgumentException {
        FileRoot file = new FileRoot( fileName );
        return openFileWrite( file.getType(), file.getPath() );
    }

    public boolean removeFile( String fileName ) throws SecurityException, FileNotFoundException, IllegalArgumentException {
        FileRoot file = new FileRoot( fileName );
        return removeFile( file.getType(), file.getPath() );
    }
}
