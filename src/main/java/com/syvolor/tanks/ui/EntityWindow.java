/*
 * Shows a single entity spinning in its own lit preview scene. Each render queues an offscreen
 * scene job that draws the entity into a shared texture through a private camera, then draws that
 * texture as this sprite. Setting an entity or resizing only marks the view dirty; the viewport,
 * texture coordinates and camera focus are recomputed lazily on the next render.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.graphics.Texture2D;
import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.math.FastMath;
import com.syvolor.odin.math.Matrix4f;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.utils.MathUtils;
import com.syvolor.tanks.world.World;
import com.syvolor.tanks.world.cameras.Camera;
import com.syvolor.tanks.world.entities.Entity;

public class EntityWindow extends SpriteWindow
{
	private TankRecon m_TheGame;
	private Entity m_Entity;
	private boolean m_bDirtyEntity;
	/**
	 * Viewport as x, y, width, height, all zero until the first cleanEntity.
	 */
	protected int[] m_vViewport;
	private Texture2D m_SceneTexture;
	protected Camera m_Camera;
	private Matrix4f m_mRot;

	public EntityWindow(TankRecon game, Texture2D sceneTexture, String name)
	{
		super(name, 0);
		
		m_vViewport = new int[4];

		m_vViewport[0] = 0;
		m_vViewport[1] = 0;
		m_vViewport[2] = 0;
		m_vViewport[3] = 0;

		m_TheGame = game;
		m_SceneTexture = sceneTexture;

		m_Camera = new Camera(m_TheGame, "EntityWindow");
		m_Camera.setAspect(1.0f);
		m_Camera.setNear(1.0f);
		m_Camera.setFar(750.0f);
		m_Camera.setFOV(50.0f);
		
		setTexture(m_SceneTexture);
		
		m_mRot = new Matrix4f();
		// Turns the entity 1.5 degrees about the z axis on each render call.
		m_mRot.loadAxisAngle(0.0f, 0.0f, 1.0f, FastMath.toRadians(1.5f));
	}
	
	private void cleanEntity()
	{
		UI ui = m_TheGame.getUI();
		int w = MathUtils.minPow2(ui.getSize().x);
		// Each side is halved until it fits the UI, e.g. a start of 2048 against 1280 halves once
		// to 1024.
		int h = MathUtils.minPow2(ui.getSize().y);
		while (w > ui.getSize().x) w >>= 1;
		while (h > ui.getSize().y) h >>= 1;
		// The smaller side wins, so the viewport is square and matches the camera's aspect of 1.
		int dim = Math.min(w, h);
		
		m_vViewport[0] = 0;
		m_vViewport[1] = 0;
		m_vViewport[2] = dim;
		m_vViewport[3] = dim;
				
		setTexCoords(0.0f, 0.0f, 1.0f, 1.0f);
		
		// Reset entity to the origin
		m_Entity.place(0.0f, 0.0f, 0.0f);
				
		// Focused after the entity is moved to the origin, so the camera aims at its new place.
		m_Camera.focusOn(m_Entity);

		m_bDirtyEntity = false;
	}

	public void setEntity(Entity e)
	{
		// An entity must be set before the first visible render, since onRender uses it without a
		// null check.
		m_Entity = e;
		m_Entity.clearFlags(Entity.FLAG_RENDER_SHADOW);
		// Deferred so the viewport and camera are set up on the render path rather than at call
		// time.
		m_bDirtyEntity = true;
	}

	@Override
	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		// A resize re-runs the viewport and camera setup on the next render.
		m_bDirtyEntity = true;
	}

	@Override
	public void onRender(SceneJob job)
	{
		if (m_bVisible)
		{
			try
			{
				if (m_bDirtyEntity)
				{
					cleanEntity();
				}

				m_Camera.onUpdate(m_TheGame.getTick());
				GraphicsDevice dc = m_TheGame.getApp().getGraphicsDevice();
				
				// Offscreen clear job
				TanksSceneJob sjob = (TanksSceneJob)m_TheGame.allocSceneJob(1000);
				if (sjob == null)
					return;
				sjob.enableEntities(true);
				sjob.enableEntityLighting(true);
				sjob.setViewport(m_vViewport[0], m_vViewport[1], m_vViewport[2], m_vViewport[3]);
				sjob.pushSceneToTexture(m_SceneTexture);
				sjob.pushCamera(m_Camera);
				sjob.pushClearColor(World.PREVIEW_CLEAR_COLOR);
				sjob.pushSunDir(World.PREVIEW_SUN_DIR);
				sjob.pushSceneAmbient(World.PREVIEW_SCENE_AMBIENT);
				// The entity is rotated before rendering it into the job, so each frame shows it
				// slightly further turned.
				m_Entity.unitRotatePreview(m_mRot);
				m_Entity.onRender(sjob);
				dc.pushJob(sjob);

				// The sprite is drawn after the offscreen job is queued, so it shows the texture
				// being rendered into.
				super.onRender(job);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so code further up the thread can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}
}
