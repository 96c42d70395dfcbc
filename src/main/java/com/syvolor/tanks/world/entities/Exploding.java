package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.math.RandomMT;
import com.syvolor.odin.math.Vector3f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.world.World;

import java.io.IOException;

/**
 * Entity that is blown up into pieces
 */
public class Exploding extends Entity {

	/**
	 * Fixed size of the piece pool. The "parts" mesh set of an exploding model must hold no more
	 * than this many meshes, because start() and onLoadGame() index m_Pieces by mesh index.
	 */
	public static final int 				MAX_PIECES = 20;
	
	/**
	 * Per-piece bit flags, combined with OR into Piece.m_Flags.
	 */
	public static final int					PIECE_FLAG_ALIVE = 	1; 
	public static final int					PIECE_FLAG_ROTATE = 	2; 
	public static final int					PIECE_FLAG_ROTATE_DECAY = 4; 	
	public static final int					PIECE_FLAG_BOUNCE = 	8;
	
	public static final class Piece {
		public Piece() {
			m_vVel = new float[3];
			m_fRot = 0.0f;
			m_mLocal = new Matrix4f();
			m_mRot = new Matrix4f();
			m_vRotAxis = new Vector3f();			
		}
		
		public int							m_Flags;										///< Control state flags
		public Model.Mesh					m_Mesh;											///< Mesh to render
		public float[]						m_vVel;											///< Velocity (x,y,z)
		public float						m_fRot;											///< Current rotation
		public Matrix4f						m_mLocal;										///< Local to world transform 
		public Matrix4f						m_mRot;											///< Local rotation transform
		public Vector3f						m_vRotAxis;										///< Rotation axis
		public float						m_fRotSpeed;									///< Rotation speed
	};
	
	private static Define[]				TypeDefs = null;
	
	/**
	 * Pieces are allocated once in the constructor and reused by every start() call.
	 */
	public Piece[]						m_Pieces = new Piece[MAX_PIECES];				///< Pieces to animate
	public int							m_NumPieces;									///< Number of pieces to use 
	public float						m_fEntityHeight;								///< Height of the exploding entity
	
	public Exploding(World world,int id) {
		super(world,id);
		for (int i = 0; i < MAX_PIECES; i++) m_Pieces[i] = new Piece(); 
	}
	
	//-------------------------------------------------------------------------
	// Basic entity functions	
	@Override
	public void onSpawn(int typeIndex) {
		// TypeDefs must already be filled by loadDefines(), and typeIndex must be a valid index
		// into it.
		onSpawn(TypeDefs[typeIndex]);
	}
	
	@Override
	protected void onSpawn(Define define) {
		super.onSpawn(define);
	}
	
	//-------------------------------------------------------------------------
	// Entity Late Binding	

	/**
	 * Called when saving game state to file
	 * @param writer Data stream to write to
	 * @throws IOException Thrown if an IO error occurs
	 */
	@Override
	public void onSaveGame( BinaryWriter writer ) throws IOException {
		super.onSaveGame(writer);
		// Only the first m_NumPieces pieces are written, with no count. onLoadGame() takes the
		// count from the model, so the field order here must match the read order there.
		for (int i = 0; i < m_NumPieces; i++) {
			Piece piece = m_Pieces[i];
			writer.write(piece.m_vVel);
			writer.writeFloat(piece.m_fRot);
			writer.writeMatrix4x3f(piece.m_mLocal);
			writer.writeMatrix4x3f(piece.m_mRot);
			piece.m_vRotAxis.write(writer);
			writer.writeFloat(piece.m_fRotSpeed);
			writer.writeInt(piece.m_Flags);
		}
	}
	
	/**
	 * Called when loading game state from file
	 * @param recon The game instance
	 * @param reader Data stream to read from
	 * @throws IOException Thrown if an IO error occurs
	 */
	@Override
	public void onLoadGame( TankRecon recon, BinaryReader reader ) throws IOException {
		super.onLoadGame(recon, reader);
		m_Define = TypeDefs[m_Type];
		Model.MeshSet set = m_Model.findSet("parts");
		// The piece count and meshes come from the restored model, not the stream. The model must
		// therefore have the same "parts" set that it had when saved.
		m_NumPieces = (set == null) ? 0 : set.meshes.length;
		for (int i = 0; i < m_NumPieces; i++) {
			Piece piece = m_Pieces[i];
			piece.m_Mesh = set.meshes[i];
			reader.read(piece.m_vVel);
			piece.m_fRot = reader.readFloat();
			reader.readMatrix4x3f(piece.m_mLocal);
			reader.readMatrix4x3f(piece.m_mRot);
			piece.m_vRotAxis.read(reader);
			piece.m_fRotSpeed = reader.readFloat();
			piece.m_Flags = reader.readInt();
		}
	}

	//-------------------------------------------------------------------------
	// Local functions
	
	/**
	 * Start an entity exploding
	 * @param entity Entity to explode
	 */
	public void start( Entity entity ) {
		m_Model = entity.getModel();		
		Model.MeshSet set = m_Model.findSet("parts");
		// With no "parts" set there are no pieces, so onUpdate() returns false.
		if(set == null) {
			m_NumPieces = 0;
			return;
		}		
		
		// Copy pieces from entity
		m_NumPieces = set.meshes.length;
		// Twice the z extent. Pieces without bounce die once their z drops to minus this value.
		m_fEntityHeight = m_Model.geom.getExtents()[2] * 2.0f;
		setLocal(entity.m_mLocal);
		RandomMT rand = m_World.getRand();
		for (int i = 0; i < m_NumPieces; i++ ) {
			Piece p = m_Pieces[i];
			p.m_Mesh = set.meshes[i];
			// Reset every field, since the piece may still hold state from an earlier explosion.
			p.m_vVel[0] = 0.0f;
			p.m_vVel[1] = 0.0f;
			p.m_vVel[2] = 0.0f;
			p.m_fRot = 0.0f;
			p.m_mRot.loadIdentity();
			p.m_fRotSpeed = 0.0f;
			p.m_Flags = PIECE_FLAG_ALIVE;
			
			// Setup piece properties from mesh flags
			int flags = p.m_Mesh.flags; 
			// Mesh flag bits are tested in this order and only the first match applies. Gravity in
			// onUpdate() still pulls FLAG_EXPLODE_SINK pieces and pieces with none of these bits set.
			if(( flags & Model.FLAG_EXPLODE_SINK ) != 0 ) {
				p.m_vVel[0] = 0.0f;
				p.m_vVel[1] = 0.0f;
				p.m_vVel[2] = 0.0f;
			} else if(( flags & Model.FLAG_EXPLODE_FALL ) != 0 ) {
				p.m_vVel[0] = rand.nextFloat(-0.02f,0.02f);
				p.m_vVel[1] = rand.nextFloat(-0.02f,0.02f);
				p.m_vVel[2] = rand.nextFloat(0.0f,0.15f);
				// The angle runs over a full turn, so (sin, cos, 0) is a unit axis in the
				// horizontal plane.
				float d = rand.nextFloat(0.0f,FastMath.TWO_PI);
				p.m_vRotAxis.x = FastMath.sinf(d);
				p.m_vRotAxis.y = FastMath.cosf(d);
				p.m_vRotAxis.z = 0.0f;
				p.m_fRotSpeed = rand.nextFloat(-0.01f,0.01f);
				p.m_Flags |= PIECE_FLAG_ROTATE;
			} else if(( flags & Model.FLAG_EXPLODE_FLY ) != 0 ) {
				p.m_vVel[0] = rand.nextFloat(-0.5f,0.5f);
				p.m_vVel[1] = rand.nextFloat(-0.5f,0.5f);
				p.m_vVel[2] = rand.nextFloat(0.2f,0.9f);
				p.m_vRotAxis = m_World.getRandomUnitVector();
				p.m_fRotSpeed = rand.nextFloat(-0.5f,0.5f);
				p.m_Flags |= (PIECE_FLAG_ROTATE | PIECE_FLAG_ROTATE_DECAY);
			} else if(( flags & Model.FLAG_EXPLODE_360 ) != 0 ) {
				float speed = entity.getSpeed();				
				// Adds the entity's motion along the axis held in matrix elements 4 to 6, scaled
				// by its speed.
				p.m_vVel[0] = rand.nextFloat(-0.75f, 0.75f) + entity.m_mLocal.e[4]*speed;
				p.m_vVel[1] = rand.nextFloat(-0.75f, 0.75f) + entity.m_mLocal.e[5]*speed;
				p.m_vVel[2] = rand.nextFloat(-0.75f, 0.75f) + entity.m_mLocal.e[6]*speed;
				p.m_vRotAxis = m_World.getRandomUnitVector();
				p.m_fRotSpeed = rand.nextFloat(-0.5f,0.5f);
				p.m_Flags |= (PIECE_FLAG_ROTATE | PIECE_FLAG_ROTATE_DECAY);
			} 
			// Bounce is independent of the motion bits and is granted to half of the eligible
			// pieces at random.
			if(( flags & Model.FLAG_EXPLODE_BOUNCE ) != 0 ) {
				if(rand.nextBool()) p.m_Flags |= PIECE_FLAG_BOUNCE;
			}
			
			// The piece transform is the entity transform times the mesh's local transform.
			Matrix4f.mul(m_mLocal,p.m_Mesh.mLocal,p.m_mLocal);			
		}
		// Clears unused slots so leftover pieces from an earlier explosion are not treated as
		// alive.
		for (int i = m_NumPieces; i < MAX_PIECES; i++) {
			m_Pieces[i].m_Flags = 0;	
		}		
	}
	
	@Override
	public boolean onUpdate(int tick) {
		// FLAG_ALIVE must be set, otherwise nothing moves and false is returned.
		if(( m_Flags & FLAG_ALIVE ) == 0 ) return false;
		boolean alive = false;
		for (int i = 0; i < m_NumPieces; i++) {			
			Piece p = m_Pieces[i];
			int flags = p.m_Flags;
			if(( flags & PIECE_FLAG_ALIVE ) != 0 ) {
				alive = true;																// Still have pieces alive
				float[] vVel = p.m_vVel; 
				float vx = vVel[0];
				float vy = vVel[1];
				float vz = vVel[2];
				float[] vPos = p.m_mLocal.e;
				// Velocity is added once per call, whatever the tick. Elements 12 to 14 hold the
				// translation.
				vPos[12] += vx;
				vPos[13] += vy;
				vPos[14] += vz;
				if(( flags & PIECE_FLAG_BOUNCE ) != 0 ) {
					// Bounces once: vz of -0.4 becomes 0.2 and then 0.18 after gravity. The flag
					// is cleared, so the piece later falls through to the death depth.
					if(vPos[14] <= 0 ) {
						vz *= -0.5f;
						p.m_Flags &= ~PIECE_FLAG_BOUNCE;
					}
				} else if(vPos[14] <= -m_fEntityHeight ) {
					p.m_Flags &= ~PIECE_FLAG_ALIVE;
					continue;
				}
				vz -= 0.02f;																// Gravity
				if(( flags & PIECE_FLAG_ROTATE ) != 0 ) {
					if(( flags & PIECE_FLAG_ROTATE_DECAY ) != 0 ) {
						// With 0.98 per update, the spin speed falls to about 36% after 50
						// updates.
						p.m_fRotSpeed *= 0.98f;
					}
					Vector3f axis = p.m_vRotAxis;
					// The rotation uses the angle from before this update's increment.
					p.m_mRot.loadAxisAngle(axis.x, axis.y, axis.z, p.m_fRot);
					p.m_fRot += p.m_fRotSpeed;
				}
				// Write back, because vz was changed by the bounce and by gravity.
				vVel[0] = vx;
				vVel[1] = vy;
				vVel[2] = vz;
			}
		}
		return alive;
	}

	@Override
	public void onRender(TanksSceneJob sceneJob) {
		sceneJob.pushExploding(this,m_Model);
	}
	
	//-------------------------------------------------------------------------
	// Static entity functions	

	/**
	 * Load type defines
	 * @param recon The game instance
	 * @param reader Resource stream
	 * @return Loaded state defines
	 * @throws IOException Thrown if an IO error occurs
	 */
	public static Define[] loadDefines(TankRecon recon, BinaryReader reader) throws IOException {
		int count = reader.readInt();
		// Array size is the count, but slots are indexed by define.type, so types must be unique
		// and lie in 0..count-1.
		TypeDefs = new Define[count];
		for (int i = 0; i < count; i++) {
			Define define = new Define();
			define.load(recon, reader);
			TypeDefs[define.type] = define;
		}
		return TypeDefs;
	}
	
	/**
	 * Get number of type defines
	 * @return Number of type defines
	 */
	public static int getNumDefines() {
		return TypeDefs.length;
	}
	
	/**
	 * Get a type define from type index
	 * @param type Type index
	 * @return Type define
	 */
	public static Define getDefine(int type) {
		return TypeDefs[type];
	}
	
	/**
	 * Search for a type index from name
	 * @param typeName Type name to search
	 * @return Index or -1 if not found
	 */
	public static int typeFromName(String typeName) {
		for (int i = 0; i < TypeDefs.length; i++) {
			// Exact, case-sensitive match. The first matching index wins.
			if(typeName.equals(TypeDefs[i].typeName)) return i;
		}
		return -1;
	}
	
	@Override
	public int getRTTI() {
		return RTTI_EXPLODE;
	}	
}
