package com.syvolor.tanks.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syvolor.odin.mode.Mode;
import com.syvolor.tanks.TankRecon;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a start that Robolectric leaves out: the normal permissions granted as at
 * install, surfaceCreated/surfaceChanged on the SurfaceView's holder and window focus. The game
 * then runs on its own threads; the host keeps the main looper turning while it waits.
 */
public final class GameHost
{
	public static final int WIDTH = 800, HEIGHT = 480;

	public final ActivityController<TanksActivity> controller;
	public final TanksActivity activity;
	private final ShadowSurfaceView.FakeSurfaceHolder m_Holder;

	public GameHost()
	{
		this(null);
	}

	public GameHost(Bundle savedState)
	{
		if (Boolean.getBoolean("tanks.log"))
			ShadowLog.stream = System.out;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE,
			Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		ActivityController<TanksActivity> c = Robolectric.buildActivity(TanksActivity.class);
		controller = savedState == null ? c.setup() : c.setup(savedState);
		activity = controller.get();
		SurfaceView view = (SurfaceView)activity.getContentLayout().getChildAt(0);
		m_Holder = ((ShadowSurfaceView)Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(m_Holder.getCallbacks()))
			cb.surfaceCreated(m_Holder);
		m_Holder.emitSurfaceChanged(PixelFormat.RGB_565, WIDTH, HEIGHT);
		controller.windowFocusChanged(true);
	}

	public TankRecon game()
	{
		return (TankRecon)activity.getGame();
	}

	public Mode mode()
	{
		return game().getCurrentMode();
	}

	/** Turns the main looper until the condition holds; fails after the time-out. */
	public void waitUntil(String what, long millis, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; mode is " + mode());
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public <T extends Mode> T waitForMode(Class<T> type)
	{
		waitUntil(type.getSimpleName(), 30000, () -> type.isInstance(mode()));
		return (T)mode();
	}

	/** Pauses and destroys the activity, and the surface with it. */
	public void stop()
	{
		controller.pause();
		for (SurfaceHolder.Callback cb : new ArrayList<>(m_Holder.getCallbacks()))
			cb.surfaceDestroyed(m_Holder);
		controller.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
