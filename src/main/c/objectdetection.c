/*
 * Native side of com.caltabex.objectdetection.MaskProcessor: the YOLO segmentation mask
 * prototypes and their blend into one mask per prediction. Plain portable C.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

static void throw_illegal_argument(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/*
 * tensor holds num planes of width x height floats one after another; each plane is returned as
 * its own byte array of the same floats (4 bytes each, native order).
 */
JNIEXPORT jobjectArray JNICALL
Java_com_caltabex_objectdetection_MaskProcessor_getMaskProtosWithNE10(
        JNIEnv *env, jclass clazz, jfloatArray tensor, jint num, jint width, jint height) {
    (void) clazz;
    if (num < 0 || width < 0 || height < 0 ||
        (jlong) num * width * height > (*env)->GetArrayLength(env, tensor)) {
        throw_illegal_argument(env, "tensor is smaller than num * width * height");
        return NULL;
    }
    jclass byteArrayClass = (*env)->FindClass(env, "[B");
    if (byteArrayClass == NULL) return NULL;
    jobjectArray planes = (*env)->NewObjectArray(env, num, byteArrayClass, NULL);
    if (planes == NULL) return NULL;

    jsize planeSize = width * height;
    float *values = (float *) malloc((size_t) (planeSize > 0 ? planeSize : 1) * sizeof(float));
    if (values == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "mask planes");
        return NULL;
    }
    for (jint p = 0; p < num; p++) {
        (*env)->GetFloatArrayRegion(env, tensor, p * planeSize, planeSize, values);
        jbyteArray plane = (*env)->NewByteArray(env, planeSize * (jsize) sizeof(float));
        if (plane == NULL) break;
        (*env)->SetByteArrayRegion(env, plane, 0, planeSize * (jsize) sizeof(float), (const jbyte *) values);
        (*env)->SetObjectArrayElement(env, planes, p, plane);
        (*env)->DeleteLocalRef(env, plane);
    }
    free(values);
    return (*env)->ExceptionCheck(env) ? NULL : planes;
}

/*
 * scratch (cropWidth x cropHeight) receives the coefficient-weighted sum of the planes. That sum is
 * scaled up bilinearly (pixel centres aligned) to maskWidth x maskHeight and passed through the
 * sigmoid; a pixel of column x and row y is 255 where it lies inside the box
 * (left <= x < right, top <= y < bottom) and the sigmoid is above the threshold, else 0.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_caltabex_objectdetection_MaskProcessor_blendMasksNE10(
        JNIEnv *env, jclass clazz, jobjectArray protos, jfloatArray coefficients,
        jint cropWidth, jint cropHeight, jint maskWidth, jint maskHeight,
        jfloatArray scratch, jfloatArray box, jfloat threshold) {
    (void) clazz;
    jsize planeCount = (*env)->GetArrayLength(env, protos);
    jsize coefficientCount = (*env)->GetArrayLength(env, coefficients);
    jsize count = planeCount < coefficientCount ? planeCount : coefficientCount;
    jsize cropSize = cropWidth * cropHeight;
    if (cropWidth <= 0 || cropHeight <= 0 || maskWidth < 0 || maskHeight < 0 ||
        (*env)->GetArrayLength(env, scratch) < cropSize || (*env)->GetArrayLength(env, box) < 4) {
        throw_illegal_argument(env, "bad sizes for the mask blend");
        return NULL;
    }
    for (jsize p = 0; p < count; p++) {
        jobject plane = (*env)->GetObjectArrayElement(env, protos, p);
        jsize length = plane == NULL ? 0 : (*env)->GetArrayLength(env, (jbyteArray) plane);
        (*env)->DeleteLocalRef(env, plane);
        if (length < cropSize * (jsize) sizeof(float)) {
            throw_illegal_argument(env, "a prototype plane is smaller than cropWidth * cropHeight");
            return NULL;
        }
    }

    float bounds[4];
    (*env)->GetFloatArrayRegion(env, box, 0, 4, bounds);
    jfloat *weights = (*env)->GetFloatArrayElements(env, coefficients, NULL);
    if (weights == NULL) return NULL;
    float *sum = (*env)->GetFloatArrayElements(env, scratch, NULL);
    if (sum == NULL) {
        (*env)->ReleaseFloatArrayElements(env, coefficients, weights, JNI_ABORT);
        return NULL;
    }
    memset(sum, 0, (size_t) cropSize * sizeof(float));
    for (jsize p = 0; p < count; p++) {
        jbyteArray plane = (jbyteArray) (*env)->GetObjectArrayElement(env, protos, p);
        jbyte *bytes = (*env)->GetByteArrayElements(env, plane, NULL);
        if (bytes == NULL) {
            (*env)->ReleaseFloatArrayElements(env, scratch, sum, JNI_ABORT);
            (*env)->ReleaseFloatArrayElements(env, coefficients, weights, JNI_ABORT);
            return NULL;
        }
        float w = weights[p];
        for (jsize i = 0; i < cropSize; i++) {
            float v;
            memcpy(&v, bytes + (size_t) i * sizeof(float), sizeof(float));
            sum[i] += w * v;
        }
        (*env)->ReleaseByteArrayElements(env, plane, bytes, JNI_ABORT);
        (*env)->DeleteLocalRef(env, plane);
    }
    (*env)->ReleaseFloatArrayElements(env, coefficients, weights, JNI_ABORT);

    jsize maskSize = maskWidth * maskHeight;
    unsigned char *out = (unsigned char *) calloc((size_t) (maskSize > 0 ? maskSize : 1), 1);
    if (out == NULL) {
        (*env)->ReleaseFloatArrayElements(env, scratch, sum, 0);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "mask");
        return NULL;
    }
    float sx = (float) cropWidth / (float) (maskWidth > 0 ? maskWidth : 1);
    float sy = (float) cropHeight / (float) (maskHeight > 0 ? maskHeight : 1);
    for (jint y = 0; y < maskHeight; y++) {
        if (y < bounds[1] || y >= bounds[3]) continue;
        float fy = ((float) y + 0.5f) * sy - 0.5f;
        if (fy < 0) fy = 0;
        if (fy > (float) (cropHeight - 1)) fy = (float) (cropHeight - 1);
        jint y0 = (jint) fy;
        jint y1 = y0 + 1 < cropHeight ? y0 + 1 : y0;
        float dy = fy - (float) y0;
        for (jint x = 0; x < maskWidth; x++) {
            if (x < bounds[0] || x >= bounds[2]) continue;
            float fx = ((float) x + 0.5f) * sx - 0.5f;
            if (fx < 0) fx = 0;
            if (fx > (float) (cropWidth - 1)) fx = (float) (cropWidth - 1);
            jint x0 = (jint) fx;
            jint x1 = x0 + 1 < cropWidth ? x0 + 1 : x0;
            float dx = fx - (float) x0;
            float top = sum[y0 * cropWidth + x0] * (1 - dx) + sum[y0 * cropWidth + x1] * dx;
            float bottom = sum[y1 * cropWidth + x0] * (1 - dx) + sum[y1 * cropWidth + x1] * dx;
            float logit = top * (1 - dy) + bottom * dy;
            float sigmoid = 1.0f / (1.0f + expf(-logit));
            if (sigmoid > threshold) out[(size_t) y * maskWidth + x] = 255;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, scratch, sum, 0);

    jbyteArray result = (*env)->NewByteArray(env, maskSize);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, maskSize, (const jbyte *) out);
    free(out);
    return result;
}
