/*
 * Watches battery, network and music playback for a RobotService and turns their changes into
 * short reactions through react. react acts only when autonomy is on, the service is awake, not
 * touched, Core is not busy and no hold is active. start registers the receiver and network
 * callback and begins a 5 s poll on the main looper. stop removes all three.
 */
package uz.nurillox.robi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class Environment {
    final RobotService service;
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * initial suppresses reactions to the first battery broadcast, which only records the starting
     * state. lowAt limits the low-battery warning to once per 30 minutes.
     */
    ConnectivityManager cm; ConnectivityManager.NetworkCallback network; boolean charging = false, initial = true, music = false; int battery = 100; long lowAt = 0;
    Environment(RobotService s) { service = s; }
    /**
     * Percent is level * 100 / scale, so 45 of 50 gives 90; Math.max guards against a zero scale.
     * charging is updated last, so "plugged && !charging" catches the plug-in edge. Only the first
     * matching reaction of the three fires.
     */
    final BroadcastReceiver power = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { int old = battery; battery = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / Math.max(1, i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)); boolean plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0; if (!initial) { if (plugged && !charging) react("feed","Mmm, energiya! ⚡"); else if (!plugged && battery <= 10 && System.currentTimeMillis()-lowAt>1800000L) { lowAt = System.currentTimeMillis(); react("tired","Quvvat kamaydi. Telefonni zaryadlaymizmi?"); } else if (battery == 100 && old < 100 && charging) react("celebrate","Quvvat to‘ldi! ⚡"); } charging = plugged; initial = false; } };
    /**
     * Reacts only on a change in music state. The poll reschedules itself every 5000 ms even while
     * asleep, but music is updated only when awake, so a change made during sleep is reacted to
     * after waking.
     */
    final Runnable poll = new Runnable() { public void run() { if (service.awake && Core.prefs.getBoolean("autonomy", true)) { boolean m = ((AudioManager)service.getSystemService(Context.AUDIO_SERVICE)).isMusicActive(); if (m && !music) react("dance_sway","Musiqa! Kichkina raqs qilaman ♫"); else if (!m && music) react("clap","Musiqa uchun rahmat ♫"); music = m; } h.postDelayed(this, 5000); } };
    /**
     * Each accepted reaction holds for 7000 ms, so another reaction within 7 s is dropped. The
     * "chatter" preference controls speech only, not the pose.
     */
    void react(String pose, String say) { if (!Core.prefs.getBoolean("autonomy", true) || !service.awake || service.touching || Core.busy || System.currentTimeMillis() < service.heldUntil) return; service.sequence++; service.heldUntil = System.currentTimeMillis() + 7000; Core.setPose(pose, false); if (Core.prefs.getBoolean("chatter", true)) Core.say(say); }
    /**
     * The lost flag makes the first onAvailable after registration silent; only a real
     * reconnection reacts. Callbacks are posted to h so react runs on the main looper.
     */
    void start() { IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) service.registerReceiver(power, f, Context.RECEIVER_NOT_EXPORTED); else service.registerReceiver(power, f); cm = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE); network = new ConnectivityManager.NetworkCallback() { boolean lost = false; public void onAvailable(Network n) { if (lost) { lost = false; h.post(() -> react("excited","Internet qaytdi!")); } } public void onLost(Network n) { lost = true; h.post(() -> react("sad","Internet uzildi. Ulanishni kutaman.")); } }; try { cm.registerDefaultNetworkCallback(network); } catch (Exception ignored) {} h.post(poll); }
    /**
     * Removing all messages also stops the self-posting poll. Failures are ignored, including when
     * start never ran and cm is null.
     */
    void stop() { h.removeCallbacksAndMessages(null); try { service.unregisterReceiver(power); } catch (Exception ignored) {} try { cm.unregisterNetworkCallback(network); } catch (Exception ignored) {} }
}
