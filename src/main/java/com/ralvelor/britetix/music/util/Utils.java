package com.ralvelor.britetix.music.util;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers: HTTP requests, time labels, bitmap sampling and equalizer level strings.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * GETs the url and returns the body, trimmed.
	 * 
	 * @throws IOException
	 *             on a network failure or a status other than 2xx
	 */
	public static String getContent(String url) throws IOException {
		return execute(new HttpGet(url), null);
	}

	/**
	 * GETs the url with the given request headers, in the given context, so cookies kept in its
	 * cookie store carry over between requests. Returns the body, trimmed.
	 */
	public static String getContent(String url, HttpContext context, Map<String, String> headers)
			throws IOException {
		HttpGet request = new HttpGet(url);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		return execute(request, context);
	}

	/**
	 * POSTs a form-encoded body (e.g. "songs=...") and returns the reply body, trimmed.
	 */
	public static String doPost(String url, String body) throws IOException {
		HttpPost request = new HttpPost(url);
		StringEntity entity = new StringEntity(body, "UTF-8");
		entity.setContentType("application/x-www-form-urlencoded");
		request.setEntity(entity);
		return execute(request, null);
	}

	private static String execute(HttpUriRequest request, HttpContext context) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		// Only connecting is limited to 10 s; no read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		// A new client for each call, so cookies carry over only through the context that is
		// passed in.
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = client.execute(request, context);
			int responseCode = response.getStatusLine().getStatusCode();
			// Any code outside 200 to 299, including a redirect the client does not follow,
			// becomes an IOException.
			if (responseCode < 200 || responseCode > 299) {
				throw new IOException("Got HTTP code: " + responseCode + " for " + request.getURI());
			}
			// For example, a 204 reply has no entity and gives "".
			if (response.getEntity() == null) {
				return "";
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8").trim();
		} finally {
			// Runs on every path, including the status exception, and leaves this client unusable
			// afterwards.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Player clock: "m:ss", or "h:mm:ss" from one hour on; e.g. 215000 gives "3:35". Negative
	 * values count as 0, giving "0:00".
	 */
	public static String convertMillisecondsToTimeString(long milliseconds) {
		// For example, 3599999 gives "59:59" and 3600000 gives "1:00:00".
		long totalSeconds = Math.max(milliseconds, 0) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
		}
		// Minutes are not padded here, so 600000 gives "10:00".
		return minutes + ":" + twoDigits(seconds);
	}

	/**
	 * Total duration with hours always shown: "h:mm:ss"; e.g. 540000 gives "0:09:00".
	 */
	public static String convertMillisecondsToTimeStringWithHours(long milliseconds) {
		long totalSeconds = Math.max(milliseconds, 0) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	}

	private static String twoDigits(long value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * The largest power of two that keeps both decoded sides at least the requested size. Call it
	 * after a bounds-only decode; unknown bounds or an empty request give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Without this, a request of 0 would keep the loop condition true until inSampleSize
		// overflowed.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}

		// Unknown bounds of -1 fail this test and give 1.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// For example, 1000x800 with a request of 200x200 doubles to 2 and then 4, stopping at
			// 125; the decode is 250x200.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Comma-separated levels, e.g. "-300,0,250".
	 */
	public static String getBandLevelsString(int[] bandLevels) {
		// An empty array gives "", which getBandLevelsFromString turns into null.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bandLevels.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(bandLevels[i]);
		}
		return sb.toString();
	}

	/**
	 * Reverses getBandLevelsString. Blank entries are skipped; an empty or unreadable string
	 * gives null.
	 */
	public static int[] getBandLevelsFromString(String bandLevelsString) {
		if (bandLevelsString == null) {
			return null;
		}
		// split drops trailing empties, and blank entries are skipped below, so "1,,2," gives {1,
		// 2}.
		String[] parts = bandLevelsString.split(",");
		int[] levels = new int[parts.length];
		int count = 0;
		try {
			for (String part : parts) {
				if (part.trim().length() > 0) {
					levels[count++] = Integer.parseInt(part.trim());
				}
			}
		} catch (NumberFormatException e) {
			// One bad entry discards the whole string.
			return null;
		}
		if (count == 0) {
			return null;
		}
		int[] result = new int[count];
		System.arraycopy(levels, 0, result, 0, count);
		return result;
	}

}
