package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server, which can't be had here. It listens on 127.0.0.1 only,
 * keeps the scores it is sent in memory and answers the requests HttpPoster posts (form bodies)
 * with the line replies that GlobalScoreScreen parses: the request name, "ok", then five lines a
 * record (name, deviceID, rank, score, floors), best first.
 *
 * Run: java stubs/server/scoreserver/ScoreServer.java PORT, and start the game with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that its requests come here.
 */
public class ScoreServer {
	static class Entry {
		String name, deviceID, league;
		int score, floors, gameMode;
	}

	/** Every score sent, best first; a tie goes below the older entry. */
	private final List<Entry> entries = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("score server listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", scores::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String reply;
		try {
			reply = answer(form);
		} catch (RuntimeException e) {
			reply = form.get("req") + "\nerror: " + e + "\n";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	synchronized String answer(Map<String, String> form) {
		String req = form.get("req");
		StringBuilder reply = new StringBuilder(req).append('\n');
		if ("addScore".equals(req)) {
			Entry entry = new Entry();
			entry.name = form.get("name");
			entry.deviceID = form.get("deviceID");
			entry.league = form.get("league");
			entry.score = Integer.parseInt(form.get("score"));
			entry.floors = Integer.parseInt(form.get("floors"));
			entry.gameMode = Integer.parseInt(form.get("gameMode"));
			int at = 0;
			while (at < entries.size() && entries.get(at).score >= entry.score)
				at++;
			entries.add(at, entry);
			return reply.append("ok\n").toString();
		}
		if (!"getScores".equals(req) && !"getHighestScore".equals(req))
			return reply.append("unknown request\n").toString();

		List<Entry> league = league(form.get("league"), Integer.parseInt(form.get("gameMode")));
		int from, to;
		if (req.equals("getScores")) {
			from = Integer.parseInt(form.get("first"));
			to = from + Integer.parseInt(form.get("count"));
		} else {
			// the records around this device and name's best entry
			int best = -1;
			for (int i = league.size() - 1; i >= 0; i--)
				if (league.get(i).deviceID.equals(form.get("deviceID")) && league.get(i).name.equals(form.get("name")))
					best = i;
			from = best < 0 ? 0 : best - 5;
			to = best < 0 ? 0 : best + 6;
		}
		reply.append("ok\n");
		for (int i = Math.max(0, from); i < Math.min(to, league.size()); i++) {
			Entry e = league.get(i);
			reply.append(e.name).append('\n').append(e.deviceID).append('\n').append(i + 1).append('\n')
					.append(e.score).append('\n').append(e.floors).append('\n');
		}
		return reply.toString();
	}

	/** The entries of one game mode and league, best first; league "any" means all leagues. */
	private List<Entry> league(String league, int gameMode) {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries)
			if (e.gameMode == gameMode && (league.equals("any") || league.equalsIgnoreCase(e.league)))
				list.add(e);
		return list;
	}
}
