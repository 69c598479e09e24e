/*
 * Stands in for libAEPInterface.so, the effects vendor's native engine, which is not to be had.
 * It exports the native methods of AudioEffects that the app calls. Nothing is processed: every
 * call keeps what it is given in static state.
 *
 * AudioEffectsPlayer's own natives serve its native player path, which it takes only below API
 * level 18; from 18 on it plays through LVAudioPlayer, so they are not exported here. Nor are
 * nativeGetMinMaxGains, nativeSetParamsForEffects and nativeApplyEffects, whose Java wrappers
 * nothing calls.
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

/* AudioEffects */
static int effects_unlocked;
static int msr_enabled;
static int effects_enabled;
static Params spkeq_params, nb_params, geq_params, hfe_params, msr_params, sse_params,
	fade_params, slc_params, volume_params, geq_preset_params;
static char geq_preset[MAX_STRING];
static char device[MAX_STRING];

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
