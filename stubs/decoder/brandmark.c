/* A plain stand-in for the maker's native decoder (brandmark-library), not the real one: it holds
 * what it is handed, and each frame's status code comes from the scene file that the Java system
 * property brandmark.scene names (one code a line), opened when a scan starts (a). */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_dorrero_android_brandmark_core_lowlevel_BrandmarkNativeLibrary_##name
#define SIDE 32 /* images are square: ImageCodec takes the square root of the byte count */

static int models, slots;         /* models and template slots accepted */
static FILE *scene;               /* the running scan's scene */
static int frames, hints, prev;   /* this scan: codes read, hint codes, the code before */
static int done, result, dFrames, dPrev, dHints; /* the last decision and its scan */

static int fits(JNIEnv *env, jint width, jint height, jbyteArray data)
{
    return data && width > 0 && height > 0
        && (long long) width * height == (*env)->GetArrayLength(env, data);
}

static int terminal(int code)
{
    switch (code) {
    case -13: case -12: case -11: case -9: case -3: case 0: case 3: case 10: return 1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL FN(rr)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(n)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(t)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(d)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(j)(JNIEnv *env, jclass c, jstring config) {}
JNIEXPORT void JNICALL FN(f)(JNIEnv *env, jclass c, jint width, jint height, jboolean multiscan) {}
JNIEXPORT void JNICALL FN(w)(JNIEnv *env, jclass c, jint x, jint y, jint scale) {}

JNIEXPORT void JNICALL FN(r)(JNIEnv *env, jclass c, jstring map, jint thickness, jint count,
                             jboolean perTrain, jboolean ambiguity)
{
    models++;
}

JNIEXPORT jboolean JNICALL FN(aa)(JNIEnv *env, jclass c, jint index, jint width, jint height, jbyteArray data)
{
    if (!fits(env, width, height, data)) return JNI_FALSE;
    slots++;
    return JNI_TRUE;
}

/* The caller hands a correction's x, y, z, orientation, width, height and pixels. */
JNIEXPORT jboolean JNICALL FN(bb)(JNIEnv *env, jclass c, jint x, jint y, jint z, jint orientation,
                                  jint width, jint height, jbyteArray pixels)
{
    return fits(env, width, height, pixels) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(i)(JNIEnv *env, jclass c, jfloat value, jint index) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(v)(JNIEnv *env, jclass c, jfloat value, jint index) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(m)(JNIEnv *env, jclass c, jstring key, jint index) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(h)(JNIEnv *env, jclass c, jstring name) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(z)(JNIEnv *env, jclass c, jstring code) { return JNI_FALSE; }

JNIEXPORT void JNICALL FN(l)(JNIEnv *env, jclass c)
{
    if (scene) fclose(scene);
    scene = NULL;
}

JNIEXPORT jint JNICALL FN(a)(JNIEnv *env, jclass c, jint pixelCount, jint timeout)
{
    if (models == 0 || slots == 0) return -1;
    FN(l)(env, c);
    frames = hints = 0;
    prev = 9;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "brandmark.scene"));
    if (path) {
        const char *name = (*env)->GetStringUTFChars(env, path, NULL);
        scene = fopen(name, "r");
        (*env)->ReleaseStringUTFChars(env, path, name);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(g)(JNIEnv *env, jclass c)
{
    int code;
    if (!scene || fscanf(scene, "%d", &code) != 1) return 9;
    frames++;
    if (terminal(code)) {
        done = 1;
        result = code;
        dFrames = frames;
        dPrev = prev;
        dHints = hints;
    } else if (code < 0) {
        hints++;
    }
    prev = code;
    return code;
}

/* 0: the decision's code; 1 to 3: the frames it took, the code before it, the hints on the way */
JNIEXPORT jstring JNICALL FN(tt)(JNIEnv *env, jclass c, jint key)
{
    int values[4] = { result, dFrames, dPrev, dHints };
    char text[12];
    if (!done || key < 0 || key > 3) return NULL;
    snprintf(text, sizeof text, "%d", values[key]);
    return (*env)->NewStringUTF(env, text);
}

/* 2 and 4: the last decision's frame, a gradient shifted by its frame count; 1 and 5: that frame
 * decoded to black and white */
JNIEXPORT jbyteArray JNICALL FN(s)(JNIEnv *env, jclass c, jint key)
{
    jbyte image[SIDE * SIDE];
    if (!done || (key != 1 && key != 2 && key != 4 && key != 5)) return NULL;
    for (int p = 0; p < SIDE * SIDE; p++) {
        int gray = ((p % SIDE + p / SIDE) * 4 + dFrames * 8) & 255;
        image[p] = (jbyte) (key == 1 || key == 5 ? (gray < 128 ? 0 : 255) : gray);
    }
    jbyteArray bytes = (*env)->NewByteArray(env, SIDE * SIDE);
    (*env)->SetByteArrayRegion(env, bytes, 0, SIDE * SIDE, image);
    return bytes;
}
