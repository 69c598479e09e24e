/*
 * Stands in for libdm3plus.so, the native Dolby Digital Plus player behind DolbyAudioPlayer,
 * which is not to be had. It decodes nothing, so a started play has no length: nativeStart ends
 * it at once and reports the end through DolbyAudioPlayer.postEventFromNative(2), the event
 * DolbyAudioPlayer turns into its completion callback. The other calls keep what they are given.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_STRING 1024
#define DAP_PLAYBACK_COMPLETE 2

static int android_version;
static int created;
static char data_source[MAX_STRING];

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeLoadLib(JNIEnv *env, jobject thiz, jint androidVersion)
{
	android_version = androidVersion;
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeCreate(JNIEnv *env, jobject thiz)
{
	created = 1;
	data_source[0] = '\0';
}

/* Leaves the player ready to start, as no prepare call follows. */
JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeSetDataSource(JNIEnv *env, jobject thiz, jstring filename)
{
	const char *chars;

	data_source[0] = '\0';
	if (filename == NULL)
		return;
	chars = (*env)->GetStringUTFChars(env, filename, NULL);
	snprintf(data_source, MAX_STRING, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, filename, chars);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeStart(JNIEnv *env, jobject thiz)
{
	jclass cls;
	jmethodID post;

	/* Nothing to play: the play ends here. */
	cls = (*env)->GetObjectClass(env, thiz);
	post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(I)V");
	(*env)->CallStaticVoidMethod(env, cls, post, DAP_PLAYBACK_COMPLETE);
	(*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativePause(JNIEnv *env, jobject thiz)
{
	/* The play has already ended in nativeStart. */
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeStop(JNIEnv *env, jobject thiz)
{
	/* The play has already ended in nativeStart. */
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeReset(JNIEnv *env, jobject thiz)
{
	data_source[0] = '\0';
}

JNIEXPORT void JNICALL
Java_com_ralvelor_britetix_music_service_DolbyAudioPlayer_nativeRelease(JNIEnv *env, jobject thiz)
{
	created = 0;
	data_source[0] = '\0';
}
