/*
 * Stand-in for the game's native side, which is not rebuilt here: the functions behind
 * LLActivity's native methods. Each prints its name and arguments to stderr, so a run shows what
 * the game would have received.
 */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_alrero_s3eactivity_1extention_LLActivity_##name

/* Prints a Java string (or null) quoted. */
static void printString(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        fputs("null", stderr);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    fprintf(stderr, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL FN(onFileCreated)(JNIEnv *env, jobject self, jstring fileName, jstring filePath,
                                         jint errCode, jint context)
{
    fputs("onFileCreated(", stderr);
    printString(env, fileName);
    fputs(", ", stderr);
    printString(env, filePath);
    fprintf(stderr, ", %d, %d)\n", (int) errCode, (int) context);
    fflush(stderr);
}

JNIEXPORT void JNICALL FN(onDialogClicked)(JNIEnv *env, jobject self, jint buttonIndex, jint context)
{
    fprintf(stderr, "onDialogClicked(%d, %d)\n", (int) buttonIndex, (int) context);
    fflush(stderr);
}

JNIEXPORT void JNICALL FN(onBeforeActivityDestroyed)(JNIEnv *env, jobject self)
{
    fputs("onBeforeActivityDestroyed()\n", stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL FN(onBackButtonPressed)(JNIEnv *env, jobject self)
{
    fputs("onBackButtonPressed()\n", stderr);
    fflush(stderr);
}

JNIEXPORT void JNICALL FN(onDeviceIDUpdated)(JNIEnv *env, jobject self, jboolean isDeviceIDChanged,
                                             jstring newDeviceID)
{
    fprintf(stderr, "onDeviceIDUpdated(%s, ", isDeviceIDChanged ? "true" : "false");
    printString(env, newDeviceID);
    fputs(")\n", stderr);
    fflush(stderr);
}
