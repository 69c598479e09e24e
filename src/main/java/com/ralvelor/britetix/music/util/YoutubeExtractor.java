/*
 * Resolves a YouTube video ID into a YoutubeExtractionResult that holds a download URL, title,
 * author, thumbnail URL and length. doInBackground loads the home and watch pages through one
 * cookie-carrying HttpContext and takes the stream map from the player config. It then fetches the
 * video info in up to four variants until one reply contains "token", and asks the helper service
 * for the download URL. onPostExecute attaches the bookmark, if one was given, and passes the
 * result, which may be null, to the response callback.
 */
package com.ralvelor.britetix.music.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvelor.britetix.music.model.StreamBookmark;
import com.ralvelor.britetix.music.model.YoutubeExtractionResult;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeExtractor extends AsyncTask<String, Void, YoutubeExtractionResult>{

    private static final String TAG = "YoutubeExtractor";
    /**
     * The video ID is appended to the end of this query string.
     */
    private static final String BRITETIX_YT_URL = "http://partyplaylist.example/jshelper/yt_urlresolver.php?signature=123&videoid=";

    public interface YoutubeExtractorResponse {
        void processExtraction(YoutubeExtractionResult output);
    }

    private YoutubeExtractorResponse response;
    private String id;
    private StreamBookmark bookmark;
    
    private Context context;

    public YoutubeExtractor(Context context_, String id, YoutubeExtractorResponse response){
        this.id = id;
        this.response = response;
        this.context = context_;
    }

    /**
     * The ID comes from the bookmark, which onPostExecute later attaches to the result.
     */
    public YoutubeExtractor(Context context_, StreamBookmark bookmark, YoutubeExtractorResponse response){
        this.bookmark = bookmark;
        this.response = response;
        this.id = bookmark.getNativeId();
        this.context = context_;
    }

    @Override
    protected YoutubeExtractionResult doInBackground(String... params) {
        try {
            CookieStore cookieStore = new BasicCookieStore();
            HttpContext httpContext = new BasicHttpContext();
            // The same context carries the cookie store into every request below, so cookies set
            // by the first page load go out with the watch-page and video-info requests.
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            // The body of this first response is overwritten unread; the request only matters for
            // the cookies it leaves in the store.
            String content = Utils.getContent("http://www.youtube.com/?hl=en&persist_hl=1&gl=US&persist_gl=1&opt_out_ackd=1", httpContext, YoutubeUtils.getYoutubeHeaders(true));
            content = Utils.getContent("http://www.youtube.com/watch?v=XXX&gl=US&hl=en&has_verified=1".replaceFirst("XXX", this.id), httpContext, YoutubeUtils.getYoutubeHeaders(false));

            String streamMap = null;

            // '.' does not match line breaks and '*' is greedy, so each match runs to the last ';'
            // on its line. When there are several matches, the last one whose JSON parses wins.
            Pattern p = Pattern.compile(";ytplayer.config = (.*);");
            Matcher m = p.matcher(content);
            while (m.find()) {
                if (m.groupCount() > 0) {
                    Log.d(TAG, "Start index: " + m.start() + " End index: "
                            + m.end() + " " + m.group(1));

                    String playerConfig = m.group(1);

                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(playerConfig);
                        jObj = (JSONObject) jObj.get("args");
                        streamMap = (String) jObj.get("url_encoded_fmt_stream_map");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            /* try to get all content from YouTube */
            String url = "http://www.youtube.com/get_video_info?video_id=" + this.id + "&ps=default&eurl=&gl=US&hl=en";
            content = null;
            // Tries the plain query and then the three el variants in order, stopping at the first
            // reply that contains "token". If none does, the last reply is kept.
            for (String type : new String[]{"", "&el=embedded", "&el=detailpage", "&el=vevo"}) {
                String newUrl = url + type;
                Log.d(TAG, "Trying to get: " + newUrl);

                content = Utils.getContent(newUrl, httpContext, YoutubeUtils.getYoutubeHeaders(false));
                Log.d(TAG, "videoInfo " + content);

                if(content.contains("token")){
                    Log.d(TAG, "contains token!");
                    break;
                }else{
                    Log.e(TAG, "No 'token' detected!");
                }
            }

            // When no variant holds "token", the task yields null.
            if(!content.contains("token")){
                return null;
            }

            Map<String, String> videoData = YoutubeUtils.decodeUrlFormEncoded(content);
            if (streamMap != null) {
                // A stream map found on the watch page takes precedence over the one in the
                // video-info reply.
                videoData.put("url_encoded_fmt_stream_map", streamMap);
            }

            String title = videoData.get("title");
            String fmt_url_map = videoData.get("url_encoded_fmt_stream_map");

            /* get download URL */


            try{
                // A missing stream map makes split throw, and the catch below turns that into a
                // null result.
                String[] formats = fmt_url_map.split(",");
                if (formats != null && formats.length > 0) {
                    Log.d(TAG, "---------------- Fetched Format List -------");

                    /* query online helper for the download URL */
                    String downloadUrl = Utils.getContent(BRITETIX_YT_URL + this.id);

                    // get url and return YoutubeExtractionResult
                    Map<String, String> kv = YoutubeUtils.decodeUrlFormEncoded(formats[0]);

                    Log.d(TAG, "----");
                    Log.d(TAG, String.format("itag: %s%n", kv.get("itag")));
                    Log.d(TAG, String.format("quality: %s%n", kv.get("quality")));
                    Log.d(TAG, String.format("type: %s%n", kv.get("type")));
                    Log.d(TAG, String.format("author: %s%n", videoData.get("author")));
                    Log.d(TAG, String.format("thumbnail: %s%n", videoData.get("thumbnail_url")));
                    Log.d(TAG, String.format("url: %s%n", downloadUrl));
                    Log.d(TAG, String.format("length_seconds: %s%n", videoData.get("length_seconds")));

                    return new YoutubeExtractionResult(
                            this.id,
                            downloadUrl,
                            title,
                            videoData.get("author"),
                            videoData.get("thumbnail_url"),
                            videoData.get("length_seconds")
                    );
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(YoutubeExtractionResult result) {
        Log.d(TAG, "Got result: " + result);

        // The bookmark is attached only when the task was built from one and extraction succeeded.
        if(this.bookmark != null && result != null){
            result.setBookmark(this.bookmark);
        }

        // The callback is called with null as well, so implementations must handle a failed
        // extraction.
        response.processExtraction(result);
    }
    
    
}
