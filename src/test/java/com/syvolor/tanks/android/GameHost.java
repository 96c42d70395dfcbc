package com.syvolor.tanks.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.SurfaceView;

import com.syvolor.odin.mode.Mode;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.modes.GameMode;
import com.syvolor.tanks.modes.LoadLevelMode;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.PlayGameMode;
import com.syvolor.tanks.modes.SelectMissionMode;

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
	private volatile Throwable m_Crash;

	public GameHost()
	{
		this(null);
	}

	public GameHost(Bundle savedState)
	{
		this(savedState, Manifest.permission.VIBRATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
	}

	/** A start with only these permissions granted at install; the game asks for the others. */
	public GameHost(Bundle savedState, String... granted)
	{
		// A game thread (update, render, loader) that dies fails the test at the next wait.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> m_Crash = e);
		if (Boolean.getBoolean("tanks.log"))
			ShadowLog.stream = System.out;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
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
			if (m_Crash != null)
				throw new AssertionError("a game thread died", m_Crash);
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; mode is " + mode());
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (m_Crash != null)
			throw new AssertionError("a game thread died", m_Crash);
	}

	@SuppressWarnings("unchecked")
	public <T extends Mode> T waitForMode(Class<T> type)
	{
		waitUntil(type.getSimpleName(), 30000, () -> type.isInstance(mode()));
		return (T)mode();
	}

	/** Runs the call on the game's update thread, where the UI and the world change, and waits for it. */
	public <T> T onGameThread(java.util.function.Supplier<T> call)
	{
		Object[] result = new Object[1];
		try { game().invoke(() -> result[0] = call.get(), true); }
		catch (InterruptedException e) { throw new AssertionError(e); }
		@SuppressWarnings("unchecked") T t = (T)result[0];
		return t;
	}

	/** The window with this id that is on screen (it and all its parents visible), once it is; several modes reuse ids such as "next". */
	public Window window(String id)
	{
		Window[] found = new Window[1];
		waitUntil("window " + id + " on screen", 20000, () -> (found[0] = onGameThread(() -> findShown(game().getUI(), id))) != null);
		return found[0];
	}

	/** True when a window with this id is on screen now. */
	public boolean isShown(String id)
	{
		return onGameThread(() -> findShown(game().getUI(), id)) != null;
	}

	private static Window findShown(Window w, String id)
	{
		if (!w.isVisible())
			return null;
		if (id.equals(w.getID()))
			return w;
		for (int i = 0; i < w.getNumChildren(); i++)
		{
			Window found = findShown(w.getChild(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A touch, down and up, at the centre of the window with this id, as a finger gives it. */
	public void touch(String id)
	{
		touch(window(id));
	}

	public void touch(Window w)
	{
		int[] c = centre(w);
		touchAt(c[0], c[1]);
	}

	/** The centre of the window, which must be on the screen for a finger to reach it. */
	public int[] centre(Window w)
	{
		int[] c = onGameThread(() -> new int[] { w.getPos().x + w.getWidth() / 2, w.getPos().y + w.getHeight() / 2,
			game().getUI().getWidth(), game().getUI().getHeight() });
		if (c[0] < 0 || c[1] < 0 || c[0] >= c[2] || c[1] >= c[3])
			throw new AssertionError(w + " is off the " + c[2] + "x" + c[3] + " screen at " + c[0] + "," + c[1]);
		return c;
	}

	public void touchAt(float x, float y)
	{
		View view = activity.getContentLayout().getChildAt(0);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pause(60);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		pause(60);
	}

	/** A finger put down at (x, y), slid to (toX, toY), held there for the time, then lifted. */
	public void drag(float x, float y, float toX, float toY, long holdMillis)
	{
		View view = activity.getContentLayout().getChildAt(0);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pause(60);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, toX, toY, 0));
		pause(holdMillis);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 + holdMillis, MotionEvent.ACTION_UP, toX, toY, 0));
		pause(60);
	}

	/** A key pressed and released on the device, such as KeyEvent.KEYCODE_BACK. */
	public void key(int keyCode)
	{
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		pause(60);
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		pause(60);
	}

	/** From the main menu: Play, New Game, then the next arrow turned to the mission's page and its button touched. */
	public void openMission(String mission, int page)
	{
		waitForMode(MainMenuMode.class);
		touch("play");
		waitForMode(PlayGameMode.class);
		touch("new");
		waitForMode(SelectMissionMode.class);
		for (int i = 0; i < page; i++)
			touch("next");
		pause(600);
		touch(mission);
	}

	/** The mission opened (hold_fort 0, survival 1, ambush 2 in the lite order) and its briefing skipped once loaded: the game runs. */
	public GameMode play(String mission, int page)
	{
		openMission(mission, page);
		waitForMode(LoadLevelMode.class);
		touch("skip");
		return waitForMode(GameMode.class);
	}

	/** Lets the game run for a while, the main looper turning. */
	public void pause(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		waitUntil("time", millis + 10000, () -> System.currentTimeMillis() >= end);
	}

	/** Pauses and destroys the activity, and the surface with it. */
	public void stop()
	{
		// surfaceDestroyed waits for the render thread, which a crash has ended.
		if (m_Crash != null)
			throw new AssertionError("a game thread died", m_Crash);
		controller.pause();
		for (SurfaceHolder.Callback cb : new ArrayList<>(m_Holder.getCallbacks()))
			cb.surfaceDestroyed(m_Holder);
		controller.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		if (m_Crash != null)
			throw new AssertionError("a game thread died", m_Crash);
	}
}
