/*
 * The start. Android is the host and Robolectric serves it: this launcher starts StubServer and
 * its Routing, launches MainActivity (or, by its argument, QuickActivity or MainActivity with the
 * extra settings, gallery or voice) and plays the parts of the phone that Robolectric does not.
 * Each line on standard input is one page message, posted through the window's real Robi bridge
 * (the page posts ready by itself on load), or one thing the user does to the phone: "wait
 * <minutes>" lets that much time pass on every clock the app reads and fires the alarms that come
 * due; "hear", "blow", "touch", "sensor", "screen", "battery", "network", "music", "boot" and
 * "tap" play the speech recognizer, the microphone, the overlay's touch screen, the sensors, the
 * system's broadcasts and the notification shade. Activities and the RobotService that the app
 * starts are created, with the overlay permission granted and asked permissions allowed, as a user
 * would. After each line it prints what the app did: every script run in its WebViews, sounds,
 * volume and media keys, notifications, activities and services started, alarms set and
 * cancelled. End of input ends it.
 */
package uz.nurillox.robi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MutableClass;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(Launcher.Runner.class)
@Config(shadows = {Launcher.Page.class, Launcher.Speaker.class})
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("robi.start", args.length > 0 ? args[0] : "main");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Core's executors are not daemon threads.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Instruments the app's own classes too, so that Robolectric hands their
     * System.currentTimeMillis() to its clock, which wait moves; Clock does the same for new Date()
     * and Calendar.getInstance().
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test, defaultInjector().bind(ClassInstrumentor.class, Clock.class).build());
        }

        @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedPackage("uz.nurillox.robi").build();
        }
    }

    /**
     * Rewrites new Date() and Calendar.getInstance() to take System.currentTimeMillis() before
     * Robolectric instruments the class, so that it hands that call to its clock too.
     */
    public static class Clock extends ClassInstrumentor {
        @Override public void instrument(MutableClass type) {
            for (MethodNode method : type.getMethods())
                for (AbstractInsnNode node : method.instructions.toArray()) {
                    if (!(node instanceof MethodInsnNode)) continue;
                    MethodInsnNode call = (MethodInsnNode) node;
                    String called = call.owner + "." + call.name + call.desc;
                    MethodInsnNode now = new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J");
                    if (called.equals("java/util/Date.<init>()V")) {
                        method.instructions.insertBefore(call, now);
                        call.desc = "(J)V";
                    } else if (called.equals("java/util/Calendar.getInstance()Ljava/util/Calendar;")) {
                        InsnList set = new InsnList();
                        set.add(new InsnNode(Opcodes.DUP));
                        set.add(now);
                        set.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/util/Calendar", "setTimeInMillis", "(J)V"));
                        method.instructions.insert(call, set);
                    }
                }
            super.instrument(type);
        }
    }

    /** Every script the app runs in a WebView, in order, as the phone's WebView runs it. */
    static final List<Map.Entry<WebView, String>> ran = new ArrayList<>();
    /** Sounds the app played since the last report. */
    static final List<String> played = new ArrayList<>();
    static int clips = 0;

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            ran.add(new AbstractMap.SimpleEntry<>((WebView) realView, script));
        }

        /** Robolectric's WebView drops the frame it is laid out in; a phone's keeps it, as View does. */
        @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(Frame.class, realView).setFrame(left, top, right, bottom);
        }

        @ForType(View.class)
        interface Frame { @Direct boolean setFrame(int left, int top, int right, int bottom); }
    }

    /** The phone's SoundPool: each clip gets its own id and, being short, reports itself loaded at once. */
    @Implements(SoundPool.class)
    public static class Speaker extends ShadowSoundPool {
        @RealObject SoundPool pool;
        SoundPool.OnLoadCompleteListener listener;

        @Implementation @Override protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            super.setOnLoadCompleteListener(listener);
            this.listener = listener;
        }

        @Implementation protected int load(AssetFileDescriptor clip, int priority) {
            listener.onLoadComplete(pool, ++clips, 0);
            return clips;
        }

        @Implementation(minSdk = 34) @Override
        protected int _play(int id, float left, float right, int priority, int loop, float rate, int player) {
            for (Map.Entry<String, Integer> clip : Effects.ids.entrySet())
                if (clip.getValue() == id) played.add("sound played: " + clip.getKey() + " at volume " + left);
            return super._play(id, left, right, priority, loop, rate, player);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final ShadowAlarmManager alarms = shadowOf(alarmManager);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    final Deque<ActivityController<? extends MainActivity>> windows = new ArrayDeque<>();
    ServiceController<RobotService> overlay;
    Map<String, ShadowAlarmManager.ScheduledAlarm> armed = new HashMap<>();
    final List<Notification> shown = new ArrayList<>();
    int spoken = 0, volume;
    long touchedAt;
    String place = "";
    volatile boolean loud = false;
    final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    final SimpleDateFormat clock = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US);

    @Test public void run() throws Exception {
        // The app's clock starts at the real time and then moves only by what wait lets pass.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        StubServer.start();
        KeyStoreStub.install();
        // The user has allowed the overlay and notifications. The phone has both sensors, a
        // battery, some music volume and a microphone that hears silence unless told to blow.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(light);
        app.sendStickyBroadcast(battery(80, false));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, loud ? (short) 30000 : 0);
                loud = false;
                return size;
            }
        });
        String start = System.getProperty("robi.start", "main");
        Intent intent = new Intent(app, start.equals("quick") ? QuickActivity.class : MainActivity.class);
        if (List.of("settings", "gallery", "voice").contains(start)) intent.putExtra(start, true);
        System.out.println("time " + clock.format(new Date(now())));
        open(intent);
        settle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try { act(line); } catch (RuntimeException e) { System.out.println("not understood: " + e); }
            settle();
            place();
        }
        while (!windows.isEmpty()) windows.pop().pause().stop().destroy();
        if (overlay != null) overlay.destroy();
    }

    /** One input line: a page message, or what the user does to the phone. */
    void act(String line) throws Exception {
        String[] word = line.split("\\s+");
        if (line.startsWith("{")) {
            if (!windows.isEmpty()) post(windows.peek().get().web, line);
            else if (overlay != null) post(overlay.get().web, line);
            else System.out.println("no window is open");
            return;
        }
        switch (word[0]) {
            case "wait": pass(Double.parseDouble(word[1])); break;
            case "hear": hear(line.substring(4).trim()); break;
            case "blow": loud = true; System.out.println("the microphone will hear a blow"); break;
            case "touch": {
                // MotionEvent.ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2.
                int action = List.of("down", "up", "move").indexOf(word[1]);
                if (action < 0 || overlay == null) throw new IllegalArgumentException("touch down|move|up <x> <y> on the overlay");
                touch(action, Float.parseFloat(word[2]), Float.parseFloat(word[3]));
                break;
            }
            case "sensor": {
                float[] values = new float[word.length - 2];
                for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(word[i + 2]);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(word[1].equals("light") ? light : accelerometer).setValues(values).build());
                break;
            }
            case "screen": app.sendBroadcast(new Intent(word[1].equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON)); break;
            case "battery": app.sendStickyBroadcast(battery(Integer.parseInt(word[1]), word[2].equals("plugged"))); break;
            case "network":
                for (ConnectivityManager.NetworkCallback callback : shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks())
                    if (word[1].equals("lost")) callback.onLost(ShadowNetwork.newInstance(1)); else callback.onAvailable(ShadowNetwork.newInstance(1));
                break;
            case "music": shadowOf(audio).setIsMusicActive(word[1].equals("on")); break;
            case "boot":
                // A restart clears every alarm; the app gets BOOT_COMPLETED.
                alarmManager.cancelAll();
                armed.clear();
                System.out.println("the phone restarts");
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "tap": tap(word[1].equals("action"), shown.get(Integer.parseInt(word[2]) - 1)); break;
            default: throw new IllegalArgumentException(word[0]);
        }
    }

    static Intent battery(int level, boolean plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }

    /** The speech recognizer that the app opened answers with the text. */
    void hear(String text) {
        ShadowActivity.IntentForResult asked = null;
        ShadowActivity window = shadowOf(windows.peek().get());
        for (ShadowActivity.IntentForResult next; (next = window.getNextStartedActivityForResult()) != null; )
            if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.intent.getAction())) asked = next;
        if (asked == null) System.out.println("no speech recognizer is listening");
        else window.receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text))));
    }

    /** A touch at raw screen coordinates, which the overlay window gets relative to its corner. */
    void touch(int action, float x, float y) {
        RobotService robot = overlay.get();
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) touchedAt = now;
        MotionEvent event = MotionEvent.obtain(touchedAt, now, action, x, y, 0);
        event.offsetLocation(-robot.lp.x, -robot.lp.y);
        robot.web.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The user taps a notification shown, or its button; a tapped notification goes away. */
    void tap(boolean button, Notification notification) throws Exception {
        if (button) { notification.actions[0].actionIntent.send(); return; }
        notification.contentIntent.send();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            for (StatusBarNotification posted : notifications.getActiveNotifications())
                if (posted.getNotification() == notification) notifications.cancel(posted.getTag(), posted.getId());
    }

    static void post(WebView web, String json) {
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Robi")).post(json);
    }

    void open(Intent intent) {
        ActivityController<? extends MainActivity> window = windows.peek();
        // Both windows are singleTop in the manifest: the one on top gets an intent for its class.
        if (window != null && window.get().getClass().getName().equals(intent.getComponent().getClassName())) {
            window.newIntent(intent);
        } else {
            boolean quick = QuickActivity.class.getName().equals(intent.getComponent().getClassName());
            window = quick ? Robolectric.buildActivity(QuickActivity.class, intent).setup()
                    : Robolectric.buildActivity(MainActivity.class, intent).setup();
            if (!windows.isEmpty()) windows.peek().pause().stop();
            windows.push(window);
        }
        System.out.println("window " + name(window.get().web) + " loads " + shadowOf(window.get().web).getLastLoadedUrl());
        post(window.get().web, "{\"action\":\"ready\"}");
    }

    /** Runs the main thread's due tasks one at a time until it and the app's executors are idle. */
    void settle() throws Exception {
        settle(this::step);
        report();
        settle(this::step);
    }

    /** Also the tests' way to settle: step runs one due main-thread task, or answers false. */
    static void settle(BooleanSupplier step) throws Exception {
        for (boolean again = true; again; ) {
            again = false;
            CountDownLatch both = new CountDownLatch(2);
            Runnable barrier = () -> { both.countDown(); try { both.await(); } catch (InterruptedException ignored) {} };
            List<Future<?>> marks = List.of(Core.network.submit(() -> {}), Core.auxiliary.submit(barrier),
                    Core.auxiliary.submit(barrier), Account.queue.submit(() -> {}));
            while (!marks.stream().allMatch(Future::isDone)) if (step.getAsBoolean()) again = true; else LockSupport.parkNanos(100_000);
            while (step.getAsBoolean()) again = true;
        }
    }

    boolean step() {
        if (looper.isIdle()) return false;
        looper.runOneTask();
        report();
        return true;
    }

    /** Lets time pass on the app's clock, running what comes due and firing the alarms on the way. */
    void pass(double minutes) throws Exception {
        long end = now() + (long) (minutes * 60000);
        while (true) {
            settle();
            long next = end;
            Duration task = looper.getNextScheduledTaskTime();
            if (!task.isZero()) next = Math.min(next, task.toMillis());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null) next = Math.min(next, Math.max(now(), alarm.getTriggerAtMs()));
            if (next > now()) ShadowSystemClock.advanceBy(Duration.ofMillis(next - now()));
            alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.getTriggerAtMs() <= now()) {
                String name = String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData());
                armed.remove(name);
                System.out.println("time " + clock.format(new Date(now())) + ": alarm goes off for " + name);
                alarms.fireAlarm(alarm);
            } else if (next >= end && looper.isIdle()) break;
        }
        System.out.println("time " + clock.format(new Date(now())));
    }

    /** The clock the app reads: System.currentTimeMillis() in its instrumented classes. */
    static long now() { return ShadowSystem.currentTimeMillis(); }

    String name(WebView web) {
        if (overlay != null && web == overlay.get().web) return "overlay";
        return web.getContext() instanceof QuickActivity ? "quick" : "main";
    }

    /** Prints where the overlay window is when that changed. */
    void place() {
        RobotService robot = overlay == null ? null : overlay.get();
        if (robot == null || robot.web == null) return;
        String current = robot.lp.width + "×" + robot.lp.height + " at " + robot.lp.x + "," + robot.lp.y;
        if (!current.equals(place)) System.out.println("overlay window: " + (place = current));
    }

    void report() {
        for (Map.Entry<WebView, String> script : ran)
            System.out.println(name(script.getKey()) + ": " + script.getValue().replaceAll("if\\(typeof \\w+==='function'\\)", "")
                    .replaceAll(";else if\\(document.*$", "").replaceAll(";$", ""));
        ran.clear();
        played.forEach(System.out::println);
        played.clear();
        if (Speech.tts != null) {
            // The phone's speech engine is ready, with an Uzbek voice.
            if (seen.add(Speech.tts)) {
                ShadowTextToSpeech.addLanguageAvailability(new Locale("uz"));
                shadowOf(Speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            List<String> spoken = shadowOf(Speech.tts).getSpokenTextList();
            for (; this.spoken < spoken.size(); this.spoken++) System.out.println("spoken: " + spoken.get(this.spoken));
        }
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (level != volume) System.out.println("music volume: " + (volume = level) + " of " + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        for (KeyEvent key : shadowOf(audio).getDispatchedMediaKeyEvents())
            if (key.getAction() == KeyEvent.ACTION_UP) System.out.println("media key pressed: " + Map.of(KeyEvent.KEYCODE_MEDIA_NEXT, "next",
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS, "previous", KeyEvent.KEYCODE_MEDIA_PAUSE, "pause", KeyEvent.KEYCODE_MEDIA_PLAY, "play")
                    .getOrDefault(key.getKeyCode(), String.valueOf(key.getKeyCode())));
        shadowOf(audio).clearDispatchedMediaKeyEvents();
        List<Notification> active = new ArrayList<>();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) active.add(posted.getNotification());
        shown.retainAll(active);
        for (Notification notification : active) {
            if (shown.contains(notification)) continue;
            shown.add(notification);
            StringBuilder line = new StringBuilder("notification " + shown.size() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) for (Notification.Action action : notification.actions) line.append(" [").append(action.title).append("]");
            System.out.println(line);
        }
        Map<String, ShadowAlarmManager.ScheduledAlarm> current = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String name = String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData());
            current.put(name, alarm);
            if (armed.get(name) != alarm) System.out.println("alarm set for " + clock.format(new Date(alarm.getTriggerAtMs())) + ": " + name);
        }
        for (String name : armed.keySet()) if (!current.containsKey(name)) System.out.println("alarm cancelled: " + name);
        armed = current;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent.toUri(0));
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) open(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getShortClassName());
            if (overlay == null && RobotService.class.getName().equals(intent.getComponent().getClassName())) {
                overlay = Robolectric.buildService(RobotService.class, intent).create().startCommand(0, 1);
                if (overlay.get().web != null) post(overlay.get().web, "{\"action\":\"ready\"}");
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("service stopped: " + intent.getComponent().getShortClassName());
            if (overlay != null && RobotService.class.getName().equals(intent.getComponent().getClassName())) {
                overlay.destroy();
                overlay = null;
                place = "";
            }
        }
        // The phone's window manager lays the overlay window out at the size the app gives it.
        RobotService robot = overlay == null ? null : overlay.get();
        if (robot != null && robot.web != null && (robot.web.getWidth() != robot.lp.width || robot.web.getHeight() != robot.lp.height)) {
            robot.web.layout(0, 0, robot.lp.width, robot.lp.height);
        }
        ActivityController<? extends MainActivity> top = windows.peek();
        for (ActivityController<? extends MainActivity> window : List.copyOf(windows)) {
            if (shadowOf(window.get()).isTaskMovedToBack() && seen.add(window.get()))
                System.out.println("window " + name(window.get().web) + " moved to the back");
            if (!window.get().isFinishing()) continue;
            windows.remove(window);
            System.out.println("window " + name(window.get().web) + " closed");
            if (window == top) window.pause().stop();
            window.destroy();
        }
        if (top != null && top.get().isFinishing() && !windows.isEmpty()) windows.peek().restart().resume();
        if (!windows.isEmpty()) {
            ShadowActivity.PermissionsRequest request = shadowOf(windows.peek().get()).getLastRequestedPermission();
            if (request != null && seen.add(request)) {
                System.out.println("permission asked and allowed: " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
        }
    }
}
