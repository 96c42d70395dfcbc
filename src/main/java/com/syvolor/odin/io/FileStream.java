/*
 * Base for file-backed streams, adding a file name and descriptor to Stream and a shared copyTo
 * that moves data in 4 KB chunks until read returns -1.
 */
package com.syvolor.odin.io;

import java.io.IOException;

public abstract class FileStream implements Stream {
    public abstract String getFileName();
    public abstract Object getFileDescriptor();

    @Override
    public int copyTo( Stream destination ) throws UnsupportedOperationException, IOException {
        byte[] buffer = new byte[ 1024 << 2 ];
        int copied = 0;

        // Grow the destination up front so it can hold the remaining data
        if ( canSeek() && destination.canSeek() && destination.canResize() ) {
            // Example: destination at position 10 and source of length 100 at position 40 give a
            // new destination length of 70.
            destination.setLength( destination.getPosition() + getLength() - getPosition() );
        }

        while( true ) {
            int read = read( buffer, 0, buffer.length );
            if ( read == -1 ) {
                break;
            } else {
                destination.write( buffer, 0, read );
                copied += read;
            }
        }

        return copied;
    }
}
