/*
 * Holds rendering, fog and world-simulation switches as plain fields, each with a getter and a
 * setter. Nothing in the class stores them, so every new instance starts from the constructor's
 * values. Flags change only through their setters, so requests such as skip level, mission failed
 * or a world step stay set until a caller clears them.
 */
package com.syvolor.tanks;

public class Tweaks
{
	private boolean m_bShowFPS;
	private boolean m_bSkipLevel;
	private boolean m_bMissionFailed;
	private boolean m_bFogEnabled;
	/**
	 * Fog range, 0 to 1000 by default, stored exactly as passed to setFogStart and setFogEnd.
	 */
	private int m_FogStart;
	private int m_FogEnd;
	private boolean m_bTurbo;
	private boolean m_bRenderWorld;
	private boolean m_bRenderWorldAlpha;
	private boolean m_bRenderEntities;
	private boolean m_bRenderEffects;
	private boolean m_bRenderRadar;
	private boolean m_bShowGeomSpheres;
	private boolean m_bShowGeomBoxes;
	private boolean m_bRenderGridCells;
	/**
	 * Pause and step are independent flags; the class does not tie a step to a paused world.
	 */
	private boolean m_bWorldPause;
	private boolean m_bWorldStepped;
	private boolean m_bVerbose;
	/**
	 * Separate from the detail-texture option in Options; neither class reads the other's flag.
	 */
	private boolean m_bDetailTexture;
	
	
	/**
	 * Defaults leave every render pass and the FPS display on, and fog on. Geometry spheres,
	 * boxes, grid cells and verbose output start off, and the world starts unpaused.
	 */
	public Tweaks()
	{
		m_bShowFPS = true;
		m_bSkipLevel = false;
		m_bMissionFailed = false;
		m_bFogEnabled = true;
		m_FogStart = 0;
		m_FogEnd = 1000;
		m_bTurbo = false;
		m_bRenderWorld = true;
		m_bRenderWorldAlpha = true;
		m_bRenderEntities = true;
		m_bRenderEffects = true;
		m_bRenderRadar = true;
		m_bShowGeomSpheres = false;
		m_bShowGeomBoxes = false;
		m_bRenderGridCells = false;
		m_bWorldPause = false;
		m_bWorldStepped = false;
		m_bVerbose = false;
		m_bDetailTexture = true;
	}
	
	
	public boolean isShowFPS()
	{
		return m_bShowFPS;
	}
	
	
	public void enableShowFPS(boolean enable)
	{
		m_bShowFPS = enable;
	}


	public boolean isSkipLevel()
	{
		return m_bSkipLevel;
	}


	public void enableSkipLevel(boolean enable)
	{
		m_bSkipLevel = enable;
	}
	
	
	public boolean hasMissionFailed()
	{
		return m_bMissionFailed;
	}


	public void enableMissionFailed(boolean enable)
	{
		m_bMissionFailed = enable;
	}
	

	public boolean isFogEnabled()
	{
		return m_bFogEnabled;
	}


	public void enableFog(boolean enable)
	{
		m_bFogEnabled = enable;
	}
	
	
	public int getFogStart()
	{
		return m_FogStart;
	}
	
	
	public void setFogStart(int start)
	{
		m_FogStart = start;
	}
	
	
	public int getFogEnd()
	{
		return m_FogEnd;
	}
	
	
	public void setFogEnd(int end)
	{
		m_FogEnd = end;
	}
	
	
	public boolean isTurbo()
	{
		return m_bTurbo;
	}
	
	
	public void enableTurbo(boolean enable)
	{
		m_bTurbo = enable;
	}
	
	
	public boolean isRenderWorld()
	{
		return m_bRenderWorld;
	}
	
	
	public void enableRenderWorld(boolean enable)
	{
		m_bRenderWorld = enable;
	}
	
	
	public boolean isRenderWorldAlpha()
	{
		return m_bRenderWorldAlpha;
	}
	
	
	public void enableRenderWorldAlpha(boolean enable)
	{
		m_bRenderWorldAlpha = enable;
	}
	
	
	public boolean isRenderEntities()
	{
		return m_bRenderEntities;
	}
	
	
	public void enableRenderEntities(boolean enable)
	{
		m_bRenderEntities = enable;
	}
	
	
	public boolean isRenderEffects()
	{
		return m_bRenderEffects;
	}
	
	
	public void enableRenderEffects(boolean enable)
	{
		m_bRenderEffects = enable;
	}
	
	
	public boolean isRenderRadar()
	{
		return m_bRenderRadar;
	}
	
	
	public void enableRenderRadar(boolean enable)
	{
		m_bRenderRadar = enable;
	}
	
	
	public boolean showGeomSpheres()
	{
		return m_bShowGeomSpheres;
	}
	
	
	public void enableShowGeomSpheres(boolean enable)
	{
		m_bShowGeomSpheres = enable;
	}
	
	
	public boolean showGeomBoxes()
	{
		return m_bShowGeomBoxes;
	}
	
	
	public void enableShowGeomBoxes(boolean enable)
	{
		m_bShowGeomBoxes = enable;
	}
	
	
	public boolean isRenderGridCells()
	{
		return m_bRenderGridCells;
	}
	
	
	public void enableRenderGridCells(boolean enable)
	{
		m_bRenderGridCells = enable;
	}
	
	
	public boolean isWorldPaused()
	{
		return m_bWorldPause;
	}
	
	
	public void pauseWorld(boolean pause)
	{
		m_bWorldPause = pause;
	}
	
	
	/**
	 * Reports the step flag as stepWorld last set it; reading it does not clear it.
	 */
	public boolean hasSteppedWorld()
	{
		return m_bWorldStepped;
	}
	
	
	public void stepWorld(boolean step)
	{
		m_bWorldStepped = step;
	}
	
	
	public boolean isVerbose()
	{
		return m_bVerbose;
	}
	
	
	public void enableVerbose(boolean enable)
	{
		m_bVerbose = enable;
	}
	
	
	public boolean isDetailTextureEnabled()
	{
		return m_bDetailTexture;
	}
	
	
	public void enableDetailTexture(boolean enable)
	{
		m_bDetailTexture = enable;
	}
}
