/*
 * A level named "menu" whose isLevelComplete always returns false.
 */
package com.syvolor.tanks.missions;

import com.syvolor.tanks.TankRecon;

public class Menu extends Level
{	
	//
	// Level Overrides
	//
	
	@Override public boolean isLevelComplete()
	{
		return false;
	}
	
	//
	// Public Members
	//
	
	public Menu( TankRecon app, int difficulty )
	{
		super( app, "menu", difficulty );
	}
}
