/*
 * Stand-in for fenretor_config, the game's native library behind ServerConfig. The game and its
 * native code are not rebuilt here: apply() does nothing and installTab() answers as a game that
 * took the call.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_fenretor_hudeditor_ServerConfig_apply(JNIEnv *env, jclass type) {
}

JNIEXPORT jboolean JNICALL Java_com_fenretor_hudeditor_ServerConfig_installTab(JNIEnv *env, jclass type) {
    return JNI_TRUE;
}
