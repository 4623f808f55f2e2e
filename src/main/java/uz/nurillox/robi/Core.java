/*
 * Connects the app's web pages to native Android features. handle() turns JSON actions posted by a
 * page into preference writes, activity launches, robot service calls, reminders and chat
 * requests. deliver(), say() and setPose() send results back by running JavaScript in the main and
 * overlay WebViews on the UI thread. The API key is encrypted with an AES-GCM key held in the
 * Android Keystore and stored per account and provider. Reminders, wellness nudges and prayer
 * times share one JSON array in preferences, are armed through AlarmManager and shown by fire().
 * init() must run first, and identityEpoch lets background work discard results that arrive after
 * the account changed.
 */
package uz.nurillox.robi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything here is static, so every activity, the service and every background thread share the
 * same context, preferences, executors, chat history and busy flag.
 */
final class Core {
    /**
     * Set by init(); every system-service lookup and PendingIntent below dereferences it, so any
     * call made before init() throws a NullPointerException.
     */
    static Context app;
    static SharedPreferences prefs;
    /**
     * Null whenever the robot service is not running; the lambdas posted to ui check it again
     * because it can turn null between posting and running.
     */
    static RobotService service;
    /**
     * WebView calls must run on the main thread, so deliver(), say() and setPose() post through
     * this handler, which lets the executor threads used by ask(), fetchWeather() and
     * fetchPrayer() call them directly.
     */
    static Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Weak references keep Core from holding a destroyed WebView alive; once a view is gone get()
     * returns null and the JavaScript push skips it.
     */
    static WeakReference<WebView> main = new WeakReference<>(null);
    static WeakReference<WebView> overlay = new WeakReference<>(null);
    /**
     * A single thread runs chat and weather requests one after another, so a weather fetch queued
     * during a slow chat reply waits for it to finish.
     */
    static ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Prayer-time fetches use this separate two-thread pool, so they are not queued behind a chat
     * request on network.
     */
    static ExecutorService auxiliary = Executors.newFixedThreadPool(2);
    /**
     * In-memory chat log: ask() appends one user entry and one assistant entry per successful
     * reply and sends at most the last 12 entries, six exchanges, as context.
     */
    static JSONArray history = new JSONArray();
    /**
     * True while a chat request is in flight; it is volatile because the network thread clears it
     * in ask()'s finally block while the UI thread reads it in handle().
     */
    static volatile boolean busy = false;
    static String pose = "idle";
    /**
     * ask() and fetchPrayer() copy this before their network call and drop the result if it
     * differs afterwards.
     */
    static volatile int identityEpoch = 0;
    /**
     * Whitelist of pose names: validAction() checks page and model requests against it, and
     * tools() sends it as the enum of the robot_action tool, so a name added here is both accepted
     * and offered to the model.
     */
    static String[] actions = {
            "activity_01", "activity_02", "activity_03", "activity_04",
            "activity_05", "activity_06", "activity_07", "activity_08",
            "activity_09", "activity_10", "activity_11", "activity_12",
            "activity_13", "activity_14", "activity_15", "activity_16",
            "activity_17", "activity_18", "activity_19", "activity_20",
            "activity_21", "activity_22", "activity_23", "activity_24",
            "activity_25", "activity_26", "activity_27", "activity_28",
            "activity_29", "activity_30", "activity_31", "activity_32",
            "activity_33", "activity_34", "activity_35", "activity_36",
            "emotion_01", "emotion_02", "emotion_03", "emotion_04",
            "emotion_05", "emotion_06", "emotion_07", "emotion_08",
            "emotion_09", "emotion_10", "emotion_11", "emotion_12",
            "emotion_13", "emotion_14", "emotion_15", "emotion_16",
            "emotion_17", "emotion_18", "emotion_19", "emotion_20",
            "emotion_21", "emotion_22", "emotion_23", "emotion_24",
            "emotion_25", "emotion_26", "emotion_27", "emotion_28",
            "emotion_29", "emotion_30", "emotion_31", "emotion_32",
            "emotion_33", "emotion_34", "emotion_35", "emotion_36",
            "emotion_37", "emotion_38", "emotion_39", "emotion_40",
            "emotion_41", "emotion_42", "emotion_43", "emotion_44",
            "emotion_45", "emotion_46", "emotion_47", "emotion_48",
            "emotion_49", "emotion_50", "emotion_51", "emotion_52",
            "emotion_53", "emotion_54", "emotion_55", "emotion_56",
            "emotion_57", "emotion_58", "emotion_59", "emotion_60",
            "emotion_61", "emotion_62", "emotion_63", "emotion_64",
            "emotion_65", "emotion_66", "emotion_67", "emotion_68",
            "emotion_69", "emotion_70", "emotion_71", "emotion_72",
            "idle", "sit", "stand", "walk", "left", "right", "run", "sleep",
            "wake", "wave", "jump", "stretch", "feed", "play", "home",
            "dance", "tea", "prayer", "belly", "hurt", "wind", "smile",
            "laugh", "cry", "bored", "hungry", "excited", "sad", "angry",
            "surprised", "shy", "love", "confused", "proud", "scared",
            "tired", "sleepy", "celebrate", "clap", "wink", "grumpy",
            "relax", "dance_sway", "dance_shuffle", "dance_robot",
            "dance_disco", "dance_break", "dance_happy", "dance_twist"
    };

    /**
     * Stores the application context rather than the one passed in, so an Activity or service that
     * calls this is not kept alive through the static field.
     */
    static void init(Context context) {
        app = context.getApplicationContext();
        prefs = app.getSharedPreferences("robi", Context.MODE_PRIVATE);
        // The channels must exist before fire() posts a notification on the "reminders" channel.
        channels();
        Account.start();
    }

    /**
     * Creating a channel whose id already exists does not reset the user's settings for it, so
     * this can run at every start.
     */
    static void channels() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("companion", "Ekrandagi robot",
                NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("reminders", "Eslatmalar",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The result callback is null, so whatever the script returns is discarded; callers reach this
     * only through ui.post because WebView must be used on the main thread.
     */
    static void js(WebView view, String code) {
        if (view != null) view.evaluateJavascript(code, null);
    }

    /**
     * Error messages also appear in the robot's speech bubble through say(); every message then
     * reaches the main page as an object with type and text, and JSON failures are swallowed.
     */
    static void emit(String type, String text) {
        if (type.equals("error")) say(text);
        try {
            deliver(new JSONObject().put("type", type).put("text", text));
        } catch (Exception ignored) {}
    }

    /**
     * Only the main WebView receives these messages, never the overlay; the JSON text is pasted in
     * as a JavaScript object literal, and the typeof guard avoids a script error while the page
     * has not yet defined receive.
     */
    static void deliver(JSONObject value) {
        ui.post(() -> {
            WebView view = main.get();
            if (view != null) js(view, "if(typeof receive==='function')receive(" + value + ");");
        });
    }

    /**
     * Records the pose and pushes it to both WebViews; when a page has no setState of its own, the
     * script looks for an element with id pet and calls setState on that element's content window,
     * so a page that embeds the robot in a frame still reacts.
     */
    static void setPose(String state, boolean overlaySync) {
        pose = state;
        ui.post(() -> {
            // JSONObject.quote escapes quotes, backslashes and control characters, so any state
            // name stays one JavaScript string literal.
            String quoted = JSONObject.quote(state);
            for (WebView view : new WebView[]{main.get(), overlay.get()}) {
                if (view != null) js(view, "if(typeof setState==='function')setState(" + quoted
                        + ");else if(document.getElementById('pet'))document.getElementById('pet')."
                        + "contentWindow.setState(" + quoted + ");");
            }
        });
    }

    /**
     * Uses the same main-then-frame lookup as setPose, calling say instead, so the bubble appears
     * on the main page and on the overlay.
     */
    static void say(String text) {
        ui.post(() -> {
            String quoted = JSONObject.quote(text);
            for (WebView view : new WebView[]{main.get(), overlay.get()}) {
                if (view != null) js(view, "if(typeof say==='function')say(" + quoted
                        + ");else if(document.getElementById('pet'))document.getElementById('pet')."
                        + "contentWindow.say(" + quoted + ");");
            }
        });
    }

    /**
     * Only "openai" and "groq" are ever written, because the save case rejects any other provider
     * before writing.
     */
    static String provider() {
        return prefs.getString("provider", "openai");
    }

    /**
     * The model is kept per provider under "model-<provider>"; with provider groq and nothing
     * saved this returns "openai/gpt-oss-20b", otherwise the default is "gpt-4.1-mini".
     */
    static String model() {
        return prefs.getString("model-" + provider(),
                provider().equals("groq") ? "openai/gpt-oss-20b" : "gpt-4.1-mini");
    }

    /**
     * Returns the Keystore AES key under alias robi-api, generating it on first use; the key
     * material never leaves the Keystore, and the spec allows only GCM without padding, matching
     * the cipher in saveKey() and key().
     */
    static SecretKey secret() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded with null before aliases can be queried.
        store.load(null);
        if (!store.containsAlias("robi-api")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("robi-api", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry("robi-api", null)).getSecretKey();
    }

    /**
     * The Keystore cipher picks a fresh random IV on each init, so the IV is saved next to the
     * ciphertext as "base64(iv):base64(ciphertext)", with the GCM tag at the end of the ciphertext
     * from doFinal.
     */
    static void saveKey(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret());
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // Each account and provider pair gets its own entry; for example account id abc with
        // provider groq writes key-abc-groq, and with no account id it writes key-local-groq.
        prefs.edit().putString("key-" + prefs.getString("accountId", "local") + "-" + provider(), encoded).apply();
    }

    /**
     * Reverses saveKey(); any failure, such as a missing entry, malformed text, a tag mismatch or
     * a Keystore error, returns "", which every caller treats as no key saved.
     */
    static String key() {
        try {
            String account = prefs.getString("accountId", "");
            // Falls back to the legacy per-provider key only if no account was ever signed in
            String stored = prefs.getString("key-" + prefs.getString("accountId", "local") + "-" + provider(),
                    account.isEmpty() && !prefs.getBoolean("accountHadLogin", false)
                            ? prefs.getString("key-" + provider(), "") : "");
            // Returning early avoids touching the Keystore when nothing is stored.
            if (stored.isEmpty()) return "";
            // Base64 output never contains a colon, so the first part is always the IV and the
            // second the ciphertext.
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the tag length the Keystore GCM cipher uses by default on
            // encryption, so the tag written in saveKey() verifies here.
            cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Sends the full state to the main page: chat history first, then a settings snapshot, then
     * reminders. The defaults used here must match those in the save case, or the page would show
     * one value while another is in effect; hasKey tells the page only whether a key exists, never
     * the key itself.
     */
    static void config() {
        Account.config();
        try {
            deliver(new JSONObject().put("type", "history").put("items", history));
            deliver(new JSONObject().put("type", "config")
                    .put("name", prefs.getString("name", "Do‘stim"))
                    .put("provider", provider())
                    .put("model", model())
                    .put("hasKey", !key().isEmpty())
                    .put("wellness", prefs.getBoolean("wellness", false))
                    .put("prayer", prefs.getBoolean("prayer", false))
                    .put("lat", prefs.getString("lat", "41.3111"))
                    .put("lon", prefs.getString("lon", "69.2797"))
                    .put("mode", prefs.getString("mode", "calm"))
                    .put("size", prefs.getInt("size", 135))
                    .put("autonomy", prefs.getBoolean("autonomy", true))
                    .put("motion", prefs.getBoolean("motion", true))
                    .put("chatter", prefs.getBoolean("chatter", true))
                    .put("voice", prefs.getBoolean("voice", false))
                    .put("sounds", prefs.getBoolean("sounds", true))
                    .put("volume", prefs.getInt("volume", 35)));
            sendReminders();
        } catch (Exception ignored) {}
    }

    /**
     * Dispatches a message posted from a page; context is the activity or service that hosts that
     * page, and several branches act differently depending on its type. An unknown action matches
     * no case and does nothing, and any exception, including a NumberFormatException from bad
     * coordinates, ends in one generic status message.
     */
    static void handle(Context context, JSONObject value) {
        String action = value.optString("action");
        try {
            switch (action) {
                // Sent once a page has loaded: the page receives the config, then the service
                // reapplies its own setup, or, when an activity hosts the page, Updater.check runs
                // with false.
                case "ready":
                    config();
                    if (context instanceof RobotService) ((RobotService) context).configure();
                    else Updater.check(false);
                    break;
                case "settings":
                    // FLAG_ACTIVITY_NEW_TASK is needed because context may be the service, which
                    // has no task of its own; a compact MainActivity then finishes itself after
                    // opening the full one.
                    context.startActivity(new Intent(context, MainActivity.class).putExtra("settings", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (context instanceof MainActivity && ((MainActivity) context).compact) ((MainActivity) context).finish();
                    break;
                case "gallery":
                    context.startActivity(new Intent(context, MainActivity.class).putExtra("gallery", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (context instanceof MainActivity && ((MainActivity) context).compact) ((MainActivity) context).finish();
                    break;
                case "ask":
                    // Only one chat request may run at a time; when ask() is accepted, a compact
                    // window closes right after queueing it.
                    if (busy) { emit("status", "Oldingi javobni kuting."); say("Oldingi javobni kuting."); }
                    else {
                        ask(value.optString("text"));
                        if (context instanceof MainActivity && ((MainActivity) context).compact) ((MainActivity) context).finish();
                    }
                    break;
                case "voice":
                    if (context instanceof MainActivity) ((MainActivity) context).voice();
                    else context.startActivity(new Intent(context, MainActivity.class).putExtra("voice", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                case "petAction":
                    String petAction = value.optString("name");
                    // knock is not in the actions list, so it is handled before validation with
                    // its own sound, pose and greeting.
                    if (petAction.equals("knock")) { Effects.play("knock"); setPose("wake", false); say("Kim keldi? Men shu yerdaman! 😊"); break; }
                    if (validAction(petAction)) {
                        // Raising sequence and heldUntil on the service before posing gives the
                        // requested action 15 seconds before the service may take over again.
                        if (service != null) { service.sequence++; service.heldUntil = System.currentTimeMillis() + 15000; }
                        if (petAction.equals("run") && service != null) service.run();
                        else if (petAction.equals("walk") && service != null) service.walk();
                        else setPose(petAction, false);
                        // sleep and home stay until changed; any other action falls back to idle
                        // unless a chat is in flight, for example dance_disco after 12000 ms and
                        // wave after 5000 ms.
                        if (!petAction.equals("sleep") && !petAction.equals("home"))
                            ui.postDelayed(() -> { if (!busy) setPose("idle", false); }, petAction.startsWith("dance") ? 12000 : 5000);
                    }
                    break;
                case "pet":
                    if (service != null) service.pet();
                    else { setPose("love", false); say("Rahmat, yoqimli! ♥"); }
                    break;
                case "save":
                    // The account snapshot is taken before any write, so Account.changedPrefs can
                    // compare old and new values.
                    JSONObject previousAccount = Account.prefs();
                    String saveMessage;
                    // Saving is refused while a chat request is running.
                    if (busy) { emit("status", "Avval javob tugashini kuting."); break; }
                    String latText = value.optString("lat", "41.3111");
                    String lonText = value.optString("lon", "69.2797");
                    // Coordinates are checked before anything is written: a latitude of 95 or a
                    // longitude of 200 only sets the error text, and a non-numeric value throws
                    // into the generic catch.
                    double latValue = Double.parseDouble(latText);
                    double lonValue = Double.parseDouble(lonText);
                    if (!Double.isFinite(latValue) || latValue < -90 || latValue > 90 || !Double.isFinite(lonValue) || lonValue < -180 || lonValue > 180) {
                        saveMessage = "Shahar koordinatalari noto‘g‘ri.";
                    } else {
                        String providerValue = value.optString("provider", "openai");
                        // An unknown provider leaves the switch with no writes and no status
                        // message.
                        if (!providerValue.equals("openai") && !providerValue.equals("groq")) break;
                        // size is clamped to 110–180 and volume to 0–100 before storage, so a size
                        // of 200 is saved as 180 and a volume of -5 as 0.
                        prefs.edit().putString("provider", providerValue)
                                .putString("name", value.optString("name", "Do‘stim"))
                                .putString("model-" + providerValue, value.optString("model"))
                                .putBoolean("wellness", value.optBoolean("wellness"))
                                .putBoolean("prayer", value.optBoolean("prayer"))
                                .putString("lat", value.optString("lat", "41.3111"))
                                .putString("lon", value.optString("lon", "69.2797"))
                                .putString("mode", value.optString("mode", "calm"))
                                .putInt("size", Math.max(110, Math.min(180, value.optInt("size", 135))))
                                .putBoolean("autonomy", value.optBoolean("autonomy", true))
                                .putBoolean("motion", value.optBoolean("motion", true))
                                .putBoolean("chatter", value.optBoolean("chatter", true))
                                .putBoolean("voice", value.optBoolean("voice", false))
                                .putBoolean("sounds", value.optBoolean("sounds", true))
                                .putInt("volume", Math.max(0, Math.min(100, value.optInt("volume", 35)))).apply();
                        // A blank key field keeps the stored key; a new key is encrypted under the
                        // provider just written, so it is filed for that provider.
                        String newKey = value.optString("key").trim();
                        if (!newKey.isEmpty()) saveKey(newKey);
                        if (context instanceof MainActivity) ((MainActivity) context).askPermission();
                        // The order matters: Account sees the old snapshot, the page gets the new
                        // config, the service reapplies it, the wellness alarm is reset, and
                        // prayer reminders are fetched again or removed.
                        Account.changedPrefs(previousAccount); config();
                        if (service != null) service.configure();
                        wellness();
                        if (prefs.getBoolean("prayer", false)) fetchPrayer(); else removePrayer();
                        saveMessage = "Saqlandi ✓";
                    }
                    emit("status", saveMessage);
                    break;
                case "overlay":
                    if (context instanceof MainActivity) ((MainActivity) context).showOverlay();
                    break;
                case "hideMain":
                    if (context instanceof MainActivity) ((MainActivity) context).hideMain();
                    break;
                case "openFullChat":
                    context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if (context instanceof MainActivity && ((MainActivity) context).compact) ((MainActivity) context).finish();
                    break;
                case "stopOverlay":
                    // Going through the application context lets this work whether an activity or
                    // the service hosts the page.
                    app.stopService(new Intent(app, RobotService.class)); emit("status", "Ekran roboti yopildi.");
                    break;
                case "chat":
                    context.startActivity(new Intent(context, QuickActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                case "closeQuick":
                    if (context instanceof MainActivity && ((MainActivity) context).compact) ((MainActivity) context).finish();
                    break;
                case "exact":
                    // From API 31 exact alarms need a permission the user grants on this system
                    // screen; until then schedule() uses inexact alarms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + app.getPackageName()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else emit("status", "Bu Android versiyasida aniq eslatma ruxsati mavjud.");
                    break;
                case "reminder":
                    // minutes defaults to 10 when the page sends none, and addReminder() checks
                    // the range.
                    emit("status", addReminder(value.optString("title", "Eslatma"), value.optDouble("minutes", 10), "personal"));
                    break;
                case "dailyTask":
                    String taskTitle = value.optString("title").trim();
                    String taskTimeText = value.optString("time", "09:00");
                    String scheduledMessage;
                    // The time must be 24-hour HH:MM, for example 09:05 or 23:59; 9:05 or 24:00 is
                    // rejected, and so is an empty title.
                    if (!taskTimeText.matches("([01]\\d|2[0-3]):[0-5]\\d") || taskTitle.isEmpty()) scheduledMessage = "Ish nomi va vaqtini kiriting.";
                    else {
                        String[] clock = taskTimeText.split(":");
                        Calendar when = Calendar.getInstance();
                        when.set(Calendar.HOUR_OF_DAY, Integer.parseInt(clock[0]));
                        when.set(Calendar.MINUTE, Integer.parseInt(clock[1]));
                        when.set(Calendar.SECOND, 0);
                        // A time already past today moves to tomorrow: at 10:00 a task at 09:00 is
                        // 23 hours away, 1380 minutes, and it is stored as a one-off reminder, not
                        // a repeating one.
                        if (when.getTimeInMillis() <= System.currentTimeMillis()) when.add(Calendar.DAY_OF_YEAR, 1);
                        scheduledMessage = addReminder(taskTitle,
                                (when.getTimeInMillis() - System.currentTimeMillis()) / 60000.0, "personal");
                    }
                    emit("status", scheduledMessage);
                    break;
                case "sound":
                    Effects.play(value.optString("name"));
                    break;
                case "weather":
                    fetchWeather();
                    break;
                case "dragStart":
                    // Drag gestures have an effect only when the service hosts the page.
                    if (context instanceof RobotService) ((RobotService) context).dragStart(value);
                    break;
                case "drag":
                    if (context instanceof RobotService) ((RobotService) context).drag(value);
                    break;
                case "dragEnd":
                    if (service != null) service.dragEnd();
                    break;
                case "moveLeft":
                    if (service != null) service.moveToEdge(-1);
                    break;
                case "moveRight":
                    if (service != null) service.moveToEdge(1);
                    break;
                case "blow":
                    if (context instanceof MainActivity) ((MainActivity) context).blow();
                    break;
                case "snooze":
                    // Snooze and done both go through updateReminder(), which moves a snoozed item
                    // ten minutes later.
                    updateReminder(value.optString("id"), false);
                    break;
                case "done":
                    updateReminder(value.optString("id"), true);
                    break;
                case "prayerRefresh":
                    fetchPrayer();
                    break;
                case "checkUpdate":
                    Updater.check(true); break;
                case "installUpdate":
                    Updater.open(context); break;
                case "login":
                    Account.login(value); break;
                case "sync":
                    Account.sync(); break;
                case "logout":
                    Account.logout(); break;
            }
        } catch (Exception exception) {
            emit("status", "Sozlashda xato. Qayta urinib ko‘ring.");
        }
    }

    /**
     * Parsed from preferences on every call; unreadable JSON gives an empty array, and the next
     * store() replaces it.
     */
    static JSONArray reminders() {
        try { return new JSONArray(prefs.getString("reminders", "[]")); }
        catch (Exception exception) { return new JSONArray(); }
    }

    /**
     * Account.mark receives the old list and the new one before the new list replaces it, and the
     * page is refreshed afterwards; callers that read, change and store the list hold the Core
     * class lock.
     */
    static void store(JSONArray value) {
        Account.mark(reminders(), value);
        prefs.edit().putString("reminders", value.toString()).apply();
        sendReminders();
    }

    static void sendReminders() {
        try { deliver(new JSONObject().put("type", "reminders").put("items", reminders())); }
        catch (Exception ignored) {}
    }

    /**
     * synchronized on the Core class, the same lock as updateReminder(), fire(), removePrayer()
     * and fetchPrayer()'s block, so concurrent read-modify-write cycles on the list don't
     * overwrite each other. 525600 minutes is 365 × 1440, one year.
     */
    static synchronized String addReminder(String title, double minutes, String kind) {
        try {
            if (title.trim().isEmpty() || !Double.isFinite(minutes) || minutes < 1 || minutes > 525600)
                return "1–525600 daqiqa va nom kiriting.";
            JSONArray values = reminders();
            int active = 0;
            // Only items not marked done count toward the limit of 200; items marked done stay
            // stored but don't block new ones.
            for (int i = 0; i < values.length(); i++) if (!values.optJSONObject(i).optBoolean("done")) active++;
            if (active >= 200) return "Eslatmalar ko‘p. Bajarilganlarini belgilang.";
            // The stored title is cut to 150 characters while the returned text uses the full
            // title, and the due time is now plus minutes × 60000, so 2.5 minutes is 150000 ms
            // ahead.
            JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("title", title.substring(0, Math.min(title.length(), 150)))
                    .put("time", System.currentTimeMillis() + (long) (minutes * 60000))
                    .put("kind", kind).put("done", false).put("fired", false);
            // The item is stored before its alarm is armed, so fire() can find it by id when the
            // alarm goes off.
            values.put(item); store(values); schedule(item);
            return "Eslatma saqlandi: " + title;
        } catch (Exception exception) { return "Eslatmani saqlab bo‘lmadi."; }
    }

    /**
     * Intent matching ignores extras, so the per-id data URI is what makes each id its own
     * PendingIntent under request code 0; cancelling works by rebuilding the same intent from the
     * same id.
     */
    static PendingIntent alarm(String id) {
        Intent intent = new Intent(app, AlarmReceiver.class).putExtra("id", id)
                .setData(Uri.parse("robi://reminder/" + id));
        return PendingIntent.getBroadcast(app, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Items marked done are never armed, and a past due time is moved to one second from now, so
     * an overdue reminder fires right away instead of being dropped.
     */
    static void schedule(JSONObject item) {
        if (item.optBoolean("done")) return;
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long time = Math.max(System.currentTimeMillis() + 1000, item.optLong("time"));
        // Without the exact-alarm permission fall back to an inexact alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms())
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarm(item.optString("id")));
        else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarm(item.optString("id")));
    }

    /**
     * Re-arms every pending alarm from stored state: reminders not yet fired are scheduled again,
     * and a prayer that already fired gets its follow-up back if it is still inside its ten-minute
     * window.
     */
    static void reschedule() {
        if (prefs.getBoolean("prayer", false)) fetchPrayer();
        JSONArray values = reminders();
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item == null || item.optBoolean("done")) continue;
            if (!item.optBoolean("fired")) schedule(item);
            else if (item.optString("kind").equals("prayer")
                    && item.optLong("time") + 10 * 60000 > System.currentTimeMillis()) {
                // For example, a prayer at 12:30 that fired is followed up at 12:40 if this runs
                // at 12:35, but not if it runs at 12:45.
                try { schedule(new JSONObject().put("id", "prayer-follow-" + item.optString("id"))
                        .put("time", item.optLong("time") + 10 * 60000)); }
                catch (Exception ignored) {}
            }
        }
        wellness();
    }

    /**
     * Snoozing cancels any follow-up, moves the item ten minutes ahead, clears fired and re-arms
     * it; marking done cancels both alarms and both notifications by the same hashCode ids fire()
     * used. An id that matches nothing leaves the list unchanged, though it is still written back.
     */
    static synchronized void updateReminder(String id, boolean done) {
        try {
            JSONArray values = reminders();
            for (int i = 0; i < values.length(); i++) {
                JSONObject item = values.getJSONObject(i);
                if (!item.optString("id").equals(id)) continue;
                item.put("done", done);
                if (!done) { ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("prayer-follow-" + id));
                    item.put("time", System.currentTimeMillis() + 10 * 60000).put("fired", false); schedule(item);
                } else { ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(id));
                    ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("prayer-follow-" + id));
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(("prayer-follow-" + id).hashCode()); }
            }
            store(values);
        } catch (Exception ignored) {}
    }

    /**
     * Handles an alarm id of three kinds: a prayer follow-up, the wellness timer, or a stored
     * reminder. Each branch only builds a title, and an empty title means nothing is shown, so a
     * stale or already handled alarm is silently dropped.
     */
    static synchronized void fire(String id) {
        if (id == null) return;
        try {
            boolean prayer = false; String title = ""; String doneId = id;
            // The follow-up asks about the original prayer only while that item is fired and not
            // done, so marking it done within ten minutes suppresses the question; the list is not
            // changed here.
            if (id.startsWith("prayer-follow-")) {
                doneId = id.substring("prayer-follow-".length());
                JSONArray values = reminders();
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.getJSONObject(i);
                    if (!item.optString("id").equals(doneId) || item.optBoolean("done") || !item.optBoolean("fired")) continue;
                    prayer = true; title = item.optString("title") + " namozini o‘qib oldingizmi?";
                }
            } else if (id.equals("wellness")) {
                // Each wellness alarm arms the next one 45 minutes later, which makes it repeat;
                // turning the setting off ends the chain at the next firing.
                if (!prefs.getBoolean("wellness", false)) return;
                String[] messages = {
                        "Suv ichib olamizmi?", "Turib biroz cho‘ziling.",
                        "Ko‘zlaringizga qisqa dam beramizmi?", "Choy yoki kofe uchun tanaffus qilamizmi?"
                };
                title = messages[(int) (Math.random() * messages.length)]; wellness();
            } else {
                JSONArray values = reminders();
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.getJSONObject(i);
                    // Items already fired or done are skipped, so a second delivery of the same
                    // alarm does not notify twice.
                    if (!item.optString("id").equals(id) || item.optBoolean("done") || item.optBoolean("fired")) continue;
                    prayer = item.optString("kind").equals("prayer");
                    title = prayer ? item.optString("title") + " namozi vaqti bo‘ldi ☾" : item.optString("title");
                    // fired is set before store(), so reschedule() will not arm this reminder
                    // again later.
                    item.put("fired", true);
                    if (prayer)
                        schedule(new JSONObject().put("id", "prayer-follow-" + id)
                                .put("time", System.currentTimeMillis() + 10 * 60000));
                }
                store(values);
            }
            if (title.isEmpty()) return;
            // A prayer reminder shows the prayer pose and holds it for ten seconds; heldUntil is
            // set on the UI thread, where the service is also used elsewhere.
            if (prayer) { setPose("prayer", false); if (service != null) ui.post(() -> { if (service != null) service.heldUntil = System.currentTimeMillis() + 10000; }); }
            Intent tap = new Intent(app, QuickActivity.class);
            // Every notification shares this request code 0 content intent, which only opens
            // QuickActivity.
            PendingIntent openIntent = PendingIntent.getActivity(app, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From API 33 posting needs POST_NOTIFICATIONS; without it the reminder still appears
            // as a speech bubble and a status message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Notification.Builder builder = new Notification.Builder(app, "reminders")
                        .setSmallIcon(app.getApplicationInfo().icon)
                        .setContentTitle("Roby").setContentText(title)
                        .setStyle(new Notification.BigTextStyle().bigText(title))
                        .setContentIntent(openIntent).setAutoCancel(true);
                if (!id.equals("wellness")) {
                    Intent done = new Intent(app, AlarmReceiver.class).putExtra("done", doneId)
                            .setData(Uri.parse("robi://done/" + doneId));
                    PendingIntent pending = PendingIntent.getBroadcast(app, 0, done,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.addAction(new Notification.Action.Builder(null,
                            prayer ? "O‘qidim" : "Bajardim", pending).build());
                }
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id.hashCode(), builder.build());
            }
            say(title); emit("status", title);
        } catch (Exception ignored) {}
    }

    /**
     * Cancelling first means repeated calls leave at most one wellness alarm, set 45 minutes from
     * now.
     */
    static void wellness() {
        try {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("wellness"));
            if (prefs.getBoolean("wellness", false))
                schedule(new JSONObject().put("id", "wellness").put("time", System.currentTimeMillis() + 45 * 60000));
        } catch (Exception ignored) {}
    }

    /**
     * Removes every prayer item, done or not, and cancels its alarm, its follow-up and the daily
     * refresh; all other reminders are kept.
     */
    static synchronized void removePrayer() {
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("prayer-refresh"));
        JSONArray values = reminders(), kept = new JSONArray();
        for (int i = 0; i < values.length(); i++) { JSONObject item = values.optJSONObject(i); if (item == null) continue;
            if (item.optString("kind").equals("prayer")) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(item.optString("id")));
            else kept.put(item);
            if (item.optString("kind").equals("prayer")) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("prayer-follow-" + item.optString("id"))); }
        store(kept);
    }

    /**
     * A linear scan of the array, so only exact, case-sensitive names pass.
     */
    static boolean validAction(String value) {
        return Arrays.asList(actions).contains(value);
    }

    /**
     * Builds a function tool in the chat-completions format; additionalProperties false limits the
     * model's arguments to the listed fields.
     */
    static JSONObject tool(String name, String description, JSONObject properties, JSONArray required) throws Exception {
        return new JSONObject().put("type", "function").put("function", new JSONObject()
                .put("name", name).put("description", description).put("parameters", new JSONObject()
                .put("type", "object").put("properties", properties).put("required", required)
                .put("additionalProperties", false)));
    }

    /**
     * The two tool names here must match the names ask() checks in the returned tool calls.
     */
    static JSONArray tools() throws Exception {
        JSONArray items = new JSONArray();
        items.put(tool("robot_action", "Perform a companion body animation. Does not move other apps.",
                new JSONObject().put("action", new JSONObject().put("type", "string")
                        .put("enum", new JSONArray(Arrays.asList(actions)))), new JSONArray().put("action")));
        items.put(tool("create_reminder", "Save a local notification reminder after delay.",
                new JSONObject().put("title", new JSONObject().put("type", "string"))
                        .put("minutes", new JSONObject().put("type", "number").put("minimum", 1).put("maximum", 525600)),
                new JSONArray().put("title").put("minutes")));
        return items;
    }

    /**
     * Small JSON HTTP client: a non-null body means a POST with a bearer token, otherwise a plain
     * GET with no auth. The prayer service gets 4-second timeouts, the sync host 8 seconds and no
     * redirects, others 15 seconds to connect and 60 to read. A non-2xx status throws an
     * IOException whose message "HTTP <code>" ask() inspects.
     */
    static JSONObject request(String url, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean prayerApi = url.startsWith("https://api.aladhan.com/");
        connection.setConnectTimeout(prayerApi ? 4000 : 15000);
        connection.setReadTimeout(prayerApi ? 4000 : 60000);
        connection.setRequestProperty("Accept", "application/json");
        if (url.startsWith("https://robi-sync.example/")) {
            connection.setRequestProperty("User-Agent", "RobiAndroid/0.7");
            connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
        }
        if (body != null) {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes("UTF-8"));
            }
        }
        int code = connection.getResponseCode();
        // On errors the body comes from the error stream, which may be null, leaving the body
        // empty.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); int read;
        if (stream != null) {
            byte[] buffer = new byte[4096];
            while ((read = stream.read(buffer)) != -1) {
                // The size check runs before each write, so a body can pass 1,000,000 bytes by up
                // to one 4096-byte buffer before the request fails.
                if (bytes.size() > 1000000) throw new IOException("response too large");
                bytes.write(buffer, 0, read);
            }
            stream.close();
        }
        connection.disconnect();
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
        // The body must be a JSON object; an array or empty body throws, which callers treat as a
        // failed request.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * Checks the text, tries local commands without network, then needs a key. busy is set on the
     * calling thread before the request is queued, so a second ask() is refused at once; provider,
     * model and name are read before queueing, so a save during the request does not change it.
     */
    static void ask(String text) {
        if (busy) return;
        // Empty text or text over 6000 characters is rejected before any network use.
        if (text.trim().isEmpty() || text.length() > 6000) { emit("error", "Qisqaroq xabar yozing."); return; }
        if (localCommand(text)) return;
        String token = key();
        if (token.isEmpty()) { emit("error", "⚙ Sozlamada API kalitini kiriting."); return; }
        busy = true; setPose("think", false);
        int sessionEpoch = identityEpoch;
        String currentProvider = provider(), currentModel = model(), userName = prefs.getString("name", "Do‘stim");
        network.execute(() -> {
            // actionPerformed stops the delayed return to idle in the finally block from
            // overriding a pose the model requested; busy is always cleared there, on success or
            // failure.
            boolean actionPerformed = false; String reply = "";
            try {
                JSONArray messages = new JSONArray().put(new JSONObject().put("role", "system").put("content",
                        "You are Roby, a warm useful personal AI companion for " + userName +
                                ". Speak natural Latin Uzbek or the user's language. Answer any normal question helpfully. Use robot_action for requested body actions and create_reminder when asked. Current time " +
                                new Date() + ". You cannot read screen, other apps, microphone or private notifications. Never claim unsupported actions. Motion commands here animate your body in place; the overlay can take short autonomous walks when enabled. Only interact with your own companion; never control other apps. Prayer is opt-in and never judged automatically."));
                // Only the last 12 history entries are sent, for example entries 8 to 19 when
                // history holds 20.
                for (int i = Math.max(0, history.length() - 12); i < history.length(); i++) messages.put(history.get(i));
                messages.put(new JSONObject().put("role", "user").put("content", text));
                // parallel_tool_calls is false so the model returns at most one call per turn;
                // OpenAI requests add store false, and Groq's gpt-oss models get low reasoning
                // effort with reasoning text left out.
                JSONObject request = new JSONObject().put("model", currentModel).put("messages", messages)
                        .put("max_completion_tokens", 1400).put("tools", tools()).put("tool_choice", "auto").put("parallel_tool_calls", false);
                if (currentProvider.equals("openai")) request.put("store", false);
                else if (currentModel.startsWith("openai/gpt-oss")) request.put("reasoning_effort", "low").put("include_reasoning", false);
                // Only the first choice is read, and a missing choices array or message throws
                // into the error path.
                JSONObject message = request(currentProvider.equals("groq")
                        ? "https://api.groq.com/openai/v1/chat/completions"
                        : "https://api.openai.com/v1/chat/completions", request, token)
                        .getJSONArray("choices").getJSONObject(0).getJSONObject("message");
                // The signed-in account changed while waiting; drop the reply
                if (sessionEpoch != identityEpoch) return;
                // A reply that is only a tool call has a null content, which is no text.
                reply = message.isNull("content") ? "" : message.optString("content", "");
                JSONArray calls = message.optJSONArray("tool_calls");
                if (calls != null) {
                    StringBuilder feedback = new StringBuilder();
                    // At most three tool calls are acted on, and every call adds one line of
                    // feedback to the reply.
                    for (int i = 0; i < Math.min(3, calls.length()); i++) {
                        JSONObject call = calls.getJSONObject(i).getJSONObject("function");
                        JSONObject input = new JSONObject(call.getString("arguments"));
                        String toolResult = "Bu amal mavjud emas.";
                        if (call.optString("name").equals("robot_action") && validAction(input.optString("action"))) {
                            actionPerformed = true; String name = input.optString("action");
                            // sleep and home hold the service for ten minutes (600000 ms), any
                            // other action for 15 seconds.
                            if (service != null) ui.post(() -> { if (service != null) { service.sequence++; service.heldUntil = System.currentTimeMillis() + (name.equals("sleep") || name.equals("home") ? 600000 : 15000); } });
                            ui.post(() -> { if (name.equals("run") && service != null) service.run();
                                else if (name.equals("walk") && service != null) service.walk();
                                else setPose(name.equals("stand") || name.equals("wake") ? "idle" : name, false); });
                            toolResult = "Bo‘ldi, harakatni boshladim!";
                        }
                        if (call.optString("name").equals("create_reminder"))
                            toolResult = addReminder(input.optString("title"), input.optDouble("minutes"), "personal");
                        if (feedback.length() > 0) feedback.append("\n"); feedback.append(toolResult);
                    }
                    reply = (reply.isEmpty() ? "" : reply + "\n") + feedback;
                }
                // A reply with neither text nor tool feedback counts as a failure and gets the
                // generic error.
                if (reply.isEmpty()) throw new IOException("empty");
                // History grows only after a successful reply, so failed turns are never sent as
                // context.
                history.put(new JSONObject().put("role", "user").put("content", text));
                history.put(new JSONObject().put("role", "assistant").put("content", reply));
                emit("reply", reply); say(reply); Speech.speak(reply);
            } catch (Exception exception) {
                // The error is picked by searching the message for a status code, such as "HTTP
                // 401" from request(); any other failure gets the generic network text.
                String raw = exception.getMessage() == null ? "" : exception.getMessage();
                emit("error", raw.contains("401") ? "API kaliti noto‘g‘ri."
                        : raw.contains("429") ? "API balans yoki limitni tekshiring."
                        : raw.contains("400") || raw.contains("404") ? "Model yoki API imkoniyatini tekshiring."
                        : "Internet yoki AI ulanishida xato. Qayta urinib ko‘ring.");
            } finally { busy = false; if (!actionPerformed) ui.postDelayed(() -> setPose("idle", false), 7000); }
        });
    }

    /**
     * Returns true when the text was handled on the device, so ask() makes no network call.
     * Commands.run gets the first try; then curly apostrophes are normalised and the whole text
     * must match one short command, optionally after the robot's name.
     */
    static boolean localCommand(String text) {
        if (Commands.run(text)) return true;
        String value = text.toLowerCase(Locale.ROOT).trim()
                .replace("‘", "'").replace("’", "'");
        if (!value.matches("(rob[yi][, ]*)?(o'tir|otir|tur|uxla|uyg'on|uygon|raqs|raqsga tush|sakra|salom|qo'l silk[it]+|qol silkit|ovqat ye|uyga bor|choy ich|yur|yugur)[.!?]*"))
            return false;
        // The first matching test wins; a command that matches the pattern but none of these
        // tests, such as "robi, tur!", becomes idle.
        String action = value.contains("o'tir") || value.contains("otir") ? "sit"
                : value.matches(".*yugur[.!?]*") ? "run" : value.matches(".*yur[.!?]*") ? "walk"
                : value.contains("uxla") ? "sleep"
                : value.contains("raqs") ? "dance_happy" : value.contains("sakra") ? "jump"
                : value.contains("ovqat") ? "feed" : value.contains("uyga") ? "home"
                : value.contains("choy") ? "tea"
                : value.contains("salom") || value.contains("silk") ? "wave" : "idle";
        // These holds match ask(): ten minutes for sleep or home, 15 seconds otherwise.
        if (service != null) { service.sequence++; service.heldUntil = System.currentTimeMillis() + (action.equals("sleep") || action.equals("home") ? 600000 : 15000); }
        if (action.equals("run") && service != null) service.run();
        else if (action.equals("walk") && service != null) service.walk();
        else setPose(action, false);
        String reply = "Bo‘ldi! " + (action.equals("sleep") ? "Dam olaman 😴"
                : action.equals("home") ? "Uyimga kirdim 🏡" : "😊");
        emit("reply", reply); say(reply); Speech.speak(reply);
        return true;
    }

    /**
     * Runs on the network executor, so it waits behind a chat request; the stored coordinates are
     * parsed as numbers before being put into the URL.
     */
    static void fetchWeather() {
        network.execute(() -> {
            try {
                double latitude = Double.parseDouble(prefs.getString("lat", "41.3111"));
                double longitude = Double.parseDouble(prefs.getString("lon", "69.2797"));
                String url = "https://api.open-meteo.com/v1/forecast?latitude=" + latitude
                        + "&longitude=" + longitude + "&current=temperature_2m,weather_code";
                JSONObject current = request(url, null, "").getJSONObject("current");
                int code = current.optInt("weather_code");
                // The weather code picks the pose: snow ranges give cold, rain ranges give rain,
                // and otherwise a temperature below 8 gives cold, a code of 0 or 1 gives smile and
                // anything else lookaround; for example code 3 at 15 °C gives lookaround.
                boolean snow = code >= 71 && code <= 77 || code == 85 || code == 86;
                boolean rain = code >= 51 && code <= 67 || code >= 80 && code <= 82 || code >= 95;
                String state = snow || rain ? (snow ? "cold" : "rain")
                        : current.getDouble("temperature_2m") < 8 ? "cold" : code <= 1 ? "smile" : "lookaround";
                setPose(state, false);
                say(current.getDouble("temperature_2m") + "°C · " + (snow ? "Qor — issiq kiyinaylik ❄"
                        : rain ? "Yomg‘ir — soyabonni olaylik ☂" : code <= 1 ? "Ochiq havo ☀" : "Bulutli ☁"));
                emit("status", current.getDouble("temperature_2m") + "°C · Open-Meteo");
            } catch (Exception exception) { emit("status", "Ob-havoni yuklab bo‘lmadi."); }
        });
    }

    static void fetchPrayer() { fetchPrayer(() -> {}); }

    /**
     * done always runs, even when the prayer setting is off, when the request fails or when the
     * account changed, so a caller waiting on it is never left hanging.
     */
    static void fetchPrayer(Runnable done) {
        int sessionEpoch = identityEpoch;
        if (!prefs.getBoolean("prayer", false)) { done.run(); return; }
        auxiliary.execute(() -> {
            try {
                double latitude = Double.parseDouble(prefs.getString("lat", "41.3111"));
                double longitude = Double.parseDouble(prefs.getString("lon", "69.2797"));
                // The date uses the device's default time zone, and the same zone id is sent with
                // the request, so the returned HH:MM times are local.
                String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
                String url = "https://api.aladhan.com/v1/timings/" + day + "?latitude=" + latitude
                        + "&longitude=" + longitude + "&method=3&school=1&timezonestring="
                        + URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
                JSONObject timings = request(url, null, "").getJSONObject("data").getJSONObject("timings");
                // The setting and the account are checked again after the network call, because
                // either may have changed while it ran.
                if (!prefs.getBoolean("prayer", false) || sessionEpoch != identityEpoch) return;
                String[] apiNames = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
                String[] names = {"Bomdod", "Peshin", "Asr", "Shom", "Xufton"};
                // The same lock as addReminder() and updateReminder(), so a reminder added
                // meanwhile is not lost when the list is rewritten.
                synchronized (Core.class) {
                    JSONArray values = reminders(), kept = new JSONArray();
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject item = values.getJSONObject(i);
                        // Prayer items not yet done are dropped and their alarms cancelled; items
                        // marked done are kept, so the exists check below does not bring back a
                        // prayer already marked done today.
                        if (item.optString("kind").equals("prayer") && !item.optBoolean("done")) {
                            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(item.optString("id")));
                        } else kept.put(item);
                    }
                    for (int i = 0; i < apiNames.length; i++) {
                        // Ids are built from date and prayer, as in prayer-<dd-MM-yyyy>-Asr, so
                        // refetching on the same day rebuilds the same entries.
                        String id = "prayer-" + day + "-" + apiNames[i]; boolean exists = false;
                        for (int index = 0; index < kept.length(); index++)
                            if (kept.getJSONObject(index).optString("id").equals(id)) exists = true;
                        if (exists) continue;
                        // Only the first five characters, HH:MM, of each time string are parsed.
                        long time = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US)
                                .parse(day + " " + timings.getString(apiNames[i]).substring(0, 5)).getTime();
                        // A prayer time already past is stored as fired and not armed, so fetching
                        // in the evening doesn't notify for earlier prayers.
                        JSONObject item = new JSONObject().put("id", id).put("title", names[i])
                                .put("time", time).put("kind", "prayer").put("done", false)
                                .put("fired", time < System.currentTimeMillis());
                        kept.put(item); if (time > System.currentTimeMillis()) schedule(item);
                    }
                    store(kept);
                    // A prayer-refresh alarm is set for 00:05 tomorrow, five minutes after the
                    // date changes.
                    Calendar next = Calendar.getInstance(); next.add(Calendar.DAY_OF_YEAR, 1);
                    next.set(Calendar.HOUR_OF_DAY, 0); next.set(Calendar.MINUTE, 5); next.set(Calendar.SECOND, 0);
                    schedule(new JSONObject().put("id", "prayer-refresh").put("time", next.getTimeInMillis()));
                }
                emit("status", "Bugungi namoz jadvali: AlAdhan MWL/Hanafi. Mahalliy jadval bilan solishtiring.");
            } catch (Exception exception) {
                emit("status", "Namoz vaqtlarini olib bo‘lmadi.");
            } finally { done.run(); }
        });
    }
}
