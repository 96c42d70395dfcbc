/*
 * Collects one frame of rendering work and then draws it with OpenGL ES 1.x fixed-function calls.
 * Game code calls acquire to reset the per-frame counters and flags. It then calls the push and
 * enable methods, which copy matrices, colors and vertex data into preallocated job pools and
 * switch passes on. render replays the lists in a fixed order: world meshes, opaque entities with
 * planar shadows, skybox, grass, blended entities, effects, radar and UI sprites, then optional
 * read-back. Each model draw path uses VBOs through GL11 when a GL11 object exists and client-side
 * arrays otherwise, in either an interleaved or a separate-array layout. Shadow blobs, models and
 * alpha models share one ModelJob pool, so together they are bounded by its size.
 */
package com.syvolor.tanks.graphics;

import com.syvolor.odin.Canvas;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.SpriteBatch;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.Vector2i;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.DirectBuffer;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.jobs.ExplodeJob;
import com.syvolor.tanks.graphics.jobs.ModelJob;
import com.syvolor.tanks.graphics.jobs.PEmitterJob;
import com.syvolor.tanks.graphics.jobs.RadarJob;
import com.syvolor.tanks.graphics.jobs.ShadowPlanarJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.entities.Exploding;
import com.syvolor.tanks.world.entities.Player;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TanksSceneJob extends SceneJob {

	/**
	 * Static and mutable, so one value is shared by every instance; render uses it as the red,
	 * green and blue of the current color just before the skybox pass.
	 */
	public static float SkyBrightness = 1.0f;
	public static final float GL_MATERIAL_SHININESS = 96.0f;
	public static final float[] GL_LIGHT0_AMBIENT = {0,0,0, 1};
	public static final float[] GL_LIGHT0_DIFFUSE = {1,1,1, 1};
	public static final float[] GL_LIGHT_MODEL_AMBIENT = {0.4f,0.4f,0.4f, 1};
	public static final float[] GL_MATERIAL_AMBIENT = {1,1,1, 1};
	public static final float[] GL_MATERIAL_DIFFUSE = {1,1,1, 1}; // RGBA
	public static final float[] GL_MATERIAL_SPECULAR = {1,1,1, 1};

	// number of quads covered by the shared particle index buffer
	private static final int INDEXBUFFER_SIZE = 100;
	/**
	 * Shared by all instances and built once by the first constructor call; every particle emitter
	 * draw reads its indices from here.
	 */
	private static ShortBuffer IndexBuffer;

	private static final int MAX_ALPHA_MODEL_JOBS = 100;
	private static final int MAX_EXPLODING_JOBS = 5;
	/**
	 * Caps pushLine calls per frame and sizes both line buffers allocated in the constructor.
	 */
	private static final int MAX_LINE_CAPACITY = 50;
	private static final int MAX_MESHES = 50;
	private static final int MAX_MODEL_JOBS = 100;
	private static final int MAX_PEMITTER_JOBS = 8;
	private static final int MAX_SHADOW_BLOB_JOBS = 100;
	private static final int MAX_SHADOW_PLANAR_JOBS = 50;
	/**
	 * Size of the shared ModelJob pool. m_ShadowBlobs, m_Models and m_AlphaModels are each at
	 * least this long and all fill from the pool, so none of their counters can pass its array
	 * length.
	 */
	private static final int TOTAL_MODEL_JOBS = 100;
	/**
	 * UI and world sprite batches are built with a batch count and a per-batch capacity, for
	 * example 50 batches of 25 for the UI.
	 */
	private static final int UI_NUM_SPRITE_BATCHES = 50;
	private static final int UI_SPRITE_BATCH_CAPACITY = 25;
	private static final int WORLD_NUM_SPRITE_BATCHES = 4;
	private static final int WORLD_SPRITE_BATCH_CAPACITY = 20;

	public Camera m_Camera;

	/**
	 * 16-float copies of the camera matrices taken by pushCamera and loaded with glLoadMatrixf at
	 * the start of render.
	 */
	private float[] m_mProj = new float[16];
	private float[] m_mView = new float[16];
	/**
	 * Holds x, y, width and height; render uses it for glViewport, both orthographic projections,
	 * the screenshot read-back and the texture copy.
	 */
	private int[] m_Viewport = new int[4];

	private float[] m_vClearColor = new float[4];
	/**
	 * The x, y and z parts are normalized by pushSunDir. The vector serves as the GL_LIGHT0
	 * position, as the blob offset direction and as the light vector of the planar shadow matrix.
	 */
	private float[] m_vDirSun0 = new float[4];

	/**
	 * Not reset by acquire, so the last value pushed stays in force for later frames.
	 */
	private float[] m_vSceneAmbient = {0.2f,0.2f,0.2f, 1.0f};

	/**
	 * Plane coefficients a, b, c, d of a·x + b·y + c·z + d = 0, which here is the plane z = 0.02,
	 * just above the ground.
	 */
	private float[] m_vShadowPlane = { 0, 0, 1, -0.02f };
	/**
	 * Rebuilt from the sun direction and m_vShadowPlane on every renderShadowPlanar call.
	 */
	private float[] m_mShadow = new float[16];

	/**
	 * Kept as 0 or 1 rather than a boolean because it is passed straight to enableState as the
	 * state value.
	 */
	private int m_Fog;
	private float[] m_vFogColor = new float[4];
	private float m_fFogStart, m_fFogEnd, m_fWorldBrightness;

	private int m_ShadowDetail;

	private boolean m_bClearColor, m_bClearDepth, m_bSwapBuffers;
	private boolean m_bSkybox, m_bWorldMeshes, m_bWorldAlphaMeshes, m_bEntities;
	/**
	 * Set to 0 or 1 by enableEntityLighting for the same reason as m_Fog.
	 */
	private int m_EntityLighting;
	private boolean m_bEffects, m_bRadar;

	private Texture2D m_TerrainDetailTexture = null;
	private Texture2D m_SceneToTexture = null;
	/**
	 * Set at most once per frame by pushScreenShotBuffer; when non-null, render fills it with the
	 * finished frame.
	 */
	private ByteBuffer m_ScreenShotBuffer = null;

	// Job pools and per-frame job lists
	private int m_NextFreeModelJob;
	/**
	 * Preallocated jobs handed out in order by allocModelJob; m_NextFreeModelJob is the index of
	 * the first job not yet handed out this frame.
	 */
	private ModelJob[] m_FreeModelJobs = new ModelJob[TOTAL_MODEL_JOBS];

	private int m_NumMeshes;
	/**
	 * Holds references to caller-owned meshes, not copies, so a mesh must stay valid until render
	 * has run.
	 */
	private Mesh[] m_Meshes = new Mesh[MAX_MESHES];

	private int m_NumShadowBlobs;
	/**
	 * Entries here, in m_Models and in m_AlphaModels are references into m_FreeModelJobs, not
	 * separate instances.
	 */
	private ModelJob[] m_ShadowBlobs = new ModelJob[MAX_SHADOW_BLOB_JOBS];

	private int m_NumShadowPlanars;
	/**
	 * Unlike the model lists, this array owns its jobs, and pushShadowPlanar takes them directly
	 * by index.
	 */
	private ShadowPlanarJob[] m_ShadowPlanars = new ShadowPlanarJob[MAX_SHADOW_PLANAR_JOBS];

	private int m_NumExploding;
	private ExplodeJob[] m_Exploding = new ExplodeJob[MAX_EXPLODING_JOBS];

	private int m_NumModels;
	private ModelJob[] m_Models = new ModelJob[MAX_MODEL_JOBS];

	private int m_NumAlphaModels;
	private ModelJob[] m_AlphaModels = new ModelJob[MAX_ALPHA_MODEL_JOBS];

	private int m_NumPEmitters;
	private PEmitterJob[] m_PEmitters = new PEmitterJob[MAX_PEMITTER_JOBS];

	private TankRecon m_Game;
	private GraphicsDevice m_GraphicsDevice;

	private SpriteBatch m_WorldSprites;
	private SpriteBatch m_UISprites;

	/**
	 * Line endpoints as 3 floats each, written in push order and drawn as GL_LINES pairs.
	 */
	private FloatBuffer m_LinesVB;
	/**
	 * Line colors as 4 unsigned bytes per endpoint, kept in step with m_LinesVB.
	 */
	private ByteBuffer m_LinesCB;
	private int m_NumLines;

	/**
	 * A single radar job, refilled by pushRadar and pushRadarList and drawn when the radar pass is
	 * enabled.
	 */
	private RadarJob m_Radar;

	/**
	 * Allocates every pool, batcher and buffer up front, so later per-frame pushes only fill
	 * existing objects.
	 */
	public TanksSceneJob(TankRecon game, Allocator allocator) {
		super(allocator);

		m_Game = game;
		m_GraphicsDevice = m_Game.getApp().getGraphicsDevice();

		// Only the first instance builds the static index buffer; later instances reuse it.
		if( IndexBuffer == null )
			IndexBuffer = CreateIndexBuffer();

		// Pools of jobs
		int i;
		// Every pooled job is created here once and reused across frames; acquire only rewinds the
		// pool index.
		for( i=0;i<m_FreeModelJobs.length;i++ ) {
			m_FreeModelJobs[i] = new ModelJob();
		}
		for( i=0;i<m_ShadowPlanars.length;i++ ) {
			m_ShadowPlanars[i] = new ShadowPlanarJob();
		}
		for( i=0;i<m_Exploding.length;i++ ) {
			m_Exploding[i] = new ExplodeJob();
		}
		for( i=0;i<m_PEmitters.length;i++ ) {
			m_PEmitters[i] = new PEmitterJob();
		}

		//
		// init batchers
		//

		// world sprites
		m_WorldSprites = new SpriteBatch( 
			WORLD_NUM_SPRITE_BATCHES, WORLD_SPRITE_BATCH_CAPACITY );

		// ui sprites
		m_UISprites = new SpriteBatch(
			UI_NUM_SPRITE_BATCHES, UI_SPRITE_BATCH_CAPACITY );

		// lines
		// line start pos takes up 3 floats
		// line end pos takes up 3 floats
		// times max num lines = Total size in bytes
		m_LinesVB = DirectBuffer.allocateBuffer(
			MAX_LINE_CAPACITY * (3 * 4 + 3 * 4)).asFloatBuffer();
		// 50 lines at 24 bytes each give 1200 bytes, which is 300 floats or 100 vertices.
		m_LinesVB.rewind();
		m_LinesCB = DirectBuffer.allocateBuffer(
			MAX_LINE_CAPACITY * (2 * 4)); // 4 byte components per line end
		// 50 lines at 8 bytes each give 400 bytes: two RGBA byte quadruples per line, one per
		// endpoint.
		m_LinesCB.rewind();
		m_NumLines = 0;

		// radar
		m_Radar = new RadarJob();
	}

	/**
	 * Builds indices for 100 quads as two triangles each, (v, v+1, v+2) and (v, v+2, v+3). Quad 1
	 * gives 4, 5, 6, 4, 6, 7, so 600 shorts in all with a highest index of 399.
	 */
	private static ShortBuffer CreateIndexBuffer()
	{
		// two triangles per quad, 6 indices of 2 bytes each
		ShortBuffer buffer = DirectBuffer.allocateBuffer(INDEXBUFFER_SIZE * 6 * 2).asShortBuffer();
		short v = 0;
		for( int i=0; i<INDEXBUFFER_SIZE; i++ )
		{
			buffer.put(v);
			buffer.put((short)(v + 1));
			buffer.put((short)(v + 2));
			buffer.put(v);
			buffer.put((short)(v + 2));
			buffer.put((short)(v + 3));
			// Each quad owns four consecutive vertices, so the next quad starts four vertices
			// later.
			v += 4;
		}
		// Rewound so the draw call reads from the first index; the buffer is never written again.
		buffer.rewind();
		return buffer;
	}

	/**
	 * Starts a frame. It clears every pass flag, the optional outputs and all job counters, and
	 * sets the viewport to the full canvas. Camera matrices, sun direction, ambient, fog
	 * parameters and world brightness are not reset and keep their last pushed values, but fog
	 * stays off until pushFog is called again.
	 */
	public void acquire()
	{
		super.acquire();

		setViewport( m_GraphicsDevice.getApp().getCanvas() );
		m_bClearColor = false;
		// Depth clearing is on by default and color clearing off; pushClearColor and
		// enableClearDepth change them for this frame.
		m_bClearDepth = true;
		m_bSwapBuffers = false;
		m_bSkybox = m_bWorldMeshes = m_bWorldAlphaMeshes = m_bEntities = false;
		m_EntityLighting = 0;
		m_ShadowDetail = 0;
		m_bEffects = m_bRadar = false;
		m_Fog = 0;
		m_TerrainDetailTexture = null;
		m_SceneToTexture = null;

		m_ScreenShotBuffer = null;

		// reset the job counters so the pools are reused
		m_NextFreeModelJob = 0;

		// The pooled objects keep their old contents; only the counts return to zero, and each
		// push overwrites the fields it uses.
		m_NumMeshes = 0;
		m_NumShadowBlobs =
		m_NumShadowPlanars =
		m_NumExploding =
		m_NumModels = m_NumAlphaModels =
		m_NumPEmitters = m_NumLines = 0;
	}

	/**
	 * Returns the next pooled job, or null once all 100 are handed out this frame. Every caller
	 * except pushTower then drops the request silently.
	 */
	public ModelJob allocModelJob()
	{
		if( m_NextFreeModelJob < m_FreeModelJobs.length )
		{
			return m_FreeModelJobs[ m_NextFreeModelJob++ ];
		}
		return null;
	}

	/**
	 * Uses the whole canvas with origin 0, 0.
	 */
	public void setViewport(Canvas canvas)
	{
		m_Viewport[0] = m_Viewport[1] = 0;
		m_Viewport[2] = canvas.getWidth();
		m_Viewport[3] = canvas.getHeight();
	}

	public void setViewport(int x, int y, int w, int h)
	{
		m_Viewport[0] = x;
		m_Viewport[1] = y;
		m_Viewport[2] = w;
		m_Viewport[3] = h;
	}

	/**
	 * Copies the first four floats of vColor and turns on color clearing for the current frame
	 * only.
	 */
	public void pushClearColor(float[] vColor)
	{
		System.arraycopy(vColor, 0, m_vClearColor, 0, 4);
		m_bClearColor = true;
	}
	public void pushClearColor(float fRed, float fGreen, float fBlue, float fAlpha)
	{
		m_vClearColor[0] = fRed;
		m_vClearColor[1] = fGreen;
		m_vClearColor[2] = fBlue;
		m_vClearColor[3] = fAlpha;
		m_bClearColor = true;
	}

	/**
	 * Copies four floats; the value persists across frames because acquire leaves it alone.
	 */
	public void pushSceneAmbient(float[] vSceneAmbient)
	{
		System.arraycopy(vSceneAmbient, 0, m_vSceneAmbient, 0, 4);
	}

	/**
	 * Turns fog on for this frame only, because acquire resets m_Fog to 0.
	 */
	public void pushFog(float[] color, float fFogStart, float fFogEnd)
	{
		m_Fog = 1;
		System.arraycopy(color, 0, m_vFogColor, 0, 4);
		m_fFogStart = fFogStart;
		m_fFogEnd = fFogEnd;
	}

	/**
	 * Used as the grey level of the current color during the opaque world mesh pass, so 0.5 sets
	 * the color to 0.5, 0.5, 0.5.
	 */
	public void pushWorldBrightness(float fBrightness)
	{
		m_fWorldBrightness = fBrightness;
	}

	public void pushTerrainDetailTexture(Texture2D texture)
	{
		m_TerrainDetailTexture = texture;
	}

	/**
	 * May be set once per frame; a second call before the next acquire throws.
	 */
	public void pushSceneToTexture(Texture2D texture)
	{
		if( m_SceneToTexture != null )
			throw new RuntimeException("RenderJob.pushSceneToTexture: texture already set");

		m_SceneToTexture = texture;
	}

	/**
	 * May be set once per frame; the buffer must hold width × height × 4 bytes of the viewport,
	 * since render reads RGBA bytes into it.
	 */
	public void pushScreenShotBuffer(ByteBuffer buffer)
	{
		if( m_ScreenShotBuffer != null )
			throw new RuntimeException("RenderJob.pushScreenShotBuffer: already set");

		m_ScreenShotBuffer = buffer;
	}

	/**
	 * Copies both matrices, so changes to the camera after this call do not affect the frame; the
	 * camera reference itself is also kept.
	 */
	public void pushCamera(Camera camera)
	{
		m_Camera = camera;
		System.arraycopy( camera.getProjMatrix().e, 0, m_mProj, 0, 16 );
		System.arraycopy( camera.getViewMatrix().e, 0, m_mView, 0, 16 );
	}

	/**
	 * Copies four components and then normalizes the direction in place; render passes all four to
	 * GL_LIGHT0 as its position.
	 */
	public void pushSunDir(float[] vDirSun0)
	{
		System.arraycopy(vDirSun0, 0, m_vDirSun0, 0, 4);
		MathUtils.Normalize3f(m_vDirSun0, 0);
	}

	/**
	 * References beyond 50 meshes are dropped without error.
	 */
	public void pushMesh(Mesh mesh)
	{
		if( m_NumMeshes < MAX_MESHES )
			m_Meshes[ m_NumMeshes++ ] = mesh;
	}

	/**
	 * Uses the model's shadow mesh set, of which renderShadowBlobs draws only the first mesh.
	 */
	public void pushShadowBlob(Model model, float[] mLocal)
	{
		ModelJob job;
		job = allocModelJob();
		if( job != null ) {
			m_ShadowBlobs[ m_NumShadowBlobs++ ] = job;

			job.model = model;
			job.meshSet = model.shadow;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}

	/**
	 * Draws from its own pool of 50, so planar shadows do not use up the shared ModelJob pool.
	 */
	public void pushShadowPlanar(Model model, Model.Mesh mesh, float[] mLocal)
	{
		if( m_NumShadowPlanars < MAX_SHADOW_PLANAR_JOBS )
		{
			ShadowPlanarJob job = m_ShadowPlanars[ m_NumShadowPlanars++ ];

			job.model = model;
			job.mesh = mesh;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}

	/**
	 * lod must be a valid index into model.lods. fTrackCoords scrolls track textures and
	 * fWheelsRot turns wheel and propeller meshes in renderModels.
	 */
	public void pushTank(Model model, int lod, float fTrackCoords, float fWheelsRot, float[] mLocal)
	{
		ModelJob job;

		job = allocModelJob();
		if( job != null )
		{
			m_Models[ m_NumModels++ ] = job;

			job.model = model;
			job.meshSet = model.lods[ lod ];
			job.fTrackCoords = fTrackCoords;
			job.fWheelsRot = fWheelsRot;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}

	/**
	 * Unlike pushModel, a full pool makes this throw instead of dropping the request. mTurret is
	 * copied for meshes flagged FLAG_TURRET.
	 */
	public void pushTower(Model model, int lod, float[] mLocal, float[] mTurret)
	{
		ModelJob job;

		job = allocModelJob();
		if( job == null )
		{
			throw new RuntimeException("**** out of TowerJobs", null);
		}
		m_Models[ m_NumModels++ ] = job;

		job.model = model;
		job.meshSet = model.lods[ lod ];
		System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		System.arraycopy(mTurret, 0, job.mTurret, 0, 16);
	}

	/**
	 * Copies each piece's mesh, rotation and local matrix. exploding.m_NumPieces must not exceed
	 * job.mPieces.length, because the copy loop indexes both arrays with it.
	 */
	public void pushExploding(Exploding exploding, Model model)
	{
		if( m_NumExploding < MAX_EXPLODING_JOBS )
		{
			ExplodeJob job = m_Exploding[ m_NumExploding++ ];

			Exploding.Piece piece;
			ExplodeJob.Piece job_piece;

			job.model = model;
			job.numPieces = exploding.m_NumPieces;
			for( int i=0; i<job.numPieces; i++ )
			{
				piece = exploding.m_Pieces[i];
				job_piece = job.mPieces[i];

				job_piece.mesh = piece.m_Mesh;
				System.arraycopy(piece.m_mRot.e, 0, job_piece.mRot, 0, 16);
				System.arraycopy(piece.m_mLocal.e, 0, job_piece.mLocal, 0, 16);
			}
		}
	}

	/**
	 * Adds an opaque model drawn by renderModels with the chosen level of detail.
	 */
	public void pushModel(Model model, int lod, float[] mLocal)
	{
		ModelJob job = allocModelJob();

		if( job != null )
		{
			m_Models[ m_NumModels++ ] = job;

			job.model = model;
			job.meshSet = model.lods[ lod ];
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
		}
	}

	/**
	 * vColor is applied with glColor4f for the whole model during the blended entity pass.
	 */
	public void pushAlphaModel(Model model, int lod, float[] mLocal, float[] vColor)
	{
		ModelJob job = allocModelJob();

		if( job != null )
		{
			m_AlphaModels[ m_NumAlphaModels++ ] = job;

			job.model = model;
			job.meshSet = model.lods[ lod ];
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
			System.arraycopy(vColor, 0, job.vColor, 0, 4);
		}
	}

	/**
	 * Copies particle geometry into the job's own direct buffers. numQuads must not exceed
	 * INDEXBUFFER_SIZE, because the draw reads numQuads × 6 indices from the shared 600-entry
	 * index buffer.
	 */
	public void pushPEmitter(
		float[] mLocal,
		boolean bBlendAdd,
		Texture2D texture,
		int numQuads,
		float[] vertices,
		int[] colors,
		float[] texCoords)
	{
		if( m_NumPEmitters < MAX_PEMITTER_JOBS )
		{
			PEmitterJob job = m_PEmitters[ m_NumPEmitters++ ];

			job.bBlendAdd = bBlendAdd;
			System.arraycopy(mLocal, 0, job.mLocal, 0, 16);
			job.texture = texture;

			job.numQuads = numQuads;

			// Per quad: four vertices of 3 floats, four packed colors and four 2-float texture
			// coordinates. For 3 quads that is 36, 12 and 24 values, and the buffers are then
			// rewound so GL reads from their start.
			DirectBuffer.arraycopy(vertices, 0, job.vb, 0, job.numQuads * 12 );
			DirectBuffer.arraycopy(colors, 0, job.cb, 0, job.numQuads * 4 );
			DirectBuffer.arraycopy(texCoords, 0, job.tcb, 0, job.numQuads * 8 );

			((Buffer) job.vb).rewind();
			((Buffer) job.cb).rewind();
			((Buffer) job.tcb).rewind();
		}
	}

	public void pushDbgBox(float[] mLocal, int color, float[] vExtents, float[] vParam, int uid)
	{
	}

	/**
	 * Forwards to the world sprite batch, which is drawn only when effects are enabled.
	 */
	public void pushSprites3D(Texture2D texture, int numSprites, float[] vertices, int[] colors, float[] texCoords)
	{
		m_WorldSprites.addSprites(texture, numSprites, vertices, colors, texCoords);
	}

	/**
	 * Takes the player's x and y from elements 12 and 13 of its local matrix, the translation
	 * column in column-major order. It also empties the draw lists, so pushRadarList calls must
	 * follow this call.
	 */
	public void pushRadar(Vector2i origin, Player player)
	{
		float[] mLocal = player.LocalArray;
		m_Radar.xOrigin = origin.x;
		m_Radar.yOrigin = origin.y;
		m_Radar.xPlayer = mLocal[12];
		m_Radar.yPlayer = mLocal[13];
		m_Radar.fHeading = player.getHeading();
		m_Radar.numLists = 0;
	}

	public void pushRadarList( float fSize, float[] vColor, float[] vertices, int numIndices )
	{
		RadarJob.DrawList list;
		// No bounds check: numLists must stay below drawLists.length within one frame.
		list = m_Radar.drawLists[m_Radar.numLists++];

		list.fSize = fSize;
		// The color array is stored by reference and read at render time, so the caller must leave
		// it unchanged until then.
		list.vColor = vColor;

		// it's 3 floats per vertex
		DirectBuffer.arraycopy(vertices, 0, list.vb, 0, numIndices * 3 );
		list.numIndices = numIndices;
		((Buffer) list.vb).rewind();
	}

	/**
	 * Copies 3 floats for each endpoint from the given offsets. Each color array must hold exactly
	 * 4 bytes so that the color buffer stays in step with the vertices; lines past 50 in a frame
	 * are dropped.
	 */
	public void pushLine(
		float[] startPos, int startOffset,
		float[] endPos, int endOffset,
		byte[] startColor, byte[] endColor)
	{
		// cap on number of lines per frame
		if( m_NumLines < MAX_LINE_CAPACITY )
		{
			m_LinesVB.put(startPos, startOffset, 3);
			m_LinesVB.put(endPos, endOffset, 3);

			m_LinesCB.put(startColor);
			m_LinesCB.put(endColor);

			m_NumLines++;
		}
	}

	/**
	 * The value is handed to endScene at the end of render.
	 */
	public void enableSwapBuffers(boolean bEnable)
	{
		m_bSwapBuffers = bEnable;
	}

	public void enableClearDepth(boolean bClear)
	{
		m_bClearDepth = bClear;
	}

	public void enableSkybox(boolean bEnable)
	{
		m_bSkybox = bEnable;
	}

	public void enableWorldMeshes(boolean bEnable)
	{
		m_bWorldMeshes = bEnable;
	}

	public void enableWorldAlphaMeshes(boolean bEnable)
	{
		m_bWorldAlphaMeshes = bEnable;
	}

	/**
	 * Controls both the opaque entity pass (planar shadows, explosions, models) and the blended
	 * one (shadow blobs, alpha models).
	 */
	public void enableEntities(boolean bEnable)
	{
		m_bEntities = bEnable;
	}

	public void enableEntityLighting(boolean bEnable)
	{
		m_EntityLighting = bEnable ? 1 : 0;
	}

	public void setShadowDetail(int detail)
	{
		m_ShadowDetail = detail;
	}

	public int getShadowDetail()
	{
		return m_ShadowDetail;
	}

	public void enableEffects(boolean bEnable)
	{
		m_bEffects = bEnable;
	}

	public void enableRadar(boolean bEnable)
	{
		m_bRadar = bEnable;
	}

    //
    // Scene rendering
    //

	private void renderWorldMeshes(GL10 gl, GL11 gl11, int meshType)
	{
		// Draws every pushed mesh whose type equals meshType. Each call scans the whole m_Meshes
		// list, so one list serves the object, terrain, skybox and grass passes.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved = G.areInterleavedArraysSupported();

		G.enableClientState(0, 0);
		G.enableClientState(1, 0);
		G.enableClientState(2, 1);
		G.enableState(6, m_Fog);
		G.enableState(7, 0);
		if( gl11 != null )
		{
			for( int i=0; i<m_NumMeshes; i++ )
			{
				Mesh mesh = m_Meshes[i];
				if( mesh.type == meshType )
				{
					G.bindTexture(mesh.texture);
					if( bInterleaved )
					{
						// Interleaved layout: 3 position floats and 2 texture floats give a
						// 20-byte stride, with texture coordinates starting at byte 12.
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 20, 0);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 20, 12);
					}
					else
					{
						// Separate layout: vboIDs[0] holds positions and vboIDs[1] holds texture
						// coordinates, each tightly packed.
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[1]);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
					}
					gl11.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
				}
			}
			// Unbinding matters because later passes such as lines and particles pass
			// client-memory buffers, which GL would otherwise read as offsets into this VBO.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
		else
		{
			for( int i=0; i<m_NumMeshes; i++ )
			{
				Mesh mesh = m_Meshes[i];
				if( mesh.type == meshType )
				{
					G.bindTexture(mesh.texture);
					if( bInterleaved )
					{
						// With client arrays the float position stands in for the byte offset:
						// position 3 equals byte 12 in the 20-byte interleaved record.
						FloatBuffer vb = mesh.vb;
						((Buffer) vb).position(0);
						gl.glVertexPointer(3, GL10.GL_FLOAT, 20, vb);
						((Buffer) vb).position(3);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 20, vb);
					}
					else
					{
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mesh.vb);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mesh.tcb);
					}
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
				}
			}
		}
	}

	private void renderWorldDetailMeshes(GL10 gl, GL11 gl11, int meshType)
	{
		// Multitexture terrain pass that uses gl11 without a null check; render only calls it when
		// gl11 is non-null and a detail texture is set.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved = G.areInterleavedArraysSupported();

		G.enableClientState(0, 0);
		G.enableClientState(1, 0);
		G.enableClientState(2, 1);
		G.enableState(6, m_Fog);
		G.enableState(7, 0);

		// Texture Stage 0
		G.activateTextureUnit(0);
		G.enableTexture(true);
		// Unit 0 shows the mesh's own texture unchanged, and unit 1 then modulates it with the
		// detail texture.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

		// Texture Stage 1
		G.activateTextureUnit(1);
		G.enableTexture(true);
		G.bindTexture(m_TerrainDetailTexture);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		G.enableClientState(2, 1);
		// The texture matrix is per unit and unit 1 is active here, so the scale applies only to
		// detail coordinates: a base coordinate of 0.5 becomes 64.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glScalef(128, 128, 1);

		// Render pass
		for( int i=0; i<m_NumMeshes; i++ )
		{
			Mesh mesh = m_Meshes[i];
			if( mesh.type == meshType )
			{
				// The previous iteration leaves unit 1 active, so unit 0 is selected again before
				// binding the mesh texture.
				G.activateTextureUnit(0);
				G.bindTexture(mesh.texture);
				if( bInterleaved )
				{
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);
					gl11.glVertexPointer(3, GL10.GL_FLOAT, 20, 0);
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 20, 12);
					G.activateTextureUnit(1);
					// Unit 1 reads the same coordinates as unit 0 from the still-bound VBO, and
					// its scaled texture matrix makes the detail texture repeat.
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 20, 12);
				}
				else
				{
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[0]);
					gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[1]);
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
					G.activateTextureUnit(1);
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mesh.vboIDs[1]);
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
				}
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mesh.numIndices);
			}
		}

		// Unit 1 is selected again before popping, because the pushed texture matrix belongs to
		// that unit's stack. Unit 0's environment is then set back to GL_MODULATE.
		G.activateTextureUnit(1);
		G.enableTexture(false);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		G.activateTextureUnit(0);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	private void renderShadowBlobs(GL10 gl, GL11 gl11)
	{
		// Draws only the first mesh of each blob's shadow set and rebinds vertex arrays only when
		// the model differs from the previous job.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved;

		Model model = null;
		Model.Mesh mesh;
		ModelJob job;
		bInterleaved = G.areInterleavedArraysSupported();

		G.enableClientState(0, 0);
		G.enableClientState(1, 0);
		G.enableClientState(2, 1);
		G.enableState(6, 0);
		G.enableState(7, 0);

		// offset blobs slightly away from the sun
		float mag = MathUtils.Mag3f(m_vDirSun0);
		// The offset is the negated unit x and y of the sun direction: for (0.6, 0, 0.8) the blob
		// shifts by −0.6 in x and 0 in y.
		float xoffs = m_vDirSun0[0] / -mag;
		float yoffs = m_vDirSun0[1] / -mag;

		for( int i=0; i<m_NumShadowBlobs; i++ )
		{
			job = m_ShadowBlobs[i];
			Model mdl = job.model;
			mesh = job.meshSet.meshes[0];

			G.bindTexture(mesh.texture);

			if( model != mdl )
			{
				model = mdl;
				if( gl11 != null )
				{
					if( bInterleaved )
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
						// Model vertices are 8 floats (position, normal, texture), a 32-byte
						// stride; blobs skip the normal at byte 12 and read texture coordinates at
						// byte 24.
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 32, 0);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 32, 24);
					}
					else
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
						// In the separate layout, vboIDs[2] holds model texture coordinates;
						// renderModels reads normals from vboIDs[1].
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
					}
				}
				else if( bInterleaved )
				{
					FloatBuffer vb = model.vb;
					((Buffer) vb).position(0);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 32, vb);
					((Buffer) vb).position(6);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 32, vb);
				}
				else
				{
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);
				}
			}

			gl.glPushMatrix();

			// lift the blob slightly above the ground plane
			gl.glTranslatef(xoffs, yoffs, 0.02f);
			// The translation is applied before mLocal, so the offset and the 0.02 lift are in the
			// parent space rather than the model's own axes.
			gl.glMultMatrixf(job.mLocal, 0);

			// Uses the index buffer's full capacity as the count, so the whole mesh index buffer
			// is drawn.
			gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

			gl.glPopMatrix();
		}
	}

	private void renderShadowPlanar(GL10 gl, GL11 gl11)
	{
		// Draws the models flattened onto m_vShadowPlane as untextured geometry in a dark grey of
		// 0.1.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved;
		float fDot;

		Model model;

		bInterleaved = G.areInterleavedArraysSupported();
		model = null;

		G.enableClientState(0, 0);
		G.enableClientState(1, 0);
		G.enableClientState(2, 0);
		G.enableTexture(false);
		G.enableState(6, 0);
		G.enableState(7, 0);
		gl.glColor4f(0.1f, 0.1f, 0.1f, 1);

		// Calculate shadow projection matrix
		fDot = (
			m_vShadowPlane[0] * m_vDirSun0[0] +
			m_vShadowPlane[1] * m_vDirSun0[1] +
			m_vShadowPlane[2] * m_vDirSun0[2] +
			m_vShadowPlane[3] * m_vDirSun0[3]);

		// Builds the column-major matrix M = dot·I − L·Pᵀ, with L the sun vector and P the plane.
		// For L = (0, 0, 1, 0), dot is 1, m[10] becomes 0 and m[14] becomes 0.02, so every point
		// lands on z = 0.02.
		m_mShadow[0] = fDot - m_vDirSun0[0] * m_vShadowPlane[0];
		m_mShadow[1] = 0 - m_vDirSun0[1] * m_vShadowPlane[0];
		m_mShadow[2] = 0 - m_vDirSun0[2] * m_vShadowPlane[0];
		m_mShadow[3] = 0 - m_vDirSun0[3] * m_vShadowPlane[0];

		m_mShadow[4] = 0 - m_vDirSun0[0] * m_vShadowPlane[1];
		m_mShadow[5] = fDot - m_vDirSun0[1] * m_vShadowPlane[1];
		m_mShadow[6] = 0 - m_vDirSun0[2] * m_vShadowPlane[1];
		m_mShadow[7] = 0 - m_vDirSun0[3] * m_vShadowPlane[1];

		m_mShadow[8] = 0 - m_vDirSun0[0] * m_vShadowPlane[2];
		m_mShadow[9] = 0 - m_vDirSun0[1] * m_vShadowPlane[2];
		m_mShadow[10] = fDot - m_vDirSun0[2] * m_vShadowPlane[2];
		m_mShadow[11] = 0 - m_vDirSun0[3] * m_vShadowPlane[2];

		m_mShadow[12] = 0 - m_vDirSun0[0] * m_vShadowPlane[3];
		m_mShadow[13] = 0 - m_vDirSun0[1] * m_vShadowPlane[3];
		m_mShadow[14] = 0 - m_vDirSun0[2] * m_vShadowPlane[3];
		m_mShadow[15] = fDot - m_vDirSun0[3] * m_vShadowPlane[3];

		gl.glPushMatrix();
		// The shadow matrix goes after the view and before each job's mLocal, so objects are
		// placed in the world first and then flattened.
		gl.glMultMatrixf(m_mShadow, 0);

		// Only positions are read, so the same stride gives the first 3 floats of each 32-byte
		// interleaved vertex, or tightly packed positions.
		int stride = (bInterleaved) ? 32 : 0;
		for( int i=0; i<m_NumShadowPlanars; i++ )
		{
			ShadowPlanarJob job = m_ShadowPlanars[i];

			Model mdl = job.model;
			Model.Mesh mesh = job.mesh;

			if( model != mdl )
			{
				model = mdl;
				if( gl11 != null )
				{
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
					gl11.glVertexPointer(3, GL10.GL_FLOAT, stride, 0);
				}
				else
				{
					((Buffer) model.vb).position(0);
					gl.glVertexPointer(3, GL10.GL_FLOAT, stride, model.vb);
				}
			}

			gl.glPushMatrix();
			gl.glMultMatrixf(job.mLocal, 0);

			gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

			gl.glPopMatrix();
		}

		gl.glPopMatrix();

		// Restores white and texturing, which the following passes expect.
		gl.glColor4f(1, 1, 1, 1);
		G.enableTexture(true);
	}

	private void renderExploding(GL10 gl, GL11 gl11)
	{
		// Binds the model's vertex arrays for every job, with no check against the previous model,
		// then draws each piece with its own transform.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved;
		bInterleaved = G.areInterleavedArraysSupported();

		G.enableClientState(0, 0);
		G.enableClientState(1, 1);
		G.enableClientState(2, 1);
		G.enableState(6, m_Fog);
		G.enableState(7, m_EntityLighting);

		ExplodeJob job;
		for( int i=0; i<m_NumExploding; i++ )
		{
			job = m_Exploding[i];
			Model model = job.model;
			if( gl11 != null )
			{
				if( bInterleaved )
				{
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
					gl11.glVertexPointer(3, GL10.GL_FLOAT, 32, 0);
					gl11.glNormalPointer(GL10.GL_FLOAT, 32, 12);
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 32, 24);
				}
				else
				{
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
					gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[1]);
					gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
				}
			}
			else if( bInterleaved )
			{
				FloatBuffer vb = model.vb;
				((Buffer) vb).position(0);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 32, vb);
				((Buffer) vb).position(3);
				gl.glNormalPointer(GL10.GL_FLOAT, 32, vb);
				((Buffer) vb).position(6);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 32, vb);
			}
			else
			{
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, model.nb);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);
			}

			for( int k=0, c=job.numPieces; k<c; k++ )
			{
				ExplodeJob.Piece piece = job.mPieces[k];
				Model.Mesh mesh = piece.mesh;

				G.bindTexture(mesh.texture);

				gl.glPushMatrix();

				// mRot is multiplied last, so it acts first on the vertices; mLocal then places
				// the rotated piece.
				gl.glMultMatrixf(piece.mLocal, 0);
				gl.glMultMatrixf(piece.mRot, 0);

				gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

				gl.glPopMatrix();

			}
		}
		if( gl11 != null )
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	private void renderModels(GL10 gl, GL11 gl11)
	{
		// Draws opaque models and caches the last bound model, so consecutive jobs with the same
		// model skip the array setup.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved, bTextureMatrix;
		bInterleaved = G.areInterleavedArraysSupported();
		bTextureMatrix = G.isTextureMatrixSupported();
		FloatBuffer vb;

		Model model = null;

		G.enableClientState(0, 0);
		G.enableClientState(1, 1);
		G.enableClientState(2, 1);
		G.enableState(6, m_Fog);
		G.enableState(7, m_EntityLighting);

		ModelJob job;
		for( int i=0; i<m_NumModels; i++ )
		{
			job = m_Models[i];

			// Render Set Bind
			Model mdl = job.model;
			Model.MeshSet meshSet = job.meshSet;

			int cMeshes = meshSet.meshes.length;
			if( model != mdl )
			{
				model = mdl;
				if( gl11 != null )
				{
					if( bInterleaved )
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 32, 0);
						// Normal at byte 12 and texture coordinates at byte 24 of each 32-byte
						// interleaved vertex.
						gl11.glNormalPointer(GL10.GL_FLOAT, 32, 12);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 32, 24);
					}
					else
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[1]);
						gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
					}
				}
				else if( bInterleaved )
				{
					vb = model.vb;
					((Buffer) vb).position(0);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 32, vb);
					((Buffer) vb).position(3);
					gl.glNormalPointer(GL10.GL_FLOAT, 32, vb);
					((Buffer) vb).position(6);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 32, vb);
				}
				else
				{
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);
					gl.glNormalPointer(GL10.GL_FLOAT, 0, model.nb);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);
				}
			}

			// Model matrix (same for all model meshes)
			gl.glPushMatrix();

			// The job matrix applies to every mesh of the set; mesh-level transforms are nested
			// inside it.
			gl.glMultMatrixf(job.mLocal, 0);

			for( int k=0; k<cMeshes; k++ )
			{
				Model.Mesh mesh = meshSet.meshes[k];

				int flags = mesh.flags;
                G.bindTexture(mesh.texture);

				// Flag bits are tested in the order FLAG_TRACKS, FLAG_WHEEL, FLAG_TURRET,
				// FLAG_HELI_PROP, FLAG_LOCAL_SPACE. A mesh with several bits set takes only the
				// first matching branch.
				if( (flags & Model.FLAG_TRACKS) != 0 )
				{
					// Tank track: scroll texture coordinates
					if(bTextureMatrix)
					{
						// Translates texture s by fTrackCoords (0.25 shifts the track by a quarter
						// texture) and then restores both the texture matrix and GL_MODELVIEW.
						// Without texture matrix support the track is drawn unscrolled.
						gl.glMatrixMode(GL10.GL_TEXTURE);
						gl.glPushMatrix();
						gl.glLoadIdentity();
						gl.glTranslatef(job.fTrackCoords, 0, 0);
						gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
						gl.glPopMatrix();
						gl.glMatrixMode(GL10.GL_MODELVIEW);
					}
					else
					{
						gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
					}
				}
				else if( (flags & Model.FLAG_WHEEL) != 0 )
				{
					gl.glPushMatrix();

					gl.glMultMatrixf(mesh.mLocal.e, 0);

					// Spins the wheel by fWheelsRot degrees about −x, after placing it with its
					// own local matrix.
					gl.glRotatef(job.fWheelsRot, -1, 0, 0);

					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

					gl.glPopMatrix();
				}
				else if( (flags & Model.FLAG_TURRET) != 0 )
				{
					gl.glPushMatrix();

					// The turret matrix is applied first, then the mesh's own offset within it.
					gl.glMultMatrixf(job.mTurret, 0);
					gl.glMultMatrixf(mesh.mLocal.e, 0);

					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

					gl.glPopMatrix();

				}
				else if( (flags & Model.FLAG_HELI_PROP) != 0 )
				{
					gl.glPushMatrix();

					gl.glMultMatrixf(mesh.mLocal.e, 0);

					// Propellers reuse fWheelsRot as their angle but turn about the y axis.
					gl.glRotatef(job.fWheelsRot, 0, 1, 0);

					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

					gl.glPopMatrix();
				}
				else if( (flags & Model.FLAG_LOCAL_SPACE) != 0 )
				{
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e, 0);
					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
					gl.glPopMatrix();
				}
				else
				{
					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
				}
			}

			gl.glPopMatrix();
		}

		// Unbound for the same reason as in renderWorldMeshes: later passes pass client-memory
		// pointers.
		if( gl11 != null )
		{
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
	}

	private void renderAlphaModels(GL10 gl, GL11 gl11)
	{
		// Same mesh handling as renderModels, plus a per-job color. State 2 is turned on for this
		// pass only and turned off again at the end.
		GraphicsDevice G = m_GraphicsDevice;
		boolean bInterleaved, bTextureMatrix;
		bInterleaved = G.areInterleavedArraysSupported();
		bTextureMatrix = G.isTextureMatrixSupported();
		FloatBuffer vb;

		Model model = null;

		G.enableClientState(0, 0);
		G.enableClientState(1, 1);
		G.enableClientState(2, 1);
		G.enableState(2, 1);
		G.enableState(7, m_EntityLighting);

		ModelJob job;
		for( int i=0; i<m_NumAlphaModels; i++ )
		{
			job = m_AlphaModels[i];

			// Render Set Bind
			Model mdl = job.model;
			Model.MeshSet meshSet = job.meshSet;

			int cMeshes = meshSet.meshes.length;
			float[] vColor = job.vColor;

			if( model != mdl )
			{
				model = mdl;
				if( gl11 != null )
				{
					if( bInterleaved )
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 32, 0);
						gl11.glNormalPointer(GL10.GL_FLOAT, 32, 12);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 32, 24);
					}
					else
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[0]);
						gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[1]);
						gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, model.vboIDs[2]);
						gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
					}
				}
				else if( bInterleaved )
				{
					vb = model.vb;
					((Buffer) vb).position(0);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 32, vb);
					((Buffer) vb).position(3);
					gl.glNormalPointer(GL10.GL_FLOAT, 32, vb);
					((Buffer) vb).position(6);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 32, vb);
				}
				else
				{
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vb);
					gl.glNormalPointer(GL10.GL_FLOAT, 0, model.nb);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model.tcb);
				}
			}

			// Model matrix
			// (same for all model meshes)
			gl.glPushMatrix();

			gl.glMultMatrixf(job.mLocal, 0);
			// Each job's color stays current for all its meshes until the next job replaces it.
			gl.glColor4f(vColor[0], vColor[1], vColor[2], vColor[3]);

			for( int k=0; k<cMeshes; k++ )
			{
				Model.Mesh mesh = meshSet.meshes[k];

				int flags = mesh.flags;
                G.bindTexture(mesh.texture);

				if( (flags & Model.FLAG_TRACKS) != 0 )
				{
					// Tank track: scroll texture coordinates
					if(bTextureMatrix)
					{
						gl.glMatrixMode(GL10.GL_TEXTURE);
						gl.glPushMatrix();
						gl.glLoadIdentity();
						gl.glTranslatef(job.fTrackCoords, 0, 0);
						gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
						gl.glPopMatrix();
						gl.glMatrixMode(GL10.GL_MODELVIEW);
					}
					else
					{
						gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
					}
				}
				else if( (flags & Model.FLAG_WHEEL) != 0 )
				{
					gl.glPushMatrix();

					gl.glMultMatrixf(mesh.mLocal.e, 0);

					gl.glRotatef(job.fWheelsRot, -1, 0, 0);

					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

					gl.glPopMatrix();
				}
				else if( (flags & Model.FLAG_TURRET) != 0 )
				{
					gl.glPushMatrix();

					gl.glMultMatrixf(job.mTurret, 0);
					gl.glMultMatrixf(mesh.mLocal.e, 0);

					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

					gl.glPopMatrix();

				}
				else if( (flags & Model.FLAG_HELI_PROP) != 0 )
				{
					gl.glPushMatrix();

					gl.glMultMatrixf(mesh.mLocal.e, 0);

					gl.glRotatef(job.fWheelsRot, 0, 1, 0);

					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);

					gl.glPopMatrix();
				}
				else if( (flags & Model.FLAG_LOCAL_SPACE) != 0 )
				{
					gl.glPushMatrix();
					gl.glMultMatrixf(mesh.mLocal.e, 0);
					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
					gl.glPopMatrix();
				}
				else
				{
					gl.glDrawElements(GL10.GL_TRIANGLES, mesh.ib.capacity(), GL10.GL_UNSIGNED_SHORT, mesh.ib);
				}
			}

			gl.glPopMatrix();
		}

		if( gl11 != null )
		{
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
		G.enableState( 2, 0 );
		// Leaves the front and back diffuse material at GL_MATERIAL_DIFFUSE once the alpha models
		// are drawn.
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, GL_MATERIAL_DIFFUSE, 0);
	}

	private void renderSprite3Ds(GL10 gl)
	{
		GraphicsDevice G = m_GraphicsDevice;
		// State 3 is switched off around the world sprite batch and on again afterwards, with
		// texturing re-enabled for the next pass.
		G.enableState(1, 1);
		G.enableState(3, 0);
		G.enableState(7, 0);
		m_WorldSprites.render(G);
		G.enableState(3, 1);
		G.enableTexture(true);
	}

	private void renderLines(GL10 gl)
	{
		GraphicsDevice G = m_GraphicsDevice;

		// Line endpoints and colors come from client memory, with no texture coordinates or
		// texturing.
		G.enableClientState(0, 1);
		G.enableClientState(1, 0);
		G.enableClientState(2, 0);
		G.enableTexture(false);
		G.enableState(7, 0);
		G.enableState(1, 1);

		// Prep streams for drawing
		((Buffer) m_LinesVB).rewind();
		((Buffer) m_LinesCB).rewind();

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_LinesVB);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, m_LinesCB);

		// Two vertices per line, so 3 lines draw 6 vertices.
		gl.glDrawArrays(GL10.GL_LINES, 0, m_NumLines << 1);

		G.enableTexture(true);
	}

	private void renderPEmitter(GL10 gl, PEmitterJob job)
	{
		m_GraphicsDevice.bindTexture(job.texture);

		gl.glPushMatrix();

		// Only the translation column of mLocal is used, so any rotation or scale in it does not
		// affect the particles.
		gl.glTranslatef(
			job.mLocal[12], // x
			job.mLocal[13], // y
			job.mLocal[14]  // z
		);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, job.vb);
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, job.cb);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, job.tcb);

		// 6 indices per quad from the shared index buffer
		gl.glDrawElements(GL10.GL_TRIANGLES, job.numQuads * 6, GL10.GL_UNSIGNED_SHORT, IndexBuffer);

		gl.glPopMatrix();
	}

	private void renderPEmitters(GL10 gl)
	{
		// Additive emitters are drawn first and alpha-blended ones second, so glBlendFunc changes
		// only twice however many emitters there are.
		GraphicsDevice G = m_GraphicsDevice;

		G.enableClientState(0, 1);
		G.enableClientState(1, 0);
		G.enableClientState(2, 1);
		G.enableState(1, 1);

		// particles do not write depth
		gl.glDepthMask(false);

		int i;
		PEmitterJob job;

		// render additive blend systems
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		for( i = 0; i < m_NumPEmitters; i++ ) {
			job = m_PEmitters[i];
			if(job.bBlendAdd) {
				renderPEmitter(gl, job);
			}
		}

		// render alpha blend systems
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		for( i = 0; i < m_NumPEmitters; i++ ) {
			job = m_PEmitters[i];
			if(!job.bBlendAdd) {
				renderPEmitter(gl, job);
			}
		}

		gl.glDepthMask(true);
	}

	private void renderRadar(GL10 gl)
	{
		GraphicsDevice G = m_GraphicsDevice;

		G.enableClientState(0, 0);
		G.enableClientState(1, 0);
		G.enableClientState(2, 0);

		G.enableState(7, 0);
		G.enableTexture(false);

		gl.glPushMatrix();

		// Moves the radar centre to the origin, scales by 0.75, rotates by the heading and then
		// offsets by the player. A blip 4 units from the player thus ends up 3 units from the
		// origin, turned with the heading.
		gl.glTranslatef(
			m_Radar.xOrigin,
			m_Radar.yOrigin,
			0);
		gl.glScalef(
			0.75f, // x
			0.75f, // y
			0.75f  // z
		);
		gl.glRotatef(
			m_Radar.fHeading,
			0, 0, 1);
		gl.glTranslatef(
			-m_Radar.xPlayer,
			-m_Radar.yPlayer,
			0);

		RadarJob.DrawList[] drawLists = m_Radar.drawLists;
		int numLists = m_Radar.numLists;
		for( int i = 0; i < numLists; i++ )
		{
			RadarJob.DrawList list = drawLists[i];
			float[] vColor = list.vColor;

			// Each list draws its vertices as points of its own size and color; numIndices counts
			// vertices of 3 floats each.
			gl.glPointSize( list.fSize );
			gl.glColor4f( vColor[0], vColor[1], vColor[2], vColor[3] );

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, list.vb);
			gl.glDrawArrays(GL10.GL_POINTS, 0, list.numIndices);
		}

		gl.glPopMatrix();
		G.enableTexture(true);
	}

	/**
	 * UI sprites added to this batch are drawn last by render, under the y-flipped orthographic
	 * projection.
	 */
	public SpriteBatch getSpriteBatchUI()
	{
		return m_UISprites;
	}

	public void render(GraphicsDevice device)
	{
		// Collects clear bits only for the buffers this frame asked to clear; zero skips glClear.
		int clearMode = 0;

		device.beginScene();
		device.bindTexture(null);

		GL10 gl = m_GraphicsDevice.getGL10();
		GL11 gl11 = m_GraphicsDevice.getGL11();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf( m_mProj, 0 );
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The modelview holds only the view matrix until the light position is set below. OpenGL
		// transforms that position by the current modelview, so m_vDirSun0 is taken in world
		// space.
		gl.glLoadMatrixf( m_mView, 0 );
		device.enableState(4, 1);
		device.enableState(3, 1);

		// Some common Entry state
		device.enableState(1, 0);
		device.enableState(0, 0);
		device.enableState(7, 0);

		// Fog
		if( m_Fog == 1 )
		{
			// Linear fog parameters are set only when pushFog was called this frame.
			gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
			gl.glFogfv( GL10.GL_FOG_COLOR, m_vFogColor, 0 );
			gl.glFogf(GL10.GL_FOG_START, m_fFogStart);
			gl.glFogf(GL10.GL_FOG_END, m_fFogEnd);
			gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
		}

		// Ambient
		gl.glLightModelfv( GL10.GL_LIGHT_MODEL_AMBIENT, m_vSceneAmbient, 0 );

		// Sun Direction
		gl.glLightfv( GL10.GL_LIGHT0, GL10.GL_POSITION, m_vDirSun0, 0 );

		// Viewport
		gl.glViewport( m_Viewport[0], m_Viewport[1], m_Viewport[2], m_Viewport[3] );

		// ClearMode
		if( m_bClearColor ) {
			gl.glClearColor(m_vClearColor[0], m_vClearColor[1], m_vClearColor[2], m_vClearColor[3]);
			clearMode |= GL10.GL_COLOR_BUFFER_BIT;
		}
		if( m_bClearDepth ) {
			clearMode |= GL10.GL_DEPTH_BUFFER_BIT;
		}
		if( clearMode != 0 ) {
			gl.glClear( clearMode );
		}

		// Render opaque world meshes
		if( m_bWorldMeshes )
		{
			// Opaque world pass: object meshes first, then terrain, with the detail texture only
			// when GL11 exists and a texture was pushed.
			device.enableState(1, 0);
			gl.glColor4f( m_fWorldBrightness, m_fWorldBrightness, m_fWorldBrightness, 1 );
			// Mesh types must match exactly: TYPE_OBJECT_MESH first, then TYPE_WORLD_MESH
			// (terrain), later TYPE_SKYBOX_MESH for the skybox and TYPE_GRASS_MESH for alpha meshes.
			renderWorldMeshes(gl, gl11, Mesh.TYPE_OBJECT_MESH);
			// Detail texture on terrain only
			if( gl11 != null && m_TerrainDetailTexture != null )
				renderWorldDetailMeshes(gl, gl11, Mesh.TYPE_WORLD_MESH);
			else
				renderWorldMeshes(gl, gl11, Mesh.TYPE_WORLD_MESH);
		}

		// Render basic models
		if( m_bEntities )
		{
			// Planar shadows come before the models and explosions in the opaque entity pass.
			renderShadowPlanar(gl, gl11);

			renderExploding(gl, gl11);

			renderModels(gl, gl11);
		}

		if( m_bSkybox )
		{
			gl.glColor4f( SkyBrightness, SkyBrightness, SkyBrightness, 1 );
			renderWorldMeshes(gl, gl11, Mesh.TYPE_SKYBOX_MESH);
		}

		if( m_bWorldAlphaMeshes )
		{
			// Grass is drawn with depth writes off and restored afterwards.
			device.enableState(1, 1);
			gl.glDepthMask(false);
			renderWorldMeshes(gl, gl11, Mesh.TYPE_GRASS_MESH);
			gl.glDepthMask(true);
		}

		// Render blended entities
		if( m_bEntities )
		{
			// Shadow blobs are drawn before alpha models in the blended entity pass.
			device.enableState(1, 1);

			renderShadowBlobs(gl, gl11);

			renderAlphaModels(gl, gl11);
		}

		if( m_bEffects )
		{
			// Sprite 3Ds / Billboards
			renderSprite3Ds(gl);

			// World Lines
			renderLines(gl);

			// Particle Emitters
			renderPEmitters(gl);
		}

		device.enableState(1, 1);
		device.enableState(6, 0);
		device.enableState(7, 0);

		// Standard alpha blending is restored here because renderPEmitters may have left additive
		// blending set.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		// Orthographic projection for the radar
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Y runs upward for the radar: bottom is y and top is y + h, one unit per pixel.
		gl.glOrthof(
			m_Viewport[0], //x
			m_Viewport[0] + m_Viewport[2], //x+w
			m_Viewport[1], //y
			m_Viewport[1] + m_Viewport[3], //y+h
			-1.0f, 1.0f // z-near, z-far
		);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		device.enableState(4, 0);
		device.enableState(3, 0);

		// Render optional radar at top
		if( m_bRadar )
		{
			renderRadar(gl);
		}

		// Orthographic projection (y flipped) for UI sprites
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Bottom and top are swapped for UI sprites so y grows downward; in an 800 × 480 viewport,
		// UI y = 0 is the top edge.
		gl.glOrthof(
			m_Viewport[0], // x
			m_Viewport[0] + m_Viewport[2], // x+w
			m_Viewport[1] + m_Viewport[3], // y+h
			m_Viewport[1], // y
			-1.0f, 1.0f   // z-near, z-far
		);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		m_UISprites.render(device);
		device.enableTexture(true);

		if( m_ScreenShotBuffer != null )
		{
			((Buffer) m_ScreenShotBuffer).rewind();
			// Reads the finished frame before endScene. An 800 × 480 viewport needs 1,536,000
			// bytes at 4 bytes per pixel, and the buffer is rewound first so writing starts at its
			// beginning.
			gl.glReadPixels(
				m_Viewport[0],
				m_Viewport[1],
				m_Viewport[2],
				m_Viewport[3],
				GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE,
				m_ScreenShotBuffer);
		}

		if( m_SceneToTexture != null )
		{
			// Records width × height × 4 bytes for the texture, then copies the viewport into the
			// bound texture as RGB.
			m_SceneToTexture.setVRAM(m_Viewport[2] * m_Viewport[3] * 4);
			device.bindTexture(m_SceneToTexture);
			gl.glCopyTexImage2D(
				GL10.GL_TEXTURE_2D, 0, /* target, level */
				GL10.GL_RGB, /* internal format*/
				m_Viewport[0], m_Viewport[1], m_Viewport[2], m_Viewport[3], /* x, y, width, height */
				0 ); /* border */
		}

		// release runs after the frame ends, so acquire must be called again before this job is
		// reused.
		device.endScene( m_bSwapBuffers );

		// Finished
		release();
	}
}
