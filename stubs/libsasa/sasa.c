/* Stand-in for the product's native library libsasa: hands over an empty string, no hidden value. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_mp3_download_music_musicker_activity_MainContentActivity_getPapa(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, "");
}
