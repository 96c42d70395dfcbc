/*
 * Runs a mission that ends when a COMMAND_01 type building explodes, while enemy vehicles are
 * spawned at the player. A SpawnList built over the world's enemy tank list hands out JEEP_BUG or
 * TANK_VIPER entities. onUpdate asks it for one every 600 ticks, aims that entity at the player
 * and places it nearby. Every explosion is forwarded to the spawn list, and both the destroyed
 * flag and the spawn list state are saved after the base Level state.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.missions.SpawnList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.EnemyTank;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;

public class ResistanceCompound extends Level
{
    private boolean m_bCommandDestroyed;
    
    private int m_TypeCommandBuilding = Building.typeFromName("COMMAND_01");
    
    private SpawnList m_TanksSpawnList;
    
    public ResistanceCompound(TankRecon game, int difficulty)
    {
        super(game, "resistance_compound", difficulty);
        
        World world = m_Game.getWorld();
        
        // The spawn list works on the world's enemy tank list, so it must be built after the world
        // exists.
        m_TanksSpawnList = new SpawnList(world.getEnemyTanks());
        m_TanksSpawnList.setMaxSpawned(1);
        m_TanksSpawnList.addType(EnemyTank.typeFromName("JEEP_BUG"), 40);
        m_TanksSpawnList.addType(EnemyTank.typeFromName("TANK_VIPER"), 20);
    }
    
    public void onSaveGame(BinaryWriter writer) throws IOException
    {
        super.onSaveGame(writer);
        writer.writeBoolean(m_bCommandDestroyed);
        m_TanksSpawnList.onSaveGame(writer);
    }
    
    public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException
    {
        super.onLoadGame(game, reader);
        
        // The type lookup reads nothing from the stream, so it does not disturb the read order.
        m_TypeCommandBuilding = Building.typeFromName("COMMAND_01");
        
        m_bCommandDestroyed = reader.readBoolean();
        // The read order mirrors onSaveGame: the boolean first, then the spawn list's own data.
        m_TanksSpawnList.onLoadGame(game, reader);
    }
    
    public boolean isLevelComplete()
    {
        // The delay counter advances only after the command building is down, because &&
        // short-circuits.
        return m_bCommandDestroyed && m_LevelOverDelay++ > LEVEL_OVER_DELAY;
    }
    
    public void onStart()
    {
        super.onStart();
        
        m_TanksSpawnList.reset();
        // The player's onSpawn runs before placePlayer positions it.
        m_Game.getWorld().getPlayer().onSpawn();
        
        placePlayer();
        
        m_bCommandDestroyed = false;
    }
    
    public void onUpdate(int tick)
    {
        super.onUpdate(tick);
        
        World world = m_Game.getWorld();
        
        Player player = world.getPlayer();
        float[] xform = player.LocalArray;
        
        // A spawn is tried only on updates whose tick is an exact multiple of 600, which includes
        // tick 0.
        if ((tick % 600) == 0)
        {
            Entity entity = m_TanksSpawnList.spawn();
            
            // spawn() may return null; when it does, this update spawns nothing.
            if (entity != null)
            {
                entity.setTarget(player);
                entity.enableFlags(Entity.FLAG_CAN_DESPAWN);
                
                // The new entity is placed between 75 and 150 from the player. FLAG_ALIVE is
                // cleared on it only when that placement fails.
                if (!world.placeOnGroundRanged(entity, xform[12], xform[13], 75, 150, 0)) 
                    entity.clearFlags(Entity.FLAG_ALIVE);
            }
        }
    }

    public void onEntityExplode(Entity entity)
    {
        super.onEntityExplode(entity);
        
        // RTTI 7 marks a building
        if (entity.getRTTI() == Entity.RTTI_BUILDING &&
            entity.getType() == m_TypeCommandBuilding)
            m_bCommandDestroyed = true;
            
        // This runs for every exploding entity, not just the command building, so the spawn list
        // can act on any of them.
        m_TanksSpawnList.onEntityExplode(entity);
    }
}
