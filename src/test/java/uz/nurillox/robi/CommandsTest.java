/*
 * Checks the phrases Core answers itself, without the AI: poses, focus mode, timers, reminders,
 * weather, volume and media keys, and opening other apps, including the order in which overlapping
 * phrases are matched and the replies when no app can take an intent.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.AlarmClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CommandsTest extends Phone {
    /**
     * New reminders go at the end, so the last entry is the one just added.
     */
    String lastReminderTitle() throws Exception {
        JSONArray items = Core.reminders();
        return items.getJSONObject(items.length() - 1).getString("title");
    }

    @Test public void localCommandsAnswerWithoutTheAi() throws Exception {
        // No key is saved, so any of these reaching the AI would give the key error instead.
        assertEquals("Bo‘ldi! 😊", ask("o'tir"));
        assertEquals("sit", lastCall("setState"));
        assertEquals("Bo‘ldi! Dam olaman 😴", ask("uxla"));
        assertEquals("sleep", lastCall("setState"));
        ask("raqs");
        assertEquals("dance_happy", lastCall("setState"));
        assertEquals("Bo‘ldi!", ask("gitara chal"));
        assertEquals("emotion_52", lastCall("setState"));
        // Focus mode both sets a reminder and the read pose; ending it returns to idle.
        assertEquals("Eslatma saqlandi: Pomodoro tugadi — 5 daqiqa dam oling", ask("diqqat rejimi"));
        assertEquals("read", lastCall("setState"));
        ask("diqqatni tugat");
        assertEquals("idle", lastCall("setState"));
        assertEquals("Eslatma saqlandi: Taymer tugadi", ask("taymer 10"));
        // The words between the time and the trailing verb become the title.
        ask("10 daqiqa keyin suv ich eslat");
        assertEquals("suv ich", lastReminderTitle());
        // Weather first replies, then reports the fetched reading as status, with no error
        // message.
        ask("ob-havo");
        assertEquals("Ob-havoni tekshiryapman.", last("reply").getString("text"));
        assertEquals("4.2°C · Open-Meteo", last("status").getString("text"));
        assertEquals(null, last("error"));
    }

    @Test public void thePhraseOrderPicksTheFirstBranch() throws Exception {
        // taymer comes before the reminder phrase, and the name and curly apostrophes are allowed.
        ask("taymer 5 daqiqa eslat");
        assertEquals("Taymer tugadi", lastReminderTitle());
        ask("Robi, o‘tir!");
        assertEquals("sit", lastCall("setState"));
        ask("robi, tur!");
        assertEquals("idle", lastCall("setState"));
        ask("yugur");
        assertEquals("run", lastCall("setState"));
        // With no number, or with an hour of 25, a hint comes back instead of a timer or alarm.
        assertEquals("Masalan: taymer 10 daqiqa.", ask("taymer"));
        assertEquals("Vaqtini yozing: budilnik 07:30.", ask("budilnik 25:00"));
        // With a key saved, anything not matched as a command would reach the AI.
        save(",\"key\":\"" + KEY + "\"");
        // A pose phrase inside a longer sentence is not a command.
        post("{\"action\":\"ask\",\"text\":\"gitara chal iltimos\"}");
        assertEquals("Siz yozdingiz: «gitara chal iltimos». Bu suhbatdagi 1-savolingiz, gpt-4.1-mini javob bermoqda.", last("reply").getString("text"));
    }

    @Test public void phoneCommandsReachTheirApps() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 shows one step per command: lower gives 4, raise gives 5 again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertEquals("Media ovozini o‘zgartirdim.", ask("ovozni pasaytir"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ask("ovozni ko'tar");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Media buyrug‘ini faol pleyerga yubordim. Pleyer ochiq bo‘lishi kerak.", ask("keyingi qo'shiq"));

        ask("telegramni och");
        assertEquals("tg://", shadowOf(app).getNextStartedActivity().getDataString());
        // The search words are put in the query string of the opened address.
        assertEquals("YouTube qidiruvini ochdim. Qo‘shiqni tanlab boshlating.", ask("youtubedan lofi qo‘y"));
        assertEquals("https://www.youtube.com/results?search_query=lofi", shadowOf(app).getNextStartedActivity().getDataString());
        ask("budilnik 07:30");
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        // With no app to answer, each gives its failure reply.
        shadowOf(app).checkActivities(true);
        assertEquals("Telegramni ochib bo‘lmadi. Ilova o‘rnatilganini tekshiring.", ask("telegramni och"));
        assertEquals("YouTube qidiruvini ochib bo‘lmadi.", ask("youtubeda lofi qidir"));
        // A one-digit hour gets past parsing here, so the only failure is the missing clock app.
        assertEquals("Soat ilovasini topib bo‘lmadi.", ask("budilnik 7:30"));
    }
}
