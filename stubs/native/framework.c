/*
 * Stand-in of the native game engine (stubs/), which is not rebuilt: it prints each call it gets as
 * one line on Java's System.out. BackButtonPressed answers false, so the activity handles back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_lorvivel_zombies_FrameworkActivity_OnDestroy(JNIEnv *env, jclass c) { say(env, "OnDestroy"); }
JNIEXPORT void JNICALL Java_com_lorvivel_zombies_FrameworkActivity_OnStop(JNIEnv *env, jclass c) { say(env, "OnStop"); }
JNIEXPORT void JNICALL Java_com_lorvivel_zombies_FrameworkActivity_OnLowMemory(JNIEnv *env, jclass c) { say(env, "OnLowMemory"); }
JNIEXPORT void JNICALL Java_com_lorvivel_zombies_FrameworkActivity_OnStart(JNIEnv *env, jclass c) { say(env, "OnStart"); }

JNIEXPORT void JNICALL Java_com_lorvivel_zombies_FrameworkActivity_OrientationChange(JNIEnv *env, jclass c, jint orientation)
{
	say(env, "OrientationChange %d", orientation);
}

JNIEXPORT void JNICALL Java_com_lorvivel_zombies_FrameworkActivity_SetSurface(JNIEnv *env, jclass c, jobject surface)
{
	say(env, "SetSurface %s", surface ? "surface" : "null");
}

JNIEXPORT jboolean JNICALL Java_com_lorvivel_zombies_FrameworkActivity_BackButtonPressed(JNIEnv *env, jclass c)
{
	say(env, "BackButtonPressed false");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_lorvivel_HttpRequest_ReceivedResponse(JNIEnv *env, jclass c, jint result, jint code, jbyteArray data, jlong id)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *body = (*env)->GetByteArrayElements(env, data, NULL);
	say(env, "ReceivedResponse %d %d %lld %.*s", result, code, (long long) id, (int) length, (const char *) body);
	(*env)->ReleaseByteArrayElements(env, data, body, JNI_ABORT);
}
