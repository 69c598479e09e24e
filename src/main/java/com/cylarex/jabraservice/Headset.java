/*
 * Holds the state of one headset as a serializable set of public mutable fields: the Bluetooth
 * address, connection and bond status, call state, battery, and per-feature settings. Most
 * features pair a value with a Supported tri-state that starts as UNKNOWN until other code sets
 * it. The class never updates its own fields; other code reads and writes them directly. Its one
 * method turns a Supported value into a short text marker.
 */
package com.cylarex.jabraservice;

import java.io.Serializable;

public class Headset implements Serializable {

	/**
	 * Java serialization compares this value when deserializing, and a mismatch raises
	 * InvalidClassException, so keep it fixed while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 2774483931971442811L;

    /**
     * Bond state codes for the bonded field; since bonded is never initialized, it starts at 0,
     * which is DEVICE_NOTBONDED.
     */
    public final static int DEVICE_NOTBONDED = 0;
    public final static int DEVICE_UNBONDING = 1;
    public final static int DEVICE_BONDING = 2;
    public final static int DEVICE_BONDED = 3;

    /**
     * Call state codes for callStatus, which defaults to 0 (CALLSTATUS_IDLE); the nonzero values
     * 1, 2 and 4 are distinct powers of two.
     */
    public final static byte CALLSTATUS_IDLE = 0;
    public final static byte CALLSTATUS_ACTIVE = 1;
    public final static byte CALLSTATUS_HELD = 2;
    public final static byte CALLSTATUS_WAITING = 4;

    /**
     * Phone type codes are bytes, but the fields that hold them are int, so UNKNOWNPHONE widens to
     * -1 when assigned to deviceTypeRemote or targetPhone.
     */
    public final static byte UNKNOWNPHONE = -1;
    public final static byte SOFTPHONE = 0;
    public final static byte HARDPHONE = 1;
    public final static byte MOBILEPHONE = 2;
    public final static byte LOCALMOBILE = 3;

	/**
	 * Tri-state used by every *Support field in this class, each of which starts as UNKNOWN.
	 */
	public static enum Supported { UNKNOWN, NO, YES }
	public static enum ConnectStatus { NOTCONNECTED, CONNECTING, CONNECTED }

    public String bluetoothAddress = "00:00:00:00:00:00";

    /**
     * The two connection states are tracked separately, and both start as NOTCONNECTED.
     */
    public ConnectStatus connected = ConnectStatus.NOTCONNECTED;
    public ConnectStatus connectedRemote = ConnectStatus.NOTCONNECTED;

    public int bonded ;
    public int deviceTypeRemote = UNKNOWNPHONE;
    public int targetPhone = UNKNOWNPHONE; // One of the phone type constants above
    public boolean charging;
    public boolean batteryCritical;
    public int batteryPercent;
    /**
     * Holds one of the CALLSTATUS_* values and starts at CALLSTATUS_IDLE.
     */
    public int callStatus;
    /**
     * Starts empty rather than null, so callers can use it without a null check.
     */
    public String callCallerId = "";

    public Supported callStatusSupport = Supported.UNKNOWN;

    // Remote caller information (what's displayed at the headset)
    public String callCallerIdRemote = "";

    public Supported autoRejectBgWaitingSupport = Supported.UNKNOWN;
	public int autoRejectBgWaiting = 0;

	public Supported muteReminderSupport = Supported.UNKNOWN;
    public int muteReminder;
    public Supported soundModeSupport = Supported.UNKNOWN;
    public int soundMode;
    /**
     * The range and center fields for sound mode and noise cancellation all default to 0 until
     * something assigns them, so a 0 range does not mean the headset reported one.
     */
    public int soundModeMax;
    public int soundModeMin;
    public int soundModeNumberParam;
    public int soundModeCenter;

    /**
     * Seven separate equalizer band fields rather than an array; any code that walks the bands
     * must name each one.
     */
    public int soundModeEqBand1;
    public int soundModeEqBand2;
    public int soundModeEqBand3;
    public int soundModeEqBand4;
    public int soundModeEqBand5;
    public int soundModeEqBand6;
    public int soundModeEqBand7;

    public int intelliTone;
    public Supported activeNoiseCancellationSupport = Supported.UNKNOWN;
    public int activeNoiseCancellationGain;
    public int activeNoiseCancellationMin;
    public int activeNoiseCancellationMax;
    public int activeNoiseCancellationCenter;

	public Supported ancLedSupport = Supported.UNKNOWN;
	public int ancLed = 0;
	public Supported ancMonitorLedSupport = Supported.UNKNOWN;
	public int ancMonitorLed = 0;

    public Supported voicepromptsSupport = Supported.UNKNOWN;
    public int voiceprompts = 0;
    public Supported voiceVariantSupport = Supported.UNKNOWN;
    public int voiceVariant = 0;

    // Motion sensor settings
    public Supported motionsensorSupport = Supported.UNKNOWN;
    public int motionsensorAnswercall = 0;
    public int motionsensorEcoMode = 0;
    public int motionsensorEnvironmentalMode = 0;

    public Supported batteryStatusSupport = Supported.UNKNOWN;

	public Supported versionSupport = Supported.UNKNOWN;
    public String version = "";

	public Supported availableLanguagesSupport = Supported.UNKNOWN;
	public int availableLanguages = 0;

	public Supported pidSupport = Supported.UNKNOWN;
	public int pid = 0;

	public Supported intellitoneSupport = Supported.UNKNOWN;

	public Supported busylightSupport = Supported.UNKNOWN;
	public int busylight = 0;

	public Supported cookieSupport = Supported.UNKNOWN;
	public String cookie = "";

    // Fitness related properties
    public Supported bodyMonitorSupport = Supported.UNKNOWN;

    public int bodyMonitorActive = 0;

    /**
     * Each body monitor config value has a matching *Select field that starts at 0, while the
     * *Data fields start from the fixed defaults set here.
     */
    public int bodyMonitorConfigAgeData = 360;
	public int bodyMonitorConfigAgeSelect = 0;
	public int bodyMonitorConfigGenderData = 1;
	public int bodyMonitorConfigGenderSelect = 0;
	public int bodyMonitorConfigWeightData = 816;
	public int bodyMonitorConfigWeightSelect = 0;
	public int bodyMonitorConfigHeightData = 180;
	public int bodyMonitorConfigHeightSelect = 0;
	public int bodyMonitorConfigHeartRateRestingData = 72;
	public int bodyMonitorConfigHeartRateRestingSelect = 0;
	public int bodyMonitorConfigHeartRateMaxData = 220;
	public int bodyMonitorConfigHeartRateMaxSelect = 0;
	public int bodyMonitorConfigActivityModeData = 1;
	public int bodyMonitorConfigActivityModeSelect = 0;
	public int bodyMonitorConfigWalkCalData = 8192;
	public int bodyMonitorConfigWalkCalSelect = 0;
	public int bodyMonitorConfigRunCalData = 8192;
	public int bodyMonitorConfigRunCalSelect = 0;
	public int bodyMonitorConfigUpdateRateData = 3;
	public int bodyMonitorConfigUpdateRateSelect = 0;
	public int bodyMonitorConfigClearValuesData = 1;
	public int bodyMonitorConfigClearValuesSelect = 0;
	/**
	 * Body monitor readings start at 0, each with its own *Select field that also starts at 0,
	 * until values are assigned.
	 */
	public int bodyMonitorDataHeartRate = 0;
	public int bodyMonitorDataHeartRateSelect = 0;
	public int bodyMonitorDataStepRate = 0;
	public int bodyMonitorDataStepRateSelect = 0;
	public int bodyMonitorDataSignQuality = 0;
	public int bodyMonitorDataSignQualitySelect = 0;
	public int bodyMonitorDataFitOk = 0;
	public int bodyMonitorDataFitOkSelect = 0;
	public int bodyMonitorDataTotalDistance = 0;
	public int bodyMonitorDataTotalDistanceSelect = 0;
	public int bodyMonitorDataVo2 = 0;
	public int bodyMonitorDataVo2Select = 0;
	public int bodyMonitorDataCaloriesRate = 0;
	public int bodyMonitorDataCaloriesRateSelect = 0;
	public int bodyMonitorDataCaloriesTotal = 0;
	public int bodyMonitorDataCaloriesTotalSelect = 0;
	public int bodyMonitorDataSpeed = 0;
	public int bodyMonitorDataSpeedSelect = 0;
	public int bodyMonitorDataHeartRateMin = 0;
	public int bodyMonitorDataHeartRateMinSelect = 0;
	public int bodyMonitorDataHeartRateMax = 0;
	public int bodyMonitorDataHeartRateMaxSelect = 0;
	public int bodyMonitorDataVo2Max = 0;
	public int bodyMonitorDataVo2MaxSessionSelect = 0;

    // AVRCP stuff
    public Supported remoteAvrcpSupport = Supported.UNKNOWN;
    public int remoteAvrcpTarget = 2;
    public int remoteAvrcpFunction = 0;

    /**
     * Picks the marker by testing the enum constant: YES gives "(+) ", NO gives "(-) ", and
     * UNKNOWN gives "(?) ", each four characters including a trailing space.
     */
    private String supported(Supported x) {
        if (x == Supported.YES)
            return "(+) ";
        else if (x == Supported.NO)
            return "(-) ";
        else if (x == Supported.UNKNOWN)
            return "(?) ";

        // This line is reached only when x is null, because the three branches above cover every
        // Supported constant.
        return null;
    }
}
