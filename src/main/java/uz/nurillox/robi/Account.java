/*
 * Keeps the local reminders list and a few profile preferences in step with a remote account
 * service. An AES-GCM-encrypted bearer token in preferences decides whether anything syncs. mark
 * and changedPrefs record changed reminder ids and preference values as dirty. sync sends those
 * entries on the single-thread queue, clears only the ones still unchanged, and passes the reply
 * to apply, which always runs on the main thread. While the applying flag is set, mark and
 * changedPrefs return early, so writes made by apply, login and logout are not recorded as local
 * edits.
 */
package uz.nurillox.robi;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Account {
  static final String BASE = "https://sync.example/api/";

  /**
   * Splits the stored "IV:ciphertext" pair and decrypts it under Core.secret(). A missing value, a
   * bad split or a failed decryption all yield an empty string, which every caller treats as
   * signed out.
   */
  static String token() {
    try {
      String[] p = Core.prefs.getString("accountToken", "").split(":");
      if (p.length != 2) return "";
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // 128 is the GCM tag length in bits, and the IV is the first base64 part.
      c.init(Cipher.DECRYPT_MODE, Core.secret(), new GCMParameterSpec(128, Base64.decode(p[0], Base64.NO_WRAP)));
      return new String(c.doFinal(Base64.decode(p[1], Base64.NO_WRAP)), "UTF-8");
    } catch (Exception e) { return ""; }
  }

  /**
   * Each call lets the cipher pick a fresh IV and stores it before the ciphertext. The colon
   * separator never appears in base64 output, so token() always splits the value into exactly two
   * parts.
   */
  static void storeToken(String token) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, Core.secret());
    Core.prefs.edit().putString("accountToken", Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
      + ":" + Base64.encodeToString(c.doFinal(token.getBytes("UTF-8")), Base64.NO_WRAP)).apply();
  }

  /**
   * Sends one call to BASE plus endpoint and returns the parsed JSON reply. Any status outside
   * 200–299 becomes an IOException that carries the server's "error" field or a fixed message.
   */
  static JSONObject request(String endpoint, String method, JSONObject body, String token) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + endpoint).openConnection();
    // Redirects are not followed, so a 3xx status arrives here as a non-2xx status and throws
    // below.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(12000); c.setReadTimeout(30000); c.setRequestMethod(method);
    c.setRequestProperty("User-Agent", "RobiAndroid/0.7");
    c.setRequestProperty("Accept", "application/json");
    // An empty token, as login passes, sends no Authorization header.
    if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
    }
    int status = c.getResponseCode();
    // getErrorStream can return null, which leaves the body empty.
    InputStream in = status >= 200 && status < 300 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Response bodies are capped at roughly 1 MB
    if (in != null) try (InputStream source = in) {
      byte[] buffer = new byte[4096]; int n;
      while ((n = source.read(buffer)) != -1) {
        // The size check runs before each write, so the buffer can pass 1,000,000 bytes by up to
        // one 4096-byte chunk before the next read aborts.
        if (out.size() > 1_000_000) throw new IOException();
        out.write(buffer, 0, n);
      }
    }
    c.disconnect();
    // The body is parsed before the status is checked, so a reply that is not JSON throws a
    // JSONException on success, and on an error status gives the fixed message below.
    JSONObject data; try { data = new JSONObject(out.toString("UTF-8")); } catch (Exception e) { if (status >= 200 && status < 300) throw e; data = new JSONObject(); }
    // For example, a 401 reply with {"error":"x"} throws IOException("x").
    if (status < 200 || status >= 300) throw new IOException(data.optString("error", "Ulanishda xato"));
    return data;
  }

  /**
   * Builds the profile snapshot that changedPrefs compares and login checks against the server.
   * lat and lon are stored as strings and parsed here, so an unparsable value stops the chain and
   * leaves the later keys out.
   */
  static JSONObject prefs() {
    JSONObject p = new JSONObject();
    try {p.put("name", Core.prefs.getString("name", "Do‘stim"))
      .put("lat", Double.parseDouble(Core.prefs.getString("lat", "41.3111")))
      .put("lon", Double.parseDouble(Core.prefs.getString("lon", "69.2797")))
      .put("prayer", Core.prefs.getBoolean("prayer", false))
      .put("wellness", Core.prefs.getBoolean("wellness", false));} catch (Exception ignored) {}
    return p;
  }
  /**
   * syncing stops a second sync from being queued while one is running. applying suppresses dirty
   * tracking.
   */
  static volatile boolean syncing = false, applying = false;
  static boolean started = false;

  /**
   * Reads the ids of reminders with unsent local edits. Unreadable data gives an empty set, and
   * duplicate ids collapse.
   */
  static Set<String> dirty() {
    Set<String> out = new HashSet<>();
    try { JSONArray a = new JSONArray(Core.prefs.getString("accountDirty", "[]"));
      for (int i = 0; i < a.length(); i++) out.add(a.getString(i)); } catch (Exception ignored) {}
    return out;
  }

  /**
   * Items are compared only by title, time, kind and done, so changes to other fields never count
   * as edits. For example, an item gives "Tea|1700000000000|once|false".
   */
  static String signature(JSONObject item) {
    return item.optString("title") + "|" + item.optLong("time") + "|" + item.optString("kind") + "|" + item.optBoolean("done");
  }

  /**
   * Adds the id of every new item whose id is missing from oldItems or whose signature differs,
   * and the id of every old item missing from newItems, so sync sends its deletion.
   */
  static synchronized void mark(JSONArray oldItems, JSONArray newItems) {
    if (applying || token().isEmpty()) return;
    Set<String> changed = dirty(), kept = new HashSet<>();
    for (int i = 0; i < newItems.length(); i++) {
      JSONObject next = newItems.optJSONObject(i); if (next == null) continue;
      kept.add(next.optString("id"));
      JSONObject old = null;
      for (int j = 0; j < oldItems.length(); j++) {
        JSONObject item = oldItems.optJSONObject(j);
        if (item != null && item.optString("id").equals(next.optString("id"))) { old = item; break; }
      }
      if (old == null || !signature(old).equals(signature(next))) changed.add(next.optString("id"));
    }
    for (int j = 0; j < oldItems.length(); j++) { JSONObject item = oldItems.optJSONObject(j); if (item != null && !kept.contains(item.optString("id"))) changed.add(item.optString("id")); }
    Core.prefs.edit().putString("accountDirty", new JSONArray(changed).toString()).apply();
    // Removing and re-posting the flush restarts the one-second delay, so a burst of edits leads
    // to a single sync.
    Core.ui.removeCallbacks(flush);
    Core.ui.postDelayed(flush, 1000);
  }

  /**
   * before must be a prefs() snapshot taken before the edit. Each key whose string form changed is
   * merged into the pending profile object, so repeated edits keep only the latest value per key;
   * for example, renaming A to B stores {"name":"B"}.
   */
  static void changedPrefs(JSONObject before) {
    if (applying || token().isEmpty()) return;
    try {
      JSONObject dirty = new JSONObject(Core.prefs.getString("accountPrefsDirty", "{}")), now = prefs();
      for (Iterator<String> it = now.keys(); it.hasNext();) {
        String key = it.next(); if (!String.valueOf(before.opt(key)).equals(String.valueOf(now.opt(key)))) dirty.put(key, now.get(key));
      }
      Core.prefs.edit().putString("accountPrefsDirty", dirty.toString()).apply();
    } catch (Exception ignored) {}
    sync();
  }

  /**
   * started guards only the poll loop, so it is posted once. config is sent again on every call.
   */
  static void start() {
    if (!started) {
      started = true;
      Core.ui.postDelayed(poll, 30000);
    }
    config();
  }

  /**
   * Tells Core.deliver whether an account is signed in, plus the stored email and name. Failures
   * are dropped.
   */
  static void config() {
    try { Core.deliver(new JSONObject().put("type", "account")
      .put("signedIn", !token().isEmpty()).put("email", Core.prefs.getString("accountEmail", ""))
      .put("name", Core.prefs.getString("name", ""))); } catch (Exception ignored) {}
  }

  /**
   * Refused while Core.busy is set. On the queue it registers or logs in, bumps identityEpoch,
   * clears history, saves the token and the user id and email, and resets both dirty stores so a
   * previous account's pending edits are never sent.
   */
  static void login(JSONObject payload) {
    if (Core.busy) { Core.emit("accountError", "Avval javob tugashini kuting."); return; }
    queue.execute(() -> {
      try {
        boolean register = payload.optBoolean("register");
        JSONObject body = request("account/" + (register ? "register" : "login"), "POST", new JSONObject()
          .put("email", payload.optString("email")).put("password", payload.optString("password"))
          .put("name", payload.optString("name")), "");
        // Local reminders are captured here, before they are wiped.
        Core.identityEpoch++; Core.history = new JSONArray(); JSONArray pendingReminders = Core.reminders(); boolean firstLogin = !Core.prefs.getBoolean("accountHadLogin", false);
        Map<String, String> localKeys = new HashMap<>();
        // A key-local- value takes priority over the key- value. The keys are read before the new
        // account's data is written.
        if (firstLogin) for (String provider : new String[]{"openai", "groq"}) localKeys.put(provider, Core.prefs.getString("key-local-" + provider, Core.prefs.getString("key-" + provider, "")));
        storeToken(body.getString("token"));
        Core.prefs.edit().putString("accountId", body.getJSONObject("user").getString("id")).putString("accountEmail", body.getJSONObject("user").getString("email"))
          .putString("accountDirty", "[]").putString("accountPrefsDirty", "{}").apply();
        // On the first sign-in, local API keys move to keys scoped to the account id
        if (firstLogin) {
          SharedPreferences.Editor e = Core.prefs.edit().putBoolean("accountHadLogin", true); String id = body.getJSONObject("user").getString("id");
          for (String provider : new String[]{"openai", "groq"}) {
            String value = localKeys.get(provider);
            if (value != null && !value.isEmpty()) e.putString("key-" + id + "-" + provider, value);
            e.remove("key-" + provider).remove("key-local-" + provider);
          }
          e.apply();
        }
        // Storing an empty list while applying is set wipes the local reminders without marking
        // them dirty. apply then fills the list from the server.
        applying = true;
        Core.store(new JSONArray());
        applying = false; apply(body);
        if (register || firstLogin) {
          JSONArray merged = Core.reminders(); Set<String> seen = new HashSet<>();
          for (int i = 0; i < merged.length(); i++) seen.add(merged.getJSONObject(i).getString("id"));
          // On an id clash the server copy wins; only local items with ids the server lacks are
          // appended.
          for (int i=0;i<pendingReminders.length();i++) { JSONObject item = pendingReminders.getJSONObject(i); if (!seen.contains(item.getString("id"))) merged.put(item); }
          Core.store(merged);
        }
        JSONObject localOnly = new JSONObject(), remote = body.getJSONObject("profile");
        // Keys the server profile lacks become pending changes, so the first sync uploads them
        // instead of losing them.
        JSONObject localProfile = prefs(); for (Iterator<String> it = localProfile.keys(); it.hasNext();){String key=it.next(); if(!remote.has(key)) localOnly.put(key,localProfile.get(key));}
        if (localOnly.length()>0) Core.prefs.edit().putString("accountPrefsDirty",localOnly.toString()).apply();
        Core.ui.post(() -> { config(); Core.config(); Core.emit("status", "Profil ulandi. Qurilmalaringiz bir hisobda ishlaydi."); sync(); });
      } catch (Exception e) { Core.emit("accountError", e.getMessage() == null ? "Profilga ulanib bo‘lmadi." : e.getMessage()); }
    });
  }

  /**
   * The logout request's failure is ignored, so sign-out always completes locally. The main thread
   * then clears the account and key entries, wipes reminders without marking them, restores
   * default preferences and refreshes the prayer, wellness and config state.
   */
  static void logout() {
    queue.execute(() -> {
      String token = token();
      try { request("account/logout", "POST", new JSONObject(), token); } catch (Exception ignored) {}
      Core.ui.post(() -> { Core.identityEpoch++; Core.history = new JSONArray(); Speech.stop(); Core.say("Hisobdan chiqildi."); for (String key : new String[]{"accountToken", "accountId", "accountEmail", "accountDirty", "accountPrefsDirty", "key-openai", "key-groq"}) Core.prefs.edit().remove(key).apply();
        applying = true; Core.store(new JSONArray()); applying = false; Core.prefs.edit().putString("name", "Do‘stim").putBoolean("prayer",false).putBoolean("wellness",false).apply(); Core.removePrayer(); Core.wellness(); config(); Core.config(); });
    });
  }

  /**
   * Up to 50 dirty items, in list order and then deleted ones as {id, deleted: true}, are POSTed
   * together with the pending profile. With nothing to send, it GETs the profile instead.
   */
  static void sync() {
    if (token().isEmpty() || syncing) return;
    syncing = true;
    queue.execute(() -> {
      String token = token();
      try {
        Set<String> sent = dirty(); JSONObject profile = new JSONObject(Core.prefs.getString("accountPrefsDirty", "{}")); JSONArray remote = new JSONArray(), local = Core.reminders(); Map<String,String> sentSig = new HashMap<>();
        for (int i = 0; i < local.length(); i++) { JSONObject item = local.optJSONObject(i); if (item != null && remote.length()<50 && sent.contains(item.optString("id"))) { remote.put(item); sentSig.put(item.optString("id"), signature(item)); } }
        // A dirty id with no local item was deleted here, and goes as a deleted item.
        Set<String> gone = new HashSet<>(sent); for (int i = 0; i < local.length(); i++) { JSONObject item = local.optJSONObject(i); if (item != null) gone.remove(item.optString("id")); }
        for (Iterator<String> it = gone.iterator(); it.hasNext();) { String id = it.next(); if (remote.length()<50) remote.put(new JSONObject().put("id", id).put("deleted", true)); else it.remove(); }
        JSONObject body = remote.length()>0 || profile.length()>0 ? request("profile", "POST", new JSONObject().put("profile", profile).put("items", remote), token) : request("profile", "GET", null, token);
        // Drop the result if the account changed while the request was running
        if (!token.equals(token())) return;
        // An id leaves the dirty set only if its current signature still equals the one sent, or
        // it was sent deleted and is still gone, so edits made during the request wait for the
        // next sync. This block locks the same monitor as the static synchronized mark.
        synchronized(Account.class){ Set<String> now = dirty(); JSONArray currentLocal = Core.reminders(); now.removeAll(gone); for(int i=0;i<currentLocal.length();i++){JSONObject item=currentLocal.optJSONObject(i); if(item!=null && gone.contains(item.optString("id"))) now.add(item.optString("id")); if(item!=null && signature(item).equals(sentSig.get(item.optString("id")))) now.remove(item.optString("id"));} Core.prefs.edit().putString("accountDirty", new JSONArray(now).toString()).apply(); if(profile.toString().equals(Core.prefs.getString("accountPrefsDirty","{}"))) Core.prefs.edit().putString("accountPrefsDirty","{}").apply(); }
        apply(body); Core.ui.post(() -> { config(); Core.config(); Core.emit("sync", "Sinxronlandi ✓"); });
      } catch (Exception ignored) { Core.emit("sync", "Internet bo‘lsa sinxronlash davom etadi."); }
      finally { syncing = false; }
    });
  }

  /**
   * When signed out, it returns without changing anything. Server profile values overwrite local
   * ones, except keys still pending upload.
   */
  static void apply(JSONObject body) throws Exception {
    // Runs on the main thread; background callers wait up to 10 seconds for it
    if (Looper.myLooper() != Looper.getMainLooper()) {
      CountDownLatch done = new CountDownLatch(1); AtomicReference<Exception> error = new AtomicReference<>();
      // The re-entered call runs on the main thread, and any exception it throws is passed back
      // through the AtomicReference.
      Core.ui.post(() -> { try { apply(body); } catch (Exception e) { error.set(e); } finally { done.countDown(); } });
      // If the wait times out, the posted task can still run later.
      if (!done.await(10, TimeUnit.SECONDS)) throw new IOException("Sinxronlashni qayta urinib ko‘ring.");
      if (error.get() != null) throw error.get();
      return;
    }
    if (token().isEmpty()) return;
    // Holds the Core class lock like every other writer of the list, so a reminder stored meanwhile
    // on another thread is neither overwritten nor left unmarked while applying is set.
    synchronized (Core.class) {
    applying = true;
    try {
    JSONObject profile = body.getJSONObject("profile"), dirtyJson = new JSONObject(Core.prefs.getString("accountPrefsDirty","{}"));
    SharedPreferences.Editor e = Core.prefs.edit(); for (String key : new String[]{"name", "lat", "lon", "prayer", "wellness"}) if (profile.has(key) && !dirtyJson.has(key)) {
      if (key.equals("prayer") || key.equals("wellness")) e.putBoolean(key, profile.getBoolean(key));
      else e.putString(key, String.valueOf(profile.get(key)));
    } e.apply();
    // Dirty local items are kept as they are. Server items are then added unless they are deleted,
    // dirty locally, or of prayer kind while prayer is off.
    JSONArray current = Core.reminders(), safe = new JSONArray(); Set<String> keep = dirty();
    for (int i=0;i<current.length();i++){JSONObject item=current.optJSONObject(i); if(item!=null && keep.contains(item.optString("id"))) safe.put(item);}
    JSONArray server = body.getJSONArray("items");
    for (int i = 0; i < server.length(); i++) {
      JSONObject item = server.getJSONObject(i);
      if (item.optBoolean("deleted")) continue;
      if (keep.contains(item.optString("id"))) continue;
      if (item.optString("kind").equals("prayer") && !Core.prefs.getBoolean("prayer", false)) continue;
      boolean fired = item.optLong("time") < System.currentTimeMillis();
      // When a local copy has the same id and time, its fired flag wins. For example, an item due
      // a minute ago whose local copy has fired=false is scheduled again.
      for (int j = 0; j < current.length(); j++) { JSONObject old = current.optJSONObject(j); if (old != null && old.optString("id").equals(item.optString("id")) && old.optLong("time") == item.optLong("time")) fired = old.optBoolean("fired"); }
      item.put("fired", fired); safe.put(item);
      // For a done item, both its own alarm and its prayer-follow alarm are cancelled.
      if (item.optBoolean("done")) { AlarmManager alarmManager = (AlarmManager) Core.app.getSystemService(Context.ALARM_SERVICE); alarmManager.cancel(Core.alarm(item.getString("id"))); alarmManager.cancel(Core.alarm("prayer-follow-" + item.getString("id"))); }
      else if (!fired) Core.schedule(item);
    }
    Core.store(safe);
    } finally { applying = false; }
    }
  }

  /**
   * A single worker runs login, logout and sync network calls one after another, in the order they
   * were submitted.
   */
  static ExecutorService queue = Executors.newSingleThreadExecutor();
  static final Runnable flush = Account::sync;
  /**
   * Once started, it reposts itself every 30 seconds indefinitely, but syncs only while
   * Core.service exists and is awake.
   */
  static final Runnable poll = new Runnable() { @Override public void run() { if (Core.service != null && Core.service.awake) sync(); Core.ui.postDelayed(this, 30000); } };
}
