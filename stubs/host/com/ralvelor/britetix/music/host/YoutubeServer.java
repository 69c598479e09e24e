// Stands in for YouTube (www.youtube.com, m.youtube.com) and the app maker's URL resolver
// (partyplaylist.example/jshelper/yt_urlresolver.php), which can't be reached here. It answers what
// YoutubeExtractor, YoutubeDownloader and Downloader ask, computed from a catalogue folder:
// catalogue.tsv (video id, title, author, length in seconds, tab-separated) and each video's
// <id>.mp4 and <id>.jpg. stubs/hosts points those hostnames at 127.0.0.2, where it listens on port
// 80. The tests start and stop it; the app only reaches it through its own URLs.
package com.ralvelor.britetix.music.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YoutubeServer {

	public static final File DEFAULT_CATALOGUE = new File("stubs/youtube");

	private static final String SESSION_COOKIE = "VISITOR_INFO1_LIVE";

	private final File mFolder;
	/** Id to { title, author, length in seconds }. */
	private final Map<String, String[]> mVideos = new LinkedHashMap<String, String[]>();
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	/**
	 * Reads the catalogue and listens on 127.0.0.2:80. Media and thumbnails are read when asked
	 * for, so a file taken away later answers 404.
	 */
	public static YoutubeServer start(File folder) throws IOException {
		return new YoutubeServer(folder);
	}

	private YoutubeServer(File folder) throws IOException {
		mFolder = folder;
		for (String line : Files.readAllLines(new File(folder, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (line.length() > 0 && !line.startsWith("#")) {
				String[] f = line.split("\t");
				mVideos.put(f[0], new String[] { f[1], f[2], f[3] });
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
			if (path.equals("/")) {
				home(exchange, query);
			} else if (path.equals("/watch")) {
				watch(exchange, query.get("v"));
			} else if (path.equals("/get_video_info")) {
				videoInfo(exchange, query.get("video_id"));
			} else if (path.equals("/jshelper/yt_urlresolver.php")) {
				String id = query.get("videoid");
				if (mVideos.containsKey(id)) {
					send(exchange, 200, "text/plain", mediaUrl(id).getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 404, "text/plain", new byte[0]);
				}
			} else if (path.equals("/videoplayback")) {
				file(exchange, query.get("id"), ".mp4", "video/mp4");
			} else if (path.startsWith("/vi/") && path.endsWith("/default.jpg")) {
				file(exchange, path.substring(4, path.length() - 12), ".jpg", "image/jpeg");
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/** The home page sets the language and region asked for, and a session cookie. */
	private void home(HttpExchange exchange, Map<String, String> query) throws IOException {
		String session = Integer.toHexString((exchange.getRemoteAddress().toString() + System.nanoTime()).hashCode());
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
		exchange.getResponseHeaders().add("Set-Cookie", "PREF=" + encode("hl=" + query.get("hl") + "&gl=" + query.get("gl")) + "; Path=/");
		send(exchange, 200, "text/html; charset=utf-8", "<html><body>YouTube</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The watch page carries the player config on one line, ending in ";" as the page's script
	 * does; an unknown id gets the page without a player.
	 */
	private void watch(HttpExchange exchange, String id) throws IOException {
		StringBuilder page = new StringBuilder("<html><head><title>YouTube</title></head><body>\n");
		String[] video = mVideos.get(id);
		if (video != null) {
			page.append("<script>var ytplayer = ytplayer || {};ytplayer.config = {\"args\":{\"video_id\":\"").append(id)
					.append("\",\"length_seconds\":\"").append(video[2])
					.append("\",\"url_encoded_fmt_stream_map\":\"").append(streamMap(id)).append("\"}};</script>\n");
		}
		page.append("</body></html>");
		send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The video's details, form-encoded, with a token for the session; an unknown id, or a request
	 * without the home page's session cookie, gets a failure without a token.
	 */
	private void videoInfo(HttpExchange exchange, String id) throws IOException {
		String session = cookie(exchange, SESSION_COOKIE);
		String[] video = mVideos.get(id);
		Map<String, String> info = new LinkedHashMap<String, String>();
		if (video == null || session == null) {
			info.put("status", "fail");
			info.put("errorcode", video == null ? "100" : "2");
			info.put("reason", video == null ? "This video is unavailable." : "Invalid parameters.");
		} else {
			info.put("status", "ok");
			info.put("video_id", id);
			info.put("token", Integer.toHexString((id + session).hashCode()));
			info.put("title", video[0]);
			info.put("author", video[1]);
			info.put("length_seconds", video[2]);
			info.put("thumbnail_url", "http://www.youtube.com/vi/" + id + "/default.jpg");
			info.put("url_encoded_fmt_stream_map", streamMap(id));
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : info.entrySet()) {
			body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(encode(e.getValue()));
		}
		send(exchange, 200, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange, String id, String suffix, String type) throws IOException {
		File file = new File(mFolder, id + suffix);
		if (mVideos.containsKey(id) && file.isFile()) {
			send(exchange, 200, type, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/** Two formats, comma-separated, each form-encoded with the media URL. */
	private static String streamMap(String id) {
		String url = encode(mediaUrl(id));
		return "itag=18&quality=medium&type=" + encode("video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"") + "&url=" + url
				+ ",itag=36&quality=small&type=" + encode("video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\"") + "&url=" + url;
	}

	private static String mediaUrl(String id) {
		return "http://www.youtube.com/videoplayback?id=" + id + "&itag=18";
	}

	private static String cookie(HttpExchange exchange, String name) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String pair : header.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static Map<String, String> decode(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
