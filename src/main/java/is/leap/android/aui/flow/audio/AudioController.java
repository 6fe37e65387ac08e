/*
 * Plays one instruction sound at a time, and only while armed, between start and stop. play
 * cancels whatever is playing. It then uses the local file when speech is off and the file exists,
 * and otherwise speaks the text with a locale looked up from the language cache. Both paths report
 * start and end through the callback. The speech engine is created lazily and may not be ready at
 * first, so the text waits as pending until the engine's init callback speaks it.
 */
package is.leap.android.aui.flow.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import is.leap.android.aui.AssistantManager;
import is.leap.android.aui.Logger;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays an instruction's sound: the downloaded file, or else its text spoken in the language's
 * voice. Each instruction plays once: start() arms the player, stop() silences and disarms it.
 */
public class AudioController {

    private final AudioCallback callback;
    /**
     * The current file player. cancel releases and clears it, so each file gets a new player.
     */
    private MediaPlayer player;
    private TextToSpeech tts;
    private boolean ttsReady;
    /**
     * Text waiting for the engine. It is set by speak and cleared once spoken or on cancel, so a
     * cancel before init completes keeps it silent.
     */
    private String pendingText;
    private Locale pendingLocale;
    /**
     * play does nothing unless start has run and stop has not run since.
     */
    private boolean armed;

    public AudioController(AudioCallback callback) {
        this.callback = callback;
    }

    public void play(SoundInfo info, String key) {
        if (!armed || info == null) return;
        cancel();
        // When speech is enabled or the file is missing, playback falls back to speaking the text,
        // as long as there is text.
        if (!info.isTTSEnabled && info.filePath != null && new File(info.filePath).exists()) {
            playFile(info.filePath);
        } else if (info.text != null && !info.text.isEmpty()) {
            // The sound's own locale takes priority, and the key is the fallback lookup. An
            // unknown language gives a null locale, and the engine then keeps its current
            // language.
            LeapLanguage language = DiscoveryCache.getLanguageByLocale(info.locale != null ? info.locale : key);
            speak(info.text, toLocale(language == null ? null : language.getTTSLocaleId()));
        }
    }

    private void playFile(String filePath) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                callback.onAudioStarted();
            });
            mediaPlayer.setOnCompletionListener(mp -> callback.onAudioStopped());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Logger.d("AudioController: cannot play " + filePath + ": " + e.getMessage());
            // cancel releases the half-built player and clears any pending text.
            cancel();
        }
    }

    private void speak(String text, Locale locale) {
        pendingText = text;
        pendingLocale = locale;
        if (tts == null) {
            Context context = AssistantManager.getInstance().getContext();
            tts = new TextToSpeech(context, status -> {
                // Any status other than SUCCESS leaves ttsReady false, and speakPending then does
                // nothing.
                ttsReady = status == TextToSpeech.SUCCESS;
                speakPending();
            });
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    callback.onAudioStarted();
                }

                @Override
                public void onDone(String utteranceId) {
                    callback.onAudioStopped();
                }

                @Override
                public void onError(String utteranceId) {
                    callback.onAudioStopped();
                }
            });
        } else {
            // When the engine already exists, speakPending runs now. If init is still pending, it
            // returns early and the init callback later speaks the latest text.
            speakPending();
        }
    }

    private void speakPending() {
        if (!ttsReady || pendingText == null) return;
        if (pendingLocale != null) tts.setLanguage(pendingLocale);
        // QUEUE_FLUSH drops anything still being spoken. Every utterance shares one id, so the
        // progress listener treats them all the same way.
        tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, "leap_instruction");
        pendingText = null;
    }

    /**
     * "en_IN" reads as English (India); null when the language names no voice.
     */
    private static Locale toLocale(String ttsLocaleId) {
        if (ttsLocaleId == null) return null;
        String[] parts = ttsLocaleId.split("_", -1);
        // The -1 limit keeps empty trailing parts. For example, "en" gives an empty country, and
        // "en_IN_x" keeps only en and IN.
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "");
    }

    public void cancel() {
        pendingText = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (tts != null) {
            // The engine is stopped but kept for the next instruction.
            tts.stop();
        }
    }

    public void start() {
        armed = true;
    }

    public void stop() {
        armed = false;
        cancel();
    }
}
