/*
 * Native half of com.bralalin.util.ColorUtils: turns the RGBA pixels that glReadPixels returns,
 * bottom row first, into the ARGB ints of an Android Bitmap, top row first.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_bralalin_util_ColorUtils_glColorToBitmapColor(
        JNIEnv *env, jclass cls, jintArray gl, jint width, jint height, jintArray pix) {
    jint *src = (*env)->GetIntArrayElements(env, gl, NULL);
    jint *dst = (*env)->GetIntArrayElements(env, pix, NULL);
    for (jint y = 0; y < height; y++) {
        const jint *row = src + (height - 1 - y) * width;
        jint *out = dst + y * width;
        for (jint x = 0; x < width; x++) {
            /* bytes R, G, B, A in memory read as one little-endian int: 0xAABBGGRR */
            unsigned int v = (unsigned int) row[x];
            out[x] = (jint) ((v & 0xFF00FF00u) | ((v & 0xFFu) << 16) | ((v >> 16) & 0xFFu));
        }
    }
    (*env)->ReleaseIntArrayElements(env, gl, src, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pix, dst, 0);
}
