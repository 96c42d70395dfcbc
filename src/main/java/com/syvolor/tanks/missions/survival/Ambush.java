/*
 * Runs an endless survival mission in which enemy tanks arrive in waves around the player. onStart
 * resets the wave counters and scatters rocks. onUpdate then counts ticks only while no enemy tank
 * is alive, and once the count passes WAVE_DELAY it calls spawnNextWave. That method spawns m_Wave
 * tanks near the player, awards score and advances the wave and stage. isLevelComplete always
 * returns false, so the mission never reports itself complete.
 */
package com.syvolor.tanks.missions.survival;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.Geom;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class Ambush extends Level
{
	static final String[] OBSTACLE_SPAWN_LIST = { "ROCK1", "ROCK2", "ROCK3", "ROCK4" };
	static final int SPAWN_LIST[] = 
	{
		EnemyTank.typeFromName( "TANK_VIPER" ),
		EnemyTank.typeFromName( "TANK_THUD" ),
		EnemyTank.typeFromName( "TANK_TURTLE" ),
        EnemyTank.typeFromName( "JEEP_BUG" ),
        EnemyTank.typeFromName( "TANK_BETA" )
	};

	static final int MAX_WAVE		= 8;
    static final int WAVE_DELAY     = TankRecon.Seconds2Ticks( 5.0f );

	private int m_Wave;
	private int m_Stage;
    private int m_WaveDelay;

	public Ambush( TankRecon game, int difficulty )
	{
		super( game, "ambush", difficulty );

		m_PickupRemap[ 0 ][ 0 ] = Pickup.typeFromName( "MINIGUNNER" );
		m_PickupRemap[ 0 ][ 1 ] = Pickup.typeFromName( "SHIELDS" );
	}

	//
	// Functions
	//------------------------------------------------------
	private void spawnNextWave()
	{
		World world = m_Game.getWorld();
		Player player = world.getPlayer();

		float[] pos = player.getLocal().e;
		EntityList enemies = world.getEnemyTanks();
		// m_Wave is 0 after onStart, so the first call spawns nothing and only moves the counter
		// to 1; later waves hold 1 to MAX_WAVE tanks.
		for ( int n = 0; n < m_Wave; ++n )
		{
			// The lowest type index rises once the stage passes the list length, so early types
			// drop out: stage 7 gives start 2 and end 8, and from stage 9 on start is 4, so a draw
			// of start or more clamps to the last type.
			int start = ( m_Stage > SPAWN_LIST.length ) ? Math.min( m_Stage - SPAWN_LIST.length, SPAWN_LIST.length - 1 ) : 0;
			int end = m_Stage + 1;
			// The clamp keeps the index inside SPAWN_LIST even when end runs past it, as it does
			// from stage 5 on.
			int typeIndex = Math.min( Math.max( 0, world.getRand().nextInt( start, end ) ), SPAWN_LIST.length - 1 );
			float fMaxDistance = 80.0f;
            float fMinDistance = 30.0f;
			int type = SPAWN_LIST[ typeIndex ];

			Entity tank = enemies.spawn( type );
			if ( tank != null )
            {
				tank.setTarget( player );
                world.placeOnGroundNear( tank, pos[12], pos[13], 0.0f, fMinDistance, fMaxDistance );
            }
		}

		// Score is paid per wave and grows with the stage: stage 0 pays nothing and stage 2 pays
		// 2000 per wave.
		player.addScore( m_Stage * 1000 );

        /* Enable next wave */
		m_Wave = m_Wave + 1;

		// After the eighth wave of a stage, the stage rises and the next wave restarts at one
		// tank.
		if ( m_Wave > MAX_WAVE )
		{
			m_Stage = m_Stage + 1;
			m_Wave = 1;
		}
        // Resetting here makes the next wave wait out WAVE_DELAY again after the board is next
        // cleared.
        m_WaveDelay = 0;
	};

    @Override
    public void onSaveGame( BinaryWriter writer ) throws IOException
    {
        super.onSaveGame( writer );

        // These three fields must be read back in this same order by onLoadGame.
        writer.writeInt( m_Wave );
        writer.writeInt( m_Stage );
        writer.writeInt( m_WaveDelay );
    }

    @Override
    public void onLoadGame( TankRecon game, BinaryReader reader ) throws IOException
    {
        super.onLoadGame( game, reader );

        m_Wave = reader.readInt();
        m_Stage = reader.readInt();
        m_WaveDelay = reader.readInt();
    }

	public void onStart()
	{
        super.onStart();

		World world = m_Game.getWorld();
		Player player = world.getPlayer();
        RandomMT rand = world.getRand();

		player.onSpawn();
		placePlayer();

		m_Wave = 0;
		m_Stage = 0;
        m_WaveDelay = 0;

        EntityList obstacles = world.getObstacles();

        float[] position = new float[3];
        int[] typeList = new int[OBSTACLE_SPAWN_LIST.length];
        for ( int n = 0; n < OBSTACLE_SPAWN_LIST.length; ++n )
            typeList[n] = Obstacle.typeFromName( OBSTACLE_SPAWN_LIST[n] );

        // Up to 20 rocks are placed, and a null from spawn ends the loop at once.
        for ( int n = 0; n < 20; ++n )
        {
            Entity prop = obstacles.spawn( typeList[ rand.nextInt( 0, typeList.length ) ] );
            if ( prop == null )
                break;

            int x = rand.nextInt( 10, 22 );
            int y = rand.nextInt( 10, 22 );

            Matrix4f local = prop.getLocal();
            Geom geom = prop.getGeom();

            WorldGrid.RandomPointInCell( rand, x, y, position, 0, geom.m_fRadius );

            // Most rocks stand upright with a random spin about the vertical axis and are raised
            // by up to half their Z extent; the rest are tipped a quarter turn either way about
            // the x axis and set at ground level.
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

	public void onUpdate( int tick )
	{
        // Call super::onUpdate
        super.onUpdate( tick );

		// Find next stage
		World world = m_Game.getWorld();
		EntityList enemies = world.getEnemyTanks();

        if ( enemies.size() == 0 )
        {
            // The post-increment counts only ticks with no enemies left, and the wave fires when
            // the old count exceeds WAVE_DELAY, that is on the WAVE_DELAY + 2nd such tick.
            if ( m_WaveDelay++ > WAVE_DELAY )
            {
                spawnNextWave();
            }
        }
	};

	@Override
	public String getLevelFileName() {
		return "survival";
	};

	@Override
	public boolean isLevelComplete()
	{
		return false;
	};
};
