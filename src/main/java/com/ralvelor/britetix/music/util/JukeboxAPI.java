/*
 * Builds request URLs for the playlist web API by replacing upper-case tokens such as USER_ID,
 * PLAYLIST_ID, NAME and PASSWD in the fixed templates below. Every template starts with BASE_PATH,
 * so the API key travels in the path of each request. Only the add-playlist builders form-encode
 * their values; the other builders insert IDs as given.
 */
package com.ralvelor.britetix.music.util;

import com.ralvelor.britetix.music.model.PartyPlaylist;

import java.net.URLEncoder;

public class JukeboxAPI {

    public static final String DOMAIN = "http://www.partyplaylist.example/";

    public static final String API_KEY = "YOUR_API_KEY";

    public static final String BASE_PATH = DOMAIN + "api/" + API_KEY;

    /**
     * The query keys stay fixed; only the upper-case tokens are replaced.
     */
    public static final String URL_ADD_PLAYLIST = BASE_PATH + "/add-playlist/?user=USER_ID&name=NAME&password=PASSWD";

    public static final String URL_ADD_TO_PLAYLIST = BASE_PATH + "/add-to-playlist/SONG_ID/PLAYLIST_ID";

    public static final String URL_ADD_TO_PLAYLIST_MULTI = BASE_PATH + "/m-add-to-playlist/PLAYLIST_ID";

    public static final String URL_ADD_USER = BASE_PATH + "/add-user/?device_type=1";

    public static final String URL_CLEAR_PLAYLIST = BASE_PATH + "/truncate-playlist/PLAYLIST_ID";

    public static final String URL_DELETE_FROM_PLAYLIST_MULTI = BASE_PATH + "/m-delete-from-playlist/PLAYLIST_ID";

    public static final String URL_DELETE_PLAYLIST = BASE_PATH + "/delete-playlist/PLAYLIST_ID";

    public static final String URL_DELETE_USER = BASE_PATH + "/delete-user/USER_ID";

    public static final String URL_GET_PLAYLIST_DATA = BASE_PATH + "/get-playlist-data/PLAYLIST_ID";

    public static final String URL_GET_PLAYLIST_SONGS = BASE_PATH + "/get-playlist-songs/PLAYLIST_ID";

    public static final String URL_GET_PLAYLIST_SONGS_VOTES = BASE_PATH + "/get-playlist-songs-votes/PLAYLIST_ID";
    
    public static final String URL_GET_SONG_DATA = BASE_PATH + "/get-song-data/SONG_ID";

    public static final String URL_GET_USER_DATA = BASE_PATH + "/get-user-data/USER_ID";

    public static final String URL_GET_USER_PLAYLISTS = BASE_PATH + "/get-user-playlists/USER_ID";

    public static final String URL_UPLOAD_SONGS = BASE_PATH + "/load-songs/USER_ID";

    /**
     * replaceAll reads its first argument as a regex and its second as a replacement pattern.
     * Form-encoding turns '$' and '\' into percent codes, so the encoded values go in literally.
     */
    public static String getAddPlaylistUrl(String user, String name, String password){
        user = URLEncoder.encode(user);
        name = URLEncoder.encode(name);
        password = URLEncoder.encode(password);

        String x = URL_ADD_PLAYLIST;
        // Only the name's own placeholder, which comes before the password: a password holding
        // "NAME" is sent as typed.
        x = x.replaceAll("USER_ID", user).replaceAll("userId", name).replaceAll("PASSWD", password).replaceFirst("NAME", name);

        return x;
    }

    /**
     * Removes the password parameter together with its leading '&'. User "7" and name "My List"
     * give BASE_PATH + "/add-playlist/?user=7&name=My+List".
     */
    public static String getAddPlaylistUrlNoPassword(String user, String name){
        user = URLEncoder.encode(user);
        name = URLEncoder.encode(name);

        String x = URL_ADD_PLAYLIST;
        x = x.replaceAll("USER_ID", user).replaceAll("&password=PASSWD", "").replaceAll("NAME", name);

        return x;
    }

    public static String getAddPlaylistUrl(PartyPlaylist partyPlaylist){
        // A null or empty password picks the URL without a password parameter; any other password
        // is sent.
        if(partyPlaylist.getPassword() != null && !partyPlaylist.getPassword().equals("")){
            return getAddPlaylistUrl(
                    partyPlaylist.getUserIdString(),
                    partyPlaylist.getName(),
                    partyPlaylist.getPassword()
            );
        }else{
            return getAddPlaylistUrlNoPassword(
                    partyPlaylist.getUserIdString(),
                    partyPlaylist.getName()
            );
        }
    }

    public static String getUploadSongsUrl(String userId){
        String x = URL_UPLOAD_SONGS;
        // The ID is not encoded, so it must already be safe to place in a URL.
        x = x.replaceAll("USER_ID", userId);
        return x;
    }

    public static String getAddToPlaylistMulti(String playlistId){
        String x = URL_ADD_TO_PLAYLIST_MULTI;
        x = x.replaceAll("PLAYLIST_ID", playlistId);
        return x;
    }

    public static String getDeleteFromPlaylistMulti(String playlistId){
        String x = URL_DELETE_FROM_PLAYLIST_MULTI;
        x = x.replaceAll("PLAYLIST_ID", playlistId);
        return x;
    }

    public static String getClearPlaylist(String playlistId){
        String x = URL_CLEAR_PLAYLIST;
        x = x.replaceAll("PLAYLIST_ID", playlistId);
        return x;
    }

    public static String getPlaylistSongsVotes(String playlistId, boolean showAll){
        String x = URL_GET_PLAYLIST_SONGS_VOTES;
        x = x.replaceAll("PLAYLIST_ID", playlistId);

        // Only true adds a query, so ID "42" gives ".../get-playlist-songs-votes/42/?all=true",
        // while false leaves the path bare.
        if(showAll){
            x += "/?all=" + Boolean.toString(showAll);
        }

        return x;
    }

    public static String getDeletePlaylist(String playlistId){
        String x = URL_DELETE_PLAYLIST;
        x = x.replaceAll("PLAYLIST_ID", playlistId);
        return x;
    }
}
