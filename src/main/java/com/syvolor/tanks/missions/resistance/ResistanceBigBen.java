/*
 * Counts explosions of BIGBEN_01 type buildings and reports the mission complete once two have
 * exploded and the shared level-over delay has run. The count is reset on start and carried
 * through save and load right after the base Level state.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class ResistanceBigBen extends Level
{
    private static final int NUM_BIGBEN_BUILDINGS = 2;
    
    private int m_BuildingsDestoryed;
    private int m_TypeBigBenBuilding = Building.typeFromName("BIGBEN_01");
    
    public ResistanceBigBen(TankRecon game, int difficulty)
    {
        super(game, "resistance_big_ben", difficulty);
    }
    
    public void onSaveGame(BinaryWriter writer) throws IOException
    {
        super.onSaveGame(writer);
        writer.writeInt(m_BuildingsDestoryed);
    }
    
    public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException
    {
        super.onLoadGame(game, reader);
        
        // Must stay in the same position as the writeInt in onSaveGame.
        m_BuildingsDestoryed = reader.readInt();
        
        // The type id is looked up by name again after loading.
        m_TypeBigBenBuilding = Building.typeFromName("BIGBEN_01");
    }
    
    public boolean isLevelComplete()
    {
        // Short-circuit evaluation means m_LevelOverDelay only starts counting after both
        // buildings are down.
        return m_BuildingsDestoryed >= NUM_BIGBEN_BUILDINGS &&
               m_LevelOverDelay++ > LEVEL_OVER_DELAY;
    }
    
    public void onStart()
    {
        super.onStart();
        m_BuildingsDestoryed = 0;
        
        placePlayer();
    }
    
    public void onUpdate(int tick)
    {
        super.onUpdate(tick);
    }

    public void onEntityExplode(Entity entity)
    {
        super.onEntityExplode(entity);
        
        // RTTI 7 marks a building
        if (entity.getRTTI() == Entity.RTTI_BUILDING &&
            entity.getType() == m_TypeBigBenBuilding)
            m_BuildingsDestoryed++;
    }
}
