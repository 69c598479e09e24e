/*
 * Stands in for libAEPInterface.so, the effects vendor's native engine, which is not to be had.
 * It exports the native methods of AudioEffectsPlayer and AudioEffects. Nothing is played or
 * processed: every call keeps what it is given in static state, and the getters answer from it.
 *
 * The player calls (nativeCreate ... nativeIsPlaying) serve AudioEffectsPlayer's native path,
 * which it takes only below API level 18; from 18 on it plays through LVAudioPlayer, and the end
 * of a play is reported from there. So these calls post no events to postEventFromNative.
 *
 * The tests read the kept effect state back through host/NativeState (stubs/host), whose natives
 * are the last three functions here.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_PARAMS 32
#define MAX_STRING 1024

typedef struct {
	jint values[MAX_PARAMS];
	jsize count;
} Params;

/* AudioEffectsPlayer */
static int android_version;
static char caller_package[MAX_STRING];
static int created;
static char data_source[MAX_STRING];
static int playing;
static jint position_ms;
static int has_surface;

/* AudioEffects */
static int effects_unlocked;
static int msr_enabled;
static int effects_enabled;
static Params spkeq_params, nb_params, geq_params, hfe_params, msr_params, sse_params,
	fade_params, slc_params, volume_params, geq_preset_params;
static char geq_preset[MAX_STRING];
static char device[MAX_STRING];
static int samples_per_sec;
static int num_channels;

static void keep_string(JNIEnv *env, jstring s, char *buf)
{
	const char *chars;

	if (s == NULL) {
		buf[0] = '\0';
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, MAX_STRING, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

/* The lists vary in length (MSR pads with -1); a null list (a CUSTOM preset given none) keeps none. */
static void keep_params(JNIEnv *env, jintArray array, Params *p)
{
	p->count = 0;
	if (array == NULL)
		return;
	p->count = (*env)->GetArrayLength(env, array);
	if (p->count > MAX_PARAMS)
		p->count = MAX_PARAMS;
	(*env)->GetIntArrayRegion(env, array, 0, p->count, p->values);
}

/* ---- AudioEffectsPlayer ---- */

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeLoadLib(JNIEnv *env, jobject thiz, jint androidVersion, jstring callerPackage)
{
	android_version = androidVersion;
	keep_string(env, callerPackage, caller_package);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeCreate(JNIEnv *env, jobject thiz)
{
	created = 1;
	data_source[0] = '\0';
	playing = 0;
	position_ms = 0;
}

/* Leaves the player ready to start, as no prepare call follows. */
JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeSetDataSource(JNIEnv *env, jobject thiz, jstring filename)
{
	keep_string(env, filename, data_source);
	playing = 0;
	position_ms = 0;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeStart(JNIEnv *env, jobject thiz)
{
	playing = 1;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativePause(JNIEnv *env, jobject thiz)
{
	playing = 0;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeStop(JNIEnv *env, jobject thiz)
{
	playing = 0;
	position_ms = 0;
}

/* In milliseconds, whatever the Java parameter's name says. */
JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeSeek(JNIEnv *env, jobject thiz, jint seekTo)
{
	position_ms = seekTo;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeReset(JNIEnv *env, jobject thiz)
{
	data_source[0] = '\0';
	playing = 0;
	position_ms = 0;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeRelease(JNIEnv *env, jobject thiz)
{
	created = 0;
	data_source[0] = '\0';
	playing = 0;
	position_ms = 0;
	has_surface = 0;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeSetVideoSurface(JNIEnv *env, jobject thiz, jobject surface)
{
	has_surface = surface != NULL;
}

/* In milliseconds. */
JNIEXPORT jint JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeGetCurrentPosition(JNIEnv *env, jobject thiz)
{
	return position_ms;
}

JNIEXPORT jboolean JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffectsPlayer_nativeIsPlaying(JNIEnv *env, jobject thiz)
{
	return playing ? JNI_TRUE : JNI_FALSE;
}

/* ---- AudioEffects ---- */

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeUnlockAudioEffects(JNIEnv *env, jobject thiz, jboolean unlock)
{
	effects_unlocked = unlock;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeEnableMSR(JNIEnv *env, jobject thiz, jboolean enable)
{
	msr_enabled = enable;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeCreateAudioEffects(JNIEnv *env, jobject thiz, jboolean enable)
{
	effects_enabled = enable;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetSPKEQControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &spkeq_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetNBControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &nb_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetGEQControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &geq_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetHFEControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &hfe_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetMSRControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &msr_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetSSEControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &sse_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetFadeControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &fade_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetSLCControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &slc_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetVolumeControlParams(JNIEnv *env, jobject thiz, jintArray controlParams)
{
	keep_params(env, controlParams, &volume_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetGEQPreset(JNIEnv *env, jobject thiz, jstring presetName, jintArray eqParams)
{
	keep_string(env, presetName, geq_preset);
	keep_params(env, eqParams, &geq_preset_params);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetDevice(JNIEnv *env, jobject thiz, jstring deviceName)
{
	keep_string(env, deviceName, device);
}

/* The band gain range the equalizer screen uses: {min, max}. */
JNIEXPORT jintArray JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeGetMinMaxGains(JNIEnv *env, jobject thiz)
{
	jint gains[2] = { -48, 48 };
	jintArray result = (*env)->NewIntArray(env, 2);

	(*env)->SetIntArrayRegion(env, result, 0, 2, gains);
	return result;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeSetParamsForEffects(JNIEnv *env, jobject thiz, jint nSamplesPerSec, jint nNumChannels)
{
	samples_per_sec = nSamplesPerSec;
	num_channels = nNumChannels;
}

/* Processes in place; with no effects engine the buffer is left as it is. */
JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_AudioEffects_nativeApplyEffects(JNIEnv *env, jobject thiz, jbyteArray pBufferInOut)
{
}

/* ---- Read back by the tests through com.ralvelor.britetix.music.host.NativeState ---- */

/* The last list of that name: nb, slc, msr, geq, hfe, spkeq, sse, fade, volume, or geq_preset
 * (the gains sent with the last preset); null for another name. */
JNIEXPORT jintArray JNICALL
Java_com_ralvelor_britetix_music_host_NativeState_effectParams(JNIEnv *env, jclass cls, jstring name)
{
	static const char *names[] = { "nb", "slc", "msr", "geq", "hfe", "spkeq", "sse", "fade", "volume", "geq_preset" };
	Params *lists[] = { &nb_params, &slc_params, &msr_params, &geq_params, &hfe_params, &spkeq_params,
		&sse_params, &fade_params, &volume_params, &geq_preset_params };
	char which[MAX_STRING];
	jintArray result;
	size_t i;

	keep_string(env, name, which);
	for (i = 0; i < sizeof(names) / sizeof(names[0]); i++) {
		if (strcmp(which, names[i]) == 0) {
			result = (*env)->NewIntArray(env, lists[i]->count);
			(*env)->SetIntArrayRegion(env, result, 0, lists[i]->count, lists[i]->values);
			return result;
		}
	}
	return NULL;
}

/* "device" (the last parameter file) or "geq_preset" (the last preset's name). */
JNIEXPORT jstring JNICALL
Java_com_ralvelor_britetix_music_host_NativeState_effectText(JNIEnv *env, jclass cls, jstring name)
{
	char which[MAX_STRING];

	keep_string(env, name, which);
	return (*env)->NewStringUTF(env, strcmp(which, "device") == 0 ? device : geq_preset);
}

JNIEXPORT jboolean JNICALL
Java_com_ralvelor_britetix_music_host_NativeState_msrEnabled(JNIEnv *env, jclass cls)
{
	return msr_enabled ? JNI_TRUE : JNI_FALSE;
}
