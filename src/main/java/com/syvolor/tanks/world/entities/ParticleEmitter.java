/*
 * Simulates and draws a fixed pool of up to 50 camera-facing particles per emitter, each emitter
 * driven by a shared Define record loaded from a binary stream. loadDefines fills the static
 * table; onSpawn or onLoadGame then bind an instance to its Define and texture. Each tick,
 * onUpdate emits new particles into free slots and advances the live ones. onRender builds quads
 * into preallocated vertex, color and texcoord arrays and hands them to the scene job. The static
 * scratch vectors are shared by every emitter, and onRender clears FLAG_ALIVE once emission has
 * ended and nothing is drawn, after which onUpdate returns false.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.graphics.Color;
import com.syvolor.odin.graphics.Sprite;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.IOException;

public class ParticleEmitter extends Entity
{

  /**
   * Sizes the particle pool and all three render arrays; update and render loops index the pool up
   * to define.maxParticles, so that value must not exceed this.
   */
  public static final int    MAX_CAPACITY = 50;

  //--Defines--
  public static class Define extends Entity.Define
  {

    /**
     * Per-axis smallest and largest magnitude of a particle's starting offset; the sign is picked
     * at random per axis, so the spawn region is symmetric about the emitter.
     */
    public float[] fOffset0 = new float[3];
    public float[] fOffset1 = new float[3];
    /**
     * Only fParams[0] is read here, as the ring step in degrees between consecutive ground-ring
     * particles.
     */
    public float[] fParams = new float[3];

    /**
     * Animation frames or frame variants; only the first sprite's texture is bound, so all frames
     * must share it.
     */
    public Sprite[] spriteArray;

    /**
     * When set, each particle keeps one frame chosen round-robin; otherwise it animates through
     * every frame over its life.
     */
    public boolean bSpriteGroup;
    public boolean bBlendAdd;
    /**
     * Places particles on a circle of m_fRadius and, like bGroundLevel, forces the local matrix
     * element in setLocal to zero.
     */
    public boolean bGroundRing;
    public boolean bGroundLevel;
    /**
     * Places particles along the camera's right axis, spanning m_fRadius either side of the
     * emitter.
     */
    public boolean bViewLine;
    /**
     * Alpha falls linearly with remaining life.
     */
    public boolean bColorFade;

    public int durationTicks; // How long the emitter keeps emitting particles.

    public int maxParticles; // The maximum number of particles that can exist in the emitter.
    public float fParticlesPerTick; // The number of particles to emit per tick.
    public int minAgeTicks; // The minimum age of each particle.
    public int maxAgeTicks; // The maximum age of each particle.
    public float fSpeed0; // The particle's minimum initial speed.
    public float fSpeed1; // The particle's maximum initial speed.
    public float fInclination0; // The particle's minimum initial direction inclination.
    public float fInclination1; // The particle's maximum initial direction inclination.
    public float fAzimuth0; // The particle's minimum initial direction azimuth.
    public float fAzimuth1; // The particle's maximum initial direction azimuth.
    public float fSize0; // The particle's initial size;
    public float fSize1; // The particle's final size;

    public float fMaxRadius; // The maximum distance of any particle from the emitter center (used for culling).

    @Override
    public void load(TankRecon recon, BinaryReader reader) throws IOException
    {
      // Fields are read in a fixed order that must match the stream; time values become ticks,
      // rates become per-tick values and angles become radians.
      super.load(recon, reader);

      int spriteCount = reader.readInt();
      spriteArray = new Sprite[spriteCount];
      for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++)
        spriteArray[spriteIndex] = recon.getSprite(reader.readString());
      bSpriteGroup = reader.readBoolean();
      bBlendAdd = reader.readBoolean();
      bGroundRing = reader.readBoolean();
      bGroundLevel = reader.readBoolean();
      bViewLine = reader.readBoolean();
      bColorFade = reader.readBoolean();

      durationTicks = TankRecon.Seconds2Ticks(reader.readFloat());

      maxParticles = reader.readInt();
      fParticlesPerTick = TankRecon.PerSecond2PerTick(reader.readFloat());
      minAgeTicks = TankRecon.Seconds2Ticks(reader.readFloat());
      maxAgeTicks = TankRecon.Seconds2Ticks(reader.readFloat());
      fSpeed0 = TankRecon.PerSecond2PerTick(reader.readFloat());
      fSpeed1 = TankRecon.PerSecond2PerTick(reader.readFloat());
      fInclination0 = FastMath.toRadians(reader.readFloat());
      fInclination1 = FastMath.toRadians(reader.readFloat());
      fAzimuth0 = FastMath.toRadians(reader.readFloat());
      fAzimuth1 = FastMath.toRadians(reader.readFloat());
      fSize0 = reader.readFloat();
      fSize1 = reader.readFloat();
      reader.read(fOffset0);
      reader.read(fOffset1);
      reader.read(fParams);

      // Bounds particle travel as longest life times top speed plus the largest offset, e.g. 60
      // ticks at 0.5 per tick with offsets up to 2 gives 32.
      fMaxRadius = maxAgeTicks * fSpeed1 + Math.max(Math.max(fOffset1[0], fOffset1[1]), fOffset1[2]);
    }

  }

  /**
   * One pool slot; m_Life at zero or below marks the slot free, and other fields are overwritten
   * on each emission.
   */
  static class Particle
  {

    int m_Life;
    /**
     * Starting life, kept so the fade can compute the remaining fraction.
     */
    int m_Duration;
    Vector3f m_vPos = new Vector3f();
    Vector3f m_vVelocity = new Vector3f();
    Color m_Color = new Color();
    float m_fSize;
    float m_fFrame;
    float m_fSizePerTick; // Rate at which the particle's size will change per tick.
    float m_fFramesPerTick;

  }


  /**
   * Indexed by type id and filled by loadDefines, which must run before any spawn or load.
   */
  private static Define[] TypeDefs = null;

  /**
   * vRight also carries the camera's right axis from onUpdate into view-line emission when
   * bViewLine is set.
   */
  private static Vector3f vFwd   = new Vector3f(); // Prevents allocation every frame.
  private static Vector3f vRight = new Vector3f(); // Prevents allocation every frame.
  private static Vector3f vUp    = new Vector3f(); // Prevents allocation every frame.


  /**
   * Corner offsets of a unit quad in camera space, rebuilt in each onRender call.
   */
  private static Vector3f v0 = new Vector3f(); // Prevents allocation every frame.
  private static Vector3f v1 = new Vector3f(); // Prevents allocation every frame.
  private static Vector3f v2 = new Vector3f(); // Prevents allocation every frame.
  private static Vector3f v3 = new Vector3f(); // Prevents allocation every frame.


  private int     m_LifeTicks;      // The time of the emitters life (duration).
  /**
   * Fractional carry so that non-integer emission rates average out across ticks.
   */
  private float   m_fPendingEmit;   // The number of particles to emit.
  /**
   * Cursor whose meaning depends on mode: distance along the view line, or the angle in degrees
   * around the ground ring.
   */
  private float   m_fLastEmit;
  /**
   * Set through setRadius; the ring radius or the half-length of the view line.
   */
  private float   m_fRadius;
  /**
   * Round-robin counter for the fixed frames of sprite groups.
   */
  private int     m_NextFrame;
  private Texture2D  m_Texture; // The emitter's texture.
  private Particle[] m_Particles = new Particle[MAX_CAPACITY];

  private float[]    m_VertexArray;
  private int[]      m_ColorArray;
  private float[]    m_TexCoordArray;


  /**
   * Allocates the pool and the render arrays once (4 corners per particle: 3, 1 and 2 values each)
   * so ticks and frames do not allocate.
   */
  public ParticleEmitter(final World world, final int id)
  {
    super(world, id);

    for (int particleIndex = 0; particleIndex < MAX_CAPACITY; particleIndex++)
      m_Particles[particleIndex] = new Particle();

    m_VertexArray = new float[MAX_CAPACITY * 4 * 3];
    m_ColorArray = new int[MAX_CAPACITY * 4];
    m_TexCoordArray = new float[MAX_CAPACITY * 4 * 2];
  }

  @Override
  public void onSpawn(final int type)
  {
    onSpawn(TypeDefs[type]);
  }

  /**
   * Setting m_Life to 0 frees every slot; spriteArray must hold at least one sprite.
   */
  protected void onSpawn(final Define define)
  {
    super.onSpawn(define);

    m_LifeTicks = define.durationTicks;
    m_fPendingEmit = 0;
    m_fLastEmit = 0;
    m_fRadius = 0;
    m_NextFrame = 0;

    for (int particleIndex = 0; particleIndex < MAX_CAPACITY; particleIndex++)
      m_Particles[particleIndex].m_Life = 0; // Effectively clears each particle.

    m_Texture = define.spriteArray[0].getTexture();
  }

  /**
   * Writes after the base state in the exact order onLoadGame reads, and covers all MAX_CAPACITY
   * slots regardless of maxParticles.
   */
  @Override
  public void onSaveGame(BinaryWriter writer) throws IOException
  {
    super.onSaveGame(writer);

    writer.writeInt(m_LifeTicks);
    writer.writeFloat(m_fPendingEmit);
    writer.writeFloat(m_fLastEmit);
    writer.writeFloat(m_fRadius);
    writer.writeInt(m_NextFrame);
    
    for (int particleIndex = 0; particleIndex < MAX_CAPACITY; particleIndex++)
    {
      Particle particle = m_Particles[particleIndex];

      writer.writeInt(particle.m_Life);
      writer.writeInt(particle.m_Duration);

      particle.m_vPos.write(writer);
      particle.m_vVelocity.write(writer);

      // Color is packed into one RGBA int and unpacked by fromRGBA on load.
      writer.writeInt(particle.m_Color.toRGBA());

      writer.writeFloat(particle.m_fSize);
      writer.writeFloat(particle.m_fFrame);
      writer.writeFloat(particle.m_fSizePerTick);
      writer.writeFloat(particle.m_fFramesPerTick);
    }
  }

  @Override
  public void onLoadGame(TankRecon game, BinaryReader reader) throws IOException
  {
    super.onLoadGame(game, reader);

    // The Define is looked up from m_Type, which must already be set once the base load returns.
    m_Define = TypeDefs[m_Type];

    m_LifeTicks = reader.readInt();
    m_fPendingEmit = reader.readFloat();
    m_fLastEmit = reader.readFloat();
    m_fRadius = reader.readFloat();
    m_NextFrame = reader.readInt();

    for (int particleIndex = 0; particleIndex < MAX_CAPACITY; particleIndex++)
    {
      Particle particle = m_Particles[particleIndex];

      particle.m_Life = reader.readInt();
      particle.m_Duration = reader.readInt();

      particle.m_vPos.read(reader);
      particle.m_vVelocity.read(reader);

      particle.m_Color.fromRGBA(reader.readInt());

      particle.m_fSize = reader.readFloat();
      particle.m_fFrame = reader.readFloat();
      particle.m_fSizePerTick = reader.readFloat();
      particle.m_fFramesPerTick = reader.readFloat();
    }

    Define define = (Define)m_Define;
    // The texture is taken from the Define again rather than read from the save.
    m_Texture = define.spriteArray[0].getTexture();
  }

  public void setRadius(float fRadius)
  {
    m_fRadius = fRadius;
  }

  @Override
  public void setLocal(Matrix4f mLocal)
  {
    super.setLocal(mLocal);

    Define define = (Define)m_Define;
    // Ground emitters zero element 14 of the local matrix, the third entry of its fourth column,
    // then report the change through onMoved so dependent state refreshes.
    if (define.bGroundRing || define.bGroundLevel)
    {
      m_mLocal.e[4 * 3 + 2] = 0;
      onMoved(FLAG_DIRTY_ALL);
    }
  }

  @Override
  public boolean onUpdate(int tick)
  {

    // FLAG_ALIVE is cleared by onRender once the emitter has expired and nothing is left to draw.
    if (!isFlagEnabled(FLAG_ALIVE))
      return false;

    final Define define = (Define)m_Define;

    // Copies the camera's right axis into the shared vRight before emission uses it below.
    if (define.bViewLine)
    {
      Camera camera = m_World.getGame().getActiveCamera();
      camera.getWorld().getColumn(0, vRight);
    }

    int maxParticles = define.maxParticles;
    RandomMT rand = m_World.getRand();

    // Pre-decrement: an emitter with durationTicks of 1 never emits. Live particles keep updating
    // after emission stops.
    if (--m_LifeTicks > 0) // Still alive?
    {

      // Spawn new particles.
      m_fPendingEmit += define.fParticlesPerTick;
      // E.g. a rate of 0.4 accumulates 0.4, 0.8 and then 1.2, so the third tick emits one particle
      // and carries 0.2.
      int numToEmit = (int)m_fPendingEmit;
      m_fPendingEmit -= numToEmit;

      float[] fOffset0 = define.fOffset0;
      float[] fOffset1 = define.fOffset1;
      float[] fParams = define.fParams;

      // Only the first maxParticles slots are scanned; if too few are free, the remaining whole
      // count for this tick is dropped, because only the fraction is carried.
      for (int particleIndex = 0; particleIndex < maxParticles && numToEmit > 0; particleIndex++)
      {
        Particle particle = m_Particles[particleIndex];
        if (particle.m_Life <= 0) // Particle slot available?
        {
          // Spawn particle.

          particle.m_Life = rand.nextInt(define.minAgeTicks, define.maxAgeTicks); // Define life ticks.
          particle.m_Duration = particle.m_Life;

          particle.m_vPos.x = rand.nextFloat(fOffset0[0], fOffset1[0]) * rand.nextSign(); // Define position.
          particle.m_vPos.y = rand.nextFloat(fOffset0[1], fOffset1[1]) * rand.nextSign();
          particle.m_vPos.z = rand.nextFloat(fOffset0[2], fOffset1[2]) * rand.nextSign();

          if (define.bViewLine)
          {
            // Offsets step from +m_fRadius toward -m_fRadius along vRight. With radius 10 and
            // maxParticles 20, the step is 1, giving offsets 10, 9 … -10; the cursor then reaches
            // 21 and wraps to 0.
            float fEmitStart = m_fRadius - m_fLastEmit;
            particle.m_vPos.x += fEmitStart * vRight.x; // Position relative to line.
            particle.m_vPos.y += fEmitStart * vRight.y;

            float fRadius = m_fRadius * 2;
            float fEmitDelta = fRadius / define.maxParticles;

            m_fLastEmit += fEmitDelta;
            if (m_fLastEmit > fRadius)
              m_fLastEmit = 0;
          }
          else if (define.bGroundRing)
          {
            // The cursor advances by fParams[0] degrees per particle, e.g. a step of 30 gives 12
            // positions. sin feeds x and cos feeds y, so angle 0 lies on +y.
            float fAngle = m_fLastEmit * 0.017453292f; // Degrees to radians.
            m_fLastEmit += fParams[0];
            if (m_fLastEmit >= 360)
              m_fLastEmit -= 360;

            particle.m_vPos.x += FastMath.sinf(fAngle) * m_fRadius;
            particle.m_vPos.y += FastMath.cosf(fAngle) * m_fRadius;
          }

          // Inclination is measured from +z and azimuth around z in the xy plane, so inclination 0
          // fires straight along +z.
          float fSpeed = rand.nextFloat(define.fSpeed0, define.fSpeed1); // Define velocity.
          float fInc = rand.nextFloat(define.fInclination0, define.fInclination1);
          float fAzi = rand.nextFloat(define.fAzimuth0, define.fAzimuth1);
          float fSinInc = FastMath.sinf(fInc);
          particle.m_vVelocity.x = fSinInc * FastMath.cosf(fAzi) * fSpeed;
          particle.m_vVelocity.y = fSinInc * FastMath.sinf(fAzi) * fSpeed;
          particle.m_vVelocity.z = FastMath.cosf(fInc) * fSpeed;

          // Full white with full alpha, so fading only needs to lower alpha.
          particle.m_Color.fromRGBA(0xFFFFFFFF); // Define color, white assumed for fade-out.

          particle.m_fSize = define.fSize0; // Define initial size.

          if (define.bSpriteGroup) // Define number of frames per tick.
          {
            particle.m_fFrame = m_NextFrame++ % define.spriteArray.length; // Frame remains constant.
            particle.m_fFramesPerTick = 0;
          }
          else
          {
            particle.m_fFrame = 0; // Animation will cycle through frames.
            // With 4 sprites and a life of 8 ticks, the rate is 0.5, giving frames
            // 0,0,1,1,2,2,3,3. The last rendered frame stays below the sprite count because dead
            // particles are skipped.
            particle.m_fFramesPerTick = (float)define.spriteArray.length / particle.m_Life;
          }

          // E.g. sizes 1 to 3 over 10 ticks grow by 0.2 per tick.
          particle.m_fSizePerTick = (define.fSize1 - define.fSize0) / particle.m_Life;

          if (--numToEmit == 0) // Have we spawned enough?
            break;
        }
      }
    }

    // Update active particles.
    for (int particleIndex = 0; particleIndex < maxParticles; particleIndex++)
    {
      Particle particle = m_Particles[particleIndex];
      if (particle.m_Life > 0)
      {
        --particle.m_Life;
        particle.m_vPos.x += particle.m_vVelocity.x;
        particle.m_vPos.y += particle.m_vVelocity.y;
        particle.m_vPos.z += particle.m_vVelocity.z;

        particle.m_fSize += particle.m_fSizePerTick; // Grow or shrink.

        particle.m_fFrame += particle.m_fFramesPerTick; // Cycle through frames.

        if (define.bColorFade)
          particle.m_Color.a = (particle.m_Life * 255) / particle.m_Duration;
      }
    }

    // Still returns true after emission ends; only onRender's clearing of FLAG_ALIVE stops
    // updates.
    return true;
  }

  @Override
  public void onRender(final TanksSceneJob job)
  {
    Define define = (Define)m_Define;
    Camera camera = job.m_Camera;
    float[] mLocal = m_mLocal.e;

    // Culls with a sphere of fMaxRadius around the local matrix.
    boolean bVisible = camera.isSphereInFrustum(mLocal, define.fMaxRadius);

    int numVisible = 0;
    if (bVisible)
    {

      // Columns 0, 1 and 2 of the camera world matrix give its right, forward and up axes, so the
      // quads face the camera.
      final Matrix4f mWorld = camera.getWorld();
      mWorld.getColumn(0, vRight);
      mWorld.getColumn(1, vFwd);
      mWorld.getColumn(2, vUp);

      // Corners in order: -right-up, +right-up, +right+up, -right+up. Scaled by fSize, a quad is
      // 2*fSize wide.
      v0.x = -vRight.x - vUp.x;
      v0.y = -vRight.y - vUp.y;
      v0.z = -vRight.z - vUp.z;

      v1.x = +vRight.x - vUp.x;
      v1.y = +vRight.y - vUp.y;
      v1.z = +vRight.z - vUp.z;

      v2.x = +vRight.x + vUp.x;
      v2.y = +vRight.y + vUp.y;
      v2.z = +vRight.z + vUp.z;

      v3.x = -vRight.x + vUp.x;
      v3.y = -vRight.y + vUp.y;
      v3.z = -vRight.z + vUp.z;
      
      int maxParticles = define.maxParticles;
      // Particle positions stay in emitter space; mLocal goes to the job with them. Each particle
      // adds 12 vertex floats, 4 colors and 8 texture coordinates.
      int vertexIndex = 0, colorIndex = 0, texCoordIndex = 0;
      for (int particleIndex = 0; particleIndex < maxParticles; particleIndex++)
      {
        Particle particle = m_Particles[particleIndex];

        if (particle.m_Life <= 0) // Skip dead particles.
          continue;

        float fSize = particle.m_fSize;
        float fX = particle.m_vPos.x;
        float fY = particle.m_vPos.y;
        float fZ = particle.m_vPos.z;

        m_VertexArray[vertexIndex++] = fX + fSize * v0.x;
        m_VertexArray[vertexIndex++] = fY + fSize * v0.y;
        m_VertexArray[vertexIndex++] = fZ + fSize * v0.z;

        m_VertexArray[vertexIndex++] = fX + fSize * v1.x;
        m_VertexArray[vertexIndex++] = fY + fSize * v1.y;
        m_VertexArray[vertexIndex++] = fZ + fSize * v1.z;

        m_VertexArray[vertexIndex++] = fX + fSize * v2.x;
        m_VertexArray[vertexIndex++] = fY + fSize * v2.y;
        m_VertexArray[vertexIndex++] = fZ + fSize * v2.z;

        m_VertexArray[vertexIndex++] = fX + fSize * v3.x;
        m_VertexArray[vertexIndex++] = fY + fSize * v3.y;
        m_VertexArray[vertexIndex++] = fZ + fSize * v3.z;

        int color = particle.m_Color.toRGBA();
        m_ColorArray[colorIndex++] = color;
        m_ColorArray[colorIndex++] = color;
        m_ColorArray[colorIndex++] = color;
        m_ColorArray[colorIndex++] = color;

        // The frame truncates to a sprite index; uvs[0]/uvs[2] bound u and uvs[1]/uvs[3] bound v,
        // matched to corners v0 to v3.
        float[] uvs = define.spriteArray[(int)particle.m_fFrame].getTexCoords();

        m_TexCoordArray[texCoordIndex++] = uvs[0];
        m_TexCoordArray[texCoordIndex++] = uvs[1];

        m_TexCoordArray[texCoordIndex++] = uvs[2];
        m_TexCoordArray[texCoordIndex++] = uvs[1];

        m_TexCoordArray[texCoordIndex++] = uvs[2];
        m_TexCoordArray[texCoordIndex++] = uvs[3];

        m_TexCoordArray[texCoordIndex++] = uvs[0];
        m_TexCoordArray[texCoordIndex++] = uvs[3];

        ++numVisible;
      }

      // Pushed even when no particle is live, in which case the count is 0.
      job.pushPEmitter(mLocal, define.bBlendAdd,
                       m_Texture, numVisible, m_VertexArray, m_ColorArray, m_TexCoordArray);
    }

    // Were the emitter and all particles culled?
    if (m_LifeTicks <= 0 && (!bVisible || numVisible == 0))
      clearFlags(FLAG_ALIVE); // Disable updates for this emitter.
  }

  /**
   * Each Define is stored at its own type index, not at the loop index, so types in the stream
   * must lie within 0 to numDefines-1.
   */
  public static Entity.Define[] loadDefines(final TankRecon recon, final BinaryReader reader) throws IOException
  {
    int numDefines = reader.readInt();
    TypeDefs = new Define[numDefines];

    for (int defineIndex = 0; defineIndex < numDefines; defineIndex++)
    {
      final Define define = new Define();
      define.load(recon, reader);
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
   * Linear search by name; the index found equals the type because loadDefines stores by type.
   * Returns -1 when no name matches.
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
    return RTTI_PARTICLE_EMITTER;
  }

}
