/* Stand-in for the app's native synthesizer (libnative-lib): plays no sound, keeps the last event and appends each event to the file PIANOSIGHT_SYNTH_LOG names. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static int last_event[4];

static void record(const char *name, int a, int b, int c) {
    const char *path = getenv("PIANOSIGHT_SYNTH_LOG");
    last_event[0] = a;
    last_event[1] = b;
    last_event[2] = c;
    last_event[3]++;
    if (path != NULL) {
        FILE *log = fopen(path, "a");
        if (log != NULL) {
            fprintf(log, "%s %d %d %d\n", name, a, b, c);
            fclose(log);
        }
    }
}

JNIEXPORT void JNICALL Java_com_sc_pianosight_render_helper_SongPlayer64_initSynthesizer(JNIEnv *env, jobject self, jstring soundFont) {
    record("initSynthesizer", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_sc_pianosight_render_helper_SongPlayer64_stopSynthesizer(JNIEnv *env, jobject self) {
    record("stopSynthesizer", 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_sc_pianosight_render_helper_SongPlayer64_noteOn(JNIEnv *env, jobject self, jint channel, jint key, jint velocity) {
    record("noteOn", channel, key, velocity);
}

JNIEXPORT void JNICALL Java_com_sc_pianosight_render_helper_SongPlayer64_noteOff(JNIEnv *env, jobject self, jint channel, jint key) {
    record("noteOff", channel, key, 0);
}

JNIEXPORT void JNICALL Java_com_sc_pianosight_render_helper_SongPlayer64_programChange(JNIEnv *env, jobject self, jint channel, jint program) {
    record("programChange", channel, program, 0);
}
