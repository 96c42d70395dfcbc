/*
 * Defines a rotating collectible entity whose bonuses come from a static Define table loaded from
 * a binary stream. A pickup counts down a 30-second lifetime while turning its heading every tick.
 * When collected, onPickup gives its bonuses and score to the player, plays a sound, clears
 * FLAG_ALIVE and triggers onExplode. Save and load persist only the remaining ticks after the base
 * state, and load re-binds the Define through m_Type.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class Pickup extends Entity
{

  public static class Define extends Entity.Define
  {

    // Rotational
    public int rotatePerTick; // The amount to rotate by per tick.

    // Bonuses
    public int bonusArmour;
    public int bonusShields;
    public int bonusNitro;
    public int bonusMissiles;
    public int bonusQuickshot;
    public int bonusMiniGunner;
    public int bonusRapidfire;

    @Override
    public void load(TankRecon game, BinaryReader reader) throws IOException
    {
      super.load(game, reader);

      // Converted from per second to per tick and truncated, so a rate below one unit per tick
      // becomes 0.
      rotatePerTick = (int)TankRecon.PerSecond2PerTick(reader.readFloat());

      bonusArmour = reader.readInt();
      bonusShields = reader.readInt();
      bonusNitro = reader.readInt();
      bonusMissiles = reader.readInt();
      bonusQuickshot = reader.readInt();
      bonusMiniGunner = reader.readInt();
      bonusRapidfire = reader.readInt();
    }

  }


  /**
   * Indexed by type and filled by loadDefines, which must run before spawning or loading.
   */
  private static Define[] TypeDefs = null;
  

  private int m_LifeTicks; // The duration to maintain the pickup in the scene.


  public Pickup(final World world, final int id)
  {
    super(world, id);
  }

  @Override
  public void onSpawn(final int type)
  {
    onSpawn(TypeDefs[type]);
  }
  
  protected void onSpawn(final Define define)
  {
    super.onSpawn(define);

    m_LifeTicks = TankRecon.Seconds2Ticks(30.0f); // Expire pickups after 30s.
  }

  @Override
  public void onSaveGame(BinaryWriter writer) throws IOException
  {
    super.onSaveGame(writer);

    writer.writeInt(m_LifeTicks);
  }

  @Override
  public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException
  {
    super.onLoadGame(game, reader);

    // The Define is restored from m_Type, which must already be set once the base load returns.
    m_Define = TypeDefs[m_Type];

    m_LifeTicks = reader.readInt();
  }

  public void setLifeTicks(int ticks)
  {
    m_LifeTicks = ticks;
  }

  @Override
  public boolean onUpdate(int tick)
  {
    if (!super.onUpdate(tick))
      return false;
    
    // Post-decrement: a count of N allows N+1 rotating updates before this returns false.
    if (m_LifeTicks-- < 0)
      return false;
    
    Define define = (Define)m_Define;

    // Heading advances by the whole per-tick amount from the Define.
    setHeading(getHeading() + define.rotatePerTick);
    
    return true;
  }

  public void onPickup(final Player player)
  {
    // FLAG_ALIVE is cleared before the bonuses are applied.
    clearFlags(FLAG_ALIVE);
    
    Define define = (Define)m_Define;
    
    player.addHealth(define.bonusArmour);
    player.addShields(define.bonusShields);
    player.addAmmo(Player.FIRE_MISSILE, define.bonusMissiles);
    // bonusNitro is stored in seconds and converted to ticks; the other bonuses are passed as
    // counts.
    player.addNitroDuration(TankRecon.Seconds2Ticks(define.bonusNitro));
    player.addAmmo(Player.FIRE_SHELL_QUICKSHOT, define.bonusQuickshot);
    player.addAmmo(Player.FIRE_MINI_GUNNER, define.bonusMiniGunner);
    player.addRapidFireShots(define.bonusRapidfire);
    // Points come from the base entity rather than the Define.
    player.addScore(m_Points);
    
    TankRecon game = m_World.getGame();
    game.playEffect(game.getApp().getAudioDevice().getBuffer("pickup"), 0.8f, false, World.EFFECT_PRIORITY_PICKUP);

    onExplode();
  }


  public static Entity.Define[] loadDefines(final TankRecon game, final BinaryReader reader) throws IOException
  {
    int numDefines = reader.readInt();
    TypeDefs = new Define[numDefines];

    for (int defineIndex = 0; defineIndex < numDefines; defineIndex++)
    {
      final Define define = new Define();
      define.load(game, reader);
      // Stored at the Define's own type index, so types in the stream must lie within 0 to
      // numDefines-1.
      TypeDefs[define.type] = define;
    }

    return TypeDefs;
  }

  public static int getNumDefines()
  {
    return TypeDefs.length;
  }

  public static Define getDefine(final int type)
  {
    return TypeDefs[type];
  }

  /**
   * Returns the index, which equals the type, of the first Define with this name, or -1 when none
   * matches.
   */
  public static int typeFromName(final String name)
  {
    for (int defIndex = 0; defIndex < TypeDefs.length; defIndex++)
    {
      if (name.equals(TypeDefs[defIndex].typeName))
        return defIndex;
    }
    return -1;
  }

  @Override
  public int getRTTI()
  {
    return RTTI_PICKUP;
  }

}
