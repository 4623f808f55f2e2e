/*
 * The app's window: one WebView that shows assets/index.html and hands every message the page
 * posts through the "Robi" bridge to Core.handle. Started with the extra settings or gallery it
 * opens that view of the page, with voice it starts speech recognition at once; QuickActivity is
 * the same window in its compact chat view.
 */
package uz.nurillox.robi;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /** True for QuickActivity, which Core.handle closes after an accepted ask or another window. */
    boolean compact = false;
    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Core.init(getApplicationContext());
        Speech.init(this);
        web = new WebView(this);
        setup(web, this);
        setContentView(web);
        Core.main = new WeakReference<>(web);
        open(getIntent());
    }

    /**
     * The page picks its view from the address: #quick for the compact window, #settings or
     * #gallery when asked for, else the chat.
     */
    void open(Intent intent) {
        String view = compact ? "quick" : intent.getBooleanExtra("settings", false) ? "settings"
                : intent.getBooleanExtra("gallery", false) ? "gallery" : "chat";
        web.loadUrl("file:///android_asset/index.html#" + view);
        if (intent.getBooleanExtra("voice", false)) voice();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    /** Whichever window is in front receives what Core delivers. */
    @Override protected void onResume() {
        super.onResume();
        Core.main = new WeakReference<>(web);
    }

    @Override protected void onDestroy() {
        if (Core.main.get() == web) Core.main = new WeakReference<>(null);
        web.removeJavascriptInterface("Robi");
        web.destroy();
        super.onDestroy();
    }

    /**
     * Used for this window and for RobotService's overlay: the pages run script, keep storage and
     * reach the robot frame through file URLs.
     */
    static void setup(WebView web, Context context) {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        web.addJavascriptInterface(new Bridge(context), "Robi");
    }

    /** What the pages call as Robi.post(JSON.stringify({action: ...})). */
    public static class Bridge {
        final Context context;
        Bridge(Context context) { this.context = context; }

        /** Called on a WebView thread, so the message is handled on the main thread. */
        @JavascriptInterface public void post(String json) {
            Core.ui.post(() -> {
                try { Core.handle(context, new JSONObject(json)); } catch (Exception ignored) {}
            });
        }
    }

    /** Uzbek speech recognition; the recognised text is asked like typed text. */
    void voice() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "uz-UZ");
        try { startActivityForResult(intent, 1); }
        catch (ActivityNotFoundException exception) { Core.emit("status", "Ovozli kiritish bu telefonda mavjud emas."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 1 || result != RESULT_OK || data == null) return;
        ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (texts == null || texts.isEmpty()) return;
        try { Core.handle(this, new JSONObject().put("action", "ask").put("text", texts.get(0))); }
        catch (Exception ignored) {}
    }

    /** fire() posts notifications only with this permission from API 33 on. */
    void askPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
    }

    void showOverlay() {
        if (!Settings.canDrawOverlays(this))
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        else startForegroundService(new Intent(this, RobotService.class));
    }

    void hideMain() { moveTaskToBack(true); }

    /**
     * Listens on the microphone for four seconds off the main thread; a loud peak is a blow on
     * the robot.
     */
    void blow() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            return;
        }
        Core.say("Menga puflang! 🌬");
        Core.auxiliary.execute(() -> {
            int rate = 16000;
            int size = Math.max(2048, AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            boolean heard = false;
            AudioRecord record = null;
            try {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                record.startRecording();
                short[] buffer = new short[size / 2];
                // Counting samples rather than clock time: each read waits for the microphone.
                for (int total = 0; total < rate * 4 && !heard; ) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read <= 0) break;
                    total += read;
                    for (int i = 0; i < read; i++) if (Math.abs(buffer[i]) > 20000) heard = true;
                }
            } catch (Exception ignored) {
            } finally { if (record != null) record.release(); }
            if (heard) { Core.setPose("wind", false); Effects.play("wind"); Core.say("Uf, shamol! 🌬 Uchib ketay dedim!"); }
            else Core.say("Puflaganingizni eshitmadim.");
        });
    }
}
