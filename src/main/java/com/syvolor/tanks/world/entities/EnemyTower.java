/*
 * Drives a stationary enemy tower that turns a turret toward its target and fires when aimed
 * within range. The turret heading is the saved state, while m_mTurret is a matrix derived lazily
 * from it through a dirty flag that cleanTurret clears before the matrix is read for firing or
 * drawing. Until the target first comes within bullet range the tower runs its update only on
 * every other span of 16 ticks. Rendering draws body and turret, then an optional blob or planar
 * shadow depending on detail level.
 */
package com.syvolor.tanks.world.entities;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Model;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;

import java.io.IOException;

public class EnemyTower extends Enemy
{
	public static int getNumDefines() { return TypeDefs.length; }
	public static Define getDefine( int _Type ) { return TypeDefs[_Type]; }
	public static int typeFromName( String _Name )
	{
		for ( int i = 0; i < TypeDefs.length; ++i )
		{
			if ( _Name.equals( TypeDefs[i].typeName ) )
				return i;
		}
		return -1;
	}

	private static Enemy.Define[] TypeDefs;

	/**
	 * Rotation matrix derived from m_fTurretHeading; only valid after cleanTurret when
	 * m_bDirtyTurret is set.
	 */
	private Matrix4f m_mTurret;
	private float m_fTurretHeading;
	private boolean m_bDirtyTurret;
	/**
	 * Set once the target enters bullet range and not cleared anywhere in this class, so the tower
	 * then updates every tick.
	 */
	private boolean m_bTrackingTarget;
	
	public EnemyTower( World _World, int _ID )
	{
		super( _World, _ID );

		m_mTurret = new Matrix4f();
	}

	@Override
	public void onSpawn( int _Type ) { this.onSpawn( TypeDefs[_Type] ); }
	
	@Override
	protected void onSpawn( Define _Def )
	{
		super.onSpawn( _Def );

		m_bTrackingTarget = false;
		m_fTurretHeading = 0;

		m_bDirtyTurret = true;
		m_mTurret.loadIdentity();
	}

	@Override
	public void onSaveGame( BinaryWriter _Writer ) throws IOException
	{
		super.onSaveGame( _Writer );
		_Writer.writeBoolean( m_bTrackingTarget );
		_Writer.writeFloat( m_fTurretHeading );
	}

	@Override
	public void onLoadGame( TankRecon _Recon, BinaryReader _Reader ) throws IOException
	{
		super.onLoadGame( _Recon, _Reader );
		m_Define = TypeDefs[m_Type];
		m_bTrackingTarget = _Reader.readBoolean();
		m_fTurretHeading = _Reader.readFloat();
		// The matrix is not saved, so it is marked dirty to be rebuilt from the loaded heading.
		m_bDirtyTurret = true;
	}

	private void cleanTurret()
	{
		if ( m_bDirtyTurret )
		{
			MathUtils.HeadingToMatrix( m_fTurretHeading, m_mTurret );
			m_bDirtyTurret = false;
		}
	}

	public void setTurretHeading( float _Heading )
	{
		m_fTurretHeading = _Heading;
		m_bDirtyTurret = true;
	}

	public float getTurretHeading() { return m_fTurretHeading; }

	@Override
	public boolean onUpdate( int _Tick )
	{
		if ( !super.onUpdate( _Tick ) )
			return false;

		// Skip updates on alternate tick spans while not tracking a target
		if ( !m_bTrackingTarget && ((_Tick + m_ID) & 16) != 0 )
			return true;

		final float[] elements = m_mLocal.e;
		final float[] targetElems = m_Target.getLocal().e;
		
		// Get target info
		final float fTargetSqrDist = MathUtils.SqrDistance( elements, 12, targetElems, 12 );
		final float tx = targetElems[12] - elements[12];
		final float ty = targetElems[13] - elements[13];
		final float fDesHeading = MathUtils.VecToHeading( tx, ty );

		// Face!
		m_fTurretHeading = MathUtils.TurnToHeading( m_fTurretHeading, fDesHeading, m_fMaxTurnRate );
		m_bDirtyTurret = true;

		// Shoot?
		Define Def = (Define)getDefine();
		final float fMaxSqrRange = Bullet.getDefine( Def.bulletType ).fMaxSqrRange;
		if ( fTargetSqrDist < fMaxSqrRange )
		{
			// Fires only once the fire delay has passed and the turret is within 15 degrees;
			// bullets leave along the turret matrix, so it is rebuilt first.
			if ( _Tick - m_LastFireTick > Def.fireDelayTicks &&
				 (MathUtils.HeadingDiff( m_fTurretHeading, fDesHeading ) < 15.0f) )
			{
				cleanTurret();
				shootTarget( _Tick, m_mTurret );
			}
			m_bTrackingTarget = true;
		}
		
		return true;
	}
	
	@Override
	public void onRender( TanksSceneJob _Job )
	{
		if ( m_LOD >= 5 )
			return;
				
		final float[] elements = m_mLocal.e;
		if ( _Job.m_Camera.isSphereInFrustum( elements, m_Geom.m_fRadius ) )
		{
			cleanTurret();
			_Job.pushTower( m_Model, m_LOD, elements, m_mTurret.e );
		}
		
		// Only generate shadows for near models
		if ( m_LOD > 1 )
			return;

		// Basic shadow
		if ( (m_Flags & FLAG_RENDER_SHADOW) == 0 )
			return;

		final int nShadowDetail = _Job.getShadowDetail();
		if ( nShadowDetail == 0 )
			return;
		
		// Detail 1 gives a blob shadow culled at 1.15x radius. Higher detail needs
		// FLAG_HAS_SHADOW_PLANAR and is culled at 2x radius.
		if ( nShadowDetail == 1 )
		{
			// Paint blob shadow
			if ( m_Model.shadow != null && _Job.m_Camera.isSphereInFrustum( elements, m_Geom.m_fRadius * 1.15f ) )
				_Job.pushShadowBlob( m_Model, elements );
			return;
		}

		// Accurate shadow
		if ( (m_Flags & FLAG_HAS_SHADOW_PLANAR) == 0 )
			return;
		if ( !_Job.m_Camera.isSphereInFrustum( elements, m_Geom.m_fRadius * 2 ) )
			return;
		cleanTurret();

		// Planar shadows use the next coarser mesh set than the one drawn, which requires a LOD
		// level above the current one to exist.
		Model.MeshSet MeshSet = m_Model.lods[m_LOD + 1];
		for ( int i = 0; i < MeshSet.meshes.length; ++i )
		{
			final Model.Mesh Mesh = MeshSet.meshes[i];
			// Meshes with FLAG_TURRET follow the turret: body, then turret, then mesh-local. Others
			// use the body transform.
			if ( (Mesh.flags & Model.FLAG_TURRET) != 0 )
			{
				Matrix4f.mul( m_mLocal, m_mTurret, TmpMatrix );
				Matrix4f.mul( TmpMatrix, Mesh.mLocal, TmpMatrix );
				_Job.pushShadowPlanar( m_Model, Mesh, TmpMatrix.e );
			}
			else
				_Job.pushShadowPlanar( m_Model, Mesh, elements );
		}
	}

	@Override
	public void unitRotatePreview( Matrix4f _Matrix )
	{
		// Editor preview rotation is applied to both body and turret so they stay aligned, then
		// all cached data is marked dirty.
		Matrix4f.mul( m_mLocal, _Matrix, m_mLocal );
		Matrix4f.mul( m_mTurret, _Matrix, m_mTurret );
		onMoved( FLAG_DIRTY_ALL );
	}
	
	public static Entity.Define[] loadDefines( TankRecon _Recon, BinaryReader _Reader ) throws IOException
	{
		int Count = _Reader.readInt();
		TypeDefs = new Define[Count];
		for ( int i = 0; i < Count; ++i )
		{
			Define Def = new Define();
			Def.load( _Recon, _Reader );
			// As with tanks, each define is stored at its own type index, so types must fall
			// inside the counted range.
			TypeDefs[Def.type] = Def;
		}
		return TypeDefs;
	}

	@Override
	public int getRTTI() { return RTTI_ENEMY_TOWER; }
}
