/*
 * Plain stand-in for the native library "core" (the decoder, encoder, muxer, frame buffer and
 * effects behind MediaDecoder, MediaUtility, NativeBuffer, MP4Builder and QEffect), which is
 * outside code that no registry serves. It holds every native method of those classes: opening
 * or creating reports failure as the Java declaration allows (an IOException, or a 0 handle), and
 * every other call returns its empty value, so the Java classes load and run their own logic.
 */
#include <jni.h>

static void fail(JNIEnv *env, const char *what) {
    jclass io = (*env)->FindClass(env, "java/io/IOException");
    (*env)->ThrowNew(env, io, what);
}

/* MediaDecoder */

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_open(JNIEnv *env, jclass cls, jstring path, jint sizeLimit, jint minDelay) {
    fail(env, "open: not available");
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getDuration(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getPosition(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_setRotation(JNIEnv *env, jclass cls, jint id, jint rotation) {
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getRotation(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getDelay(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getWidth(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getHeight(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getPixelFormat(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_getThumb(JNIEnv *env, jclass cls, jint id, jobject bitmap) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_nextBitmap(JNIEnv *env, jclass cls, jint id, jobject bitmap, jboolean exactMode) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_nextFrame(JNIEnv *env, jclass cls, jint id, jbyteArray dst, jint size, jint format, jint width, jint height) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_seekByTime(JNIEnv *env, jclass cls, jint id, jlong time) {
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_toBuffer(JNIEnv *env, jclass cls, jint id, jint fd, jint extra) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_media_MediaDecoder_close(JNIEnv *env, jclass cls, jint id) {
}

/* MediaUtility */

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeGetAudioDuration(JNIEnv *env, jclass cls, jstring fileName) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeGetDelay(JNIEnv *env, jclass cls, jstring fileName) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeGetDescription(JNIEnv *env, jclass cls, jstring fileName) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeGetNumberBytes(JNIEnv *env, jclass cls, jint format, jint width, jint height) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeGetVideoDuration(JNIEnv *env, jclass cls, jstring fileName) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeIsSupportWebm(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_MediaUtility_nativeIsWebm(JNIEnv *env, jclass cls, jstring fileName) {
    return JNI_FALSE;
}

/* NativeBuffer */

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_addBitmap(JNIEnv *env, jclass cls, jint id, jobject bitmap, jint rotate, jboolean mirror) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_addBuffer(JNIEnv *env, jclass cls, jint id, jbyteArray data, jint length, jint format, jint width, jint height, jint rotate, jboolean mirror, jint repeatCnt) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_create(JNIEnv *env, jclass cls, jint pixelFormat, jint width, jint height, jint capacity, jstring path) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getBitmap(JNIEnv *env, jclass cls, jint id, jint index, jobject bitmap) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getBuffer(JNIEnv *env, jclass cls, jint id, jint index, jbyteArray data, jint length, jint format, jint width, jint height) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getCount(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getHeight(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getItemSize(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getPixelFormat(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_getWidth(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_open(JNIEnv *env, jclass cls, jstring fileName) {
    fail(env, "open: not available");
    return 0;
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_release(JNIEnv *env, jclass cls, jint id) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_save(JNIEnv *env, jclass cls, jint id, jstring fileName) {
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_NativeBuffer_trim(JNIEnv *env, jclass cls, jint id, jint count) {
    return JNI_FALSE;
}

/* MP4Builder */

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_compose(JNIEnv *env, jclass cls, jint id, jobject callback, jstring bufferFile, jstring audioFile) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_composeBuffer(JNIEnv *env, jclass cls, jint id, jobject callback, jint fd, jstring audioFile) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_addFile(JNIEnv *env, jclass cls, jint id, jobject callback, jstring path, jboolean video, jboolean audio, jboolean frameRateOnly, jlong begin, jlong end) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_addAudioMix(JNIEnv *env, jclass cls, jint id, jobject callback, jstring fgPath, jstring bgPath, jdouble ratio) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_create(JNIEnv *env, jclass cls, jstring path, jstring audioUid, jint width, jint height, jint delay, jboolean hasVideo, jboolean hasAudio) {
    fail(env, "create: not available");
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_addVideo(JNIEnv *env, jclass cls, jint id, jbyteArray data, jint length, jint format, jint width, jint height, jint rotation, jboolean frontCamera) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_addAudio(JNIEnv *env, jclass cls, jint id, jbyteArray data, jint length, jint bitsPerSample, jint channels, jint hertz) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_getPixelFormat(JNIEnv *env, jclass cls, jint id) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_media_builder_MP4Builder_finish(JNIEnv *env, jclass cls, jint id, jboolean cancel) {
}

/* QEffect */

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyBeauty(JNIEnv *env, jclass cls, jobject paramBitmap) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyBlur(JNIEnv *env, jclass cls, jobject paramBitmap, jint x, jint y, jint width, jint height, jint mode, jint blur) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyBlurAll(JNIEnv *env, jclass cls, jobject paramBitmap, jintArray pixelsB, jint mode, jint blur) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyBlurReverse(JNIEnv *env, jclass cls, jobject paramBitmap, jint x, jint y, jint width, jint height, jint mode, jint blur) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyColorMatrix(JNIEnv *env, jclass cls, jobject paramBitmap, jfloatArray matrix) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyMosaic(JNIEnv *env, jclass cls, jobject paramBitmap, jint x, jint y, jint width, jint height, jint mode) {
}

JNIEXPORT void JNICALL Java_com_velbeno_gifshow_effect_QEffect_applyMosaicAll(JNIEnv *env, jclass cls, jobject paramBitmap, jintArray pixels, jint mode) {
}
