/*
 * Builds the fixed list of selectable missions at construction, in an order that depends on the
 * "tanks.lite" config flag. Callers walk the missions by index through getNumMissions and
 * getMissionByIndex, or look one up by name. unloadSprites walks the same list to release each
 * mission's preview texture from the graphics device.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.tanks.TankRecon;

import java.util.Vector;

public class MissionManager
{
	//
	// Public Members
	//
	
	public MissionManager( TankRecon app )
	{
		m_Missions = null;
		
		Vector<Mission> missionVector = new Vector<Mission>();
		Mission survival	= new Mission( "survival", "Survival", "survival_preview", "survival", 0 );
		Mission ambush		= new Mission( "ambush", "Ambush", "ambush_preview", "ambush", 0 );
		Mission holdFort	= new Mission( "hold_fort", "Hold The Fort", "hold_fort_preview", "hold_fort", 0 );
		// Only beta and resistance carry flags: full version only, difficulties and levels. The
		// first three missions pass 0.
		Mission beta		= new Mission( "beta", "BETA", "operation_beta_preview", "beta_recon", Mission.FLAG_FULL_VERSION_ONLY | Mission.FLAG_USES_DIFFICULTIES | Mission.FLAG_HAS_LEVELS );
		Mission resistance	= new Mission( "resistance", "Resistance", "resistance_preview", "resistance_compound", Mission.FLAG_FULL_VERSION_ONLY | Mission.FLAG_USES_DIFFICULTIES | Mission.FLAG_HAS_LEVELS );
		
		// The full version is assumed whenever "tanks.lite" reads false.
		boolean bFullVersion = !app.getConfig().getBoolean( "tanks.lite" );

		if( bFullVersion )
		{
			// Full version order.
			missionVector.addElement( survival );
			missionVector.addElement( ambush );
			missionVector.addElement( holdFort );
			missionVector.addElement( beta );
			missionVector.addElement( resistance );
		}
		else
		{
			// Lite version lists Hold The Fort first.
			missionVector.addElement( holdFort );
			missionVector.addElement( survival );
			missionVector.addElement( ambush );
			missionVector.addElement( beta );
			missionVector.addElement( resistance );
		}

		// Copies the vector into a plain array. Both branches add the same five missions, so the
		// count is five either way.
		m_Missions = new Mission[missionVector.size()];
		for( int i=0; i<missionVector.size(); i++ )
			m_Missions[i] = missionVector.elementAt( i );
	}
	
	public int getNumMissions()
	{
		return m_Missions.length;
	}
	
	public Mission getMissionByIndex( int idx )
	{
		// An index outside 0 to getNumMissions() - 1 throws ArrayIndexOutOfBoundsException.
		return m_Missions[idx];
	}
	
	public Mission findMission( String missionName )
	{
		// Linear search on getName(), not the short name. A null or unknown name returns null.
		for( int i=0; i<m_Missions.length; i++ )
			if( m_Missions[i].getName().equals( missionName ) )
				return m_Missions[i];
		return null;
	}
	
	public void unloadSprites( TankRecon app ) throws InterruptedException
	{
		GraphicsDevice device = app.getApp().getGraphicsDevice();
		int numMissions = getNumMissions();
		for( int i=0; i<numMissions; i++ )
		{
			Mission mission = getMissionByIndex( i );
			// Looks up each mission's preview sprite by its sprite ID and unloads that sprite's
			// texture. Every ID must resolve to a sprite.
			device.unloadObject( app.getSprite( mission.getSpriteID() ).getTexture() );
		}
	}
	
	//
	// Private Members
	//
	
	private Mission[] m_Missions;
}
