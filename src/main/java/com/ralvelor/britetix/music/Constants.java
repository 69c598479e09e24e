/*
 * Holds app-wide constants: enums for device size, shuffle, loop, headset type and voucher
 * outcome, plus negative marker ids, preference and event keys, and URL templates. Nothing here is
 * computed at run time. CACHE_AGE_MINUTES and the two dialog URLs are constant expressions built
 * from literals. StorageManager builds every file path from YOUTUBE_DIRECTORY. Several URL
 * templates carry literal tokens that stay in the string until a caller replaces them.
 */
package com.ralvelor.britetix.music;

public class Constants {

	/**
	 * Declared from smallest to largest, so ordinal() and compareTo follow the order of the size
	 * classes.
	 */
	public enum DeviceType {
		NORMAL, LARGE, XLARGE
	}

	/**
	 * 60 * 24 * 30 = 43200 minutes, which is 30 days; the unit is minutes, so convert before
	 * comparing with millisecond timestamps.
	 */
	public static final long CACHE_AGE_MINUTES = 60 * 24 * 30; // 30 days

	public static final String EQ_POP_NAME = "POP";
	public static final String EQ_CUSTOM_NAME = "CUSTOM";
	public static final String EQ_SPEECH_NAME = "SPEECH";

	public static final String KEY_SHOW_UA_DLG = "key_show_ua_dlg";

	public static final String DOLBY_FOLDER = "DolbyDDPlus";

	public enum ShuffleMode {
		ON, OFF
	};

	/**
	 * Three states, unlike the two of ShuffleMode, so code switching over it has to handle SONG as
	 * well as OFF and ALL.
	 */
	public enum LoopMode {
		OFF, SONG, ALL
	};

	public enum HeadsetType {
		REVO_WIRELESS, REVO, VOX, IN_EAR, SURFACE, OVER_EAR, ROX, SOLEMATE_MAX, SOLEMATE_NFC, VEGA, PULSE_WIRELESS
	};

	/**
	 * Negative ids used as markers; several numbers repeat across constants (-997 twice, -998 and
	 * -999 twice each, -15 four times), so an equality test on the number alone cannot tell those
	 * constants apart.
	 */
	public static final int YOUTUBE_UNKNOWN_ALBUM = -888;
	public static final int YOUTUBE_PLAYLIST = -997;
	public static final int YOUTUBE_GENRE = -997;

	public static final int RESULT_HOME = 100;
	public static final int REQUEST_SHARE_EXTERNAL = 16;
	public static final int RESULT_PLAYLIST_DELETED = 102;
	public static final int ALL_SONGS_PLAYLIST = -998;
	public static final int ALL_SONGS_ALBUM = -999;
	public static final int ALL_SONGS_TO_PLAYLIST = -998;
	public static final int NOW_PLAYING_PLAYLIST = -999;
	public static final long YOUTUBE_BOOKMARK_PLAYLIST_ID = -15L;
	public static final long YOUTUBE_BOOKMARK_ARTIST_ID = -15L;
	public static final long YOUTUBE_BOOKMARK_ALBUM_ID = -15L;
	public static final long YOUTUBE_BOOKMARK_SONG_ID = -15L;
	public static final long ADD_JUKEBOX_PLAYLIST_ID = -16L;

	public static final String JUKEBOX_PLAYLIST_URL = "http://musicapp.example/jukebox/";

	public static final String KEY_URBAN_AIRSHIP_SETTINGS = "UrbanAirshipSettings";
	public static final String SETTING_KEY_PUSH_NOTIFICATION = "Push Notifications";
	public static final String SETTING_KEY_PROGRAM_UPDATE = "Program Updates";
	public static final String SETTING_KEY_BRITETIX_ALERTS = "Britetix Alerts";
	public static final String SETTING_KEY_SPECIAL_OFFERS = "Special Offers";
	public static final String SETTING_KEY_NEWS_ALERTS = "News Alerts";
	public static final String SETTING_KEY_FIRST_TIME_TAGS_SET = "tags_set_first_time";

	public static final String YOUTUBE_MOBILE_URL = "http://m.youtube.com/";

	/**
	 * Ends with "video_id=", so the id is appended directly with no separator.
	 */
	public static final String YOUTUBE_VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";

	/**
	 * Has a slash at both ends: StorageManager appends it to getFilesDir(), whose string form has
	 * no trailing slash, then appends an id and extension, e.g. "/files" + "/.yt/" + "abc" +
	 * ".mp4" gives "/files/.yt/abc.mp4".
	 */
	public static final String YOUTUBE_DIRECTORY = "/.yt/";

	/**
	 * XXX and YYY are literal tokens in the signature and videoid query values; the string is not
	 * a usable request until both are replaced.
	 */
	public static final String YOUTUBE_DECRYPT_URL = "http://musicapp.example/jshelper/ytsighelper.php?signature=XXX&videoid=YYY";

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Built from FACEBOOK_APP_ID at compile time; CAPTION, DESC and NAME are literal tokens in the
	 * query that remain unless replaced before use.
	 */
	public static final String FACEBOOK_DIALOG_URL = "https://m.facebook.com/dialog/feed?app_id="
			+ FACEBOOK_APP_ID
			+ "&redirect_uri=https://www.vendor.example&link=http://www.vendor.example&caption=CAPTION&picture=http://vendor.example/c.svg&description=DESC&name=NAME&display=touch";

	/**
	 * Same as FACEBOOK_DIALOG_URL except that the link parameter is the token LINK rather than a
	 * fixed address.
	 */
	public static final String FACEBOOK_JUKEBOX_DIALOG_URL = "https://m.facebook.com/dialog/feed?app_id="
			+ FACEBOOK_APP_ID
			+ "&redirect_uri=https://www.vendor.example&link=LINK&caption=CAPTION&picture=http://vendor.example/c.svg&description=DESC&name=NAME&display=touch";

	public static final String FLURRY_ID_FREE = "YOUR_FLURRY_ID_FREE";
	public static final String FLURRY_ID_PAID = "YOUR_FLURRY_ID_PAID";
	public static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

	/**
	 * Action string in the com.android.music namespace; CMDNAME is an extra key, and CMDSTOP is
	 * one value for it.
	 */
	public static final String SERVICECMD = "com.android.music.musicservicecommand";
	public static final String CMDNAME = "command";
	public static final String CMDSTOP = "stop";
	public static final String EVENT_EXIT_APP = "event_exit_app";
	/**
	 * Event names are plain strings, so two events given the same text could not be told apart;
	 * the current values are all distinct, though their casing and prefixes vary.
	 */
	public static final String EVENT_UPDATE_TRACK = "update_track",
			EVENT_PLAY_FINISHED = "play_finished",
			EVENT_ERROR_TRACK = "track_errored",
			EVENT_REPLUG_HEADSET = "replug_headset",
			EVENT_UPDATE_MESSAGE_COUNT = "update_message_count",
			EVENT_NEXT = "next", EVENT_PREV = "prev",
			EVENT_UPDATE_PLAYLIST = "playlist_updated",
			EVENT_PLAYLIST_CLEARED = "playlist_cleared",
			EVENT_PLAYLIST_RESTORED = "playlist_restored",
			EVENT_SCANNING_STOPPED = "scanning_stopped",
			EVENT_TOGGLE_PLAY_PAUSE = "toggle_play_pause",
			EVENT_DOLBY_ON = "dolby_on", EVENT_DOLBY_OFF = "dolby_off",
			EVENT_DOLBY_PLAY_FINISHED = "dolby_play_finished",
			EVENT_TOGGLE_PLAY_BTN_TO_PAUSE = "EVENT_TOGGLE_PLAY_BTN_TO_PAUSE",
			EVENT_TOGGLE_PAUSE_BTN_TO_PLAY = "EVENT_TOGGLE_PAUSE_BTN_TO_PLAY",
			EVENT_STORAGE_PROBLEM = "storage_problem",
			EVENT_LOOP_OFF = "EVENT_LOOP_OFF",
			EVENT_LOOP_ALL = "EVENT_LOOP_ALL",
			EVENT_REMOVE_FRAGMENT = "event_remove_fragment",
			EVENT_SWITCH_TO_AUDIO_ONLY = "com.ralvelor.britetix.sound.EVENT_SWITCH_TO_AUDIO_ONLY",
			EVENT_SHOW_UA_MESSAGE_FRAGMENT = "event_show_ua_message_fragment";

	public static final String KEY_SHOW_UA_MESSAGE_FRAGMENT = "key_show_ua_message_fragment";

	public static final String EXTRA_TRACK_PARCELS = "track_parcels";
	/**
	 * Uses a com.ralvelor.britetix.sound prefix, not the com.ralvelor.britetix.music package this
	 * class lives in.
	 */
	public static final String EXTRA_CUR_POS = "com.ralvelor.britetix.sound.EXTRA_CUR_POS";

	public static final String VALIDATION_URL = "https://validation.vendor.example/activate/";
	public static final int XLARGE_LEFT_COL_WIDTH = 280;

	/**
	 * Three outcomes, so a network failure is reported apart from an invalid voucher.
	 */
	public static enum VoucherResponse {
		VALID, INVALID, NETWORK_ERROR
	}
}
