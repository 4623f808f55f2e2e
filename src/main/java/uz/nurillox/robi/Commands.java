/*
 * Matches one command against fixed phrases and runs the first action that fits: a pose, a timer
 * or reminder, volume, a media key, or opening Telegram, YouTube search or the clock app. Every
 * branch answers through reply. The check order matters, because a phrase can fit more than one
 * branch and only the first one runs. run returns true whenever a branch handled the text, even if
 * the action inside it failed, and false only when nothing matched.
 */
package uz.nurillox.robi;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.view.KeyEvent;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Commands {
    /**
     * Sends one answer to three outputs in a fixed order: a "reply" event through Core.emit, then
     * Core.say, then Speech.speak.
     */
    static void reply(String text) {
        Core.emit("reply", text);
        Core.say(text);
        Speech.speak(text);
    }

    static boolean run(String text) {
        // Lowercases the text and turns curly apostrophes into straight ones, so "Qo‘shiq ayt"
        // becomes "qo'shiq ayt" and the exact-match phrases below compare equal.
        String t = text.toLowerCase(Locale.ROOT).replace('‘','\'').replace('’','\'').trim();
        String pose = null;
        if (t.equals("gitara chal")) pose = "emotion_52";
        if (t.equals("qo'shiq ayt")) pose = "emotion_63";
        if (t.equals("kitob o'qi")) pose = "activity_25";
        if (t.equals("sovg'a ber")) pose = "activity_29";
        if (t.equals("telefon o'yna")) pose = "activity_19";
        if (t.equals("cho'mil")) pose = "activity_32";
        if (t.equals("xayrlash")) pose = "activity_30";
        // Setting heldUntil 12000 ms ahead makes Environment.react skip its reactions for 12 s, so
        // the chosen pose is not replaced. sequence is bumped the same way react does.
        if (pose != null) { if (Core.service != null) { Core.service.sequence++; Core.service.heldUntil = System.currentTimeMillis() + 12000; } Core.setPose(pose, false); reply("Bo‘ldi!"); return true; }
        // The hold of 25 * 60000L = 1,500,000 ms matches the 25 passed to addReminder. The reply
        // is whatever text addReminder returns.
        if (t.contains("pomodoro") || t.equals("diqqat rejimi")) { if (Core.service != null) { Core.service.sequence++; Core.service.heldUntil = System.currentTimeMillis() + 25 * 60000L; } Core.setPose("read", false); reply(Core.addReminder("Pomodoro tugadi — 5 daqiqa dam oling", 25.0, "personal")); return true; }
        // Setting heldUntil to 0 lets reactions resume at once. The reminder from the focus branch
        // stays scheduled.
        if (t.equals("diqqatni tugat")) { if (Core.service != null) Core.service.heldUntil = 0; Core.setPose("idle", false); reply("Diqqat rejimi tugadi. Taymer eslatmasini vazifalar ro‘yxatida bekor qilish mumkin."); return true; }
        // Moves the music stream one step and shows the system volume UI. The step goes down if
        // "pasay" is present and up otherwise.
        if (t.contains("ovoz") && (t.contains("pasay") || t.contains("ko'tar"))) { AudioManager am = (AudioManager) Core.app.getSystemService(Context.AUDIO_SERVICE); am.adjustStreamVolume(AudioManager.STREAM_MUSIC, t.contains("pasay") ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); reply("Media ovozini o‘zgartirdim."); return true; }
        // Uses the first run of digits anywhere in the text, so "taymer 10 daqiqa" gives 10.0.
        // Text that starts with "taymer" is handled here and never reaches the reminder pattern
        // below.
        if (t.startsWith("taymer")) { Matcher m = Pattern.compile("(\\d+)").matcher(t); reply(m.find() ? Core.addReminder("Taymer tugadi", Double.parseDouble(m.group(1)), "personal") : "Masalan: taymer 10 daqiqa."); return true; }
        // Needs a number, then "daqiqa" or "minut", and later "eslat", as in "10 daqiqa keyin suv
        // ich eslat".
        Matcher rm = Pattern.compile("(\\d+)\\s*(daqiqa|minut).*eslat").matcher(t);
        // The title is cut from the original text, not the lowercased one. "10 daqiqa keyin suv
        // ich eslat" loses everything up to "keyin " and everything from "eslat" on, leaving "suv
        // ich". Without "keyin" the number phrase stays in the title, and an empty result falls
        // back to "Eslatma".
        if (rm.find()) { String title = text.replaceAll("(?i)^.*?keyin\\s*", "").replaceAll("(?i)eslat.*$", "").trim(); reply(Core.addReminder(title.isEmpty() ? "Eslatma" : title, Double.parseDouble(rm.group(1)), "personal")); return true; }
        if (t.equals("telegramni och") || t.equals("telegram och")) { try { Core.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); reply("Telegram ochilmoqda."); } catch (Exception e) { reply("Telegramni ochib bo‘lmadi. Ilova o‘rnatilganini tekshiring."); } return true; }
        // Checks run in order: next, previous, pause, play. Only next and previous match inside a
        // longer sentence; play needs an exact phrase.
        String media = t.matches(".*(keyingi qo'shiq|qoshiqni o'tkaz|qo'shiqni o'tkaz|musiqani o'tkaz).*") ? "next" : t.contains("oldingi qo'shiq") ? "previous" : (t.contains("musiqani to'xtat") || t.equals("pauza")) ? "pause" : (t.equals("musiqa qo'y") || t.equals("musiqani davom ettir")) ? "play" : null;
        // A DOWN event followed by an UP event forms one full key press for the active player.
        if (media != null) { try { AudioManager am = (AudioManager) Core.app.getSystemService(Context.AUDIO_SERVICE); int code = media.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : media.equals("previous") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : media.equals("pause") ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY; am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); reply("Media buyrug‘ini faol pleyerga yubordim. Pleyer ochiq bo‘lishi kerak."); } catch (Exception e) { reply("Faol musiqa pleyerini boshqarib bo‘lmadi."); } return true; }
        // Builds the query from the original text, so the curly-apostrophe form "qo‘y" is stripped
        // as well. The query is URL-encoded as UTF-8.
        if (t.contains("youtube") && (t.contains("qo'y") || t.contains("qoy") || t.contains("qidir"))) { String q = text.replaceAll("(?i)youtub[e]?(dan|da)?", "").replaceAll("(?i)(qo‘y|qo'y|qoy|qidir)", "").trim(); try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + URLEncoder.encode(q, "UTF-8"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); Core.app.startActivity(i); reply("YouTube qidiruvini ochdim. Qo‘shiqni tanlab boshlating."); } catch (Exception e) { reply("YouTube qidiruvini ochib bo‘lmadi."); } return true; }
        // Accepts a 24-hour H:MM or HH:MM time, so "budilnik 7:30" sets hour 7 and minute 30,
        // while "25:00" fails and brings the prompt. EXTRA_SKIP_UI false leaves confirmation to
        // the clock app.
        if (t.contains("budilnik")) { Matcher tm = Pattern.compile("\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b").matcher(t); if (!tm.find()) { reply("Vaqtini yozing: budilnik 07:30."); return true; } try { Intent i = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, Integer.parseInt(tm.group(1))).putExtra(AlarmClock.EXTRA_MINUTES, Integer.parseInt(tm.group(2))).putExtra(AlarmClock.EXTRA_MESSAGE, "Roby").putExtra(AlarmClock.EXTRA_SKIP_UI, false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); Core.app.startActivity(i); reply("Soat ilovasini ochdim. Budilnikni shu yerda tasdiqlang."); } catch (Exception e) { reply("Soat ilovasini topib bo‘lmadi."); } return true; }
        // Replies at once, whatever fetchWeather later produces.
        if (t.equals("ob-havo") || t.equals("obhavo")) { Core.fetchWeather(); reply("Ob-havoni tekshiryapman."); return true; }
        return false;
    }
}
