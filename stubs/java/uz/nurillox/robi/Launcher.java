/*
 * The start. Android is the host and Robolectric serves it: this launcher starts StubServer and
 * its Routing, launches MainActivity (or, by its argument, QuickActivity or MainActivity with the
 * extra settings, gallery or voice) and plays the parts of the phone that Robolectric does not.
 * Each line on standard input is one page message, posted through the window's real Robi bridge
 * (the page posts ready by itself on load); "wait <minutes>" lets that much time pass and fires
 * the alarms that come due; activities and the RobotService that the app starts are created, with
 * the overlay permission granted and asked permissions allowed, as a user would. After each line
 * it prints what the app did: scripts run in its WebViews, notifications, activities and services
 * started, alarms set. End of input ends it.
 */
package uz.nurillox.robi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("robi.start", args.length > 0 ? args[0] : "main");
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Core's executors are not daemon threads.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final Deque<ActivityController<? extends MainActivity>> windows = new ArrayDeque<>();
    ServiceController<RobotService> overlay;
    long waited = 0;
    int spoken = 0;
    final Map<WebView, String> scripts = new HashMap<>();
    final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    final SimpleDateFormat clock = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US);

    @Test public void run() throws Exception {
        StubServer.start();
        KeyStoreStub.install();
        // The user has allowed the overlay and notifications.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String start = System.getProperty("robi.start", "main");
        Intent intent = new Intent(app, start.equals("quick") ? QuickActivity.class : MainActivity.class);
        if (List.of("settings", "gallery", "voice").contains(start)) intent.putExtra(start, true);
        System.out.println("time " + clock.format(new Date()));
        open(intent);
        settle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.startsWith("wait ")) pass(Double.parseDouble(line.substring(5).trim()));
            else if (!windows.isEmpty()) post(windows.peek().get().web, line);
            else if (overlay != null) post(overlay.get().web, line);
            else System.out.println("no window is open");
            settle();
        }
        while (!windows.isEmpty()) windows.pop().pause().stop().destroy();
        if (overlay != null) overlay.destroy();
    }

    static void post(WebView web, String json) {
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Robi")).post(json);
    }

    void open(Intent intent) {
        boolean quick = QuickActivity.class.getName().equals(intent.getComponent().getClassName());
        ActivityController<? extends MainActivity> window = quick
                ? Robolectric.buildActivity(QuickActivity.class, intent).setup()
                : Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (!windows.isEmpty()) windows.peek().pause().stop();
        windows.push(window);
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
            while (!marks.stream().allMatch(Future::isDone)) if (step.getAsBoolean()) again = true; else Thread.sleep(2);
            while (step.getAsBoolean()) again = true;
        }
    }

    boolean step() {
        if (looper.isIdle()) return false;
        looper.runOneTask();
        report();
        return true;
    }

    /**
     * Lets time pass, running what comes due and firing the alarms on the way. The app reads the
     * real clock, which Robolectric leaves alone, so the time waited is kept apart in waited.
     */
    void pass(double minutes) throws Exception {
        long end = waited + (long) (minutes * 60000);
        while (true) {
            settle();
            long next = end;
            Duration task = looper.getNextScheduledTaskTime();
            if (!task.isZero()) next = Math.min(next, waited + task.toMillis() - SystemClock.uptimeMillis());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null) next = Math.min(next, Math.max(waited, alarm.getTriggerAtMs() - System.currentTimeMillis()));
            if (next > waited) { ShadowSystemClock.advanceBy(Duration.ofMillis(next - waited)); waited = next; }
            alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.getTriggerAtMs() <= now()) {
                System.out.println("time " + clock.format(new Date(now())) + ": alarm goes off for "
                        + shadowOf(alarm.operation).getSavedIntent().getData());
                alarms.fireAlarm(alarm);
            } else if (next >= end && looper.isIdle()) break;
        }
        System.out.println("time " + clock.format(new Date(now())));
    }

    long now() { return System.currentTimeMillis() + waited; }

    String name(WebView web) {
        if (overlay != null && web == overlay.get().web) return "overlay";
        return web.getContext() instanceof QuickActivity ? "quick" : "main";
    }

    void report() {
        List<WebView> views = new ArrayList<>();
        for (ActivityController<? extends MainActivity> window : windows) views.add(window.get().web);
        if (overlay != null && overlay.get().web != null) views.add(overlay.get().web);
        for (WebView web : views) {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script != scripts.get(web)) {
                scripts.put(web, script);
                System.out.println(name(web) + ": " + script.replaceAll("if\\(typeof \\w+==='function'\\)", "")
                        .replaceAll(";else if\\(document.*$", "").replaceAll(";$", ""));
            }
        }
        if (Speech.tts != null) {
            // The phone's speech engine is ready, with an Uzbek voice.
            if (seen.add(Speech.tts)) {
                ShadowTextToSpeech.addLanguageAvailability(new Locale("uz"));
                shadowOf(Speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            List<String> spoken = shadowOf(Speech.tts).getSpokenTextList();
            for (; this.spoken < spoken.size(); this.spoken++) System.out.println("spoken: " + spoken.get(this.spoken));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (!seen.add(notification)) continue;
            StringBuilder line = new StringBuilder("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) for (Notification.Action action : notification.actions) line.append(" [").append(action.title).append("]");
            System.out.println(line);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (seen.add(alarm)) System.out.println("alarm set for " + clock.format(new Date(alarm.getTriggerAtMs()))
                    + ": " + shadowOf(alarm.operation).getSavedIntent().getData());
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent.toUri(0));
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) open(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getShortClassName());
            if (overlay == null && RobotService.class.getName().equals(intent.getComponent().getClassName())) {
                overlay = Robolectric.buildService(RobotService.class, intent).create().startCommand(0, 1);
                Notification foreground = shadowOf(overlay.get()).getLastForegroundNotification();
                if (foreground != null) System.out.println("foreground notification: " + foreground.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("service stopped: " + intent.getComponent().getShortClassName());
            if (overlay != null && RobotService.class.getName().equals(intent.getComponent().getClassName())) {
                overlay.destroy();
                overlay = null;
            }
        }
        if (!windows.isEmpty() && windows.peek().get().isFinishing()) {
            ActivityController<? extends MainActivity> window = windows.pop();
            System.out.println("window " + name(window.get().web) + " closed");
            window.pause().stop().destroy();
            if (!windows.isEmpty()) windows.peek().restart().resume();
        }
        if (!windows.isEmpty()) {
            ShadowActivity.PermissionsRequest request = shadowOf(windows.peek().get()).getLastRequestedPermission();
            if (request != null && seen.add(request)) {
                System.out.println("permission asked and allowed: " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
        }
    }
}
