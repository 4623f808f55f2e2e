/*
 * Drives one-off, snoozed, daily and wellness reminders through the page bridge and Core's static
 * methods, then checks the stored list, the armed alarms and the posted notifications. Reminders
 * are kept as a JSON array under the reminders preference. Several tests overwrite that array
 * directly to set up edge cases.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RemindersTest extends Phone {
    /**
     * Gives the first stored reminder. Each test that uses it keeps exactly one item in the list.
     */
    JSONObject only() throws Exception { return Core.reminders().getJSONObject(0); }

    @Test public void aDueReminderNotifiesAndItsActionMarksItDone() throws Exception {
        post("{\"action\":\"reminder\",\"title\":\"Tea\",\"minutes\":5}");
        assertEquals("Eslatma saqlandi: Tea", last("status").getString("text"));
        String id = only().getString("id");
        // Five minutes is 300000 ms. The lower bound allows for the time that passes between
        // storing the reminder and reading its alarm.
        long due = alarm(id).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(due > 290000 && due <= 300000);
        fire(id);
        Notification notification = notifications().get(0);
        assertEquals("Tea", text(notification));
        assertEquals("Bajardim", notification.actions[0].title.toString());
        assertEquals(QuickActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(only().getBoolean("fired"));
        // Sending the notification's action and then settling marks the item done and clears its
        // notification.
        notification.actions[0].actionIntent.send();
        settle();
        assertTrue(only().getBoolean("done"));
        assertTrue(notifications().isEmpty());
    }

    @Test public void snoozeDoneAndBootRearm() throws Exception {
        post("{\"action\":\"reminder\",\"title\":\"Tea\",\"minutes\":60}");
        String id = only().getString("id");
        post("{\"action\":\"snooze\",\"id\":\"" + id + "\"}");
        // Snoozing a reminder that is an hour away moves it to about ten minutes from now (600000
        // ms).
        long due = only().getLong("time") - System.currentTimeMillis();
        assertTrue(due > 590000 && due <= 600000);
        assertNotNull(alarm(id));

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(Core.alarm(id));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        settle();
        assertNotNull(alarm(id));

        post("{\"action\":\"done\",\"id\":\"" + id + "\"}");
        assertTrue(only().getBoolean("done"));
        assertNull(alarm(id));
    }

    @Test public void dailyTaskTakesHoursAndMinutesAndMovesPastTimesToTomorrow() throws Exception {
        // A one-digit hour, hour 24 and minute 60 are each refused with the same status.
        for (String time : new String[]{"9:05", "24:00", "12:60"}) {
            post("{\"action\":\"dailyTask\",\"title\":\"Yugurish\",\"time\":\"" + time + "\"}");
            assertEquals("Ish nomi va vaqtini kiriting.", last("status").getString("text"));
        }
        post("{\"action\":\"dailyTask\",\"title\":\" \",\"time\":\"09:00\"}");
        assertEquals(0, Core.reminders().length());
        Calendar minuteAgo = Calendar.getInstance();
        minuteAgo.add(Calendar.MINUTE, -1);
        // A time one minute ago has already passed today, so it moves to tomorrow. For example, at
        // 14:30:20 a task at 14:29 falls due 23 h 58 min 40 s ahead, inside the checked range.
        String time = String.format(Locale.US, "%02d:%02d", minuteAgo.get(Calendar.HOUR_OF_DAY), minuteAgo.get(Calendar.MINUTE));
        post("{\"action\":\"dailyTask\",\"title\":\"Yugurish\",\"time\":\"" + time + "\"}");
        assertEquals("Eslatma saqlandi: Yugurish", last("status").getString("text"));
        long ahead = only().getLong("time") - System.currentTimeMillis();
        assertTrue(ahead > 23 * 3600000L && ahead <= 24 * 3600000L);
    }

    @Test public void addReminderRangeAndLimit() throws Exception {
        String error = "1–525600 daqiqa va nom kiriting.";
        // The range is 1 to 525600 minutes (one 365-day year), so half a minute is refused and so
        // is one minute over. A blank title is refused too.
        assertEquals(error, Core.addReminder("Tea", 0.5, "personal"));
        assertEquals(error, Core.addReminder("Tea", 525601, "personal"));
        assertEquals(error, Core.addReminder(" ", 5, "personal"));
        // The status repeats all 200 characters of the title, but the stored title is cut to 150.
        assertEquals("Eslatma saqlandi: " + "x".repeat(200), Core.addReminder("x".repeat(200), 1, "personal"));
        assertEquals(150, only().getString("title").length());
        JSONArray full = new JSONArray();
        // This replaces the whole list with 200 items, one of them done. One more reminder is then
        // accepted, and the next one is refused as too many.
        for (int i = 0; i < 200; i++) full.put(new JSONObject().put("id", "r" + i).put("done", i == 0));
        Core.prefs.edit().putString("reminders", full.toString()).apply();
        assertEquals("Eslatma saqlandi: Tea", Core.addReminder("Tea", 5, "personal"));
        assertEquals("Eslatmalar ko‘p. Bajarilganlarini belgilang.", Core.addReminder("Tea", 5, "personal"));
    }

    @Test public void fireSkipsFiredDoneAndUnknownItems() throws Exception {
        long now = System.currentTimeMillis();
        Core.prefs.edit().putString("reminders", new JSONArray()
                .put(new JSONObject().put("id", "fired").put("title", "A").put("time", now).put("fired", true))
                .put(new JSONObject().put("id", "done").put("title", "B").put("time", now).put("done", true))
                .put(new JSONObject().put("id", "prayed").put("title", "Asr").put("kind", "prayer").put("time", now - 15 * 60000).put("fired", true))
                .put(new JSONObject().put("id", "praying").put("title", "Shom").put("kind", "prayer").put("time", now - 5 * 60000).put("fired", true))
                .toString()).apply();
        // None of these may notify: an item already fired, a done item, an id not in the list, and
        // the follow-up of the done item.
        for (String id : new String[]{"fired", "done", "unknown", "prayer-follow-done"}) Core.fire(id);
        settle();
        assertTrue(notifications().isEmpty());
        // After a restart only a prayer still inside its ten minutes gets its follow-up back.
        Core.reschedule();
        assertNull(alarm("prayer-follow-prayed"));
        long follow = alarm("prayer-follow-praying").getTriggerAtMs();
        assertEquals(now + 5 * 60000, follow);
    }

    @Test public void wellnessNudgesEvery45MinutesWhileOn() throws Exception {
        save(",\"wellness\":true");
        long due = alarm("wellness").getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(due > 44 * 60000 && due <= 45 * 60000);
        fire("wellness");
        assertEquals(1, notifications().size());
        // A wellness nudge has no action button, the page speaks the same text, and the alarm is
        // armed again for the next nudge.
        assertEquals(0, notifications().get(0).actions == null ? 0 : notifications().get(0).actions.length);
        assertEquals(text(notifications().get(0)), lastCall("say"));
        assertNotNull(alarm("wellness"));
        save(",\"wellness\":false");
        assertNull(alarm("wellness"));
        // Firing after wellness is off posts nothing new. The flag reads false even though the
        // getter's default is true, which shows it was really written.
        Core.fire("wellness");
        settle();
        assertEquals(1, notifications().size());
        assertFalse(Core.prefs.getBoolean("wellness", true));
    }
}
