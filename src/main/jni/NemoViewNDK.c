/*
 * NemoViewNDK: the NEMo sensor's binary protocol behind
 * com.lornenix.nemoview.NativeWrappers.CommJenney.
 *
 * A frame (multi-byte fields little-endian):
 *   0xFA, header size (7), command, counter, payload length (2 bytes), XOR of bytes 0..5,
 *   payload, CRC-16/CCITT-FALSE of everything before it (2 bytes).
 * Requests carry no payload. Replies carry the request's command and counter:
 *   'S' one status byte, 'C' the variable count K, 'T' K type letters,
 *   'V' a 4-byte time (seconds since 1970) and K float32 values,
 *   'P' records of that same shape.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define START_BYTE 0xFA
#define HEADER_SIZE 7
#define MAX_FRAME 254
#define MAX_VARS 16
#define MAX_MEASURES 64

typedef struct {
    char type;
    double value;
    int64_t time;
} Measure;

typedef struct {
    Measure items[MAX_MEASURES];
    int count;
    int next;
} MeasureList;

static uint8_t builderCounter;
static int varCount;
static int typeCount;
static char varTypes[MAX_VARS];
static MeasureList values;
static MeasureList previousValues;

static uint8_t headerCheck(const uint8_t *frame)
{
    uint8_t check = 0;
    for (int i = 0; i < HEADER_SIZE - 1; i++) {
        check ^= frame[i];
    }
    return check;
}

static uint16_t crc16(const uint8_t *data, int length)
{
    uint16_t crc = 0xFFFF;
    for (int i = 0; i < length; i++) {
        crc ^= (uint16_t) (data[i] << 8);
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
        }
    }
    return crc;
}

static uint32_t le32(const uint8_t *bytes)
{
    return bytes[0] | bytes[1] << 8 | bytes[2] << 16 | (uint32_t) bytes[3] << 24;
}

static int payloadLength(const uint8_t *frame)
{
    return frame[4] | frame[5] << 8;
}

/* Copies at most one frame and a byte from the Java array; returns how many bytes were read. */
static int readMessage(JNIEnv *env, jbyteArray message, uint8_t *buffer)
{
    if (message == NULL) {
        return 0;
    }
    int length = (*env)->GetArrayLength(env, message);
    if (length > MAX_FRAME + 1) {
        length = MAX_FRAME + 1;
    }
    (*env)->GetByteArrayRegion(env, message, 0, length, (jbyte *) buffer);
    return length;
}

static int headerValid(const uint8_t *frame, int length)
{
    return length >= HEADER_SIZE
        && frame[0] == START_BYTE
        && frame[1] == HEADER_SIZE
        && frame[2] != 0 && strchr("SCTPV", frame[2]) != NULL
        && frame[6] == headerCheck(frame);
}

/* The frame's length comes from its header, never from the array's length. */
static int crcValid(const uint8_t *frame, int length)
{
    int end = HEADER_SIZE + payloadLength(frame);
    if (length < HEADER_SIZE || end + 2 > length || end + 2 > MAX_FRAME) {
        return 0;
    }
    uint16_t crc = crc16(frame, end);
    return frame[end] == (crc & 0xFF) && frame[end + 1] == crc >> 8;
}

static jbyteArray buildRequest(JNIEnv *env, char command)
{
    uint8_t frame[HEADER_SIZE + 2];
    builderCounter++;
    frame[0] = START_BYTE;
    frame[1] = HEADER_SIZE;
    frame[2] = (uint8_t) command;
    frame[3] = builderCounter;
    frame[4] = 0;
    frame[5] = 0;
    frame[6] = headerCheck(frame);
    uint16_t crc = crc16(frame, HEADER_SIZE);
    frame[HEADER_SIZE] = crc & 0xFF;
    frame[HEADER_SIZE + 1] = crc >> 8;

    jbyteArray result = (*env)->NewByteArray(env, sizeof frame);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, sizeof frame, (const jbyte *) frame);
    }
    return result;
}

/* Decodes records of a time and one float per known type; 'single' asks for exactly one. */
static jboolean decodeRecords(const uint8_t *payload, int length, MeasureList *list, int single)
{
    if (typeCount == 0) {
        return JNI_FALSE;
    }
    int recordSize = 4 + 4 * typeCount;
    int records = length / recordSize;
    if (length % recordSize != 0 || (single && records != 1) || records * typeCount > MAX_MEASURES) {
        return JNI_FALSE;
    }
    list->count = 0;
    list->next = 0;
    for (int r = 0; r < records; r++) {
        const uint8_t *record = payload + r * recordSize;
        for (int k = 0; k < typeCount; k++) {
            uint32_t bits = le32(record + 4 + 4 * k);
            float value;
            memcpy(&value, &bits, sizeof value);
            Measure *measure = &list->items[list->count++];
            measure->type = varTypes[k];
            measure->value = value;
            measure->time = le32(record);
        }
    }
    return JNI_TRUE;
}

/* Each decoded measure once, as a VarValue, then null. */
static jobject nextMeasure(JNIEnv *env, MeasureList *list)
{
    if (list->next >= list->count) {
        return NULL;
    }
    Measure *measure = &list->items[list->next++];
    jclass varValue = (*env)->FindClass(env, "com/lornenix/nemoview/VarValue");
    if (varValue == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, varValue, "<init>", "(CDJ)V");
    if (constructor == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, varValue, constructor,
                             (jchar) measure->type, (jdouble) measure->value, (jlong) measure->time);
}

JNIEXPORT void JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_init(JNIEnv *env, jclass cls)
{
    builderCounter = 0;
    varCount = 0;
    typeCount = 0;
    values.count = values.next = 0;
    previousValues.count = previousValues.next = 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComBuilder_1GetStatus(JNIEnv *env, jclass cls)
{
    return buildRequest(env, 'S');
}

JNIEXPORT jbyteArray JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComBuilder_1GetValue(JNIEnv *env, jclass cls)
{
    return buildRequest(env, 'V');
}

JNIEXPORT jbyteArray JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComBuilder_1GetPreviousValues(JNIEnv *env, jclass cls)
{
    return buildRequest(env, 'P');
}

JNIEXPORT jbyteArray JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComBuilder_1Config(JNIEnv *env, jclass cls)
{
    return buildRequest(env, 'C');
}

JNIEXPORT jbyteArray JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComBuilder_1VarType(JNIEnv *env, jclass cls)
{
    return buildRequest(env, 'T');
}

JNIEXPORT jbyte JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComBuilder_1counter(JNIEnv *env, jclass cls)
{
    return (jbyte) builderCounter;
}

JNIEXPORT jboolean JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComTools_1CheckHeader(JNIEnv *env, jclass cls, jbyteArray message)
{
    uint8_t frame[MAX_FRAME + 1];
    int length = readMessage(env, message, frame);
    return headerValid(frame, length) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComTools_1CheckCrc(JNIEnv *env, jclass cls, jbyteArray message)
{
    uint8_t frame[MAX_FRAME + 1];
    int length = readMessage(env, message, frame);
    return crcValid(frame, length) ? JNI_TRUE : JNI_FALSE;
}

/* The bytes after the header: payload and CRC. */
JNIEXPORT jint JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComTools_1GetMsgSize(JNIEnv *env, jclass cls, jbyteArray message)
{
    uint8_t frame[MAX_FRAME + 1];
    if (readMessage(env, message, frame) < HEADER_SIZE) {
        return 0;
    }
    return payloadLength(frame) + 2;
}

JNIEXPORT jint JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComTools_1GetHeaderOffsetSize(JNIEnv *env, jclass cls, jbyteArray message)
{
    uint8_t frame[MAX_FRAME + 1];
    if (readMessage(env, message, frame) < 2) {
        return 0;
    }
    return frame[1];
}

JNIEXPORT jbyte JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComParser_1counter(JNIEnv *env, jclass cls, jbyteArray message)
{
    uint8_t frame[MAX_FRAME + 1];
    if (readMessage(env, message, frame) < 4) {
        return 0;
    }
    return (jbyte) frame[3];
}

JNIEXPORT jboolean JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComParser_1ParsMessage(JNIEnv *env, jclass cls, jbyteArray message)
{
    uint8_t frame[MAX_FRAME + 1];
    int length = readMessage(env, message, frame);
    if (!headerValid(frame, length) || !crcValid(frame, length)) {
        return JNI_FALSE;
    }
    const uint8_t *payload = frame + HEADER_SIZE;
    int size = payloadLength(frame);
    switch (frame[2]) {
    case 'S':
        return size == 1 ? JNI_TRUE : JNI_FALSE;
    case 'C':
        if (size != 1 || payload[0] == 0 || payload[0] > MAX_VARS) {
            return JNI_FALSE;
        }
        varCount = payload[0];
        return JNI_TRUE;
    case 'T':
        if (size == 0 || size != varCount) {
            return JNI_FALSE;
        }
        memcpy(varTypes, payload, size);
        typeCount = size;
        return JNI_TRUE;
    case 'V':
        return decodeRecords(payload, size, &values, 1);
    case 'P':
        return decodeRecords(payload, size, &previousValues, 0);
    }
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComParser_1GetMesure(JNIEnv *env, jclass cls)
{
    return nextMeasure(env, &values);
}

JNIEXPORT jobject JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_ComParser_1GetPreviousMesures(JNIEnv *env, jclass cls)
{
    return nextMeasure(env, &previousValues);
}

/* Formaldehyde ('O') in ug/m3 to ppb; -1 for any other type. */
JNIEXPORT jdouble JNICALL
Java_com_lornenix_nemoview_NativeWrappers_CommJenney_HCHO_1setValue(JNIEnv *env, jclass cls, jlong time, jdouble value, jchar type)
{
    return type == 'O' ? value * 0.8123 : -1;
}
