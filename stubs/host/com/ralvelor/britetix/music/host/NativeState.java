// The host's window on the native stand-ins (stubs/native/AEPInterface.c and dm3plus.c): it reads
// back what the app handed the effects engine and the Dolby player, for the tests. The stand-in
// libraries export these natives; the app loads them (AudioEffectsPlayer and DolbyAudioPlayer)
// before a test reads anything. The app does not use this class.
package com.ralvelor.britetix.music.host;

public final class NativeState {

	private NativeState() {
	}

	/**
	 * The last list the engine got of that name: "nb", "slc", "msr", "geq", "hfe", "spkeq", "sse",
	 * "fade", "volume", or "geq_preset" (the band gains sent with the last preset).
	 */
	public static native int[] effectParams(String name);

	/** "device" (the last parameter file) or "geq_preset" (the last preset's name). */
	public static native String effectText(String name);

	/** The last value of AudioEffects.nativeEnableMSR. */
	public static native boolean msrEnabled();

	/** The Dolby player's data source, or null while no player is created. */
	public static native String dolbySource();
}
