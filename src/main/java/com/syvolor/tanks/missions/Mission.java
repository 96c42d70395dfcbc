/*
 * Describes one mission: an internal name, a display short name, a preview sprite ID, the name of
 * its first level, and bit flags. Its values are fixed at construction and read through getters.
 */
package com.syvolor.tanks.missions;

public class Mission
{
	// Flags
	static public final int FLAG_FULL_VERSION_ONLY	= 1 << 1;
	static public final int FLAG_USES_DIFFICULTIES	= 1 << 2;
	static public final int FLAG_HAS_LEVELS			= 1 << 3;
	static public final int	FLAG_DEV_VERSION_ONLY	= 1 << 4;
	
	// Mission ID constants (used as identifier).
	static public final int	MISSION_ID_INVALID			= -1;
	static public final int MISSION_ID_SURVIVAL			= 1;
	static public final int MISSION_ID_OPERATION_BETA	= 100;
	static public final int MISSION_ID_POCKET_RESISTANCE= 200;
	static public final int MISSION_ID_OPERATION_OFFWORLD= 300;
	static public final int MISSION_ID_TESTS			= 1000;
	
	// Public Members
	public String getName() { return m_Name; }
	public String getShortName() { return m_ShortName; }
	public String getSpriteID() { return m_SpriteID; }
	/**
	 * True if any bit of the argument is set. Passing FLAG_USES_DIFFICULTIES | FLAG_HAS_LEVELS
	 * returns true when either one is enabled.
	 */
	public final boolean isFlagEnabled(int flag) { return (flag & m_Flags) != 0; }
	public String getFirstLevelName() { return m_FirstLevelName; }
	
	//
	// Object Overrides
	//
	
	@Override public String toString()
	{
		StringBuilder str = new StringBuilder();
		
		// Prints the first level name after "id: ", not the mission name.
		str.append( "id: " );
		str.append( m_FirstLevelName );
		
		return str.toString();
	}
	
	public Mission( String name, String shortName, String spriteID, String firstLevelName, int flags )
	{
		m_Name				= name;
		m_ShortName			= shortName;
		m_SpriteID			= spriteID;
		m_FirstLevelName	= firstLevelName;
		m_Flags				= flags;
	}
	
	//
	// Private Members
	//
	
	private String		m_Name;
	private String		m_ShortName;
	private String		m_SpriteID;
	private String		m_FirstLevelName;
	private int			m_Flags;
}
