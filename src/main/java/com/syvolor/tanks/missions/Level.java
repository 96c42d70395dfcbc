/*
 * Loads one mission's level file, turns its world flags into buildings, obstacles, towers, force
 * fields and scene settings, and then drives the running mission's rendering, explosions, pickups,
 * completion and save games. The static Define table must be filled by loadDefines before any
 * Level is built, since the constructor looks up its Define by name. A level is expected to go
 * through load, then onStart (or onLoadGame when restoring), then per-frame onRender and event
 * callbacks, and finally unload. load fills m_WorldFlags, m_Textures and m_WorldMeshes, and
 * onStart builds spawn points and force fields from those flags. createLevel maps a level name to
 * its concrete subclass, and each subclass supplies isLevelComplete.
 */
package com.syvolor.tanks.missions;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.FileRoot;
import com.syvolor.odin.io.FileSystem;
import com.syvolor.odin.io.GZipStream;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.logger.Logger;
import com.syvolor.odin.math.Recti;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Mesh;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.beta.BetaArticBase;
import com.syvolor.tanks.missions.beta.BetaConvoy;
import com.syvolor.tanks.missions.beta.BetaRecon;
import com.syvolor.tanks.missions.beta.BetaResearchLab;
import com.syvolor.tanks.missions.resistance.ResistanceAirfield;
import com.syvolor.tanks.missions.resistance.ResistanceBigBen;
import com.syvolor.tanks.missions.resistance.ResistanceCompound;
import com.syvolor.tanks.missions.resistance.ResistanceUndergroundBase;
import com.syvolor.tanks.missions.survival.Ambush;
import com.syvolor.tanks.missions.survival.HoldTheFort;
import com.syvolor.tanks.missions.survival.Survival;
import com.syvolor.tanks.missions.tests.TestExplode;
import com.syvolor.tanks.missions.tests.TestPlanes;
import com.syvolor.tanks.modes.GameOverMode;
import com.syvolor.tanks.modes.MissionCompleteMode;
import com.syvolor.tanks.modes.ProgressListener;
import com.syvolor.tanks.modes.VictoryMode;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.utils.Plane;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.cameras.FirstPersonCamera;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTower;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Obstacle;
import com.syvolor.tanks.world.entities.Pickup;
import com.syvolor.tanks.world.entities.Player;
import com.syvolor.tanks.world.entities.Spawner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public abstract class Level 
{
	/**
	 * Four seconds converted to ticks by TankRecon.Seconds2Ticks; it pairs with m_LevelOverDelay,
	 * which onStart resets to zero and save games persist.
	 */
	protected final static int		LEVEL_OVER_DELAY = TankRecon.Seconds2Ticks(4.0f);

	protected TankRecon				m_Game;
	protected Logger				m_Logger;
	/**
	 * Looked up by level name at construction; findDefine returns null for a name it does not
	 * know, and every define getter reads through this field.
	 */
	protected Define				m_Define;

	// subclass responsibilities.
	public abstract boolean			isLevelComplete();

	// initialised in load.
	protected Camera				m_Camera;

	/**
	 * Filled in file order by loadWorldFlags; spawnLevel, loadForceFields, findWorldFlag and the
	 * getWorldFlag accessors all scan this array.
	 */
	protected WorldFlag[]			m_WorldFlags;
	/**
	 * Built by onStart from flags, or by onLoadGame from a save; onRender checks for null, but
	 * onBuildingExplode and onSaveGame read its length directly, so one of those two must run
	 * first.
	 */
	protected ForceField[]			m_ForceFields;
	/**
	 * Static level geometry that onRender culls against the camera each frame and unload releases
	 * from the graphics device.
	 */
	protected Mesh[]				m_WorldMeshes;
	/**
	 * Each texture is also registered with the game through addTexture, which is why unload
	 * removes it from the game as well as from the device.
	 */
	protected Texture2D[]			m_Textures;

	/**
	 * Only flags whose type is exactly "spawn_point", in flag order; findClosestSpawnPoint
	 * searches this array.
	 */
	protected WorldFlag[]			m_SpawnPoints;
	protected int					m_LevelOverDelay;
	/**
	 * Used as an index into the three completion bonuses, so it must be 0, 1 or 2; higher values
	 * mean fewer pickups and less healing on completion.
	 */
	protected int					m_Difficulty;
	/**
	 * Cap on live pickups in the world; onSpawnPickup spawns nothing once this many exist.
	 */
	protected int					m_MaxPickups;
	/**
	 * Up to four {from, to} pickup type pairs; from is -1 in an unused slot, and since
	 * onSpawnPickup drops negative type IDs before remapping, an unused slot never matches.
	 */
	protected int[][]				m_PickupRemap;

	private int						m_NumRendered;
	private int						m_NumCulled;

	/**
	 * Requires loadDefines to have run, because findDefine walks the static table; the level file
	 * itself is not read until load.
	 */
	public Level( TankRecon game, String levelName, int difficulty )
	{		
		m_Game = game;
		m_Define = findDefine( levelName );
		m_Logger = m_Game.getApp().getLogger();
		m_Difficulty = difficulty;
		m_MaxPickups = 3;

		m_PickupRemap = new int[4][2];
		for( int i = 0; i < m_PickupRemap.length; i++ )
			m_PickupRemap[i][0] = -1;
		// Replacement pickup type that onSpawnPickup uses in the lite configuration for pickups
		// flagged as full-version only.
		m_TypeDefaultPickup = Pickup.typeFromName("SHIELDS");
	}

	// functions overriden for specific levels.
	public void onArrivedWorldFlag( Entity entity, WorldFlag worldFlag ) { }
	/**
	 * Per-tick hook for subclasses; the base version does nothing.
	 */
	public void onUpdate( int tick ) { }
	
	/**
	 * Text data 0 names the building type; an unknown type or a failed spawn throws. The building
	 * takes the flag's transform and is linked to the flag, and the grid insert puts it into the
	 * world grid. Called for "building" flags by spawnLevel and for "force_field_post" flags by
	 * loadForceFields.
	 */
	private Building spawnBuilding( WorldFlag worldFlag )
	{
		World world = m_Game.getWorld();
		String flagData0 = worldFlag.getTextData( 0 );
		String name = worldFlag.getName();

		// spawn the building.
		int buildingType = Building.typeFromName( flagData0 );
		if( buildingType == -1 )
			throw new RuntimeException( "World.loadLevel: unknown building type [" + flagData0 + "]", null );
		Building building = (Building)world.getBuildings().spawn( buildingType );
		if( building == null )
			throw new RuntimeException( "World.loadLevel: failed to spawn building [" + name + ":" +  flagData0 + "]", null );
		building.setLocal( worldFlag.getTransform() );
		building.setWorldFlag( worldFlag );
		world.getWorldGrid().insert( building );

		return building;
	}

	protected void loadWorldFlags( BinaryReader in ) throws IOException
	{
		// Count-prefixed section: a signed 32-bit count, then each flag reads its own record.
		final int count = in.readS32();
		m_WorldFlags = new WorldFlag[count];

		for( int i = 0; i < count; i++ )
		{
			WorldFlag worldFlag = new WorldFlag();
			worldFlag.load( in );
			m_WorldFlags[i] = worldFlag;
		}
	}

	/**
	 * Each record holds three strings: file name, internal format name and wrap mode name. The
	 * texture name is the file name up to its first dot, so "rock.png" becomes "rock"; a file name
	 * without a dot makes indexOf return -1 and substring throw.
	 */
	protected void loadTextures( BinaryReader in ) throws InterruptedException, IOException
	{
		GraphicsDevice device = m_Game.getApp().getGraphicsDevice();
		final int count = in.readS32();
		m_Textures = new Texture2D[count];

		for( int i = 0; i < count; i++ )
		{
			String fileName = in.readString();
			String internalFormatName = in.readString();
			String wrapModeName = in.readString();

			Texture2D texture = new Texture2D();
			texture.setName( fileName.substring( 0, fileName.indexOf('.') ) );
			texture.setFileName( fileName );
			texture.setInternalFormat( Texture.formatFromName( internalFormatName ) );
			// Mipmapped minification with linear magnification, and one wrap mode shared by both
			// axes.
			texture.setMinFilter( GL10.GL_LINEAR_MIPMAP_NEAREST );
			texture.setMagFilter( GL10.GL_LINEAR );
			texture.setWrapS( Texture.wrapModeFromName( wrapModeName ) );
			texture.setWrapT( Texture.wrapModeFromName( wrapModeName ) );
			// The texture is loaded onto the device and registered with the game, and unload
			// reverses both steps.
			device.loadObject( texture );

			m_Textures[i] = texture;
			m_Game.addTexture( texture );
		}
	}

	/**
	 * Each mesh reads its own data from the stream and is then loaded onto the device; the array
	 * is returned rather than stored so the caller decides where it lives.
	 */
	protected Mesh[] loadMeshes( BinaryReader in ) throws InterruptedException, IOException
	{
		GraphicsDevice device = m_Game.getApp().getGraphicsDevice();

		final int count = in.readS32();
		Mesh[] meshes = new Mesh[count];

		for( int i = 0; i < count; i++ )
		{
			Mesh mesh = new Mesh();
			mesh.load( m_Game, in );
			meshes[i] = mesh;

			device.loadObject( mesh );
		}

		return meshes;
	}

	protected void loadSpawners( BinaryReader in ) throws IOException {

		World world = m_Game.getWorld();

		final int count = in.readS32();
		for( int i = 0; i < count; i++ )
		{
			// Every spawner is created with type 0 and then restores its own settings from the
			// stream; onEntityExplode later notifies each of them.
			Spawner spawner = (Spawner)world.getSpawners().spawn( 0 );
			spawner.load( in );
		}
	}

	/**
	 * Walks every world flag and acts on its type string; flags with a null type skip this but
	 * still get the light0_pos name check. Color flags hold integers 0–255 scaled to 0–1.
	 */
	protected void spawnLevel( )
	{
		World world = m_Game.getWorld();
		// reset world brightness. some levels may override this.
		world.setWorldBrightness( 1.0f );

		final int length = m_WorldFlags.length;
		for( int i = 0; i < length; i++ )
		{
			WorldFlag worldFlag = m_WorldFlags[i];

			String name = worldFlag.getName();
			String type = worldFlag.getType();
			// The transform is a 4x4 array whose elements 12, 13 and 14 hold the translation;
			// light0_pos and pickups read it the same way.
			float[] pos = worldFlag.getTransform().e;

			if( type != null )
			{
				if( type.equals("building") )
					spawnBuilding( worldFlag );
				else if( type.equals("obstacle") )
				{
					String flagData0 = worldFlag.getTextData( 0 );
					int obstacleType = Obstacle.typeFromName( flagData0 );
					Obstacle obstacle = (Obstacle)world.getObstacles().spawn( obstacleType );
					obstacle.setLocal( worldFlag.getTransform() );
					obstacle.setWorldFlag( worldFlag );
					world.getWorldGrid().insert( obstacle );
				}
				else if( type.equals("tower") )
				{
					String flagData0 = worldFlag.getTextData( 0 );
					int towerType = EnemyTower.typeFromName( flagData0 );
					EnemyTower tower = (EnemyTower)world.getEnemyTowers().spawn( towerType );
					tower.place( worldFlag.getTransform(), 0.0f );
					tower.setTarget( world.getPlayer() );
					tower.setWorldFlag( worldFlag );
					world.getWorldGrid().insert( tower );
				}
				else if( type.equals("fog") )
				{
					String fog = worldFlag.getTextData( 0 );
					// Any value other than "off", in any case, turns fog on.
					boolean fogEnabled = ! fog.equalsIgnoreCase("off");
					world.enableFog( fogEnabled );
				}
				else if( type.equals("detail_texture") )
				{
					String detailTexture = worldFlag.getTextData( 0 );
					world.setTerrainDetailTexture( detailTexture );
				}
				else if( type.equals("sky_color") )
				{
					float[] skyColor = new float[4];
					float[] fogColor = new float[4];
					for( int j = 0; j < 4; j++ )
					{
						// Example: an int value of 128 gives 128/255 ≈ 0.502 for the sky, and the
						// fog gets half of that, ≈ 0.251.
						skyColor[j] = ((float)worldFlag.getIntData(j)) / 255.0f;
						fogColor[j] = skyColor[j] * 0.5f;
					}
					world.setSkyColor( skyColor[0], skyColor[1], skyColor[2], skyColor[3] );
					world.setFogColor( fogColor[0], fogColor[1], fogColor[2], fogColor[3] );
				}
				else if( type.equals("world_brightness") )
				{
					float worldBrightness = ((float)worldFlag.getIntData(0)) / 255.0f;
					world.setWorldBrightness( worldBrightness );
				}
				else if( type.equals("scene_ambient") )
				{
					float[] sceneAmbient = new float[4];
					for( int j = 0; j < 4; j++ )
						sceneAmbient[j] = ((float)worldFlag.getIntData( j ))/ 255.0f;
					world.setSceneAmbient( sceneAmbient[0], sceneAmbient[1], sceneAmbient[2], sceneAmbient[3] );
				}
			}

			// Checked by name regardless of type, so a flag of any type named light0_pos sets the
			// sun direction from its position.
			if( name.equals("light0_pos") )
				world.setSceneSunDir( pos[12], pos[13], pos[14] );
		}
	}

	/**
	 * Sections are read in a fixed order matching the file layout: world flags, world grid,
	 * textures, meshes, spawners; spawnLevel then acts on the loaded flags. Progress goes 1, 2, 3,
	 * 6, 8, 9, 10, weighting textures and meshes more heavily.
	 */
	public void load( ProgressListener progressListener ) throws InterruptedException
	{		
		m_Game.getMissionManager().unloadSprites( m_Game );

		final String name = getName();
		m_Logger.info("Loading level: " + name );
		progressListener.progressTick( 1 );

		m_Camera = new FirstPersonCamera( m_Game, name );
		m_Camera.setFOV( 50.0f );
		m_Camera.setAspect( m_Game.getUI().getAspect() );
		m_Camera.setNear( 0.75f );
		m_Camera.setFar( 3800.0f );
		m_Logger.verbose("Game.load: camera created.");
		// Tracks the progress value already reported; each step adds its weight before reporting.
		int tickCounter = 1;

		String levelFileName = getLevelFileName();
		Stream inStream = null;
		try
		{
			FileSystem fileSystem = m_Game.getApp().getFileSystem();
			
			String fileName = levelFileName + ".lvl";
			// A plain .lvl resource is tried first; if opening it throws, the same name with .gz
			// appended is opened and decompressed, and a failure there goes to the outer catch
			// blocks.
			try {
				inStream = fileSystem.openFileRead( FileRoot.TYPE_RESOURCE, fileName );
			} catch( IOException e ) {
				// .gz fallback
				inStream = new GZipStream( fileSystem.openFileRead( FileRoot.TYPE_RESOURCE, fileName + ".gz" ), GZipStream.MODE_DECOMPRESS );
			}
			// Each loader consumes exactly its own section, so reordering these calls would
			// misread every section after the change.
			BinaryReader in = new BinaryReader( inStream );
			{
				loadWorldFlags( in );
				progressListener.progressTick( ++tickCounter );

				World world = m_Game.getWorld();
				world.getWorldGrid().loadLevel( in );
				progressListener.progressTick( ++tickCounter );

				loadTextures( in );
				progressListener.progressTick( tickCounter += 3 );
				m_WorldMeshes = loadMeshes( in );
				progressListener.progressTick( tickCounter += 2 );
				loadSpawners( in );
				progressListener.progressTick( ++tickCounter );
				spawnLevel();
				progressListener.progressTick( ++tickCounter );
			}
		}
		catch( FileNotFoundException e )
		{
			throw new RuntimeException( "Level.load: file not found [" + levelFileName + "]", e );
		}
		catch( IOException e )
		{
			throw new RuntimeException( "Level.load: failed to load level [" + levelFileName + "]", e );
		}
		finally {
			// The stream is closed on every path, and errors from close are ignored.
			if( inStream != null )
				try { inStream.close(); } catch( IOException e ) { }
		}
	}

	/**
	 * Calls waitEmpty on the graphics device before releasing anything, then unloads every
	 * non-null texture from the device and the game, then every mesh. Both arrays are nulled
	 * afterwards, so load must have completed before this runs.
	 */
	public void unload() throws InterruptedException
	{
		m_Logger.info("Level.unload:");

		GraphicsDevice device = m_Game.getApp().getGraphicsDevice();
		device.waitEmpty();

		int i;
		for( i = 0; i < m_Textures.length; i++ )
		{
			Texture2D texture = m_Textures[i];
			if( texture != null )
			{
				device.unloadObject( texture );
				m_Game.removeTexture( texture );
			}
		}
		m_Textures = null;

		for( i = 0; i < m_WorldMeshes.length; i++ )
		{
			Mesh mesh = m_WorldMeshes[i];
			device.unloadObject( mesh );
		}
		m_WorldMeshes = null;
	}

	/**
	 * Reads flags through the world's current level rather than through this object, so this level
	 * must already be the world's level. A Vector collects matches and is copied into an exactly
	 * sized array, keeping flag order.
	 */
	private void loadSpawnPoints()
	{
		Level level = m_Game.getWorld().getLevel();
		final int count = level.getNumWorldFlags();
		final Vector spawnPoints = new Vector( count );

		int i;
		for( i = 0; i < count; i++ )
		{
			WorldFlag flag = level.getWorldFlag( i );
			final String type = flag.getType();
			if( type != null && type.equals("spawn_point") )
				spawnPoints.addElement( flag );
		}

		m_SpawnPoints = new WorldFlag[spawnPoints.size()];
		for( i = 0; i < m_SpawnPoints.length; i++ )
			m_SpawnPoints[i] = (WorldFlag)spawnPoints.elementAt( i );
	}

	/**
	 * Two passes over the flags: the first creates a field for each "force_field" flag (any case),
	 * named by text data 0; the second spawns a building for each "force_field_post" flag and
	 * attaches it to the field named by text data 1. The second pass runs after the first so posts
	 * find their field however the flags are ordered.
	 */
	private void loadForceFields()
	{
		m_Logger.verbose("Level.loadForceFields:");
		World world = m_Game.getWorld();

		// The buffer holds ten fields, so a level may declare at most ten force_field flags.
		ForceField[] forceFields = new ForceField[10];
		int numForceFields = 0;
		int i;

		for( i = 0; i < m_WorldFlags.length; i++ )
		{
			WorldFlag worldFlag = m_WorldFlags[i];
			String type = worldFlag.getType();

			if( type != null && type.equalsIgnoreCase("force_field") )
			{
				String name = worldFlag.getTextData(0);
				m_Logger.verbose("\tField: " + name );

				ForceField field = new ForceField( world );
				field.setName( name );

				forceFields[numForceFields] = field;
				numForceFields++;
			}
		}

		m_ForceFields = new ForceField[numForceFields];
		System.arraycopy( forceFields, 0, m_ForceFields, 0, numForceFields );

		for( i = 0; i < m_WorldFlags.length; i++ )
		{
			WorldFlag worldFlag = m_WorldFlags[i];
			String type = worldFlag.getType();

			if( type != null && type.equalsIgnoreCase("force_field_post") )
			{
				String buildingName = worldFlag.getTextData(0);
				String fieldName = worldFlag.getTextData(1);
				m_Logger.verbose("\tPost:  field->" + fieldName + " building->" + buildingName );

				Building building = spawnBuilding( worldFlag );
				// The field name must match a force_field flag's text data 0 exactly;
				// findForceField returns null otherwise.
				ForceField forceField = findForceField( fieldName );
				forceField.addPost( worldFlag );
				forceField.addBuilding( building );
			}
		}
	}

	/**
	 * Linear search that returns the first field with an exactly equal name, or null.
	 */
	protected ForceField findForceField( String name )
	{
		for( int i = 0; i < m_ForceFields.length; i++ )
		{
			ForceField field = m_ForceFields[i];
			if( field.getName().equals( name ) )
				return field;
		}

		return null;
	}

	/**
	 * Compares squared distances between the translations at offset 12 of both transforms,
	 * skipping the square root without changing the order. Returns null when there are no spawn
	 * points, and on a tie keeps the earlier flag because the test is strictly less-than.
	 */
	protected WorldFlag findClosestSpawnPoint( float[] targetPos )
	{
		float closestDistance = Float.MAX_VALUE;
		WorldFlag closestFlag = null;

		for( int i = 0; i < m_SpawnPoints.length; i++ )
		{
			WorldFlag flag = m_SpawnPoints[i];
			float distance = MathUtils.SqrDistance( targetPos, 12, (flag.getTransform()).e, 12);
			if( distance < closestDistance )
			{
				closestFlag = flag;
				closestDistance = distance;
			}
		}

		return closestFlag;
	}

	/**
	 * Throws if no flag has the given name; otherwise the world places the entity on the ground at
	 * the flag's transform, raised by alt.
	 */
	protected void placeOnGround( String flagName, Entity entity, float alt )
	{
		World world = m_Game.getWorld();
		WorldFlag worldFlag = findWorldFlag( flagName );
		if( worldFlag == null )
			throw new RuntimeException( "Level.placeOnGround: flag not found [" + flagName + "]", null );
		world.placeOnGround( entity, worldFlag.getTransform(), alt );
	}

	/**
	 * The player goes to the flag named "start", and the camera is attached only after the player
	 * is placed and has run onSpawnLevel.
	 */
	protected void placePlayer()
	{
		Player player = m_Game.getWorld().getPlayer();
		placeOnGround("start", player, 0.0f );
		player.onSpawnLevel();
		m_Camera.attach( player );
	}

	/**
	 * The switch has only a default branch, so this returns null for every entity; onSpawnPickup
	 * takes its list from the entity instead.
	 */
	protected int[] getPickupList( Entity entity )
	{
		switch( entity.getRTTI() )
		{
		default:
			break;
		}
		return null;
	}

	/**
	 * Save layout: difficulty, level-over delay, camera state, then the force field count and each
	 * field; onLoadGame reads the same order.
	 */
	public void onSaveGame( BinaryWriter out )  throws IOException
	{
		out.writeInt( m_Difficulty );
		out.writeInt( m_LevelOverDelay );

		m_Camera.onSaveGame( out );

		final int numForceFields = m_ForceFields.length;
		out.writeInt( numForceFields );
		for( int i = 0; i < numForceFields; i++ )
			m_ForceFields[i].onSaveGame( out );
	}

	/**
	 * Rebuilds force fields from the save instead of from flags, then rebuilds spawn points from
	 * the world's level, so onStart is not needed after a restore.
	 */
	public void onLoadGame( TankRecon game, BinaryReader in ) throws IOException
	{
		World world = game.getWorld();

		m_Difficulty = in.readInt(); 
		m_LevelOverDelay = in.readInt();

		m_Camera.onLoadGame( m_Game, in );

		final int numForceFields = in.readInt();
		m_ForceFields = new ForceField[numForceFields];
		for( int i = 0; i < numForceFields; i++ )
		{
			ForceField forceField = new ForceField( world );
			forceField.onLoadGame( game, in );
			m_ForceFields[i] = forceField;
		}

		loadSpawnPoints();
	}

	// public interface functions.

	public String getName() {
		return m_Define.name;
	}

	public String getMissionName() {
		return m_Define.missionName;
	}

	public String getShortName() {
		return m_Define.shortName;
	}

	public String getLevelFileName() {
		return m_Define.name;
	}

	public Camera getCamera() {
		return m_Camera;
	}

	public int getDifficulty() {
		return m_Difficulty;
	}

	public String getMapTextureName() {
		return m_Define.mapTextureName;
	}

	public Recti getMapRect() {
		return m_Define.mapRect;
	}

	public int getNumMissionText() {
		return m_Define.missionText.length;		
	}

	public String getMissionText( int index ) {
		return m_Define.missionText[index];
	}

	/**
	 * Each entry is a {type, id} pair handed to the world's spawnEntity; an index past the end
	 * returns null.
	 */
	public Entity getObjectiveEntity( int index ) {
		if( index < m_Define.objectiveEntities.length ) {
			int[] objectiveEntity = m_Define.objectiveEntities[index];
			return m_Game.getWorld().spawnEntity( objectiveEntity[0], objectiveEntity[1] );
		}
		return null;
	}

	public int getCompletionBonus() {
		// Indexed by difficulty, so only 0, 1 and 2 are valid here.
		return m_Define.completionBonus[m_Difficulty];
	}

	public String getNextLevel() {
		return m_Define.nextLevel;
	}

	public final int getNumWorldFlags() {
		return m_WorldFlags.length;
	}

	public final WorldFlag getWorldFlag( int index ) {
		return m_WorldFlags[index];
	}

	/**
	 * A null name returns null; otherwise the first flag whose name matches exactly is returned.
	 */
	public final WorldFlag findWorldFlag( String flagName )
	{
		if( flagName != null )
		{
			for( int i = 0; i < m_WorldFlags.length; i++ )
				if( m_WorldFlags[i].getName().equals( flagName ) )
					return m_WorldFlags[i];
		}
		return null;
	}

	/**
	 * Must come after load, since force fields and spawn points are built from the loaded flags;
	 * the delay is cleared for a fresh start.
	 */
	public void onStart()
	{
		m_Logger.info("Level.onStart:");
		loadSpawnPoints();
		loadForceFields();
		m_LevelOverDelay = 0;
	}

	/**
	 * For each of three camera planes the mesh's bounding box is tested at its corner farthest
	 * along the plane normal, chosen per axis by the sign of the normal. If even that corner lies
	 * on the negative side, the whole box is outside and the mesh is skipped. Example: normal
	 * (1,0,0), w = -10, box x from 5 to 8: x = 8 gives 8 - 10 = -2, so the mesh is culled.
	 */
	public void onRender( TanksSceneJob scene )
	{
		Camera camera = scene.m_Camera;
		Plane aPlane = camera.getPlane(1);
		final float aX = aPlane.e[0];
		final float aY = aPlane.e[1];
		final float aZ = aPlane.e[2];
		final float aW = aPlane.e[3];
		Plane bPlane = camera.getPlane(2);
		final float bX = bPlane.e[0];
		final float bY = bPlane.e[1];
		final float bZ = bPlane.e[2];
		final float bW = bPlane.e[3];
		Plane cPlane = camera.getPlane(0);
		final float cX = cPlane.e[0];
		final float cY = cPlane.e[1];
		final float cZ = cPlane.e[2];
		final float cW = cPlane.e[3];

		float v1, v2;
		final int length = m_WorldMeshes.length;
		for( int i = 0; i < length; i++ )
		{
			Mesh mesh = m_WorldMeshes[i];
			float[] bbMin = mesh.vMin;
			float[] bbMax = mesh.vMax;

			v1 = (aX >= 0) ? bbMax[0] : bbMin[0];
			v2 = (aY >= 0) ? bbMax[1] : bbMin[1];
			float dist = aX*v1 + aY*v2 + aZ*((aZ >= 0) ? bbMax[2] : bbMin[2]) + aW;
			if( dist < 0 )
				continue;

			v1 = (bX >= 0) ? bbMax[0] : bbMin[0];
			v2 = (bY >= 0) ? bbMax[1] : bbMin[1];
			dist = bX*v1 + bY*v2 + bZ*((bZ >= 0) ? bbMax[2] : bbMin[2]) + bW;
			if( dist < 0 )
				continue;

			v1 = (cX >= 0) ? bbMax[0] : bbMin[0];
			v2 = (cY >= 0) ? bbMax[1] : bbMin[1];
			dist = cX*v1 + cY*v2 + cZ*((cZ >= 0) ? bbMax[2] : bbMin[2]) + cW;
			if( dist < 0 )
				continue;

			scene.pushMesh( mesh );
		}

		// Force fields are rendered without culling, and only once they exist.
		if( m_ForceFields != null )
		{
			for( int i = 0; i < m_ForceFields.length; i++ )
				m_ForceFields[i].onRender( scene );
		}
	}

	/**
	 * Every force field is told about the explosion, and each field decides whether the building
	 * is one of its own.
	 */
	protected void onBuildingExplode( Building building )
	{
		for( int i = 0; i < m_ForceFields.length; i++ )
			m_ForceFields[i].onBuildingExplode( building );
	}

	/**
	 * The checks run in this order: FLAG_CAN_SPAWN_PICKUP, the pickup cap (3 by default), a
	 * non-null list, the percent roll, then a non-empty list.
	 */
	protected void onSpawnPickup( Entity triggerEntity )
	{
		if( ! triggerEntity.isFlagEnabled( Entity.FLAG_CAN_SPAWN_PICKUP ) )
			return;

		World world = m_Game.getWorld();
		EntityList pickups = world.getPickups();
		if( pickups.size() >= m_MaxPickups )
			return;

		int[] list = triggerEntity.getPickupList();
		if( list == null )
			return;

		int chance = triggerEntity.getPickupChance();
		switch( m_Difficulty )
		{
		// Integer division lowers the drop chance at higher difficulty: 25 becomes 12 at
		// difficulty 1 and 8 at difficulty 2; a roll not below the chance returns, so a chance of
		// 0 never drops.
		case 1:	chance /= 2; break;
		case 2:	chance /= 3; break;
		}
		if( world.getRand().nextInt( 0, 100 ) >= chance )
			return;

		if( list.length <= 0 )
			return;

		// A negative entry in the pickup list means nothing drops for that roll.
		int random = world.getRand().nextInt( 0, list.length );
		int pickupTypeID = list[random];
		if( pickupTypeID < 0 )
			return;
		
		// In the lite configuration a full-version-only pickup becomes the default type; the remap
		// table is applied after this, so it can remap the default too.
		if( m_Game.getConfig().getBoolean("tanks.lite") )
			if( (Pickup.getDefine( pickupTypeID ).flags & Entity.FLAG_FULL_VERSION_ONLY) != 0 )
				pickupTypeID = m_TypeDefaultPickup;
		
		for( int i = 0; i < m_PickupRemap.length; i++ )
			if( m_PickupRemap[i][0] == pickupTypeID )
			{
				pickupTypeID = m_PickupRemap[i][1];
				break;
			}

		// The pickup takes the entity's x and y translation, while its height comes from index 2
		// of its own geometry extents.
		float[] pos = triggerEntity.LocalArray;
		Entity pickup = pickups.spawn( pickupTypeID );
		if( pickup != null )
			pickup.setPos( pos[12], pos[13], pickup.getGeom().getExtents()[2] );
	}

	/**
	 * Order: force fields react to building explosions first, then a pickup may drop, then every
	 * spawner is notified.
	 */
	public void onEntityExplode( Entity triggerEntity )
	{
		if( triggerEntity.getRTTI() == Entity.RTTI_BUILDING )
			onBuildingExplode( (Building)triggerEntity );

		onSpawnPickup( triggerEntity );

		EntityList spawners = m_Game.getWorld().getSpawners();
		int numSpawners = spawners.size();
		for( int i = 0; i < numSpawners; i++ )
			( (Spawner)spawners.get(i) ).onEntityExplode( triggerEntity );
	}

	public void onGameOver()
	{
		m_Logger.debug("Level.onGameOver:");
		m_Game.pushMode( new GameOverMode( m_Game ) );
	}

	/**
	 * Adds the completion bonus, then heals by difficulty: 0 refills shields and health, 1 raises
	 * each to at least half of its maximum (a max of 100 lifts 30 to 50 but leaves 70), and 2 does
	 * nothing. Ammo is raised to its initial amount at all but difficulty 2, and then the next
	 * level starts.
	 */
	public void onLevelComplete()
	{
		m_Logger.debug("Level.onLevelComplete:");

		Player player = m_Game.getWorld().getPlayer();
		player.addScore( getCompletionBonus() );
		switch( m_Difficulty )
		{
		case 0:
			player.setShields( player.getMaxShields() );
			player.setHealth( player.getMaxHealth() );
			break;
		case 1:
			player.setShields( Math.max( player.getShields(), player.getMaxShields() >> 1 ) );
			player.setHealth( Math.max( player.getHealth(), player.getMaxHealth() >> 1 ) );
			break;
		default:
			break;
		}
		
		if( m_Difficulty != 2 ) {
			for( int i = 0; i < Player.FIRE_TOTAL; i++ ) {
				int ammo = Math.max( player.getAmmo( i ), Player.INITIAL_AMMO[i] );
				player.setAmmo( i, ammo );
			}
		}

		onStartNextLevel();
	}

	public void onStartNextLevel()
	{
		m_Logger.debug("Level.onStartNextLevel:");
		String nextLevel = getNextLevel();
		// A null next level ends the campaign with VictoryMode; otherwise MissionCompleteMode
		// carries the same difficulty forward.
		if( nextLevel != null )
			m_Game.pushMode( new MissionCompleteMode( m_Game, nextLevel, m_Difficulty ) );
		else 
			m_Game.pushMode( new VictoryMode( m_Game ) );
	}

	// == static functionality ==

	public static Level createLevel( TankRecon game, String levelName, int difficulty )
	{
		if( levelName.equals("menu") )
			return new Menu( game, difficulty );
		if( levelName.equals("survival") )
			return new Survival( game, difficulty );
		if( levelName.equals("ambush") )
			return new Ambush( game, difficulty );
		if( levelName.equals("hold_fort") )
			return new HoldTheFort( game, difficulty );
		if( levelName.equals("beta_recon") )
			return new BetaRecon( game, difficulty );
		if( levelName.equals("beta_convoy") )
			return new BetaConvoy( game, difficulty );
		if( levelName.equals("beta_artic_base") )
			return new BetaArticBase( game, difficulty );
		if( levelName.equals("beta_research_lab") )
			return new BetaResearchLab( game, difficulty );
		if( levelName.equals("resistance_compound") )
			return new ResistanceCompound( game, difficulty );
		if( levelName.equals("resistance_underground_base") )
			return new ResistanceUndergroundBase( game, difficulty );
		if( levelName.equals("resistance_airfield") )
			return new ResistanceAirfield( game, difficulty );
		if( levelName.equals("resistance_big_ben") )
			return new ResistanceBigBen( game, difficulty );
		if( levelName.equals("test_explode") )
			return new TestExplode( game, difficulty );
		if( levelName.equals("test_planes") )
			return new TestPlanes( game, difficulty );

		throw new RuntimeException( "Level.createLevel: unknown level " + levelName, null );
	}

	/**
	 * Per-level data read from the defines stream. load reads, in order: four strings, the map
	 * rect, a count then mission texts, a count then {type, id} objective pairs, three completion
	 * bonuses and the next level name.
	 */
	public static class Define {
		public String		name;
		public String		missionName;
		public String		shortName;
		public String		mapTextureName;
		public Recti		mapRect;
		public String[]		missionText;
		public int[][]		objectiveEntities;
		public int[]		completionBonus;
		public String		nextLevel;

		public void load( TankRecon game, BinaryReader in ) throws IOException {
			name = in.readString();
			missionName = in.readString();
			shortName = in.readString();
			mapTextureName = in.readString();
			mapRect = new Recti();
			mapRect.read( in );
			int count = in.readS32();
			missionText = new String[count];
			for( int i = 0; i < count; i++ ) {
				missionText[i] = in.readString();
			}
			count = in.readS32();
			objectiveEntities = new int[count][];
			for( int i = 0; i < count; i++ ) {
				int type = in.readS32();
				int id = in.readS32();
				objectiveEntities[i] = new int[] {
						type, id
				};
			}
			// One bonus per difficulty level, read as exactly three values with no count prefix.
			completionBonus = new int[3];
			for( int i = 0; i < 3; i++ ) {
				completionBonus[i] = in.readS32();
			}
			nextLevel = in.readString();
		}
	}

	/**
	 * Shared by all levels and replaced whenever loadDefines runs.
	 */
	private static Define[]	TypeDefs;
	private int m_TypeDefaultPickup;

	public static void loadDefines( TankRecon game, BinaryReader in ) throws IOException
	{
		final int count = in.readS32();
		TypeDefs = new Define[count];
		for( int i = 0; i < count; i++ )
		{
			Define def = new Define();
			def.load( game, in );
			TypeDefs[i] = def;
		}
	}

	/**
	 * Linear search by exact name that returns null when nothing matches; loadDefines must have
	 * filled TypeDefs first.
	 */
	public static Define findDefine( String name )
	{
		for( int i = 0; i < TypeDefs.length; i++ )
			if( TypeDefs[i].name.equals( name ) )
				return TypeDefs[i];
		return null;
	}
}
