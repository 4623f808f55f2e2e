/*
 * Plays the phone for the tests: starts the stubs and the Keystore stand-in, opens MainActivity,
 * posts page messages through its real Robi bridge and runs the main thread one task at a time,
 * keeping every script the app runs in its WebViews.
 */
package uz.nurillox.robi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    static final String KEY = "test-key";
    Application app;
    ActivityController<MainActivity> window;
    MainActivity main;
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    final List<String> scripts = new ArrayList<>();
    final Map<WebView, String> last = new HashMap<>();

    @Before public void startPhone() throws Exception {
        StubServer.start();
        KeyStoreStub.install();
        System.setProperty("robi.chat.keys", KEY);
        app = RuntimeEnvironment.getApplication();
        // Core, Account and Updater keep statics across the tests of one sandbox.
        Core.history = new JSONArray(); Core.busy = false; Core.service = null;
        Core.overlay = new WeakReference<>(null); Updater.checked = 0; Updater.latest = null; Account.syncing = false;
        // Each test's window creates its own speech engine.
        Speech.tts = null; Speech.ready = false;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("uz"));
        window = Robolectric.buildActivity(MainActivity.class).setup();
        main = window.get();
        settle();
    }

    void post(String json) throws Exception { post(main.web, json); }

    void post(WebView web, String json) throws Exception {
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Robi")).post(json);
        settle();
    }

    /** Runs due main-thread tasks until they and Core's and Account's executors are idle. */
    void settle() throws Exception { Launcher.settle(this::step); }

    boolean step() {
        if (looper.isIdle()) return false;
        looper.runOneTask();
        record();
        return true;
    }

    /** Keeps the script each WebView ran last, when it is new. */
    void record() {
        for (WebView web : new WebView[]{Core.main.get(), Core.overlay.get()}) {
            String script = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script != last.get(web)) { last.put(web, script); scripts.add(script); }
        }
    }

    /** Lets the main thread's clock run on by that many milliseconds. */
    void later(long millis) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle();
    }

    /** Every message of this type that the main page received, in order. */
    List<JSONObject> received(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts) {
            int start = script.indexOf("receive({");
            if (start < 0) continue;
            JSONObject message = new JSONObject(script.substring(start + 8, script.lastIndexOf(");")));
            if (message.optString("type").equals(type)) found.add(message);
        }
        return found;
    }

    JSONObject last(String type) throws Exception {
        List<JSONObject> found = received(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The last argument the app gave to a page function such as setState or say. */
    String lastCall(String function) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String script = scripts.get(i);
            int start = script.indexOf(")" + function + "(\"");
            if (start >= 0) return script.substring(start + function.length() + 3, script.indexOf("\");", start));
        }
        return null;
    }

    /** Asks as the page does and gives the text of the last reply, error or status it brought. */
    String ask(String text) throws Exception {
        int before = scripts.size();
        post(new JSONObject().put("action", "ask").put("text", text).toString());
        String answer = null;
        for (String script : scripts.subList(before, scripts.size()))
            if (script.contains("receive({\"type\":\"reply\"") || script.contains("receive({\"type\":\"error\"")
                    || script.contains("receive({\"type\":\"status\""))
                answer = new JSONObject(script.substring(script.indexOf("receive({") + 8, script.lastIndexOf(");"))).getString("text");
        return answer;
    }

    JSONObject save(String fields) throws Exception {
        post("{\"action\":\"save\",\"provider\":\"openai\",\"model\":\"gpt-4.1-mini\",\"lat\":\"41.3111\",\"lon\":\"69.2797\"" + fields + "}");
        return last("status");
    }

    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    /** The alarm armed for a reminder id, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getData().toString().equals("robi://reminder/" + id)) return alarm;
        return null;
    }

    void fire(String id) throws Exception {
        alarms().fireAlarm(alarm(id));
        settle();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Points every stubbed host at a server that answers each request with this status and body. */
    static void answerAll(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("robi.stub.port", String.valueOf(server.getAddress().getPort()));
    }
}
