/*
 * Stands in for libdm3plus.so, the native Dolby Digital Plus player behind DolbyAudioPlayer,
 * which is not to be had. It decodes nothing, so a started play has no length: nativeStart ends
 * it at once and reports the end through DolbyAudioPlayer.postEventFromNative(2), the event
 * DolbyAudioPlayer turns into its completion callback, or, when the data source cannot be opened,
 * reports the error event (100) instead. The other calls keep what they are given; the tests read
 * the data source back through host/NativeState (the last function here).
 */
#include <jni.h>
#include <stdio.h>

#define MAX_STRING 1024
#define DAP_PLAYBACK_COMPLETE 2
#define DAP_ERROR 100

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
	FILE *file = fopen(data_source, "rb");

	/* Nothing to play: the play ends here, or fails if there is no file to play. */
	if (file != NULL)
		fclose(file);
	cls = (*env)->GetObjectClass(env, thiz);
	post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(I)V");
	(*env)->CallStaticVoidMethod(env, cls, post, file != NULL ? DAP_PLAYBACK_COMPLETE : DAP_ERROR);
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

/* ---- Read back by the tests through com.ralvelor.britetix.music.host.NativeState ---- */

/* The data source of the player in use, or null when none is created. */
JNIEXPORT jstring JNICALL
Java_com_ralvelor_britetix_music_host_NativeState_dolbySource(JNIEnv *env, jclass cls)
{
	return created ? (*env)->NewStringUTF(env, data_source) : NULL;
}
