/*
 * Stand-in for the phone's audio device (OpenSL ES recorder and player), which a JVM host does not
 * have. A microphone reads 16-bit PCM (native byte order) from the file named by the Java system
 * property "ns.streamer.microphone", and gives silence without one or past its end. A speaker
 * appends what it plays to the file named by "ns.streamer.speaker", or drops it without one.
 */
#ifndef AUDIO_DEVICE_H
#define AUDIO_DEVICE_H

#include <jni.h>
#include <stdint.h>

typedef struct audio_device audio_device;

/* Opens the microphone (input != 0) or the speaker; the property is read now. */
audio_device *audio_device_open(JNIEnv *env, int input);

/* Fills count samples; what the file does not hold is silence. */
void audio_device_read(audio_device *device, int16_t *samples, int count);

void audio_device_write(audio_device *device, const int16_t *samples, int count);

void audio_device_close(audio_device *device);

#endif
