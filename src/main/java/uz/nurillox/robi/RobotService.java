/*
 * Keeps a transparent WebView window floating over other apps at pixel position lp.x/lp.y, held
 * inside the free screen band that a second, invisible probe window measures. Touches on the
 * window (nativeTouch) or drag messages from the page (dragStart, drag, dragEnd) move it, and a
 * single tap is delayed 350 ms so that a double tap can replace it. Timed runnables on one
 * main-thread handler drive idle poses, walks and bounds checks, while accelerometer and light
 * readings trigger reactions. The shared counter sequence cancels stale walk steps, because every
 * touch, tilt slide, pet or large bounds change increments it, and heldUntil holds off autonomous
 * behaviour until a given time. onCreate must set up wm, lp and web before it starts the receiver,
 * sensors and timers.
 */
package uz.nurillox.robi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Foreground service that shows the robot as a floating WebView overlay,
 * lets the user drag and tap it, and reacts to motion, light and screen state.
 */
public class RobotService extends Service implements SensorEventListener {
    /**
     * lp is the only layout of the overlay window; every move writes lp.x/lp.y, then calls clamp,
     * updateViewLayout and syncWindow in that order.
     */
    WindowManager wm; WebView web; WindowManager.LayoutParams lp; SensorManager sensors;
    View probe;
    /**
     * startX/startY hold the window position when a drag starts; homeX/homeY/preferredY hold the
     * last position the user chose, and refreshBounds restores preferredY when the free band
     * changes.
     */
    int startX, startY, homeX, homeY, preferredY;
    /**
     * safeTop/safeBottom are the free vertical band in screen pixels from refreshBounds; 0 means
     * not measured yet, so clamp falls back to 24 dp margins. tapAt is the time of the last single
     * tap, 0 when none is pending.
     */
    int safeTop, safeBottom; long tapAt;
    /**
     * rawX/rawY are screen coordinates of the native touch-down; touchX/touchY are page
     * coordinates from dragStart.
     */
    float rawX, rawY; double touchX, touchY; boolean nativeMoved;
    Runnable pendingTap; boolean touching, awake = true;
    /**
     * heldUntil is a wall-clock time in ms before which idle behaviour and tilt sliding do
     * nothing; lastShake is one cooldown shared by the invert, rotation and shake reactions.
     */
    long heldUntil, lastSensor, lastShake;
    /**
     * Gravity starts as 9.8 on z, a phone lying flat; rotation -1 means no reading yet, so the
     * first sensor event is not taken as a rotation.
     */
    float gx = 0, gy = 0, gz = 9.8f; int rotation = -1; boolean inverted;
    int lastPhrase = -1;
    /**
     * sequence is a generation counter: each walk step captures it and does nothing once it has
     * changed. direction is -1 for left, 1 for right.
     */
    int sequence = 0, cycles = 0, direction = -1;
    /**
     * Bound to the main looper so posted runnables may touch views and window layouts.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    final BroadcastReceiver screen = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // On screen-on, sensors are registered again and the robot waves; on screen-off,
            // sensors stop and speech is cut.
            awake = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            if (awake) {
                listen();
                Core.setPose("wave", false);
                // The 5 s hold keeps the idle runnable from replacing the wave pose at once.
                heldUntil = System.currentTimeMillis() + 5000;
            } else {
                sensors.unregisterListener(RobotService.this);
                Core.setPose("sleep", false);
                Speech.stop();
            }
        }
    };

    /**
     * Time of the last spoken phrase; idle chatter waits 180 s after it.
     */
    long lastTalk = 0;

    @Override public void onCreate() {
        super.onCreate();
        Core.init(getApplicationContext());
        Core.service = this;
        Speech.init(this);
        Core.channels();

        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Foreground is entered before the overlay permission check, so the service is already in
        // the foreground even on the path that stops itself.
        startForeground(1, new Notification.Builder(this, "companion")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Roby ekran ustida")
                .setContentText("Erkalash: bir bosing · Suhbat: ikki bosing · Ko‘chirish: barmoq bilan suring")
                .setContentIntent(open).setOngoing(true).build());

        // Without overlay permission wm, sensors and web stay null; onDestroy checks each for null
        // and wraps unregisterReceiver in a try for this path.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return; }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The 1x1 size is replaced by resize. Not focusable keeps keyboard focus with the app
        // below, and not touch modal lets touches outside the window pass through.
        lp = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        // With no fitted insets, lp.y is a raw screen coordinate that ignores system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lp.setFitInsetsTypes(0);
        resize();
        DisplayMetrics dm = metrics();
        // Setting x/y to the full screen size lets clamp pull them to their upper bounds, so the
        // robot starts at the bottom-right corner.
        lp.x = dm.widthPixels;
        lp.y = dm.heightPixels;
        clamp();
        homeX = lp.x; homeY = lp.y; preferredY = lp.y;

        // web is still null during the clamp above, so that clamp sends no script to the page.
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        MainActivity.setup(web, this);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(false);
        web.setInitialScale(0);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only real size changes re-send the scale to the page.
            if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) fitRobot();
        });
        web.setOnTouchListener((v, event) -> nativeTouch(event));
        // A weak reference lets Core reach the view without keeping it alive.
        Core.overlay = new WeakReference<>(web);
        web.loadUrl("file:///android_asset/robot.html");

        try { wm.addView(web, lp); } catch (Exception e) { stopSelf(); return; }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(screen, filter);
        // The receiver only reports changes, so the initial screen state is read once here.
        awake = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
        configure();
        setupProbe();
        // The first idle run comes after 6 s and then every 18 s; the bounds watch starts at once
        // and repeats every 500 ms.
        handler.postDelayed(idle, 6000);
        handler.post(boundsWatch);

        // Started last, after the overlay exists, because idle and onSensorChanged read
        // environment.music and call environment.react.
        environment = new Environment(this);
        environment.start();
    }

    Environment environment;
    long lastLight = 0, lastFall = 0;

    /**
     * Real metrics give the full physical display, bars included, matching the raw screen
     * coordinates of lp.
     */
    DisplayMetrics metrics() { DisplayMetrics d = new DisplayMetrics(); wm.getDefaultDisplay().getRealMetrics(d); return d; }
    void resize() {
        // With the default size 135 the window is (300·135/235+16)=188.3 dp wide and
        // (320·135/235+16)=199.8 dp high; at density 2 that is 376 x 399 px.
        float dp = getResources().getDisplayMetrics().density;
        int size = Core.prefs.getInt("size", 135);
        lp.width  = (int) ((300.0 * size / 235 + 16) * dp);
        lp.height = (int) ((320.0 * size / 235 + 16) * dp);
    }
    /** Horizontal space between the window edge and the drawn robot body. */
    int edgeMargin() {
        // The window may hang this far past either side so that the body reaches the edge: at size
        // 135, density 2 and width 376, scale 0.5745 gives 34.5 + (376 − 252.8)/2 = 96 px.
        DisplayMetrics dm = metrics();
        float scale = Core.prefs.getInt("size", 135) / 235f;
        float bodyWidth = 220f * scale;
        return (int) (30f * scale * dm.density + (lp.width - bodyWidth * dm.density) / 2f);
    }

    void clamp() {
        DisplayMetrics dm = metrics();
        // Before refreshBounds has measured anything, 24 dp margins stand in at top and bottom.
        int top = safeTop > 0 ? safeTop : (int) (24 * dm.density);
        int bottom = safeBottom > 0 ? safeBottom : dm.heightPixels - (int) (24 * dm.density);
        float scale = Core.prefs.getInt("size", 135) / 235f;
        // Empty space below the robot's feet that may extend past the bottom bound.
        float bodyHeight = 197f;
        // Same example: (399 − 197·0.5745·2)/2 − 8 ≈ 78 px of the window may sit below the bottom
        // bound.
        int safetyBottom = (int) ((lp.height - bodyHeight * scale * dm.density) / 2f - 4f * dm.density);
        int margin = edgeMargin();
        // The inner max keeps the upper bound at or above the lower one, so a window wider than
        // the screen pins to -margin instead of getting inverted bounds; y follows the same rule
        // with top.
        lp.x = Math.max(-margin, Math.min(Math.max(-margin, dm.widthPixels - lp.width + margin), lp.x));
        lp.y = Math.max(top, Math.min(Math.max(top, bottom - lp.height + safetyBottom), lp.y));
        // The page gets x and screen width in dp (pixels divided by density).
        if (web != null) Core.js(web,
                "if(typeof screenEdge==='function')screenEdge(" + (lp.x / dm.density) + "," + (dm.widthPixels / dm.density) + ");");
    }

    /** Invisible full-height window used to measure the area left free by system bars and the keyboard. */
    void setupProbe() {
        // Width 1 and height MATCH_PARENT, fitted to system bars and the keyboard, so the probe's
        // own frame equals the free band; it takes no touches and is fully transparent.
        probe = new View(this);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(1, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.LEFT; p.alpha = 0;
        p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            p.setFitInsetsTypes(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        // The insets callback posts refreshBounds instead of running it inline and passes the
        // insets on unchanged.
        probe.setOnApplyWindowInsetsListener((v, insets) -> { handler.post(this::refreshBounds); return insets; });
        probe.getViewTreeObserver().addOnGlobalLayoutListener(this::refreshBounds);
        // If the probe cannot be added, refreshBounds always returns early and clamp keeps using
        // the fallback margins.
        try { wm.addView(probe, p); } catch (Exception e) { probe = null; }
    }

    void refreshBounds() {
        if (web == null || probe == null || probe.getHeight() == 0) return;
        DisplayMetrics dm = metrics();
        Rect visible = new Rect(); probe.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2]; probe.getLocationOnScreen(location);
        // Starts from the probe's span on screen, clipped to the display.
        int top = Math.max(0, location[1]);
        int bottom = Math.min(dm.heightPixels, location[1] + probe.getHeight());
        // The visible frame narrows the band only when it still leaves room above its bottom for
        // the whole window.
        if (visible.bottom > lp.height + top) {
            top = Math.max(top, visible.top);
            bottom = Math.min(bottom, visible.bottom);
        }
        WindowInsets root = probe.getRootWindowInsets();
        if (root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets ime = root.getInsets(WindowInsets.Type.ime());
            if (ime.bottom > 0)
                bottom = Math.min(bottom, dm.heightPixels - ime.bottom);
        }
        // A band too short for the window, or an unchanged band, leaves everything as is.
        if (bottom <= lp.height + top) return;
        if (top == safeTop && bottom == safeBottom) return;

        // A significant change of the free area cancels any pending walk steps.
        if (Math.abs(top - safeTop) > dm.density * 8 || Math.abs(bottom - safeBottom) > dm.density * 8)
            sequence++;
        safeTop = top; safeBottom = bottom;
        // While not touching, y returns to where the user placed the robot, so it comes back after
        // the keyboard closes.
        if (!touching) lp.y = preferredY;
        clamp();
        wm.updateViewLayout(web, lp);
        syncWindow();
    }

    boolean nativeTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A second tap's touch-down cancels the first tap's delayed action; if that second
                // touch turns into a drag, the up handler clears tapAt and neither tap acts.
                if (pendingTap != null) handler.removeCallbacks(pendingTap);
                sequence++; touching = true; nativeMoved = false;
                rawX = event.getRawX(); rawY = event.getRawY();
                startX = lp.x; startY = lp.y;
                heldUntil = System.currentTimeMillis() + 12000;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - rawX, dy = event.getRawY() - rawY;
                // Motion under 6 dp counts as a tap; once past it, the gesture stays a drag until
                // it ends.
                float slop = metrics().density * 6f;
                if (nativeMoved || Math.hypot(dx, dy) > slop) {
                    if (!nativeMoved) Core.setPose("held", false);
                    nativeMoved = true;
                    // Each position is the start position plus the full raw offset, so clamping
                    // one frame does not build up drift.
                    lp.x = startX + (int) dx; lp.y = startY + (int) dy;
                    clamp();
                    wm.updateViewLayout(web, lp);
                    syncWindow();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                touching = false;
                heldUntil = System.currentTimeMillis() + 10000;
                if (nativeMoved) {
                    homeX = lp.x; homeY = lp.y; preferredY = lp.y;
                    Core.setPose("idle", false);
                    tapAt = 0;
                } else {
                    long now = System.currentTimeMillis();
                    // The 350 ms window matches the delay on pendingTap, so a single-tap action
                    // runs only if no second tap came in time.
                    if (now - tapAt < 350) {
                        // Double tap: open the quick chat.
                        tapAt = 0;
                        Intent quick = new Intent(this, QuickActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // If Core.main holds a view whose context is a MainActivity that is not
                        // compact, hideMain is called before the quick chat starts.
                        if (Core.main.get() != null && Core.main.get().getContext() instanceof MainActivity
                                && !((MainActivity) Core.main.get().getContext()).compact)
                            ((MainActivity) Core.main.get().getContext()).hideMain();
                        startActivity(quick);
                    } else {
                        tapAt = now;
                        // Taps in the lower 38% of the window height count as the belly.
                        boolean belly = event.getY() > web.getHeight() * .62f;
                        pendingTap = () -> {
                            // Core.pose is read when the delayed action runs, not at tap time.
                            if (Core.pose.equals("home")) {
                                Effects.play("knock");
                                Core.setPose("wake", false);
                                Core.say("Taq-taq! Kim keldi? 😊");
                            } else if (belly) {
                                Core.setPose("belly", false);
                                Effects.play("laugh");
                                Core.say("Qitiq bo‘lyapti! 😄");
                            } else pet();
                        };
                        handler.postDelayed(pendingTap, 350);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture leaves no pending double tap and returns the robot to idle
                // with a shorter hold.
                touching = false; nativeMoved = false; tapAt = 0;
                heldUntil = System.currentTimeMillis() + 5000;
                Core.setPose("idle", false);
                return true;
        }
        return true;
    }

    void listen() {
        // Unregistering first means repeated calls never register twice, and turning the motion
        // preference off drops both sensors.
        sensors.unregisterListener(this);
        if (awake && Core.prefs.getBoolean("motion", true)) {
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null)
                sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (light != null) sensors.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Setting lastTalk here pushes back the next idle chatter.
     */
    void talk(String text) { lastTalk = System.currentTimeMillis(); Core.say(text); Speech.speak(text); }

    void pet() {
        // Incrementing sequence stops any walk in progress.
        sequence++; heldUntil = System.currentTimeMillis() + 10000;
        Core.setPose("love", false);
        talk(new String[]{"Yoqimli bo‘ldi! ♥", "Hihi, rahmat! 😊", "Yana silaysizmi? ✨",
                "Men ham sizni ko‘rib xursandman."}[(int)(Math.random()*4)]);
    }

    void dragStart(JSONObject payload) {
        // Unlike native touch this drag starts without a slop check, with a 15 s hold.
        sequence++; touching = true; startX = lp.x; startY = lp.y;
        touchX = payload.optDouble("x"); touchY = payload.optDouble("y");
        heldUntil = System.currentTimeMillis() + 15000;
    }
    void drag(JSONObject payload) {
        if (web == null) return;
        // Offsets are page coordinates from the payload, measured from the touchX/touchY of
        // dragStart.
        lp.x = startX + (int) (payload.optDouble("x") - touchX);
        lp.y = startY + (int) (payload.optDouble("y") - touchY);
        clamp();
        wm.updateViewLayout(web, lp);
        syncWindow();
    }
    void dragEnd() {
        // sequence is left alone here; the increment in dragStart has already cancelled walks.
        touching = false; homeX = lp.x; homeY = lp.y; preferredY = lp.y;
        heldUntil = System.currentTimeMillis() + 10000;
    }

    int walkDistance = 0;

    void moveToEdge(int edge) {
        direction = edge; heldUntil = System.currentTimeMillis() + 10000;
        // A walk distance of the full screen width makes clamping stop it exactly at an edge; walk
        // still reverses direction if the robot is already within 4 px of an edge.
        walkDistance = metrics().widthPixels; walk();
    }
    /**
     * runningWalk is read and cleared by the next walk, so only that one walk runs.
     */
    void run() { runningWalk = true; walk(); }
    boolean runningWalk;

    /** Moves the robot horizontally in 60 steps; a newer sequence or a touch cancels the remaining steps. */
    void walk() {
        boolean running = runningWalk; runningWalk = false;
        DisplayMetrics dm = metrics();
        int minX = -edgeMargin();
        int maxX = Math.max(minX, dm.widthPixels - lp.width + edgeMargin());
        // Nothing happens when there is no horizontal room.
        if (maxX - minX < 1) return;
        int seq = ++sequence, startPos = lp.x;
        // Default step is 110 dp in calm mode or 160 dp in lively mode; a distance from moveToEdge
        // is used once, then reset.
        int max = walkDistance > 0 ? walkDistance : (int) ((Core.prefs.getString("mode", "calm").equals("lively") ? 160 : 110) * dm.density);
        walkDistance = 0;
        // Within 4 px of an edge the robot turns back.
        if (lp.x >= maxX - 4) direction = -1;
        else if (lp.x <= minX + 4) direction = 1;
        int distance = direction * max;
        int target = Math.max(minX, Math.min(maxX, startPos + distance));
        // Example: at maxX − 6 facing right, the target is clamped to maxX, only 6 px away, so the
        // direction flips and it walks left the full distance.
        if (Math.abs(target - startPos) < 10) {
            direction = -direction;
            target = Math.max(minX, Math.min(maxX, startPos + direction * max));
        }
        int destination = target;
        Core.setPose(running ? "run" : "walk", false);
        // Walking 110 dp takes 110·48 = 5280 ms; running it takes 110·18 = 1980 ms; shorter trips
        // use the 3000 or 1800 ms floor.
        int duration = Math.max(running ? 1800 : 3000,
                (int) (Math.abs(destination - startPos) / dm.density * (running ? 18 : 48)));
        int frames = 60;
        // All 60 steps are posted at once; each computes its position from startPos, so a step
        // that is skipped causes no drift, and a cancelled walk stops part-way without the sit
        // pose.
        for (int i = 1; i <= frames; i++) {
            final int step = i;
            handler.postDelayed(() -> {
                if (web == null || seq != sequence || touching || !awake || Core.busy) return;
                lp.x = startPos + (destination - startPos) * step / frames;
                clamp();
                wm.updateViewLayout(web, lp);
                syncWindow();
                if (step == frames) Core.setPose("sit", false);
            }, (long) step * duration / frames);
        }
    }

    /** Idle behaviour every 18 seconds: a random pose, an occasional walk and a chatter phrase. */
    final Runnable idle = new Runnable() {
        public void run() {
            // With web gone, the runnable stops rescheduling itself.
            if (web == null) return;
            long now = System.currentTimeMillis();
            if (awake && !touching && !Core.busy && now > heldUntil
                    && Core.prefs.getBoolean("autonomy", true)) {
                String[] rest = {"read", "tea", "sit", "stretch", "smile", "lookaround", "play", "hungry", "wink", "dance_sway", "relax"};
                Core.setPose(environment != null && environment.music ? "dance_sway" : rest[(int)(Math.random()*rest.length)], false);
                // cycles counts only eligible runs, so a walk starts on the 1st, 4th, 7th and so
                // on, and never while environment reports music.
                if (cycles++ % 3 == 0 && (environment == null || !environment.music)) walk();
                if (Core.prefs.getBoolean("chatter", true) && now - lastTalk > 180000) {
                    String[] phrases = {"Ishlaringiz qanday ketyapti? Gaplashamizmi?",
                            "Bir oz cho‘zilib olamizmi?",
                            "Men shu yerdaman. Yordam kerak bo‘lsa, ikki marta bosing.",
                            "Choy uchun kichkina tanaffus qilamizmi?",
                            "Menga bir savol bering, birga o‘ylab ko‘ramiz."};
                    // Never repeats the previous phrase.
                    int pick = (lastPhrase + 1 + (int) (Math.random() * 4)) % phrases.length;
                    // The offset from the previous phrase is 1 to 4 modulo 5: lastPhrase 4 gives
                    // picks 0–3, and the first run (lastPhrase −1) also gives 0–3.
                    lastPhrase = pick;
                    talk(phrases[pick]);
                }
            }
            handler.postDelayed(this, 18000);
        }
    };

    /** Re-checks the free screen area every half second while the screen is on. */
    final Runnable boundsWatch = new Runnable() {
        public void run() {
            if (web == null) return;
            // The check runs only while awake, but rescheduling goes on so it resumes after
            // screen-on.
            if (awake) refreshBounds();
            handler.postDelayed(this, 500);
        }
    };

    void configure() {
        if (web == null) return;
        // resize comes before clamp because clamp uses lp.height; fitRobot and listen then apply
        // the new size and the current motion preference.
        resize();
        clamp();
        wm.updateViewLayout(web, lp);
        syncWindow();
        fitRobot();
        listen();
        if (!Core.prefs.getBoolean("motion", true))
            Core.js(web, "if(typeof tilt==='function')tilt(0);");
    }
    void fitRobot() {
        if (web == null || web.getWidth() < 1 || web.getHeight() < 1) return;
        float scale = web.getScale();
        // Sizes go to the page in CSS pixels: a 376 px window at scale 2 is reported as 188.
        if (scale <= 0) scale = getResources().getDisplayMetrics().density;
        Core.js(web, "if(typeof setScale==='function')setScale(" + (Core.prefs.getInt("size", 135) / 235.0)
                + "," + (web.getWidth() / scale) + "," + (web.getHeight() / scale) + ");");
    }
    void syncWindow() {
        if (web == null) return;
        // Posted so that the on-screen location is read after the layout update has been applied;
        // the page gets the requested x and the actual x.
        web.post(() -> {
            if (web == null) return;
            int[] location = new int[2]; web.getLocationOnScreen(location);
            float density = web.getScale();
            if (density <= 0) density = metrics().density;
            Core.js(web, "if(typeof actualScreenEdge==='function')actualScreenEdge(" + (lp.x / density)
                    + "," + (location[0] / density) + "," + (metrics().widthPixels / density) + ");");
        });
    }

    @Override public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Light below 3 reacts at most once a minute.
            if (environment != null && event.values[0] < 3 && now - lastLight > 60000) {
                lastLight = now;
                environment.react("sleepy", "Qorong‘i bo‘ldi. Dam olamizmi?");
            }
            return;
        }
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Free fall: total acceleration below 2 m/s².
        if ((float) Math.sqrt(x * x + y * y + z * z) < 2f && now - lastFall > 15000) {
            // The 15 s cooldown and this check come before the awake/touching return, so a fall is
            // reported even during a drag.
            lastFall = now;
            if (environment != null) environment.react("scared", "Voy! Ehtiyot bo‘ling!");
        }
        // Low-pass filtered gravity.
        gx = gx * .85f + x * .15f;
        // Each reading moves the estimate 15% of the way: with gx 0 and a steady x of 10, gx
        // becomes 1.5, then 2.775, so short jolts barely shift it.
        gy = gy * .85f + y * .15f;
        gz = gz * .85f + z * .15f;
        // The filter is updated before this return, so it is current again when the touch ends.
        if (!awake || touching || Core.busy || web == null) return;

        // Phone turned upside down or back.
        boolean nowInverted = gy < -6f;
        // The state only changes once |gy| exceeds 6, so readings near the threshold do not flip
        // it back and forth; a 5 s cooldown applies.
        if (nowInverted != inverted && Math.abs(gy) > 6f && now - lastShake > 5000) {
            inverted = nowInverted;
            lastShake = now;
            heldUntil = now + 4000;
            Core.setPose(inverted ? "held" : "surprised", false);
            Core.js(web, "if(typeof roll==='function')roll();");
        }

        // Screen orientation changed.
        int currentRotation = wm.getDefaultDisplay().getRotation();
        // The first reading only records the rotation; a change triggers a roll with a 3 s
        // cooldown.
        if (rotation != -1 && currentRotation != rotation && now - lastShake > 3000) {
            lastShake = now;
            heldUntil = now + 4000;
            Core.js(web, "if(typeof roll==='function')roll();");
        }
        rotation = currentRotation;

        // Shake is the distance of the raw reading from filtered gravity; above 12 m/s² it reacts,
        // at most once per 8 s.
        float shake = (float) Math.sqrt((x - gx) * (x - gx) + (y - gy) * (y - gy) + (z - gz) * (z - gz));
        if (shake > 12f && now - lastShake > 8000) {
            lastShake = now;
            heldUntil = now + 5000;
            Core.setPose("surprised", false);
            Core.js(web, "if(typeof roll==='function')roll();");
            Core.say("Voy, yumalab ketdim! 😄");
        }

        // Horizontal tilt relative to the current screen orientation: slides and tilts the robot.
        if (now - lastSensor < 130) return;
        // Tilt sliding and page updates are limited to one per 130 ms.
        lastSensor = now;
        float d;
        // Maps filtered gravity onto the screen's current horizontal axis.
        if (currentRotation == Surface.ROTATION_90) d = -gy;
        else if (currentRotation == Surface.ROTATION_270) d = gy;
        else if (currentRotation == Surface.ROTATION_180) d = -gx;
        else d = gx;
        if (Math.abs(d) > 3f && now > heldUntil && Core.prefs.getBoolean("autonomy", true)) {
            sequence++;
            // Example: d = 5 at density 2 moves the window (int)(−5·2·1.4) = −14 px; the sequence
            // increment above stops any walk.
            lp.x += (int) (-d * metrics().density * 1.4);
            clamp();
            wm.updateViewLayout(web, lp);
            syncWindow();
        }
        // The page tilt is −2·d limited to ±16, so d = 5 sends −10.
        Core.js(web, "if(typeof tilt==='function')tilt(" + Math.max(-16, Math.min(16, -d * 2)) + ");");
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // configure is re-run under the new screen size, and the clamped position becomes the new
        // home.
        sequence++;
        configure();
        homeX = lp.x; homeY = lp.y; preferredY = lp.y;
        // Zeroing safeBottom makes clamp use the fallback until the next measurement, and makes
        // refreshBounds never match it as unchanged, so it always applies the new band.
        safeBottom = 0;
        handler.post(this::refreshBounds);
    }

    /**
     * The system does not recreate the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        if (environment != null) environment.stop();
        // Pending timers and walk steps are removed first, so none of them reaches web after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        if (sensors != null) sensors.unregisterListener(this);
        try { unregisterReceiver(screen); } catch (Exception ignored) {}
        Speech.stop();
        if (probe != null) {
            try { wm.removeView(probe); } catch (Exception ignored) {}
            probe = null;
        }
        if (web != null) {
            try { wm.removeView(web); } catch (Exception ignored) {}
            // The "Robi" interface is removed before the WebView is destroyed; Core's references
            // are cleared last.
            web.removeJavascriptInterface("Robi");
            web.destroy();
        }
        Core.overlay = new WeakReference<>(null);
        Core.service = null;
        super.onDestroy();
    }
}
