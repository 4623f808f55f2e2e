/*
 * Checks a JSON update manifest on a background executor and compares its version_code with the
 * installed one. The result goes to the UI through Core.deliver, and status messages through
 * Core.emit. Automatic checks run at most once every six hours, while manual ones always run and
 * report failures. A manifest is stored in latest only after its download link passes validation,
 * so open() uses either that link or the site's platforms page.
 */
package uz.nurillox.robi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;

final class Updater {

    static final String BASE = "https://updates.example";
    static JSONObject latest;
    static long checked = 0;

    static void check(boolean manual) {
        long now = System.currentTimeMillis();
        // 6 * 3600_000 is 21,600,000 ms, which is six hours. Because checked starts at 0, the
        // first automatic check always runs.
        if (!manual && now - checked < 6 * 3600_000) return;
        // The time is recorded before the request, so a failed automatic check also waits six
        // hours before the next try.
        checked = now;
        if (manual) Core.emit("status", "Yangilanish tekshirilmoqda…");
        Core.auxiliary.execute(() -> {
            try {
                // The timestamp query parameter makes each request URL unique.
                JSONObject m = Core.request(BASE + "/downloads/android-update.json?t=" + System.currentTimeMillis(), null, "");
                PackageManager pm = Core.app.getPackageManager();
                int cur = pm.getPackageInfo(Core.app.getPackageName(), 0).versionCode;
                // APK havolasi faqat HTTPS orqali rasmiy domendagi /downloads/ yo'lidan qabul qilinadi.
                Uri uri = Uri.parse(m.getString("url"));
                if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                        || uri.getPath() == null || !uri.getPath().startsWith("/downloads/")) throw new Exception();
                latest = m;
                // Example: a manifest version_code of 42 against an installed 41 reports an
                // update; an equal or lower code reports none.
                boolean available = m.getInt("version_code") > cur;
                Core.deliver(new JSONObject().put("type", "update").put("available", available)
                        .put("version", m.getString("version_name")).put("notes", m.optString("notes")));
                if (manual) Core.emit("status", available
                        ? "Yangi Robi tayyor. Yuklab olib Android oynasida yangilang."
                        : "Eng yangi versiya o‘rnatilgan: " + m.getString("version_name"));
            } catch (Exception e) {
                // Automatic failures stay silent. Manual ones still offer the download, with
                // available set to true, so the user can update from the browser.
                if (manual) {
                    Core.emit("status", "Avtomatik tekshirish ulanmayapti. Saytdagi Android tugmasidan so‘nggi APKni yuklang.");
                    try { Core.deliver(new JSONObject().put("type", "update").put("available", true)
                            .put("version", "saytdagi so‘nggi").put("notes", "Brauzerdan yuklab oling va APKni ochib Yangilash tugmasini bosing.")); } catch (Exception ignored) {}
                }
            }
        });
    }

    static void open(Context c) {
        // Falls back to the platforms page when no validated manifest exists or it has no url.
        String url = latest != null ? latest.optString("url", BASE + "/#platforms") : BASE + "/#platforms";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(i); Core.emit("status", "Yuklangan APKni oching → Androidda Yangilash. Sozlamalaringiz saqlanadi."); }
        catch (Exception e) { Core.emit("status", "Brauzer ochilmadi. " + BASE.replace("https://", "") + " saytini oching."); }
    }
}
