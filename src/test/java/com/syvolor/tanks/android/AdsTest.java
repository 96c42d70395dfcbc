/*
 * Shadows InterstitialAd to log each loadAd and show call into a static list, then passes the call
 * on to the real method. The test clears the list, walks from the splash through a game, the pause
 * menu and quit, and compares the log at each step. The final request comes only after the shown
 * ad closes, so the test polls for it instead of asserting at once.
 */
package com.syvolor.tanks.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.syvolor.tanks.modes.MainMenuMode;
import com.syvolor.tanks.modes.PausedMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The interstitial: requested at the splash screen, shown when a started game is left (the
 * stand-in closes it at once), and the next one requested when it closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.WatchedInterstitialAd.class)
public class AdsTest
{
	/** Notes each call the game makes on the ad service's stand-in, then lets the stand-in answer. */
	@Implements(InterstitialAd.class)
	public static class WatchedInterstitialAd
	{
		/**
		 * Static, so it collects calls from every ad instance. It keeps its contents between tests
		 * unless cleared.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		@RealObject
		private InterstitialAd m_Real;

		@Implementation
		public void loadAd(AdRequest request)
		{
			calls.add("request");
			// The @Direct methods of Calls run InterstitialAd's own code and skip this shadow,
			// which would otherwise call itself.
			reflector(Calls.class, m_Real).loadAd(request);
		}

		@Implementation
		public void show()
		{
			calls.add("show");
			reflector(Calls.class, m_Real).show();
		}

		@ForType(InterstitialAd.class)
		interface Calls
		{
			@Direct
			void loadAd(AdRequest request);

			@Direct
			void show();
		}
	}

	@Test
	public void splashRequestsTheAdLeavingAGameShowsItAndItsCloseRequestsTheNext()
	{
		WatchedInterstitialAd.calls.clear();
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		// The splash's request is the only call by the time the menu shows.
		assertEquals(Arrays.asList("request"), WatchedInterstitialAd.calls);
		host.play("hold_fort", 0);
		// Starting a mission must neither request nor show an ad.
		assertEquals(Arrays.asList("request"), WatchedInterstitialAd.calls);

		host.key(KeyEvent.KEYCODE_BACK);
		host.waitForMode(PausedMode.class);
		host.touch("quit");
		host.waitForMode(MainMenuMode.class);
		host.waitUntil("the next ad requested", 5000, () -> WatchedInterstitialAd.calls.size() >= 3);
		// The order matters: show comes between the two requests.
		assertEquals(Arrays.asList("request", "show", "request"), WatchedInterstitialAd.calls);
		host.stop();
	}
}
