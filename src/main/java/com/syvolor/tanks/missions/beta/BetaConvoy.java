/*
 * Runs a convoy mission in which NUM_TRUCKS supply trucks follow the world path "path" and must
 * all be destroyed. onUpdate spawns trucks in groups of three, sends tanks and gunships from two
 * SpawnLists at the player, and runs the failure countdown. onEntityExplode counts truck kills and
 * forwards every explosion to the spawn lists. onArrivedWorldFlag fails the mission when an entity
 * reaches LAST_FLAG_NAME; the failure builds a HUD message, fades it in and calls onGameOver after
 * FAILED_DELAY ticks. Tunnel cells and the failure UI are not saved, so onStart and onLoadGame
 * rebuild them.
 */
package com.syvolor.tanks.missions.beta;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpacerWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.SpawnList;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.ui.AnimFadinText;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.WorldFlag;
import com.syvolor.tanks.world.WorldGrid;
import com.syvolor.tanks.world.entities.EnemyPlane;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class BetaConvoy extends Level
{
	/**
	 * Any entity arriving at the flag with this name fails the mission, not only a truck.
	 */
	private static final String LAST_FLAG_NAME = "path12";
	private static final int NUM_TRUCKS = 12;
	/**
	 * Trucks one, two and three appear 8 seconds apart; after every third truck the next spawn
	 * waits TRUCK_CONVOY_DELAY, 90 seconds, instead.
	 */
	private static final int TRUCK_SPAWN_DELAY = TankRecon.Seconds2Ticks(8.0f);
	private static final int TRUCK_CONVOY_DELAY = TankRecon.Seconds2Ticks(90.0f);
	
	private static final int FAILED_DELAY = TankRecon.Seconds2Ticks(10.0f);
	/**
	 * The title starts fading at once and the body 3 seconds later.
	 */
	private static final int FAILED_TITLE_DELAY = TankRecon.Seconds2Ticks(0.0f);
	private static final int FAILED_MESSAGE_DELAY = TankRecon.Seconds2Ticks(3.0f);
	
	private static final Color FAILED_TITLE_COLOR = new Color(255, 16, 16, 255);
	/**
	 * Alpha step per update, spreading 255 over the number of ticks in two seconds.
	 */
	private static final float FADEIN_STEP = 255.0f / TankRecon.Seconds2Ticks(2.0f);
	
	public BetaConvoy(TankRecon game, int difficulty) {
		super(game, "beta_convoy", difficulty);

		final World world = m_Game.getWorld();
		m_TruckTypes = new int[] {
			EnemyTank.typeFromName("TRUCK_SUPPLY1"),
			EnemyTank.typeFromName("TRUCK_SUPPLY2")
		};
		
		m_TanksSpawnList = new SpawnList(world.getEnemyTanks());
		m_TanksSpawnList.addType(EnemyTank.typeFromName("TANK_VIPER"), 40);
		m_TanksSpawnList.addType(EnemyTank.typeFromName("TANK_THUD"), 40);
		m_TanksSpawnList.setMaxSpawned(4);
		
		m_PlanesSpawnList = new SpawnList(world.getEnemyPlanes());
		m_PlanesSpawnList.addType(EnemyPlane.typeFromName("GUNSHIP"), 40);
		m_PlanesSpawnList.setMaxSpawned(2);
	}
	
	/**
	 * Tunnel marks live only in the world grid, so this must run again after every start and every
	 * load.
	 */
	private void
	markTunnels() {
		final World world = m_Game.getWorld();
		final WorldGrid worldGrid = world.getWorldGrid();
		final Level level = world.getLevel();
		final int numFlags = level.getNumWorldFlags();
		for (int i=0; i<numFlags; ++i) {
			WorldFlag flag = level.getWorldFlag(i);
			String type = flag.getType(); 
			if (type != null && type.equals("nav_tunnel")) {
				// Elements 12 and 13 of the flag transform are the same indices onUpdate reads as
				// the player's position; passing them as both corners paints the cell at that
				// single point.
				float[] transform = flag.getTransform().e;
				worldGrid.paintCells(
					transform[12],
					transform[13],
					transform[12],
					transform[13],
					Entity.MASK_COLLIDE_TUNNEL, 
					-1
				);
			}
		}
	}
	
	/**
	 * The HUD text is only built when a game mode and its HUD exist, but the failed flag and
	 * countdown are set either way, so onGameOver still fires without the UI.
	 */
	private
	void onMissionFailed() {
		final GameMode gameMode = m_Game.getGameMode();
		if (gameMode != null) {
			
			final Window hud = gameMode.getHUD();
			if (hud != null) {

				final UI ui = m_Game.getUI();
				final Font titleFont = ui.createFont("ethnocentric24");
				final Font msgFont = ui.createFont("arialbd20");
				final int border = (int)ui.vDipToPixels(20.0f);
		
				final VerticalManager vmgr = new VerticalManager();
				hud.addChild(vmgr);
				
				TextWindow title = new TextWindow(null, Window.ALIGN_HCENTER);
				title.setText("Mission Failed");
				title.setFont(titleFont);
				title.setColor(FAILED_TITLE_COLOR);
				vmgr.addChild(title);
				
				vmgr.addChild(new SpacerWindow(0, (int)ui.vDipToPixels(5.0f)));
				
				TextWindow body = new TextWindow(null, Window.ALIGN_HCENTER);
				body.setFont(msgFont);
				body.setText("A supply truck got away!");
				// The body starts hidden; its fade animation is the one given the later
				// FAILED_MESSAGE_DELAY.
				body.hide();
				
				vmgr.addChild(body);
				
				vmgr.layout();
				vmgr.centerTo(hud, border);
	
				// Setup fade anims
				m_FadeAnims = new AnimFadinText[2];
				m_FadeAnims[0] = new AnimFadinText(title, FAILED_TITLE_DELAY, FADEIN_STEP);
				m_FadeAnims[1] = new AnimFadinText(body, FAILED_MESSAGE_DELAY, FADEIN_STEP);
				
			}
		}
		
		m_bMissionFailed = true;
		m_MissionFailedDelay = FAILED_DELAY;
	}
	
	@Override
	public void
	onSaveGame(BinaryWriter writer) throws IOException {
		super.onSaveGame(writer);
		
		// The read order in onLoadGame must match this write order exactly.
		writer.writeInt(m_NumTrucksDestroyed);
		writer.writeInt(m_NumTrucksSpawned);
		writer.writeInt(m_NextSpawnTick);
		
		m_TanksSpawnList.onSaveGame(writer);
		m_PlanesSpawnList.onSaveGame(writer);
		
		writer.writeBoolean(m_bMissionFailed);
	}

	@Override
	public void
	onLoadGame(TankRecon game, BinaryReader reader) throws IOException {
		super.onLoadGame(game, reader);
			
		m_NumTrucksDestroyed = reader.readInt();
		m_NumTrucksSpawned = reader.readInt();
		m_NextSpawnTick = reader.readInt();
		
		m_TanksSpawnList.onLoadGame(game, reader);
		m_PlanesSpawnList.onLoadGame(game, reader);
		
		m_bMissionFailed = reader.readBoolean();
		// m_MissionFailedDelay is not saved, so a loaded failed game rebuilds the message and
		// restarts the full FAILED_DELAY countdown.
		if (m_bMissionFailed) {
			onMissionFailed();
		}
		
		markTunnels();
	}

	@Override
	public boolean
	isLevelComplete() {
		// A failed mission never completes even if all twelve trucks are later destroyed.
		return !m_bMissionFailed && m_NumTrucksDestroyed >= NUM_TRUCKS && m_LevelOverDelay++ > LEVEL_OVER_DELAY;
	}

	@Override
	public void
	onStart() {
		super.onStart();
		
		m_NumTrucksDestroyed = 0;
		m_NumTrucksSpawned = 0;
		m_NextSpawnTick = 0;
		
		m_TanksSpawnList.reset();
		m_PlanesSpawnList.reset();
		
		placePlayer();
		markTunnels();
	}

	@Override
	public void
	onUpdate(int tick) {
		super.onUpdate(tick);
		
		final World world = m_Game.getWorld();

		Player player = world.getPlayer();
		final float[] playerMatrix = player.LocalArray;

		// Tanks are tried on ticks 0, 300, 600 and so on.
		if (tick % 300 == 0) {	
			Entity tank = m_TanksSpawnList.spawn();
			if (tank != null) {
				tank.setTarget(player);
				tank.enableFlags(Entity.FLAG_CAN_DESPAWN);
				// If no spot is found within 150 of the player, the new tank loses FLAG_ALIVE.
				if (!world.placeOnGroundNear(tank, playerMatrix[12], playerMatrix[13], 150.0f, 0.0f)) {
					tank.clearFlags(Entity.FLAG_ALIVE);
				}
			}
		}
		
		// The 150-tick offset puts plane attempts on ticks 450, 1050 and so on, which are never
		// multiples of 300, so a tank and a plane never spawn on the same tick.
		if ((tick + 150) % 600 == 0) {	
			Entity plane = m_PlanesSpawnList.spawn();
			if (plane != null) {
				plane.setTarget(player);
				if (!world.placeOnGroundNear(plane, playerMatrix[12], playerMatrix[13], 150.0f, 20.0f)) {
					plane.clearFlags(Entity.FLAG_ALIVE);
				}
			}
		}		
		
		// Spawn supply truck
		if (tick > m_NextSpawnTick && m_NumTrucksSpawned < NUM_TRUCKS) {
			int type = m_TruckTypes[world.getRand().nextInt(0, m_TruckTypes.length)];
			EnemyTank tank = (EnemyTank)world.getEnemyTanks().spawn(type);
			if (tank != null) {
				placeOnGround("path", tank, 0.0f);			
				tank.followPathAlways("path");
				// The pre-increment counts this truck first, so the long delay follows the 3rd,
				// 6th, 9th and 12th trucks.
				if (++m_NumTrucksSpawned % 3 == 0) {
					m_NextSpawnTick = tick + TRUCK_CONVOY_DELAY;
				} else {
					m_NextSpawnTick = tick + TRUCK_SPAWN_DELAY;
				}
			}
		}
		
		// Check for mission failed
		if (m_bMissionFailed && --m_MissionFailedDelay == 0) {
			onGameOver();
		}
		
		// m_FadeAnims stays null until a failure builds the HUD message.
		if (m_FadeAnims != null) {
			for (int i=0; i<m_FadeAnims.length; ++i) {
				m_FadeAnims[i].onUpdate();
			}
		}
		
	}
	
	@Override
	public void
	onArrivedWorldFlag(Entity entity, WorldFlag flag) {
		// The guard keeps a second arrival from building the failure UI again.
		if (!m_bMissionFailed && flag.getName().equals(LAST_FLAG_NAME)) {
			onMissionFailed();
		}
	}

	@Override
	public void
	onEntityExplode(Entity entity) {
		super.onEntityExplode(entity);
		
		// RTTI 3 is an enemy tank
		if (entity.getRTTI() == Entity.RTTI_ENEMY_TANK) {
			int type = entity.getType();
			// Either truck type counts, and the break keeps one explosion from counting twice.
			for (int i=0; i<m_TruckTypes.length; ++i) {
				if (m_TruckTypes[i] == type) {
					++m_NumTrucksDestroyed;
					break;
				}
			}
		}
		
		// The spawn lists are told of every explosion, not just trucks.
		m_TanksSpawnList.onEntityExplode(entity);
		m_PlanesSpawnList.onEntityExplode(entity);
	}
	
	private boolean m_bMissionFailed;
	private int m_MissionFailedDelay;
	private AnimFadinText[] m_FadeAnims;
	
	private SpawnList m_TanksSpawnList;
	private SpawnList m_PlanesSpawnList;
	
	private int[] m_TruckTypes;
	private int m_NumTrucksSpawned;
	private int m_NumTrucksDestroyed;
	private int m_NextSpawnTick;
}
