package com.ralvelor.britetix.music.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the requests YoutubeExtractor makes to youtube.com.
 */
public class YoutubeUtils {

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";

    /**
     * Browser-like request headers for Utils.getContent. The first request, which sets the
     * language and consent cookies, has no Referer; the later ones refer to youtube.com.
     */
    public static Map<String, String> getYoutubeHeaders(boolean firstRequest) {
        // Keeps the headers in the order they are put, which is the order getContent sets them.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        headers.put("Accept-Language", "en-US,en;q=0.8");
        if (!firstRequest) {
            headers.put("Referer", "http://www.youtube.com/");
        }
        return headers;
    }

    /**
     * Splits "a=1&b=2" into a mutable map with URL-decoded keys and values. A pair without "="
     * gets an empty value; null or empty input gives an empty map.
     */
    public static Map<String, String> decodeUrlFormEncoded(String s) throws UnsupportedEncodingException {
        // A key that repeats keeps its last value.
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.length() == 0) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Only the first "=" splits, so "a=b=c" maps a to "b=c".
            int eq = pair.indexOf('=');
            if (eq == -1) {
                // URLDecoder turns "+" into a space and throws IllegalArgumentException on a bad
                // "%" escape.
                map.put(URLDecoder.decode(pair, "UTF-8"), "");
            } else {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

}
