/*
 * Stand-in for the phone's audio device (OpenSL ES): see audio_device.h.
 */
#include "audio_device.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct audio_device {
    FILE *file;
};

static FILE *open_file(JNIEnv *env, const char *property, const char *mode)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, property);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    FILE *file = NULL;
    if (value != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, value, NULL);
        file = fopen(path, mode);
        (*env)->ReleaseStringUTFChars(env, value, path);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return file;
}

audio_device *audio_device_open(JNIEnv *env, int input)
{
    audio_device *device = calloc(1, sizeof(audio_device));
    device->file = input ? open_file(env, "ns.streamer.microphone", "rb")
                         : open_file(env, "ns.streamer.speaker", "ab");
    return device;
}

void audio_device_read(audio_device *device, int16_t *samples, int count)
{
    size_t got = device->file != NULL ? fread(samples, sizeof(int16_t), count, device->file) : 0;
    memset(samples + got, 0, (count - got) * sizeof(int16_t));
}

void audio_device_write(audio_device *device, const int16_t *samples, int count)
{
    if (device->file != NULL) {
        fwrite(samples, sizeof(int16_t), count, device->file);
        fflush(device->file);
    }
}

void audio_device_close(audio_device *device)
{
    if (device->file != NULL)
        fclose(device->file);
    free(device);
}
