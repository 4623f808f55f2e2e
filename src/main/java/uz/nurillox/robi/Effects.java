/*
 * Loads a fixed list of WAV clips from assets/sounds into one shared SoundPool and plays them by
 * name. Sounds play only when the "sounds" preference is on, with at least 600 ms between plays.
 * The pool and its maps are static and are touched inside play's UI-thread post.
 */
package uz.nurillox.robi;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Effects {
    static SoundPool pool; static Map<String,Integer> ids = new HashMap<>(); static Set<Integer> ready = new HashSet<>(); static long last = 0;
    static void init() {
        // Runs only once; later calls return because pool is already set.
        if (pool != null) return;
        pool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        // Only samples whose load status is 0 go into ready, so play skips clips that are still
        // loading or failed.
        pool.setOnLoadCompleteListener((p, id, status) -> { if (status == 0) ready.add(id); });
        // A missing or unreadable asset is skipped, so its name has no id and play does nothing
        // for it.
        for (String name : new String[]{"song","greeting","pet","sleep","wake","surprise","step","home","prayer","laugh","hurt","wind","knock"}) try (AssetFileDescriptor f = Core.app.getAssets().openFd("sounds/" + name + ".wav")) { ids.put(name, pool.load(f, 1)); } catch (Exception ignored) {}
    }
    /**
     * The volume preference is clamped to 0–100 and scaled, so the default 35 gives 0.35 per
     * channel. last changes only after a real play, so a dropped or unloaded sound does not start
     * the 600 ms gap.
     */
    static void play(String name) { Core.ui.post(() -> { init(); long now = System.currentTimeMillis(); if (!Core.prefs.getBoolean("sounds", true) || now - last < 600) return; Integer id = ids.get(name); if (id != null && ready.contains(id)) { float v = Math.max(0, Math.min(100, Core.prefs.getInt("volume", 35))) / 100f; pool.play(id, v, v, 1, 0, 1f); last = now; } }); }
}
