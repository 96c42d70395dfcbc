/*
 * Stand-in for the game's online high-score server, which can't be had here: a small HTTP server
 * on loopback that takes the form SubmitHighScoreMode posts to submit_score2.php, checks its fields
 * and answers from what it received. Any other path answers 404. A run reaches it through the
 * JVM's http.proxyHost/http.proxyPort settings (see the README).
 *   java -cp target/classes scoreserver.ScoreServer [port]
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer
{
	private static final String[] FIELDS = { "os", "id", "ver", "name", "mission", "difficulty", "score", "hash" };

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("score server on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!exchange.getRequestURI().getPath().endsWith("/submit_score2.php"))
		{
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
			return;
		}
		byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, reply.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(reply);
		}
	}

	/** The reply to a posted form: "error: ..." for a missing or malformed field. */
	static String answer(String form)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		for (String field : FIELDS)
			if (fields.get(field) == null || fields.get(field).isEmpty())
				return "error: missing " + field;
		try
		{
			Integer.parseInt(fields.get("ver"));
			Integer.parseInt(fields.get("difficulty"));
			Integer.parseInt(fields.get("score"));
		}
		catch (NumberFormatException e)
		{
			return "error: bad number";
		}
		if (!fields.get("hash").matches("[0-9a-f]{32}"))
			return "error: bad hash";
		return "Score " + fields.get("score") + " for " + fields.get("name") + " on " + fields.get("mission") + " received";
	}
}
