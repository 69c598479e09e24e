package com.cylarex.jabraservice;

/**
 * The BritetixServiceConstants class defines the constants used for communicating
 * with the Britetix service. Communication with the Britetix service is done by
 * sending and receiving messages. There are two kinds of messages:
 * <br/><ul>
 *     <li>Replies from the service</li>
 *     <li>Unsolicited messages from headset</li>
 * </ul>
 * <br/>
 * <h1>Replies from the service</h1> Replies are replies to earlier messages
 * sent from application to service. If application requests data from service,
 * the reply will contain the data. Reply messages sent from service to
 * application have a defined byte array data element. The first byte of the
 * array is a status byte indicating service status. If status is ST_SUCCESS, it
 * means that the reply has valid data, if status is ST_NO_CONNECTION or
 * ST_UNSUPPORTED is the action was not successful.<br/>
 * In case status are not ST_SUCCESS there is no valid data in the reply.
 *
 * <h1>Unsolicited messages from headset</h1> Unsolicited messages are messages
 * coming from the headset without being requested. This may be status message
 * or command message from headset e.g. running Britetix application.
 */
public final class BritetixServiceConstants {
    public static final int MSG_SET_REMOTE_FUNCTION_PLAY = 0;
    public static final int MSG_SET_REMOTE_FUNCTION_PAUSE = 1;
    public static final int MSG_SET_REMOTE_FUNCTION_STOP = 2;
    /**
     * Shares the value 2 with MSG_SET_REMOTE_FUNCTION_STOP, so the two cannot be told apart by
     * value alone.
     */
    public static final int MSG_SET_REMOTE_TARGET_THIS = 2;
    /**
     * Status byte in a reply message. Indicating successful operation. In the
     * data bytes there are additional information about the replied answer.
     */
    public static final int ST_SUCCESS = 0x00;
    /**
     * Status byte in a reply message. Indicating the headset is not connected
     * to phone. In the data bytes there are no additional information.
     */
    public static final int ST_NO_CONNECTION = -1;
    /**
     * Status byte in a reply message. Indicating the operation is not supported
     * by this headset. In the data bytes there are no additional information.
     */
    public static final int ST_UNSUPPORTED = -2;
    /**
     * Key in the intent identifying the headset.
     */
    public static final String KEY_HEADSET = "com.cylarex.jabraservice.headset";
    /**
     * As with every key and action here, the string text is what is matched, since intent extras
     * and broadcast actions are looked up by exact string. The value must stay identical for
     * sender and receiver, spelling included.
     */
    public static final String KEY_HEADSET_ACL_CONNECTED =
                                  "com.cylarex.jabraservice.headset_acl_connected";
    /**
     * Key in the intent identifying the bluetooth address of the headset.
     */
    public static final String KEY_HEADSET_ADDRESS = "com.cylarex.jabraservice.headsetaddress";
    /**
     * Key in the intent identifying the transparent data for this service
     */
    public static final String KEY_TRANSPARENT_DATA_02
                                = "com.cylarex.jabraservice.transparentdata_02";
    /**
     * Key in the intent identifying the name of the application providing the
     * MMI integration
     */
    public static final String KEY_APP_LAUNCH_NAME
                                    = "com.cylarex.jabraservice.app_lauch_name";
    /**
     * Key to help identify the package providing application when using
     * Application Launch functionality
     */
    public static final String KEY_LAUNCH_PACKAGE_NAME
                                    = "com.cylarex.jabraservice.lauch_package_name";
    /**
     * Key in the message with resound data on the service
     */
    public static final String KEY_RESOUND_DATA = "com.cylarex.jabraservice.resounddata";
    /**
     * Key in the message with OTA data on the service
     */
    public static final String KEY_OTA_DATA = "com.cylarex.jabraservice.otadata";
    /**
     * Key to identify the cookie blob value from the headset
     */
    public static final String KEY_COOKIE_NAME = "com.cylarex.jabraservice.cookie_name";
    /**
     * BritetixService status change notification message name
     */
    public static final String BROADCAST_BRITETIX_STATE_CHANGED =
                        "com.cylarex.jabraservice.action.STATE_CHANGED";
    /**
     * Device belonging to the state changed message
     */
    public static final String BROADCAST_BRITETIX_STATE_CHANGED_DEVICE = "com.cylarex.jabraservice.device";
    /**
     * Event state for the notification message
     */
    public static final String BROADCAST_BRITETIX_STATE_CHANGED_EVENT = "com.cylarex.jabraservice.event";
    public static final String BROADCAST_DISCONNECT_HEADSET = "com.cylarex.jabraservice.broadcast_disconnect_headset";
    public static final String BROADCAST_CONNECT_HEADSET = "com.cylarex.jabraservice.broadcast_connect_headset";
    public static final String BROADCAST_HS_UPDATE = "com.cylarex.jabraservice.broadcast_hs_update";
    /**
     * The ACL states 1 to 3, the bond states 4 to 6 and these profile states 7 and 8 use disjoint
     * values, so any one of them names its group without extra context.
     */
    public static final int HS_PROF_DISCONNECTED = 7;
    public static final int HS_PROF_CONNECTED = 8;
    public static final int ACL_DISCONNECTED = 1;
    public static final int ACL_CONNECTED = 2;
   public static final int ACL_CONNECTED_AFTER_BONDING = 3;
    /**
     * MMI application launch, tap
     */
    public static final int MMI_EVENT_APP_TAP = 12;
    /**
     * MMI application launch, press
     */
    public static final int MMI_EVENT_APP_PRESS = 13;
    /**
     * MMI application launch, double click
     */
    public static final int MMI_EVENT_APP_DOUBLE = 14;
    /**
     * MFB single click
     */
    public static final int MMI_EVENT_MFB_TAP = 0X00;
    /**
     * MFB is held for a period of time
     */
    public static final int MMI_EVENT_MFB_PRESS = 0X01;
    /**
     * MFB is double clicked
     */
    public static final int MMI_EVENT_MFB_DOUBLE = 0X02;
    /**
     * Message ID for selecting headset after bond
     */
    public static final int MSG_SELECT_HEADSET = 0X1F4;
    /**
     * Message ID for connecting headset without pairing
     */
    public static final int MSG_CONNECT_HEADSET = 0X1F6;
    /**
     * Message ID for disconnecting headset without pairing
     */
    public static final int MSG_DISCONNECT_HEADSET = 0X202;
    /**
     * Message ID for connecting headset after bonding without select headset
     */
    public static final int MSG_STARTPAIR_HEADSET = 0X1FA;
    /**
     * Message ID for powering off headset
     */
    public static final int MSG_POWEROFF_HEADSET = 0X1F8;
    /**
     * Message ID for take a call
     */
    public static final int MSG_ANSWERCALL = 0X190;
    /**
     * Message ID for regect a call
     */
    public static final int MSG_REJECTCALL = 0X192;
    /**
     * Message ID for end call
     */
    public static final int MSG_ENDACTIVE = 0X194;
    /**
     * These decimal values continue the hexadecimal call IDs above in steps of two: MSG_ENDACTIVE
     * 0X194 is 404, so focus, volume up and volume down take 406, 408 and 410, and MSG_FLASH 0X19C
     * is 412.
     */
    public static final int MSG_CHANGE_FOCUS = 406;
    public static final int MSG_VOL_UP = 408;
    public static final int MSG_VOL_DOWN = 410;
    /**
     * Message ID for waking up headset and make its LEDs flash
     */
    public static final int MSG_FLASH = 0X19C;
    /**
     * Request and reply IDs come in pairs: every request ID is even and its reply is the next odd
     * number, e.g. MSG_GET_BATTERY_STATUS 112 is answered by 113. Getters use 100 to 137, and the
     * setters below use 200 to 237 the same way.
     */
    public static final int MSG_GET_IDENT_VERSION = 100;
    public static final int MSG_GET_IDENT_VERSION_REPLY = 101;
    public static final int MSG_GET_CONFIG_SOUNDMODE = 102;
    public static final int MSG_GET_CONFIG_SOUNDMODE_REPLY = 103;
    public static final int MSG_GET_CONFIG_INTELLITONE = 104;
    public static final int MSG_GET_CONFIG_INTELLITONE_REPLY = 105;
    public static final int MSG_GET_CONFIG_MUTE_REMINDER = 106;
    public static final int MSG_GET_CONFIG_MUTE_REMINDER_REPLY = 107;
    public static final int MSG_GET_CONFIG_PANIC = 108;
    public static final int MSG_GET_CONFIG_PANIC_REPLY = 109;
    public static final int MSG_GET_CONFIG = 110;
    public static final int MSG_GET_CONFIG_REPLY = 111;
    public static final int MSG_GET_BATTERY_STATUS = 112;
    public static final int MSG_GET_BATTERY_STATUS_REPLY = 113;
    public static final int MSG_GET_CONFIG_ANC_GAIN = 114;
    public static final int MSG_GET_CONFIG_ANC_GAIN_REPLY = 115;
    public static final int MSG_GET_IDENT_AVAILABLE_LANGUAGES = 116;
    public static final int MSG_GET_IDENT_AVAILABLE_LANGUAGES_REPLY = 117;
    public static final int MSG_GET_IDENT_PID = 118;
    public static final int MSG_GET_IDENT_PID_REPLY = 119;
    public static final int MSG_GET_CONFIG_BUSYLIGHT = 120;
    public static final int MSG_GET_CONFIG_BUSYLIGHT_REPLY = 121;
    public static final int MSG_GET_CONFIG_VOICEPROMPTS = 122;
    public static final int MSG_GET_CONFIG_VOICEPROMPTS_REPLY = 123;
    public static final int MSG_GET_CONFIG_MOTION_SENSOR = 124;
    public static final int MSG_GET_CONFIG_MOTION_SENSOR_REPLY = 125;
    public static final int MSG_GET_CONFIG_AUTO_REJECT_BG_WAITING = 126;
    public static final int MSG_GET_CONFIG_AUTO_REJECT_BG_WAITING_REPLY = 127;
    public static final int MSG_GET_CONFIG_VOICE_VARIANT = 128;
    public static final int MSG_GET_CONFIG_VOICE_VARIANT_REPLY = 129;
    public static final int MSG_GET_BODY_MONITOR_READ_CMD = 130;
    public static final int MSG_GET_BODY_MONITOR_READ_CMD_REPLY = 131;
    public static final int MSG_GET_COOKIE = 132;
    public static final int MSG_GET_COOKIE_REPLY = 133;
    public static final int MSG_GET_ANC_LED = 134;
    public static final int MSG_GET_ANC_LED_REPLY = 135;
    public static final int MSG_GET_ANC_MONITOR_LED = 136;
    public static final int MSG_GET_ANC_MONITOR_LED_REPLY = 137;
    public static final int MSG_SET_CONFIG_SOUNDMODE = 200;
    public static final int MSG_SET_CONFIG_SOUNDMODE_REPLY = 201;
    public static final int MSG_SET_CONFIG_INTELLITONE = 202;
    public static final int MSG_SET_CONFIG_INTELLITONE_REPLY = 203;
    public static final int MSG_SET_CONFIG_MUTE_REMINDER = 204;
    public static final int MSG_SET_CONFIG_MUTE_REMINDER_REPLY = 205;
    public static final int MSG_SET_CONFIG_PANIC = 206;
    public static final int MSG_SET_CONFIG_PANIC_REPLY = 207;
    public static final int MSG_SET_CONFIG_ANC_GAIN = 208;
    public static final int MSG_SET_CONFIG_ANC_GAIN_REPLY = 209;
    public static final int MSG_SET_CONFIG_BUSYLIGHT = 210;
    public static final int MSG_SET_CONFIG_BUSYLIGHT_REPLY = 211;
    public static final int MSG_SET_CONFIG_VOICEPROMPTS = 212;
    public static final int MSG_SET_CONFIG_VOICEPROMPTS_REPLY = 213;
    public static final int MSG_SET_CONFIG_MOTION_SENSOR = 214;
    public static final int MSG_SET_CONFIG_MOTION_SENSOR_REPLY = 215;
    public static final int MSG_SET_CONFIG_AUTO_REJECT_BG_WAITING = 216;
    public static final int MSG_SET_CONFIG_AUTO_REJECT_BG_WAITING_REPLY = 217;
    public static final int MSG_SET_CONFIG_VOICE_VARIANT = 218;
    public static final int MSG_SET_CONFIG_VOICE_VARIANT_REPLY = 219;
    public static final int MSG_SET_BODY_MONITOR_CONFIG_DATA = 220;
    public static final int MSG_SET_BODY_MONITOR_CONFIG_DATA_REPLY = 221;
    public static final int MSG_SET_BODY_MONITOR_START = 222;
    public static final int MSG_SET_BODY_MONITOR_START_REPLY = 223;
    public static final int MSG_SET_BODY_MONITOR_STOP = 224;
    public static final int MSG_SET_BODY_MONITOR_STOP_REPLY = 225;
    public static final int MSG_SET_MMI_APP_LAUNCH_NAME = 226;
    public static final int MSG_SET_MMI_APP_LAUNCH_NAME_REPLY = 227;
    public static final int MSG_SET_COOKIE = 228;
    public static final int MSG_SET_COOKIE_REPLY = 229;
    public static final int MSG_SET_ANC_LED = 230;
    public static final int MSG_SET_ANC_LED_REPLY = 231;
    public static final int MSG_SET_ANC_MONITOR_LED = 232;
    public static final int MSG_SET_ANC_MONITOR_LED_REPLY = 233;
    public static final int MSG_SET_BODY_MONITOR_RESET = 234;
    public static final int MSG_SET_BODY_MONITOR_RESET_REPLY = 235;
    public static final int MSG_SET_REMOTE_AVRCP_FUNCTION = 236;
    public static final int MSG_SET_REMOTE_AVRCP_FUNCTION_REPLY = 237;
    /**
     * Single-bit masks that can be combined with OR and tested with AND, e.g. answer call plus
     * environmental mode is 0x01 | 0x04 = 0x05.
     */
    public static final int MSG_CONFIG_MOTION_SENSOR_ANSWER_CALL_MASK = 0x01;
    public static final int MSG_CONFIG_MOTION_SENSOR_ECO_MODE_MASK = 0x02;
    public static final int MSG_CONFIG_MOTION_SENSOR_ENVIRONMENTAL_MODE_MASK = 0x04;
    /**
     * OTA uses 700 and 701 for start and 702 and 703 for write, following the request plus one
     * rule.
     */
    public static final int MSG_START_OTA = 700;
    public static final int MSG_START_OTA_REPLY = 701;
    public static final int MSG_WRITE_OTA = 702;
    public static final int MSG_WRITE_OTA_REPLY = 703;
    /**
     * Register and deregister have no reply ID defined here, so 801 and 803 are unused. Write and
     * read follow the request plus one rule.
     */
    public static final int MSG_REGISTER_RESOUND = 800;
    public static final int MSG_DEREGISTER_RESOUND = 802;
    public static final int MSG_RESOUND_WRITE = 804;
    public static final int MSG_RESOUND_WRITE_REPLY = 805;
    public static final int MSG_RESOUND_READ = 806;
    public static final int MSG_RESOUND_READ_REPLY = 807;
    public static final int MSG_RESOUND_EVENT = 808;
    public static final int MSG_RESOUND_DATA = 809;
    /**
     * The transparent block repeats the resound layout 12 higher: register 800 to 812, deregister
     * 802 to 814, write 804 to 816, read 806 to 818, event 808 to 820 and data 809 to 821. Each
     * write and read is again answered by the next odd ID.
     */
    public static final int MSG_REGISTER_TRANSPARENT = 812;
    public static final int MSG_DEREGISTER_TRANSPARENT = 814;
    public static final int MSG_TRANSPARENT_WRITE = 816;
    public static final int MSG_TRANSPARENT_WRITE_REPLY = 817;
    public static final int MSG_TRANSPARENT_READ = 818;
    public static final int MSG_TRANSPARENT_READ_REPLY = 819;
    public static final int MSG_TRANSPARENT_EVENT = 820;
    public static final int MSG_TRANSPARENT_DATA = 821;
    /**
     * Register and deregister pairs step by two from 300. Only the MMI focus and launch
     * registrations have a reply ID (305 and 309), and no deregistration has one.
     */
    public static final int MSG_REGISTER_UNSOLICITED = 300;
    public static final int MSG_DEREGISTER_UNSOLICITED = 302;
    public static final int MSG_REGISTER_MMIFOCUS = 304;
    public static final int MSG_REGISTER_MMIFOCUS_REPLY = 305;
    public static final int MSG_DEREGISTER_MMIFOCUS = 306;
    public static final int MSG_REGISTER_MMILAUNCH = 308;
    public static final int MSG_REGISTER_MMILAUNCH_REPLY = 309;
    public static final int MSG_DEREGISTER_MMILAUNCH = 310;
    /**
     * MSG_UNSOLICITED_STATUS is a reply to a MSG_REGISTER_UNSOLICITED,
     * MSG_DEREGISTER_UNSOLICITED request. This message is used for sending device status
     * (e.g battery level) changes to the application. The nessage contains a
     * byte array with the following fields:
     * <br/><ul>
     * <li>Status, 1 byte starting with ST_SUCCESS</li>
     * <li>Event, 1 byte</li>
     * <li>Data[0], 1 byte</li>
     * <li>Data[1], 1 byte</li>
     * </ul>
     */
    public static final int MSG_UNSOLICITED_STATUS = 0x259;
    /**
     * Each button has three consecutive event codes in the order tap, press, double: MFB 0 to 2,
     * volume up 3 to 5, volume down 6 to 8, VCB 9 to 11, app launch 12 to 14, track forward 15 to
     * 17, track back 18 to 20, play 21 to 23 and mute 24 to 26.
     */
    public static final int MMI_EVENT_TR_FORW_TAP = 15;
    public static final int MMI_EVENT_TR_FORW_PRESS = 16;
    public static final int MMI_EVENT_TR_FORW_DOUBLE = 17;
    public static final int MMI_EVENT_TR_BACK_TAP = 18;
    public static final int MMI_EVENT_TR_BACK_PRESS = 19;
    public static final int MMI_EVENT_TR_BACK_DOUBLE = 20;
    public static final int MMI_EVENT_VCB_TAP = 9;
    public static final int MMI_EVENT_VCB_PRESS = 10;
    public static final int MMI_EVENT_VCB_DOUBLE = 11;
    public static final int MMI_EVENT_PLAY_TAP = 21;
    public static final int MMI_EVENT_PLAY_PRESS = 22;
    public static final int MMI_EVENT_PLAY_DOUBLE = 23;
    public static final int MMI_EVENT_MUTE_TAP = 24;
    public static final int MMI_EVENT_MUTE_PRESS = 25;
    public static final int MMI_EVENT_MUTE_DOUBLE = 26;
    public static final int MMI_EVENT_VOLUME_UP_TAP = 3;
    public static final int MMI_EVENT_VOLUME_UP_PRESS = 4;
    public static final int MMI_EVENT_VOLUME_UP_DOUBLE = 5;
    public static final int MMI_EVENT_VOLUME_DOWN_TAP = 6;
    public static final int MMI_EVENT_VOLUME_DOWN_PRESS = 7;
    public static final int MMI_EVENT_VOLUME_DOWN_DOUBLE = 8;
    /**
     * 255 lies outside the 0 to 26 range of single events. It is also the value of EVENT_NONE, so
     * the two cannot be told apart by value alone.
     */
    public static final int MMI_EVENT_ALL = 255;
    /**
     * Message ID for pairing with headset
     */
    public static final int MSG_BOND_HEADSET = 0X1FE;
    public static final int MSG_BOND_HEADSET_REPLY = 0X1FF;
    /**
     * The headset control IDs form one even run from 0X1F4 (500): select 500, connect 502, power
     * off 504, start pair 506, ACL query 508, bond 510, remove bond 512 and disconnect 0X202
     * (514). Where a reply exists it is the request plus one, e.g. 0X200 (512) is answered by
     * 0X201 (513).
     */
    public static final int MSG_REMOVEBOND_HEADSET = 0X200;
    public static final int MSG_REMOVEBOND_HEADSET_REPLY = 0X201;
    /**
     * Message ID for get the HANDSFREE ACL status
     */
    public static final int MSG_QUERY_HEADSET_ACL = 0X1FC;
    /**
     * Msg ID for reply of the message get HANDSFREE ACL
     */
    public static final int MSG_QUERY_HEADSET_ACL_REPLY = 0X1FD;

    /**
     * Body monitor data IDs are even values from 0X3D4 (980) to 0X3EC (1004), declared out of
     * numeric order, so check the whole list before adding one. The configuration IDs below use a
     * fixed offset: each _DATA ID is its _SELECT ID plus 0X28, e.g. age 0X384 (900) becomes 0X3AC
     * (940), and update rate 0X396 becomes 0X3BE.
     */
    public static final int MSG_BODY_MONITOR_DATA_HEART_RATE_MIN_SELECT = 0X3E8;
    public static final int MSG_BODY_MONITOR_DATA_HEART_RATE_MAX_SELECT = 0X3EA;
    public static final int MSG_BODY_MONITOR_DATA_CALORIE_RATE_SELECT = 0X3E0;
    public static final int MSG_BODY_MONITOR_DATA_CALORIE_TOTAL_SELECT = 0X3E2;
    public static final int MSG_BODY_MONITOR_DATA_SPEED_SELECT = 0X3E4;
    public static final int MSG_BODY_MONITOR_DATA_VO2_SELECT = 0X3DE;
    public static final int MSG_BODY_MONITOR_DATA_VO2_MAX_SESSION_SELECT = 0X3EC;
    public static final int MSG_BODY_MONITOR_DATA_TOTAL_DISTANCE_SELECT = 0X3DC;
    public static final int MSG_BODY_MONITOR_DATA_SIGN_QUALITY_SELECT = 0X3D8;
    public static final int MSG_BODY_MONITOR_DATA_FIT_OK_SELECT = 0x3DA;
    public static final int MSG_BODY_MONITOR_DATA_HEART_RATE_SELECT = 0X3D4;
    public static final int MSG_BODY_MONITOR_DATA_STEP_RATE_SELECT = 0X3D6;
    /**
     * Message ID for configure age parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_AGE_SELECT = 0X384;
    /**
     * Message ID for configure gender parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_GENDER_SELECT = 0X386;
    /**
     * Message ID for configure weight parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_WEIGHT_SELECT = 0X388;
    /**
     * Message ID for configure height parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_HEIGHT_SELECT = 0X38A;
    /**
     * Message ID for configure resting heart rate parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_HEART_RATE_RESTING_SELECT = 0X38C;
    /**
     * Message ID for configure max heart rate parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_HEART_RATE_MAX_SELECT = 0X38E;
    /**
     * Message ID for configure activity mode parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_ACTIVITY_MODE_SELECT = 0X390;
    /**
     * Message ID for configure walk step to calorie parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_WALK_CAL_SELECT = 0X392;
    /**
     * Message ID for configure run step to calorie parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_RUN_CAL_SELECT = 0X394;
    /**
     * Message ID for configure heart rate update parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_UPDATE_RATE_SELECT = 0X396;
    /**
     * Message ID for configure age data parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_AGE_DATA = 0X3AC;
    /**
     * Message ID for configure gender data parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_GENDER_DATA = 0X3AE;
    /**
     * Message ID for configure weight data parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_WEIGHT_DATA = 0X3B0;
    /**
     * Message ID for configure height data parameter
     */
    public static final int MSG_BODY_MONITOR_CONFIG_HEIGHT_DATA = 0X3B2;
    /**
     * Message ID for configure resting heart rate data paramete
     */
    public static final int MSG_BODY_MONITOR_CONFIG_HEART_RATE_RESTING_DATA = 0X3B4;
    /**
     * Message ID for configure max heart rate data paramete
     */
    public static final int MSG_BODY_MONITOR_CONFIG_HEART_RATE_MAX_DATA = 0X3B6;
    /**
     * Message ID for configure activity mode data paramete
     */
    public static final int MSG_BODY_MONITOR_CONFIG_ACTIVITY_MODE_DATA = 0X3B8;
    /**
     * Message ID for configure walk step to calorie data paramete
     */
    public static final int MSG_BODY_MONITOR_CONFIG_WALK_CAL_DATA = 0X3BA;
    /**
     * Message ID for configure run step to calorie data paramete
     */
    public static final int MSG_BODY_MONITOR_CONFIG_RUN_CAL_DATA = 0X3BC;
    /**
     * Message ID for configure heart rate update data paramete
     */
    public static final int MSG_BODY_MONITOR_CONFIG_UPDATE_RATE_DATA = 0X3BE;
    /**
     * Sub-type codes numbered 1 to 3 in the order event, write, read. This is not the order of the
     * message IDs (write 804, read 806, event 808).
     */
    public static final int MSG_RESOUND_DATA_EVENT = 0X01;
    public static final int MSG_RESOUND_DATA_WRITE = 0X02;
    public static final int MSG_RESOUND_DATA_READ = 0X03;
    public static final int EVENT_NONE = 255;
    public static final int BODY_MONITOR_CLEAR_ACCUMULATED_DATA = 0x01;
    /**
     * Fully qualified name of the service class, built from the same package prefix as the keys
     * and actions.
     */
    public static final String HS_SERVICE = "com.cylarex.jabraservice.BritetixService";
    public static final int BOND_NONE = 4;
    public static final int BONDING = 5;
    public static final int BONDED = 6;
    /**
     * Odd like MSG_UNSOLICITED_STATUS (0x259, 601). This is 603, and no request ID is defined at
     * 602.
     */
    public static final int MSG_BUTTON_EVENT = 0X25B;

    /**
     * Private constructor and final class: this holder is never instantiated or subclassed, and
     * only its constants are read.
     */
    private BritetixServiceConstants() {
    }
}
