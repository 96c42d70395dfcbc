/*
 * Runs a mission won by destroying buildings of two named types, counting each one that explodes
 * and reporting completion once seven are gone and a delay has run. The count is reset in onStart
 * and is saved and loaded right after the base Level state.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;

import java.io.IOException;

public class ResistanceAirfield extends Level
{
    private static final int NUM_BUILDINGS_TO_DESTROY = 7;
    
    private int m_BuildingsDestoryed;
    /**
     * Type ids are looked up by name when the object is built and looked up again after a load.
     */
    private int m_TypeOilBuilding = Building.typeFromName("OIL_TANK");
    private int m_TypeUtilityBuilding = Building.typeFromName("UTILITY_02");
    
    public ResistanceAirfield(TankRecon game, int difficulty)
    {
        super(game, "resistance_airfield", difficulty);
    }
    
    public void onSaveGame(BinaryWriter writer) throws IOException
    {
        super.onSaveGame(writer);
        writer.writeInt(m_BuildingsDestoryed);
    }
    
    public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException
    {
        super.onLoadGame(game, reader);
        
        // Read directly after the base state, in the same position as the writeInt in onSaveGame;
        // changing only one side would misalign the stream.
        m_BuildingsDestoryed = reader.readInt();
        
        m_TypeOilBuilding = Building.typeFromName("OIL_TANK");
        m_TypeUtilityBuilding = Building.typeFromName("UTILITY_02");
    }
    
    public boolean isLevelComplete()
    {
        // The && short-circuits, so the delay counter only advances once enough buildings are
        // down. The post-increment compares the old value, so this returns true once that old
        // value exceeds LEVEL_OVER_DELAY.
        return m_BuildingsDestoryed >= NUM_BUILDINGS_TO_DESTROY &&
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
    
    public void onRender(TanksSceneJob job)
    {
        super.onRender(job);
    }

    public void onEntityExplode(Entity entity)
    {
        super.onEntityExplode(entity);
        
        // RTTI 7 marks a building
        if (entity.getRTTI() == Entity.RTTI_BUILDING &&
            (entity.getType() == m_TypeOilBuilding || entity.getType() == m_TypeUtilityBuilding))
            m_BuildingsDestoryed++;
    }
}
