/*
 * Defines the int codes and string keys passed between the media player service and its clients:
 * MESSAGE_TYPE_* request codes, RESULT_* reply codes, STATUS_* player states, Bundle extra keys
 * and readable error texts. A request and its reply usually sit one apart, as 20 and 21 for
 * reading the seek position or 34 and 35 for a search. The three codes at 0x10000 and above sit
 * far from every other code here. Everything is a compile-time constant, so changing a value means
 * rebuilding every client that uses it.
 */
package com.ralvelor.britetix.music;

/**
 * 
 * Constant file for constants related to access media player service.
 * 
 */
public interface ServiceConstants {

	/**
	 * Same numbers as MESSAGE_TYPE_REGISTER_CLIENT (1) and MESSAGE_TYPE_UNREGISTER_CLIENT (2);
	 * these are the only values used both as a request code and as a reply code.
	 */
	public static final int RESULT_REGISTERED = 1;
	public static final int RESULT_UNREGISTERED = 2;

	// gets the current status of the app.
	public static final int RESULT_GET_APP_STATUS = 5;

	// Possible Status of Application included in Bundle getAppStatus API.
	public static final int STATUS_NOT_READY = 0;
	/**
	 * STATUS_* values are not contiguous (0 to 4, then 17, 18 and 32), so code handling them has
	 * to name each value rather than test a range.
	 */
	public static final int STATUS_READY = 1;
	// when music is playing
	public static final int STATUS_PLAYING = 2;
	// when music is paused
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_IDLE = 4;
	// when no songs are present on the device
	public static final int STATUS_SONGS_EMPTY = 17;
	// no headset connected
	public static final int STATUS_NO_HEADSET_CONNECTED = 18;
	// if not activated
	public static final int STATUS_NOT_ACTIVATED = 32;
	
	public static final String MEDIA_PLAYER_SERVICE_NOT_AVAILABLE = "Media Player Service is not Available";

	/**
	 * Where a request has a matching RESULT_* code, the reply is usually one higher (4 to 5, 20 to
	 * 21, 22 to 23, 24 to 25, 26 to 27, 30 to 31, 34 to 35); register and unregister reuse 1 and
	 * 2, and app info goes from 41 to 43.
	 */
	public static final int MESSAGE_TYPE_REGISTER_CLIENT = 1;
	public static final int MESSAGE_TYPE_UNREGISTER_CLIENT = 2;
	public static final int MESSAGE_TYPE_GET_STATUS = 4;
	public static final int MESSAGE_TYPE_PLAY_RESUME_CURRENT_SONG = 6;
	public static final int MESSAGE_TYPE_PAUSE_CURRENT_SONG = 8;
	public static final int MESSAGE_TYPE_STOP_PLAYBACK = 10;
	public static final int MESSAGE_TYPE_PLAY_NEXT_TRACK = 12;
	public static final int MESSAGE_TYPE_PLAY_PREVIOUS_TRACK = 14;
	/**
	 * Declarations are not in numeric order (20, 21, 24, then 22), so check the values rather than
	 * their position before picking a new code.
	 */
	public static final int MESSAGE_TYPE_GET_PLAYER_SEEK_POSITION = 20; 
	public static final int RESULT_GET_PLAYER_SEEK_POS=21;
	public static final int MESSAGE_TYPE_GET_PLAYLISTS=24; 
	public static final int MESSAGE_TYPE_SET_PLAYER_SEEK_POSITION = 22;
	public static final int MESSAGE_TYPE_GET_CURRENT_SONG_ID = 30;
	public static final int MESSAGE_TYPE_GET_CURRENT_PLAYLISTID = 26;
	
	/**
	 * 16 matches no request code here, so it cannot be mistaken for one.
	 */
	public static final int RESULT_GENERIC_ERROR = 16;

	public static final int RESULT_BRITETIX_PLAYLISTS=25;
	public static final int RESULT_BRITETIX_SONG_ID = 31;
	public static final int RESULT_GET_CURRENT_PLAYLISTID =27;
	/**
	 * 0x10000 is 65536, 0x10001 is 65537 and RESULT_INVALIDATE_PLAYLISTS below is 0x10003, 65539;
	 * 0x10002 is not defined.
	 */
	public static final int RESULT_STATUS_CHANGE = 0x10001;
	public static final int RESULT_NOW_PLAYING_LIST_CHANGED = 0x10000;
	public static final int RESULT_SET_PLAYER_SEEK_POS=23;

	
	/**
	 * Readable message texts, unlike the EXTRA_* strings, which are key names in a Bundle.
	 */
	public static final String SELECTED_PLAYLIST_NO_TRACKS = "The Selected Playlist does not have any tracks";
	public static final String NO_SONGS_PRESENT = "No Songs Present on your device";
	public static final String PLAYLIST_CURRENTLY_UNAVAILABLE="No playlist being currently played.";
	
	

	public static final int RESULT_APP_INFO=43;
	public static final String AUTH_PASSCODE_REQUIRED="Authorization passcode needs to be passed.";

	public static final int MESSAGE_TYPE_SELECT_PLAYLIST = 28;
	public static final int MESSAGE_TYPE_APP_INFO=41; 
	
	public static final String NO_CURRENT_SONG_PLAYING_PAUSED = "There is no current song in Pause or in play";
	

	public static final String NOW_PLAYING_NO_TRACKS = "Now playing playlist does not have any tracks";

	/**
	 * The text says request codes travel in Message.what, the int field that an Android Handler
	 * reads to decide what a Message means.
	 */
	public static final String REQUEST_INVALID = "Request is Invalid. Please check the request code(message.what) sent.";
	public static final String CLIENT_NOT_ALLOWED = "The client is not Authorized to register.";
	public static final String UNABLE_TO_SET_SEEKPOS = "Unable to set the player's seek Position";
	public static final String YT_TRACK_NOT_PRESENT_IN_DB = "The Youtube Track is Not Present in Database";

	// Error messages on Audio commands
	public static final String REACHED_END_OF_LIST = "You have already reached end of list";
	public static final String REACHED_BEGINNING_OF_LIST = "You have already reached beginning of list";
	public static final String MESSAGE_NOT_CONTAINS_DATA = "The message object passed does not contain any Bundle Data";

	// Error messages on Bundle
	public static final String CLIENT_BUNDLE_NOT_SENT = "Bundle not sent as part of Client Message";
	public static final String SEARCH_STRING_NOT_SENT = "Search String Not sent as part of Message Bundle";

	// Message types for extras and it's keys used by service and client.
	public static final String EXTRA_PLAYER_STATUS = "com.ralvelor.britetix.music.EXTRA_PLAYER_STATUS";
	/**
	 * Every extra key carries the com.ralvelor.britetix.music. prefix, the usual Android practice
	 * that keeps them apart from other keys in the same Bundle.
	 */
	public static final String EXTRA_BRITETIX_SONGS = "com.ralvelor.britetix.music.EXTRA_BRITETIX_SONGS";
	public static final String EXTRA_BRITETIX_PLAYLISTS = "com.ralvelor.britetix.music.EXTRA_BRITETIX_PLAYLISTS";
	public static final String EXTRA_PLAYLIST = "com.ralvelor.britetix.music.EXTRA_PLAYLIST";
	public static final String EXTRA_SEEK_POS = "com.ralvelor.britetix.music.EXTRA_SEEK_POS";

	// Sound commands message
	public static final int MESSAGE_TYPE_CHECK_REPEAT_STATUS = 50;
	/**
	 * Each sound setting has a set code and a check code (shuffle 44 and 48, repeat 46 and 50),
	 * with an EXTRA_*_ON_OFF key and an EXTRA_*_STATUS key defined for each.
	 */
	public static final int MESSAGE_TYPE_REPEAT_ON_OFF = 46;
	public static final int MESSAGE_TYPE_CHECK_SHUFFLE_STATUS = 48;
	public static final int MESSAGE_TYPE_SHUFFLE_ON_OFF = 44;
	public static final String EXTRA_REPEAT_ON_OFF = "com.ralvelor.britetix.music.EXTRA_REPEAT_ON_OFF";
	public static final String EXTRA_SHUFFLE_ON_OFF = "com.ralvelor.britetix.music.EXTRA_SHUFFLE_ON_OFF";
	public static final String EXTRA_REPEAT_STATUS = "com.ralvelor.britetix.music.EXTRA_REPEAT_STATUS";
	public static final String EXTRA_SHUFFLE_STATUS = "com.ralvelor.britetix.music.EXTRA_SHUFFLE_STATUS";
	
	// Britetix App Info Keys in Message to client.
	public static final String EXTRA_APP_VERSION_CODE = "com.ralvelor.britetix.music.EXTRA_APP_VERSION_CODE";
	public static final String EXTRA_APP_VERSION_NAME = "com.ralvelor.britetix.music.EXTRA_APP_VERSION_NAME";
	public static final String EXTRA_IS_APP_ACTIVATED = "com.ralvelor.britetix.music.EXTRA_IS_APP_ACTIVATED";

	// Exception Codes for library:
	public static final String MUSIC_LIBRARY_NOT_INITIALIZED = "Music Library in Britetix Sound Application not initialized.";
	public static final String APP_NOT_ACTIVATED_BY_VOUCHER="Britetix Sound Application has not yet been validated using a Voucher code";
	public static final String EMPTY_PLAYLISTS="There are no playlists present int the Britetix Sound Application.";

	public static final int MESSAGE_TYPE_EXIT_APP = 52;

	// For Search Song and Search Result Keys
	public static final String EXTRA_SONG_TITLE = "com.ralvelor.britetix.music.EXTRA_SONG_TITLE";
	public static final String EXTRA_SONG_ID = "com.ralvelor.britetix.music.EXTRA_SONG_ID";
	public static final String EXTRA_SEARCH_FOR_SONGS = "com.ralvelor.britetix.music.EXTRA_SEARCH_FOR_SONGS";
	public static final String EXTRA_SEARCH_KEY = "com.ralvelor.britetix.music.EXTRA_SEARCH_KEY";
	public static final String EXTRA_PLAYLIST_ID = "com.ralvelor.britetix.music.EXTRA_PLAYLIST_ID";
	// Constants for set Dolby Mode
	public static final int MESSAGE_TYPE_DOLBY_ON_OFF=36;
	/**
	 * Key paired by name with MESSAGE_TYPE_DOLBY_ON_OFF (36) above.
	 */
	public static final String EXTRA_DOLBY_ON_OFF="com.ralvelor.britetix.music.EXTRA_DOLBY_ON_OFF";

	public static final int MESSAGE_TYPE_SELECT_SONG_BY_ID = 32;
	public static final int MESSAGE_TYPE_SEARCH = 34;
	/**
	 * Key for error text, paired by name with EXTRA_ERROR_BOOL for a flag.
	 */
	public static final String EXTRA_ERROR_MESSAGE="com.ralvelor.britetix.music.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_BOOL="com.ralvelor.britetix.music.EXTRA_ERROR_BOOL";
	/**
	 * Reply code for MESSAGE_TYPE_SEARCH (34), one above it like the other request and reply
	 * pairs.
	 */
	public static final int RESULT_SEARCH_RESPONSE=35;
	public static final int RESULT_INVALIDATE_PLAYLISTS=0x10003;
	/**
	 * Key for a client passcode; AUTH_PASSCODE_REQUIRED is the text for when it is absent.
	 */
	public static final String EXTRA_AUTH_PASS_CODE = "com.ralvelor.britetix.music.EXTRA_AUTH_PASS_CODE";
}
