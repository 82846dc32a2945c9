/*
 * Stand-in for libmegjb, the native cocos2d-x game (engine and renderer, not rebuilt).
 * It keeps the command the game has posted and the progress string it was started with, and
 * writes every other call with its arguments to the Android log under the tag "megjb".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_selrenia_CarDh_GL2JNILib_##name

static int command;
static char *save;

static void say(JNIEnv *env, const char *format, ...) {
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "megjb"),
			(*env)->NewStringUTF(env, line));
}

JNIEXPORT void FN(Init)(JNIEnv *env, jclass c, jint width, jint height, jobject assets, jstring saveString) {
	const char *chars = saveString ? (*env)->GetStringUTFChars(env, saveString, NULL) : "";
	free(save);
	save = strdup(chars);
	if (saveString)
		(*env)->ReleaseStringUTFChars(env, saveString, chars);
	say(env, "Init %d %d %s %s", width, height, assets ? "assets" : "null", save);
}

JNIEXPORT void FN(Step)(JNIEnv *env, jclass c) { say(env, "Step"); }

JNIEXPORT void FN(ProcessEvent)(JNIEnv *env, jclass c, jint x, jint y, jint type) {
	say(env, "ProcessEvent %d %d %d", x, y, type);
}

JNIEXPORT void FN(SetExchangeCode)(JNIEnv *env, jclass c, jstring code) {
	const char *chars = (*env)->GetStringUTFChars(env, code, NULL);
	say(env, "SetExchangeCode %s", chars);
	(*env)->ReleaseStringUTFChars(env, code, chars);
}

JNIEXPORT void FN(SetAboutBtnVisible)(JNIEnv *env, jclass c, jint v) { say(env, "SetAboutBtnVisible %d", v); }

JNIEXPORT void FN(SetIsQuDaoAPK)(JNIEnv *env, jclass c, jint v) { say(env, "SetIsQuDaoAPK %d", v); }

JNIEXPORT void FN(SetThreadPause)(JNIEnv *env, jclass c) { say(env, "SetThreadPause"); }

JNIEXPORT jint FN(GetCommandType)(JNIEnv *env, jclass c) { return command; }

JNIEXPORT void FN(SetCommandType)(JNIEnv *env, jclass c, jint v) { command = v; }

JNIEXPORT void FN(SetCommandTypeIn)(JNIEnv *env, jclass c, jint v) { say(env, "SetCommandTypeIn %d", v); }

JNIEXPORT void FN(SetAccel)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
	say(env, "SetAccel %g %g %g", x, y, z);
}

JNIEXPORT jstring FN(GetSaveString)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, save ? save : ""); }
