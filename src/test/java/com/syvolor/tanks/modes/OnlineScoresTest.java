package com.syvolor.tanks.modes;

import static com.syvolor.tanks.modes.MenuDriver.openMenuItem;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.Window;
import com.syvolor.tanks.android.GameHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoreserver.ScoreServer;

/**
 * The High Score screen's online side: Submit Scores posts each table's top score to the
 * high-score server (the stand-in in stubs/, or a recording server here), reached through the
 * JVM's http.proxyHost/http.proxyPort; View Scores opens the scores page in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineScoresTest
{
	private final String m_ProxyHost = System.getProperty("http.proxyHost");
	private final String m_ProxyPort = System.getProperty("http.proxyPort");
	private HttpServer m_Server;

	@After
	public void restoreProxy()
	{
		if (m_Server != null)
			m_Server.stop(0);
		restore("http.proxyHost", m_ProxyHost);
		restore("http.proxyPort", m_ProxyPort);
	}

	private static void restore(String key, String value)
	{
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private void proxyTo(HttpServer server)
	{
		m_Server = server;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** The game started, these scores entered in the game's tables, and the High Score screen opened. */
	private static GameHost highScores(Object... scores)
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		host.onGameThread(() -> {
			for (int i = 0; i < scores.length; i += 4)
				host.game().getHighScoreData().addNewScore((String)scores[i], (Integer)scores[i + 1], (String)scores[i + 2], (Integer)scores[i + 3]);
			return null;
		});
		openMenuItem(host, "highscore");
		host.waitForMode(HighScoreMode.class);
		return host;
	}

	/** Submit Scores touched: the overlay's messages in the order shown, until it leaves. */
	private static List<String> submit(GameHost host)
	{
		host.touch("submit");
		host.waitForMode(SubmitHighScoreMode.class);
		List<String> shown = new ArrayList<>();
		host.waitUntil("the submission overlay to leave", 30000, () -> {
			String text = host.onGameThread(() -> {
				Window screen = host.game().getUI().findDecendant("HighscoreScreen");
				return screen == null ? null : ((TextWindow)screen.getChild(0)).getText();
			});
			if (text != null && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1))))
				shown.add(text);
			return host.mode() instanceof HighScoreMode;
		});
		return shown;
	}

	/** Hold The Fort's best score goes; its other difficulty does not (a mission without difficulties sends one). */
	@Test
	public void submitScoresSendsTheTopScoreAndShowsTheServersAnswer() throws Exception
	{
		// A stand-in started by hand and named on the command line (README) is used; else one on a free port.
		if (m_ProxyPort == null)
			proxyTo(ScoreServer.start(0));
		GameHost host = highScores("hold_fort", 0, "Bob", 500, "hold_fort", 0, "Ace", 900, "hold_fort", 1, "Eve", 700);
		assertEquals(Arrays.asList("Submitting Top Scores...", "Score 900 for Ace on hold_fort received", "Scores submitted!"),
			submit(host));
		host.stop();
	}

	@Test
	public void viewScoresOpensTheScoresPageForThisDevice()
	{
		GameHost host = highScores();
		host.touch("leader");
		Intent[] started = new Intent[1];
		host.waitUntil("the browser", 5000, () -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("http://scores.example/TankRecon/view_scores2.php?os=Android&id="
			+ host.game().getApp().getDeviceInfo().getDeviceID(), started[0].getDataString());
		host.stop();
	}

	/**
	 * The form: the table's top entry (the first difficulty holding one), every field URL-encoded,
	 * the hash the MD5 of the plain values and the secret. The replies: a text starting "error" is
	 * shown and ends the run (Survival's score is not sent); 404 and no server give their messages.
	 */
	@Test
	public void submissionFormHashAndReplies() throws Exception
	{
		List<String> posts = Collections.synchronizedList(new ArrayList<>());
		int[] status = { 200 };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
				+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "error: already submitted".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], status[0] == 200 ? reply.length : -1);
			if (status[0] == 200)
				exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		proxyTo(server);
		GameHost host = highScores("hold_fort", 1, "Dee", 700, "hold_fort", 1, "Tom & Jö+1", 800, "survival", 0, "Cy", 300);

		assertEquals(Arrays.asList("Submitting Top Scores...", "error: already submitted"), submit(host));
		assertEquals(1, posts.size());
		String[] post = posts.get(0).split("\n");
		assertEquals("POST http://www.highscores.example/TankRecon/submit_score2.php application/x-www-form-urlencoded", post[0]);
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : post[1].split("&"))
			form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		String id = host.game().getApp().getDeviceInfo().getDeviceID();
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("os", "Android");
		expected.put("id", id);
		expected.put("ver", "2016000");
		expected.put("name", "Tom & Jö+1");
		expected.put("mission", "hold_fort");
		expected.put("difficulty", "1");
		expected.put("score", "800");
		expected.put("hash", md5("Android" + id + "2016000" + "Tom & Jö+1" + "hold_fort" + "1" + "800" + "HASH_SECRET_PLACEHOLDER"));
		assertEquals(expected, form);

		status[0] = 404;
		assertEquals(new HashSet<>(Arrays.asList("Submitting Top Scores...", "Server down. Try later.")), new HashSet<>(submit(host)));
		server.stop(0);
		assertEquals(new HashSet<>(Arrays.asList("Submitting Top Scores...", "Failed to connect!")), new HashSet<>(submit(host)));
		host.stop();
	}

	private static String md5(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
