/*
 * Runs a mission where the player destroys every AIRSHAFT_01 building by staying near one long
 * enough to lay charges. onStart collects the airshafts into an array. Each onUpdate finds the
 * nearest remaining shaft within range and advances a charge timer while that same shaft stays
 * nearest. The timer drives an on-screen progress bar from 0 to 10, and when it runs out the shaft
 * explodes and its array slot is cleared. Once no slots remain, a countdown runs and the level
 * reports complete when it drops below zero.
 */
package com.syvolor.tanks.missions.resistance;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.missions.Level;
import com.syvolor.tanks.ui.ProgressBar;
import com.syvolor.tanks.world.EntityList;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.entities.Building;
import com.syvolor.tanks.world.entities.Entity;
import com.syvolor.tanks.world.entities.Player;

import java.io.IOException;
import java.util.Vector;

public class ResistanceUndergroundBase extends Level
{
    private static final float LAYING_CHARGES_RANGE = 45.0f;
    /**
     * Distances are compared squared, so no square root is taken per shaft.
     */
    private static final float LAYING_CHARGES_RANGE_SQUARED = LAYING_CHARGES_RANGE * LAYING_CHARGES_RANGE;
    private static final int LAYING_CHARGES_DURATION_TICKS = TankRecon.Seconds2Ticks(10.0f);
    private static final int MISSION_COMPLETE_DELAY = TankRecon.Seconds2Ticks(6.0f);

    private Building[] m_Airshafts;
    private int m_LayingChargesTicks;
    private Building m_TargetAirshaft;
    private int m_MissionCompleteTicks;
    
    private int m_TypeAirshaft = Building.typeFromName("AIRSHAFT_01");
    
    private ProgressBar m_wProgressBar;
    
    public ResistanceUndergroundBase(TankRecon game, int difficulty)
    {
        super(game, "resistance_underground_base", difficulty);
        
        UI ui = m_Game.getUI();
        
        // The bar is created and attached to the UI once per level and stays hidden until a shaft
        // is in range. onGameOver and onLevelComplete detach it again.
        m_wProgressBar = new ProgressBar(m_Game,
                                         "ProgressBar",
                                         "loading_screen_loading_frame",
                                         "loading_screen_loading_bar",
                                         "laying_charges");
        m_wProgressBar.enableFlags(Window.ALWAYS_ON_TOP);
        m_wProgressBar.centerTo(ui, (int)ui.vDipToPixels(33.0f));
        m_wProgressBar.hide();
        ui.addChild(m_wProgressBar);
    }
    
    public void onSaveGame(BinaryWriter writer) throws IOException
    {
        super.onSaveGame(writer);
        
        // Save format: the airshaft count, one id per slot with -1 for an exploded (null) slot,
        // the target id or -1, then both tick counters. onLoadGame reads the same sequence.
        int numAirshafts = m_Airshafts.length;
        writer.writeInt(numAirshafts);
        
        for(int i=0; i<numAirshafts; i++)
        {
            Building airshaft = m_Airshafts[i];
            int ID = -1;
            if(airshaft != null)
            {
                ID = airshaft.getID();
            }

            writer.writeInt(ID);
        }
        
        {
            int ID = -1;
            Building targetAirShaft = m_TargetAirshaft;
            if(targetAirShaft != null)
            {
                ID = targetAirShaft.getID();
            }

            writer.writeInt(ID);
        }

        writer.writeInt(m_LayingChargesTicks);
        writer.writeInt(m_MissionCompleteTicks);
    }
    
    public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException
    {
        super.onLoadGame(game, reader);
        
        World world = m_Game.getWorld();

        {
            int numAirshafts = reader.readInt();
            m_Airshafts = new Building[numAirshafts];

            for(int i=0; i<numAirshafts; i++)
            {
                // Ids are resolved through the world after the base state has loaded, and each
                // result is cast to Building.
                m_Airshafts[i] = (Building)world.getEntity(reader.readInt());
            }
        }

        {
            m_TargetAirshaft = (Building)world.getEntity(reader.readInt());
        }

        m_LayingChargesTicks = reader.readInt();
        m_MissionCompleteTicks = reader.readInt();
    }
    
    public boolean isLevelComplete()
    {
        // m_MissionCompleteTicks starts at MISSION_COMPLETE_DELAY and drops by one per update once
        // no airshafts remain. It first goes below zero on the DELAY+1th such update, and this
        // then turns true.
        return m_MissionCompleteTicks < 0;
    }
    
    private void findAirshafts()
    {
        World world = m_Game.getWorld();
        
        EntityList buildings = world.getBuildings();
        // The shafts are collected in a Vector first because the count is only known after the
        // scan, then copied into a fixed array.
        Vector airshafts = new Vector();
        
        int numBuildings = buildings.size();
        for (int i=0; i<numBuildings; i++)
        {
            Entity entity = buildings.get(i);
            // Only the type is checked; every entity in the buildings list with the airshaft type
            // is taken.
            if (entity.getType() == m_TypeAirshaft)
                airshafts.addElement(entity);
        }
        
        int numAirshafts = airshafts.size();
        m_Airshafts = new Building[numAirshafts];
        for (int i=0; i<numAirshafts; i++)
            m_Airshafts[i] = (Building)airshafts.elementAt(i);
    }
    
    private void explodeShaft(Building airshaft)
    {
        airshaft.onExplode();
        // FLAG_ALIVE is set again after onExplode, so the building stays flagged alive. The shaft
        // is tracked as destroyed by nulling its slot instead.
        airshaft.enableFlags(Entity.FLAG_ALIVE);
        
        for (int i=0; i<m_Airshafts.length; i++)
        {
            // Slots are matched by reference, and only the first matching slot is cleared.
            if (m_Airshafts[i] == airshaft)
            {
                m_Airshafts[i] = null;
                break;
            }
        }
        
        m_Game.startVibrate(1000);
        m_Game.getActiveCamera().shake(50, 5);
    }
    
    public void onGameOver()
    {
        super.onGameOver();
        m_wProgressBar.detatch();
    }
    
    public void onLevelComplete()
    {
        super.onLevelComplete();
        m_wProgressBar.detatch();
    }
    
    public void onStart()
    {
        super.onStart();
        
        m_TargetAirshaft = null;
        m_LayingChargesTicks = 0;
        m_MissionCompleteTicks = MISSION_COMPLETE_DELAY;

        findAirshafts();
        
        placePlayer();
    }
    
    public void onUpdate(int tick)
    {
        super.onUpdate(tick);
        
        Player player = m_Game.getWorld().getPlayer();
        float[] playerPos = player.getLocal().e;
        
        Building nearestAirshaft = null;
        // Starting from the squared range means only shafts strictly closer than 45 units can be
        // picked. Distance uses the elements at indices 12 and 13 of each transform.
        float distSqr = LAYING_CHARGES_RANGE_SQUARED;
        
        for (int i=0; i<m_Airshafts.length; i++)
        {
            Building airshaft = m_Airshafts[i];
            if (airshaft != null)
            {
                float[] airshaftPos = airshaft.getLocal().e;
                
                float dx = airshaftPos[12] - playerPos[12];
                float dy = airshaftPos[13] - playerPos[13];
                float xyDistSqr = dx * dx + dy * dy;
                
                if (xyDistSqr < distSqr)
                {
                    nearestAirshaft = airshaft;
                    distSqr = xyDistSqr;
                }
            }
        }
        
        // With no shaft in range, the timer and target are reset, so walking away loses all
        // progress.
        if (nearestAirshaft == null)
        {
            m_LayingChargesTicks = 0;
            m_TargetAirshaft = null;
            m_wProgressBar.hide();
        }
        else if (nearestAirshaft != null)
        {
            m_wProgressBar.show();
            
            // Progress builds up only while the same shaft stays nearest on consecutive updates.
            if (m_TargetAirshaft == nearestAirshaft)
            {
                m_LayingChargesTicks++;
                if (m_LayingChargesTicks > LAYING_CHARGES_DURATION_TICKS)
                {
                    m_wProgressBar.progress(10);
                    // After this call the slot is null, so the next update picks another shaft or
                    // hides the bar.
                    explodeShaft(nearestAirshaft);
                }
                else
                {
                    // Integer division scales the timer to 0..10. For example, if the duration
                    // were 300 ticks, 150 ticks would give 1500/300 = 5.
                    int pts = (10 * m_LayingChargesTicks) / LAYING_CHARGES_DURATION_TICKS;
                    m_wProgressBar.progress(pts);
                }
            }
            else
            {
                // A newly nearest shaft restarts the timer at zero; this update does not count
                // toward it.
                m_LayingChargesTicks = 0;
                m_TargetAirshaft = nearestAirshaft;
                // reset progress
                m_wProgressBar.progress(0);
            }
        }
        
        int remainingShafts = 0;
        for (int i=0; i<m_Airshafts.length; i++)
        {
            if (m_Airshafts[i] != null)
                remainingShafts++;
        }
        // If no airshafts were found at start, the countdown begins on the first update.
        if(remainingShafts == 0)
        {
            m_MissionCompleteTicks--;
        }
    }
}
