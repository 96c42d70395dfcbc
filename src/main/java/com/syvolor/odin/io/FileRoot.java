/*
 * Splits a file name into a storage root type and a path by searching it for one of three
 * prefixes, tried in the order res:, store:, sdcard:. A name with none of them and no colon counts
 * as a resource path; a name with some other colon is TYPE_INVALID with a null root. toType
 * repeats the same tests without building an object, and toPrefix maps a type back to its prefix.
 */
package com.syvolor.odin.io;

public class FileRoot {
    private static final String PREFIX_RESOURCE = "res:";
    private static final String PREFIX_APP_STORE = "store:";
    private static final String PREFIX_SDCARD = "sdcard:";

    public static final int TYPE_INVALID = -1;
    public static final int TYPE_RESOURCE = 0;
    public static final int TYPE_APP_STORE = 1;
    public static final int TYPE_SDCARD = 2;

    private String m_FullName;
    private int m_Type;
    private String m_Root;
    private String m_Path;

    /**
     * Prefixes are found anywhere in the name, not only at its start, and res: wins when several
     * appear: "store:res:x" becomes a resource with path "x". A null name throws
     * NullPointerException at the first indexOf.
     */
    public FileRoot( String fileName ) {
        m_FullName = fileName;

        // Check if the name could be a prefixed file name
        int index = m_FullName.indexOf( PREFIX_RESOURCE );
        if ( index != -1 ) {
            m_Type = TYPE_RESOURCE;
            m_Root = PREFIX_RESOURCE;
            // The path starts after the prefix, so "res:a/b" becomes "a/b" and the prefix and any
            // text before it are dropped.
            m_Path = m_FullName.substring( index + PREFIX_RESOURCE.length() );
        } else {
            index = m_FullName.indexOf( PREFIX_APP_STORE );
            if ( index != -1 ) {
                m_Type = TYPE_APP_STORE;
                m_Root = PREFIX_APP_STORE;
                m_Path = m_FullName.substring( index + PREFIX_APP_STORE.length() );
            } else {
                index = m_FullName.indexOf( PREFIX_SDCARD );
                if ( index != -1 ) {
                    m_Type = TYPE_SDCARD;
                    m_Root = PREFIX_SDCARD;
                    m_Path = m_FullName.substring( index + PREFIX_SDCARD.length() );
                } else {
                    // Unprefixed names without a colon, such as "img/a.png", are resource paths
                    // kept whole; "c:x" has a colon but no known prefix and becomes invalid.
                    if ( m_FullName.indexOf( ":" ) == -1 ) {
                        m_Type = TYPE_RESOURCE;
                        m_Root = PREFIX_RESOURCE;
                        m_Path = m_FullName;
                    } else {
                        m_Type = TYPE_INVALID;
                        m_Root = null;
                        m_Path = m_FullName;
                    }
                }
            }
        }
    }

    // Getters
    public String getFullName() {
        return m_FullName;
    }

    public int getType() {
        return m_Type;
    }

    public String getRoot() {
        return m_Root;
    }

    public String getPath() {
        return m_Path;
    }

    // Static utility accessors
    public static int toType( String fileName ) {
        if ( fileName != null ) {
            if ( fileName.indexOf( PREFIX_RESOURCE ) != -1 ) {
                return TYPE_RESOURCE;
            } else {
                if ( fileName.indexOf( PREFIX_APP_STORE ) != -1 ) {
                    return TYPE_APP_STORE;
                } else {
                    if ( fileName.indexOf( PREFIX_SDCARD ) != -1 ) {
                        return TYPE_SDCARD;
                    } else {
                        if ( fileName.indexOf( ":" ) == -1 ) {
                            return TYPE_RESOURCE;
                        }
                    }
                }
            }
        }

        return TYPE_INVALID;
    }

    /**
     * Returns null for TYPE_INVALID or any value outside the three types.
     */
    public static String toPrefix( int type ) {
        switch ( type ) {
        case TYPE_RESOURCE:
            return PREFIX_RESOURCE;
        case TYPE_APP_STORE:
            return PREFIX_APP_STORE;
        case TYPE_SDCARD:
            return PREFIX_SDCARD;
        default:
            return null;
        }
    }
}
