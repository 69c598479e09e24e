// Stands in for the party playlist (jukebox) server, which can't be reached here. stubs/hosts
// points www.partyplaylist.example and jukebox.example at 127.0.0.3, where this listens on port 80
// (HTTP, the JDK's HttpServer). It keeps users, playlists, songs and their votes in memory and
// answers only the calls that JukeboxAPI's URLs and the jukebox fragments make, in the shapes they
// parse. The tests start and stop it; guests vote on the server's web page, which vote() stands in for.
package com.ralvelor.britetix.music.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartyPlaylistServer implements HttpHandler {

	private static final String API = "/api/YOUR_API_KEY/";

	private final HttpServer mServer;
	private long mNextId = 1;
	private final Set<Long> mUsers = new HashSet<Long>();
	/** Song id to the song as uploaded. */
	private final Map<Long, JSONObject> mSongs = new HashMap<Long, JSONObject>();
	/** Playlist id to its songs in the order added, each with its votes. */
	private final Map<Long, Map<Long, Integer>> mPlaylists = new HashMap<Long, Map<Long, Integer>>();

	private PartyPlaylistServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.3", 80), 0);
		mServer.createContext("/", this);
	}

	public static PartyPlaylistServer start() throws IOException {
		PartyPlaylistServer server = new PartyPlaylistServer();
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** A guest's vote for a song of a playlist. */
	public synchronized void vote(long playlistId, long songId) {
		Map<Long, Integer> songs = mPlaylists.get(playlistId);
		songs.put(songId, songs.get(songId) + 1);
	}

	/** The names of a playlist's songs, in the order added; null for a playlist it doesn't hold. */
	public synchronized List<String> songNames(long playlistId) {
		if (!mPlaylists.containsKey(playlistId)) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (long songId : mPlaylists.get(playlistId).keySet()) {
			names.add(mSongs.get(songId).optString("name"));
		}
		return names;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String reply = null;
		if (path.startsWith(API)) {
			String[] call = path.substring(API.length()).split("/");
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			params.putAll(form(read(exchange.getRequestBody())));
			try {
				reply = answer(call[0], call.length > 1 ? call[1] : "", params);
			} catch (JSONException e) {
				reply = "0";
			}
		}
		byte[] body = (reply == null ? "Not found" : reply).getBytes("UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String call, String arg, Map<String, String> params) throws JSONException {
		long id = number(arg);
		Map<Long, Integer> playlist = mPlaylists.get(id);
		if (call.equals("add-user")) {
			mUsers.add(mNextId);
			return String.valueOf(mNextId++);
		} else if (call.equals("add-playlist")) {
			if (!mUsers.contains(number(params.get("user"))) || params.get("name") == null) {
				return "0";
			}
			long playlistId = mNextId++;
			mPlaylists.put(playlistId, new LinkedHashMap<Long, Integer>());
			JSONObject json = new JSONObject();
			json.put("id", playlistId);
			json.put("hash", Long.toHexString(playlistId * 7919 + params.get("name").hashCode()));
			return json.toString();
		} else if (call.equals("load-songs")) {
			if (!mUsers.contains(id) || params.get("songs") == null) {
				return "0";
			}
			JSONArray songs = new JSONArray(params.get("songs"));
			JSONArray ids = new JSONArray();
			for (int i = 0; i < songs.length(); i++) {
				mSongs.put(mNextId, songs.getJSONObject(i));
				ids.put(String.valueOf(mNextId++));
			}
			return ids.toString();
		} else if (playlist == null) {
			return "0";
		} else if (call.equals("m-add-to-playlist") || call.equals("m-delete-from-playlist")) {
			String songs = params.get("songs") == null ? "" : params.get("songs");
			for (String song : songs.split(";")) {
				long songId = number(song);
				if (call.equals("m-delete-from-playlist")) {
					playlist.remove(songId);
				} else if (mSongs.containsKey(songId) && !playlist.containsKey(songId)) {
					playlist.put(songId, 0);
				}
			}
			return "1";
		} else if (call.equals("get-playlist-songs-votes")) {
			// Every song on the first (full) poll, the songs someone voted for afterwards.
			boolean all = "true".equals(params.get("all"));
			JSONArray votes = new JSONArray();
			for (Map.Entry<Long, Integer> song : playlist.entrySet()) {
				if (all || song.getValue() > 0) {
					JSONObject json = new JSONObject();
					json.put("id", String.valueOf(song.getKey()));
					json.put("votes", String.valueOf(song.getValue()));
					votes.put(json);
				}
			}
			return votes.toString();
		} else if (call.equals("truncate-playlist")) {
			playlist.clear();
			return "1";
		} else if (call.equals("delete-playlist")) {
			mPlaylists.remove(id);
			return "1";
		}
		return null;
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && encoded.length() > 0) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
