/*
 * Runs a defence mission around a fuel depot. onStart places the player south of the depot, builds
 * six fuel tank buildings ringed by walls, sets up two pickup points and scatters rocks. On each
 * tick onUpdate may spawn an enemy tank east of the depot, aimed at a random surviving fuel tank,
 * and periodically refills the pickup points. onEntityExplode drops destroyed fuel tanks from
 * m_FuelTanks and retargets their attackers onto the player. Once that list is empty it calls
 * onMissionFailed, which shows a fading failure message and starts a countdown ending in
 * onGameOver.
 */
package com.syvolor.tanks.missions.survival;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;
import java.util.Vector;

public class HoldTheFort extends Level
{
	private static final int MAX_TANKS				= 8;
	private static final String TYPENAME_WALL1		= "WALL1";

	/**
	 * Pickup points are refilled only on ticks that are exact multiples of this value.
	 */
	private static final int FUEL_SPAWNER_DELAY		= TankRecon.Seconds2Ticks( 30.0f );
	private static final float[] FUEL_DEPOT_ORIGIN	= { 600.0f, 1024.0f };

	private static final int FAILED_DELAY			= TankRecon.Seconds2Ticks( 10.0f );
	private static final int FAILED_TITLE_DELAY		= TankRecon.Seconds2Ticks( 0.0f );
	private static final int FAILED_MESSAGE_DELAY	= TankRecon.Seconds2Ticks( 3.0f );
	private static final Color FAILED_TITLE_COLOR   = new Color( 255, 16, 16, 255 );
	/**
	 * This is 255 divided by the tick count of two seconds, so two seconds of steps of this size
	 * add up to 255.
	 */
	private static final float FADEIN_STEP			= 255.0f / TankRecon.Seconds2Ticks( 2.0f );

	private static final String[] OBSTACLE_SPAWN_LIST = { "ROCK1", "ROCK2", "ROCK3", "ROCK4" };
	/**
	 * Entries unlock in order as m_Wave grows, and repeated names weight the draw toward those
	 * types.
	 */
	private static final String[] TANK_SPAWN_LIST = 
	{ 
		"TANK_VIPER", "TANK_THUD", "TANK_VIPER",
		"TANK_VIPER", "TANK_THUD", "TANK_TURTLE",
		"TANK_THUD", "TANK_TURTLE", "TANK_TURTLE"
	};

	/**
	 * A fixed pickup point whose pickup field holds the pickup standing there, or null when
	 * updateSpawners must re-adopt or respawn one of the given type.
	 */
	static class PickupSpawner
	{
		float fPosX;
		float fPosY;
		Pickup pickup;
		int type;	// Type that will be spawned if pickup becomes null
	};

	// Spawning
	private int m_TotalSpawned;
	/**
	 * Cap on live enemy tanks: it starts at 2 in onStart and rises by one every 16 spawns, up to
	 * MAX_TANKS.
	 */
	private int m_MaxTanks;
	/**
	 * Derived from the spawn count, this bounds which TANK_SPAWN_LIST entries may be drawn.
	 */
	private int m_Wave;
	private int m_NextTankSpawn;
	private int[] m_TankSpawnList;

	// Game state
	private boolean m_bMissionFailed;
	/**
	 * Ticks left until onGameOver once the mission has failed.
	 */
	private int m_MissionFailedDelay;

	// Member Data
	private EntityList m_Tanks;
	private Vector<Entity> m_FuelTanks;
	private int m_TypeFuelTankBuilding;
	private PickupSpawner[] m_FuelPickups;	// Fuel barrels
	private AnimFadinText[] m_FadeAnims;

	public HoldTheFort( TankRecon game, int difficulty )
	{		
		super( game, "hold_fort", difficulty );

		World world = m_Game.getWorld();

		m_MaxPickups = 4;
		// m_Tanks is the world's enemy list itself, so its size counts every live enemy tank.
		m_Tanks = world.getEnemyTanks();
		
		m_TankSpawnList = new int[ TANK_SPAWN_LIST.length ];
		for ( int n = 0; n < TANK_SPAWN_LIST.length; ++n )
			m_TankSpawnList[n] = EnemyTank.typeFromName( TANK_SPAWN_LIST[n] );

		m_FuelTanks = new Vector< Entity >();
		m_TypeFuelTankBuilding = Building.typeFromName( "UTILITY_02" );

		m_PickupRemap[ 0 ][ 0 ] = Pickup.typeFromName( "MINIGUNNER" );
		m_PickupRemap[ 0 ][ 1 ] = Pickup.typeFromName( "QUICKSHOT" );
	}

	//
	// Functions
	//------------------------------------------------------
	private void spawnWall( String name, float x, float y, float rotate )
	{
		World world = m_Game.getWorld();
		Obstacle obstacle = (Obstacle) world.getObstacles().spawn( Obstacle.typeFromName( name ) );
		if ( obstacle != null )
		{
			Matrix4f local = obstacle.getLocal();
			local.e[12] = x;
			local.e[13] = y;
			local.e[14] = 0.0f;

			// Heading is set before onMoved and the grid insert, so the grid receives the final
			// placement.
			obstacle.setHeading( rotate );
			obstacle.onMoved();
			world.getWorldGrid().insert( obstacle );
		}
	};

	private void createFuelDepot()
	{
		World world = m_Game.getWorld();
		RandomMT rand = world.getRand();
		EntityList buildings = world.getBuildings();

		// Three rows of two give six fuel tanks: x at the origin plus or minus 8 (592 and 608) and
		// y at the origin plus 13.3, plus 0 and minus 13.3.
		for ( int y = 0; y < 3; ++y )
		{
			for ( int x = 0; x < 2; ++x )
			{
				// Spawn three tiers
				Building tank = (Building)buildings.spawn( m_TypeFuelTankBuilding );
				if ( tank != null )
				{
					Matrix4f local = tank.getLocal();

					// Put entity near base
					local.e[12] = FUEL_DEPOT_ORIGIN[0] + ( x * 16.0f ) - 8.0f;
					local.e[13] = FUEL_DEPOT_ORIGIN[1] + 40.0f / 3.0f - ( y * 40.0f / 3.0f );
					local.e[14] = tank.getGeom().getExtents()[2] - 1.0f;

					tank.setHeading( rand.nextFloat( 0.0f, 359.0f ) );
					tank.onMoved();
					// Each tank goes into the grid and into m_FuelTanks, which the spawning,
					// targeting and failure checks read.
					world.getWorldGrid().insert( tank );

					// Store for easier tracking
					m_FuelTanks.addElement( tank );
				}
			}
		}

		// Spawn wall segments
		for ( int n = 0; n < 2; ++n )
		{
			for ( int i = 0; i < 2; ++i )
			{
				// Pass n = 0 places walls along the x axis through the origin at heading 90, and n
				// = 1 places them along the y axis at heading 0. Offsets of 30 and 35 each way
				// give eight segments, for example x 570, 630, 565 and 635 at y 1024.
				if ( n == 0 )
				{
					spawnWall( TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0] + ( i * 60.0f ) - 30.0f, FUEL_DEPOT_ORIGIN[1], 90.0f );
					spawnWall( TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0] + ( i * 70.0f ) - 35.0f, FUEL_DEPOT_ORIGIN[1], 90.0f );
				}
				else
				{
					spawnWall( TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[1] + ( i * 60.0f ) - 30.0f, 0.0f );
					spawnWall( TYPENAME_WALL1, FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[1] + ( i * 70.0f ) - 35.0f, 0.0f );
				}
			}
		}
	};

	private void createFuelSpawnPoints()
	{
		// Fuel pickups beside the depot
		m_FuelPickups = new PickupSpawner[ 2 ];
		{
			PickupSpawner spawn = new PickupSpawner();
			spawn.type = Pickup.typeFromName( "SPEED" );
			// Both points sit 40 units east of the depot origin, 8 units either side of it: (640,
			// 1032) and (640, 1016).
			spawn.fPosX = FUEL_DEPOT_ORIGIN[0] + 40.0f;
			spawn.fPosY = FUEL_DEPOT_ORIGIN[1] + 8.0f;
			m_FuelPickups[0] = spawn;
		}
		{
			PickupSpawner spawn = new PickupSpawner();
			spawn.type = Pickup.typeFromName( "SPEED" );
			spawn.fPosX = FUEL_DEPOT_ORIGIN[0] + 40.0f;
			spawn.fPosY = FUEL_DEPOT_ORIGIN[1] - 8.0f;
			m_FuelPickups[1] = spawn;
		}
	}

	private void spawnRocks()
	{
		World world = m_Game.getWorld();
		RandomMT rand = world.getRand();
		EntityList obstacles = world.getObstacles();

		float[] position = new float[3];
		int[] typeList = new int[OBSTACLE_SPAWN_LIST.length];
		for ( int n = 0; n < OBSTACLE_SPAWN_LIST.length; ++n )
			typeList[n] = Obstacle.typeFromName( OBSTACLE_SPAWN_LIST[n] );

		// Forty attempts; a null spawn only skips that rock, so fewer than 40 may appear.
		for ( int n = 0; n < 40; ++n )
		{
			Entity prop = obstacles.spawn( typeList[ rand.nextInt( 0, typeList.length ) ] );
			if ( prop == null )
				continue;

			Matrix4f local = prop.getLocal();
			Geom geom = prop.getGeom();

			// Rocks fall in a box running from x 600 to 1112 and from y 520 to 1528.
			position[0] = rand.nextFloat( FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[0] + 512.0f );
			position[1] = rand.nextFloat( 520.0f, 1528.0f );
			if ( rand.nextInt( 0, 100 ) > 25 )
			{
				local.loadAxisAngle( 0.0f, 0.0f, 1.0f, rand.nextFloat( 0.0f, (float)Math.PI * 2.0f ) );
				position[2] = rand.nextFloat( 0.0f, geom.getExtents()[2] / 2.0f );
			}
			else
			{
				local.loadAxisAngle( 1.0f, 0.0f, 0.0f, ( (float)Math.PI / 2.0f ) * rand.nextSign() );
				position[2] = 0.0f;
			}

			local.e[12] = position[0];
			local.e[13] = position[1];
			local.e[14] = position[2];

			prop.onMoved();
			world.getWorldGrid().insert( prop );
		}
	};

	private void onMissionFailed()
	{
		// Build game over screen
		GameMode mode = m_Game.getGameMode();
		// The failure screen is built only when a game mode with a HUD exists, but the failed flag
		// and the countdown are set either way.
		if ( mode != null )
		{
			Window hud = mode.getHUD();
			if ( hud != null )
			{
				// Build failed window
				UI ui = m_Game.getUI();
				Font titleFont = ui.createFont( "ethnocentric24" );
				Font levelFont = ui.createFont( "arialbd20" );
				int padding = (int)ui.vDipToPixels( 20.0f );

				// Build game over base
				VerticalManager win = new VerticalManager();
				hud.addChild( win );

				// Add title
				TextWindow title = new TextWindow( null, Window.ALIGN_HCENTER );
				title.setText( "Mission Failed" );
				title.setFont( titleFont );
				title.setColor( FAILED_TITLE_COLOR );
				win.addChild( title );

				// Space the title from the message
				win.addChild( new SpacerWindow( 0, (int)ui.vDipToPixels( 5.0f ) ) );

				// Add mission failed message
				TextWindow message = new TextWindow( null, Window.ALIGN_HCENTER );
				message.setFont( levelFont );
				message.setText( "All fuel tanks destroyed!" );
				// The message starts hidden, and its fade animation below reveals it after
				// FAILED_MESSAGE_DELAY, while the title starts with no delay.
				message.hide();
				win.addChild( message );

				// Center window
				win.layout();
				win.centerTo( hud, padding );

				// Create fade anims
				m_FadeAnims = new AnimFadinText[ 2 ];
				m_FadeAnims[0] = new AnimFadinText( title, FAILED_TITLE_DELAY, FADEIN_STEP );
				m_FadeAnims[1] = new AnimFadinText( message, FAILED_MESSAGE_DELAY, FADEIN_STEP );
			}
		}
		m_bMissionFailed = true;
		// onUpdate counts this down and calls onGameOver when it reaches zero.
		m_MissionFailedDelay = FAILED_DELAY;
	};

	private void updateTankSpawning( int tick )
	{
		World world = m_Game.getWorld();
		RandomMT rand = m_Game.getWorld().getRand();

		// A tank spawns only once m_NextTankSpawn has passed and fewer than m_MaxTanks enemies are
		// alive. A null spawn leaves the timer unchanged, so spawning is retried on the next tick.
		if ( tick > m_NextTankSpawn && m_Tanks.size() < m_MaxTanks )
		{
			// maxType grows with m_Wave but is capped at the nine-entry list length.
			int maxType = Math.min( m_Wave + 1, m_TankSpawnList.length );

			Entity entity = m_Tanks.spawn( m_TankSpawnList[ rand.nextInt( 0, maxType ) ] );
			if ( entity != null )
			{
				// Setup location
				float fX  = rand.nextFloat( 1024.0f, 1280.0f );
				// The spawn point lies in a strip from x 1024 to 1280 and y 544 to 1504, east of
				// the depot.
				float fY = rand.nextFloat( 32.0f + 512.0f, 1536.0f - 32.0f );
				float fZ = entity.getGeom().getExtents()[2];

				// Select random fuel tank to target
				Entity target = null;
				int nNumFuel = m_FuelTanks.size();
				if ( nNumFuel > 0 )
				{
					int n = rand.nextInt( 0, nNumFuel );
					target = m_FuelTanks.elementAt( n );
				}
				else
				{
					// Attack player as last goal
					target = world.getPlayer();
				}

				// Spawn tank here
				entity.setTarget( target );
				entity.setHeading( rand.nextFloat( 0.0f, 359.0f ) );
				entity.setPos( fX, fY, fZ );
				entity.setDamageMask( MathUtils.bit( 8 ) | MathUtils.bit( 7 ) );
				entity.enableFlags( Entity.FLAG_TARGET_ATTACKED );
                entity.setMaxSpeed( entity.getMaxSpeed() );

				// Update key variables
				m_Wave = m_TotalSpawned++ >> 2;

				// Increase amount of tanks at once
				if ( m_MaxTanks < MAX_TANKS && m_TotalSpawned % 16 == 0 )
					m_MaxTanks = Math.min( m_MaxTanks + 1, MAX_TANKS );

				// The next spawn waits a random 5 to 15 seconds of ticks.
				m_NextTankSpawn = tick + m_Game.getWorld().randSecondsInTicks( 5.0f, 15.0f );
			}
		}
	};

	private void updateSpawners()
	{
		// Update fuel spawners
		for ( int n = 0; n < m_FuelPickups.length; ++n )
		{
			PickupSpawner spawner = m_FuelPickups[ n ];
			// An empty slot first adopts an existing pickup within 5 units of its point, which
			// also reattaches pickups after a load, and spawns a new one only if none is found.
			if ( spawner.pickup == null )
			{
				// Try to restore existing pickup
				EntityList pickups = m_Game.getWorld().getPickups();
				Entity closest = pickups.findClosest2d( spawner.fPosX, spawner.fPosY, 5.0f );
				if ( closest != null )
				{
					spawner.pickup = (Pickup)closest;
				}
				else
				{
					// Respawn pickup
					Pickup pickup = (Pickup)pickups.spawn( spawner.type );
					if ( pickup != null )
					{
						pickup.setLifeTicks( Integer.MAX_VALUE );
						pickup.setPos( spawner.fPosX, spawner.fPosY, pickup.getGeom().getExtents()[2] );
						spawner.pickup = pickup;
					}
				}
			}
		}
	};

	public void onSaveGame( BinaryWriter writer ) throws IOException
	{
		super.onSaveGame( writer );

		// Spawning
		writer.writeInt( m_TotalSpawned );
		writer.writeInt( m_Wave );
		writer.writeInt( m_NextTankSpawn );
		writer.writeInt( m_MaxTanks );

		// Player target list
		writer.writeInt( m_FuelTanks.size() );
		for ( int n = 0; n < m_FuelTanks.size(); ++n )
		{
			Entity fueltank = m_FuelTanks.elementAt( n );
			writer.writeInt( fueltank != null ? fueltank.getID() : -1 );	// handle case of entity being destroyed
		}

		writer.writeBoolean( m_bMissionFailed );
	};

	public void onLoadGame( TankRecon game, BinaryReader reader ) throws IOException
	{
		super.onLoadGame( game, reader );

		// Spawn points are not saved, so they are rebuilt here with empty slots for updateSpawners
		// to re-adopt or refill.
		createFuelSpawnPoints();
		
		// Spawning
		m_TotalSpawned = reader.readInt();
		m_Wave = reader.readInt();
		m_NextTankSpawn = reader.readInt();
		m_MaxTanks = reader.readInt();

		// Player target list
		int numFuel = reader.readInt();
		m_FuelTanks.clear();
		for ( int n = 0; n < numFuel; ++n )
		{
			int id = reader.readInt();
			Entity fueltank = game.getWorld().getEntity( id );
			m_FuelTanks.addElement( fueltank );
		}

		m_bMissionFailed = reader.readBoolean();
		// Reloading a failed mission rebuilds the failure screen and restarts the countdown at the
		// full FAILED_DELAY, because the remaining delay is not saved.
		if ( m_bMissionFailed )
			onMissionFailed();
	};
	
	public boolean isLevelComplete()
	{
		// Because of short-circuiting, m_LevelOverDelay only counts up on calls where the mission
		// has not failed and no fuel tanks are tracked.
		return !m_bMissionFailed && m_FuelTanks.isEmpty() && m_LevelOverDelay++ > LEVEL_OVER_DELAY;
	};

	public void onStart()
	{
        super.onStart();

		// Get world related items
		World world = m_Game.getWorld();

		// Spawn player
		Player player = world.getPlayer();

		player.onSpawn();
		placePlayer();
		player.setHeading( 45.0f );

		// Place player south of fuel depot
		float[] local = player.getLocal().e;
		// The player is moved to 60 units south of the depot origin, (600, 964), keeping its
		// current height.
		player.setPos( FUEL_DEPOT_ORIGIN[0], FUEL_DEPOT_ORIGIN[1] - 60.0f, local[14] );

		// Spawning
		int tick = m_Game.getTick();
		m_TotalSpawned = 0;
		m_Wave = 0;
		// The first enemy may appear two seconds after the start tick, with at most two alive at
		// first.
		m_NextTankSpawn = tick + TankRecon.Seconds2Ticks( 2.0f );
		m_MaxTanks = 2;

		createFuelDepot();
		createFuelSpawnPoints();
		spawnRocks();
	};

	public void onUpdate( int tick )
	{
        // Call super::onUpdate
        super.onUpdate( tick );

		// Update global spawn mechanics
		updateTankSpawning( tick );
		// Because the check runs only on multiples of FUEL_SPAWNER_DELAY, a taken pickup can take
		// up to 30 seconds of ticks to return.
		if ( tick % FUEL_SPAWNER_DELAY == 0 )
			updateSpawners();
		
		// Handle mission failure
		if ( m_bMissionFailed && --m_MissionFailedDelay == 0 )
			onGameOver();

		// Update fade anims
		if ( m_FadeAnims != null )
		{
			// Fade animations exist only after onMissionFailed has built the failure screen.
			for ( int n = 0; n < m_FadeAnims.length; ++n )
				m_FadeAnims[n].onUpdate();
		}
	};

	public void onEntityExplode( Entity entity )
	{
		// Call super::onEntityExplode
		super.onEntityExplode( entity );

		int rtti = entity.getRTTI();
		if ( rtti == Entity.RTTI_BUILDING )
		{
			// Only fuel tank buildings affect the objective; other buildings exploding change
			// nothing here.
			if ( entity.getType() == m_TypeFuelTankBuilding )
			{
				// Destroy stored reference to this fuel tank
				m_FuelTanks.removeElement( entity );

				// Run on the event that all fuel tanks are gone
				if ( m_FuelTanks.isEmpty() )
					onMissionFailed();

				// Invalidate all target pointers of enemies
				World world = m_Game.getWorld();
				Player player = world.getPlayer();
 
				EntityList enemies = m_Tanks;
				// Enemies aimed at the destroyed tank, or at nothing, switch to the player rather
				// than to another fuel tank.
				for ( int n = 0, max = enemies.size(); n < max; ++n )
				{
					Entity enemy = enemies.get( n );
					Entity target= enemy.getTarget();
					if ( target == null || target.equals( entity ) )
						enemy.setTarget( player );
				}
			}
		}
		else if ( entity.getRTTI() == Entity.RTTI_PICKUP )
		{
			for ( int n = 0; n < m_FuelPickups.length; ++n )
			{
				PickupSpawner spawner = m_FuelPickups[ n ];
				// A destroyed pickup clears its spawner's slot so that updateSpawners refills it
				// on its next run.
				if ( spawner.pickup != null && spawner.pickup.equals( entity ) )
				{
					spawner.pickup = null;
					break;
				}
			}
		}
	};

	@Override
	public String getLevelFileName() {
		return "survival";
	};
};
