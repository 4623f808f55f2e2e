/*
 * Wraps one shared Android text-to-speech engine that is created once and reused. The engine
 * reports readiness later through its init callback, and speak() plays text only when that
 * succeeded, Uzbek is available and the "voice" preference is on.
 */
package uz.nurillox.robi;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

final class Speech {

    /**
     * Created once by init() and never replaced, so a failed initialisation is not retried.
     */
    static TextToSpeech tts;
    static boolean ready = false;

    static void init(Context c) {
        if (tts != null) return;
        tts = new TextToSpeech(c.getApplicationContext(), status -> {
            // O'zbekcha ovoz bo'lmasa, ovoz o'chiriladi, matnli suhbat ishlashda davom etadi.
            ready = status == TextToSpeech.SUCCESS;
            if (ready && tts.setLanguage(new Locale("uz")) < TextToSpeech.LANG_AVAILABLE) {
                ready = false;
                if (Core.prefs.getBoolean("voice", false))
                    Core.emit("status", "Telefoningizda o‘zbekcha ovoz o‘rnatilmagan. Matnli suhbat ishlaydi.");
            }
        });
    }

    static void speak(String text) {
        // Runs on the UI handler so init() and the engine are only touched from that thread; text
        // sent before the init callback sets ready is dropped.
        Core.ui.post(() -> {
            init(Core.app);
            // QUEUE_FLUSH cuts off any speech in progress, and only the first 800 characters are
            // spoken.
            if (ready && Core.prefs.getBoolean("voice", false))
                tts.speak(text.substring(0, Math.min(800, text.length())),
                          TextToSpeech.QUEUE_FLUSH, null, "robi");
        });
    }

    static void stop() {
        if (tts != null) tts.stop();
    }
}
