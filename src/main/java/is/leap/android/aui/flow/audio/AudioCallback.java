/*
 * A pair of notifications that AudioController sends when playback starts and ends, for both file
 * playback and speech.
 */
package is.leap.android.aui.flow.audio;

/**
 * Told when an instruction's sound starts and stops.
 */
public interface AudioCallback {
    void onAudioStarted();

    void onAudioStopped();
}
