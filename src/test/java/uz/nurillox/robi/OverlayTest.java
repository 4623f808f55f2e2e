/*
 * Runs RobotService, the floating robot window, under Robolectric and checks how it answers bridge
 * actions, touches, sensor readings, screen, battery and network broadcasts, and music playback.
 * startOverlay comes first in the overlay tests: it adds the accelerometer and light sensors,
 * grants the overlay permission and starts the service through the overlay action. Reactions hold
 * the robot for real-clock seconds, so release() clears those timestamps between steps.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

public class OverlayTest extends Phone {
    ServiceController<RobotService> controller;
    RobotService robot;
    Sensor accelerometer, light;

    void startOverlay() throws Exception {
        // Sensors are added before the service starts, so they exist when it is created.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(light);
        // With the overlay permission granted, the overlay action starts the service rather than
        // the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        post("{\"action\":\"overlay\"}");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RobotService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(RobotService.class, started).create().startCommand(0, 1);
        robot = controller.get();
        // The window manager gives the overlay its window's size.
        robot.web.setRight(robot.lp.width);
        robot.web.setBottom(robot.lp.height);
        settle();
    }

    void touch(int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Feeds the event to nativeTouch directly, stamped with the current uptime.
        robot.nativeTouch(MotionEvent.obtain(now, now, action, x, y, 0));
        settle();
    }

    void tap(float y) throws Exception { touch(MotionEvent.ACTION_DOWN, 100, y); touch(MotionEvent.ACTION_UP, 100, y); }

    void sense(Sensor sensor, float... values) throws Exception {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        record();
        settle();
    }

    /** Each reaction holds the robot for seconds of the real clock; this lets them pass. */
    void release() { robot.tapAt = 0; robot.heldUntil = 0; robot.lastShake = 0; robot.lastSensor = 0; }

    @Test public void posesPetAndSounds() throws Exception {
        post("{\"action\":\"petAction\",\"name\":\"wave\"}");
        assertEquals("wave", lastCall("setState"));
        // wave lasts under five seconds, then the robot is idle.
        later(5000);
        assertEquals("idle", lastCall("setState"));
        post("{\"action\":\"petAction\",\"name\":\"dance_disco\"}");
        // dance_disco is still on after five seconds and back to idle after twelve.
        later(5000);
        assertEquals("dance_disco", lastCall("setState"));
        later(7000);
        assertEquals("idle", lastCall("setState"));
        post("{\"action\":\"petAction\",\"name\":\"fly\"}");
        // sleep replaces fly and stays on after thirteen seconds.
        post("{\"action\":\"petAction\",\"name\":\"sleep\"}");
        later(13000);
        assertEquals("sleep", lastCall("setState"));
        post("{\"action\":\"petAction\",\"name\":\"knock\"}");
        assertEquals("wake", lastCall("setState"));
        assertEquals("Kim keldi? Men shu yerdaman! 😊", lastCall("say"));
        post("{\"action\":\"pet\"}");
        assertEquals("love", lastCall("setState"));
        post("{\"action\":\"sound\",\"name\":\"pet\"}");
        assertEquals(13, Effects.ids.size());
    }

    @Test public void theOverlayShowsTheRobotAndFollowsTouches() throws Exception {
        // Without the permission, overlay opens the manage-overlay screen for this package
        // instead.
        ShadowSettings.setCanDrawOverlays(false);
        post("{\"action\":\"overlay\"}");
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:uz.nurillox.robi", permission.getDataString());
        startOverlay();
        assertEquals(robot, Core.service);
        assertEquals("file:///android_asset/robot.html", shadowOf(robot.web).getLastLoadedUrl());

        int x = robot.lp.x, y = robot.lp.y;
        // Pressing at (100,100) and moving to (40,60) is a drag of -60 in x and -40 in y; the
        // robot shows held meanwhile and the window ends moved by exactly that.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 40, 60);
        assertEquals("held", lastCall("setState"));
        touch(MotionEvent.ACTION_UP, 40, 60);
        settle();
        assertEquals(x - 60, robot.lp.x);
        assertEquals(y - 40, robot.lp.y);

        // A single tap reacts only after a short wait, hence later(350); at 60% of the height it
        // gives love, at 64% belly.
        tap(robot.web.getHeight() * .6f);
        later(350);
        assertEquals("love", lastCall("setState"));
        release();
        tap(robot.web.getHeight() * .64f);
        later(350);
        assertEquals("belly", lastCall("setState"));
        // With the pose at home, a tap at the top gives the knock line.
        Core.pose = "home";
        release();
        tap(0);
        later(350);
        assertEquals("Taq-taq! Kim keldi? 😊", lastCall("say"));
        release();
        // Two taps in a row open the compact chat window.
        tap(0);
        tap(0);
        assertEquals(QuickActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // moveLeft walks to the left edge, where x is the negative edge margin, and then sits.
        post("{\"action\":\"moveLeft\"}");
        later(20000);
        assertEquals(-robot.edgeMargin(), robot.lp.x);
        assertEquals("sit", lastCall("setState"));
        int width = robot.lp.width;
        save(",\"size\":180");
        assertTrue(robot.lp.width > width);
        // Idle poses and chatter come on their own.
        release();
        // Eighteen idle seconds are enough for the robot to speak on its own.
        later(18000);
        assertTrue(robot.lastTalk > 0);

        // stopOverlay stops the service, and destroying it clears Core.service.
        post("{\"action\":\"stopOverlay\"}");
        assertEquals(RobotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(Core.service);
    }

    @Test public void theOverlayReactsToThePhone() throws Exception {
        startOverlay();
        // A total of only 0.5, against the usual 9.8, scares the robot.
        sense(accelerometer, 0, 0, 0.5f);
        assertEquals("scared", lastCall("setState"));
        assertEquals("Voy! Ehtiyot bo‘ling!", lastCall("say"));
        release();
        // A reading far above gravity, 30 along x, gives its own line.
        sense(accelerometer, 30, 0, 9.8f);
        assertEquals("Voy, yumalab ketdim! 😄", lastCall("say"));
        release();
        // Resets the service's gravity values to lying flat, so the next readings build up from
        // there.
        robot.gx = 0; robot.gy = 0; robot.gz = 9.8f;
        // Eight readings with gravity along negative y turn into held.
        for (int i = 0; i < 8; i++) sense(accelerometer, 0, -9.8f, 2);
        assertEquals("held", lastCall("setState"));
        release();
        // Ten readings tilted by 6 along x settle the estimate; one more moves the window left and
        // sends a negative tilt to the page.
        for (int i = 0; i < 10; i++) sense(accelerometer, 6, -9.8f, 2);
        int x = robot.lp.x;
        release();
        sense(accelerometer, 6, -9.8f, 2);
        assertTrue(robot.lp.x < x);
        assertTrue(scripts.stream().anyMatch(script -> script.contains("tilt(-")));
        release();
        // A light level of 1 makes the robot sleepy.
        sense(light, 1);
        assertEquals("sleepy", lastCall("setState"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertEquals("sleep", lastCall("setState"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals("wave", lastCall("setState"));

        // Pairs of level and plugged: half charge unplugged waves, 99 plugged feeds, full plugged
        // celebrates, 5 unplugged is tired.
        String[] battery = {"50,0", "99,1", "100,1", "5,0"}, poses = {"wave", "feed", "celebrate", "tired"};
        for (int i = 0; i < battery.length; i++) {
            release();
            String[] state = battery[i].split(",");
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(state[0]))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(state[1])));
            settle();
            assertEquals(poses[i], lastCall("setState"));
        }

        ConnectivityManager.NetworkCallback network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkCallbacks().iterator().next();
        release();
        network.onLost(ShadowNetwork.newInstance(1));
        settle();
        assertEquals("Internet uzildi. Ulanishni kutaman.", lastCall("say"));
        release();
        network.onAvailable(ShadowNetwork.newInstance(1));
        settle();
        assertEquals("excited", lastCall("setState"));

        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        release();
        // Music playing for five seconds brings the dance line; once it stops, a clap.
        audio.setIsMusicActive(true);
        later(5000);
        assertEquals("Musiqa! Kichkina raqs qilaman ♫", lastCall("say"));
        release();
        audio.setIsMusicActive(false);
        later(5000);
        assertEquals("clap", lastCall("setState"));
    }

    @Test public void clampWalkAndReactionHolds() throws Exception {
        startOverlay();
        // clamp keeps x between minus the edge margin and the screen width minus the window width
        // plus the margin, so the robot can reach past each edge by the margin.
        int margin = robot.edgeMargin(), width = robot.metrics().widthPixels;
        robot.lp.x = 100000;
        robot.clamp();
        assertEquals(width - robot.lp.width + margin, robot.lp.x);
        robot.lp.x = -100000;
        robot.clamp();
        assertEquals(-margin, robot.lp.x);
        // At the right edge facing right, a walk turns back.
        robot.lp.x = width - robot.lp.width + margin - 2;
        robot.direction = 1;
        robot.walk();
        assertEquals(-1, robot.direction);
        // After six seconds the walk has taken it more than 100 pixels left of that edge.
        later(6000);
        assertTrue(robot.lp.x < width - robot.lp.width + margin - 100);

        release();
        // Each of the next four blocks one reaction: a hold in the future, a touch in progress,
        // Core.busy, and autonomy switched off; none may show angry.
        robot.heldUntil = System.currentTimeMillis() + 60000;
        robot.environment.react("angry", "held");
        release();
        robot.touching = true;
        robot.environment.react("angry", "touching");
        robot.touching = false;
        Core.busy = true;
        robot.environment.react("angry", "busy");
        Core.busy = false;
        save(",\"autonomy\":false");
        release();
        robot.environment.react("angry", "autonomy off");
        settle();
        assertNotEquals("angry", lastCall("setState"));
        // With chatter off, the pose still shows but the bubble text is withheld.
        save(",\"chatter\":false");
        release();
        robot.environment.react("proud", "quiet");
        settle();
        assertEquals("proud", lastCall("setState"));
        assertNotEquals("quiet", lastCall("say"));
    }
}
