/*
 * Tests the daily prayer reminders through the page bridge and Core. Turning prayer on stores
 * today's five times as reminders of kind prayer, arms alarms for the ones still ahead and arms a
 * refresh alarm. Refreshing keeps what the user marked done, and turning prayer off removes only
 * the prayer items. A due prayer notifies, and ten minutes later it asks whether the prayer was
 * done.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PrayerTest extends Phone {
    List<JSONObject> prayers() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray items = Core.reminders();
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("kind").equals("prayer")) found.add(items.getJSONObject(i));
        return found;
    }

    @Test public void prayerOnStoresTodaysFiveAndArmsTheRestOfTheDay() throws Exception {
        // The ordinary reminder is stored first. Turning prayer off at the end must then leave
        // exactly this one item, which shows that only prayer items are removed.
        post("{\"action\":\"reminder\",\"title\":\"Tea\",\"minutes\":5}");
        save(",\"prayer\":true");
        assertEquals("Bugungi namoz jadvali: AlAdhan MWL/Hanafi. Mahalliy jadval bilan solishtiring.", last("status").getString("text"));
        // Prayer ids carry the local date as dd-MM-yyyy, so today's five ids all share this day
        // string.
        String day = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        String[] names = {"Bomdod", "Peshin", "Asr", "Shom", "Xufton"}, ids = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        List<JSONObject> prayers = prayers();
        assertEquals(5, prayers.size());
        for (int i = 0; i < 5; i++) {
            JSONObject prayer = prayers.get(i);
            assertEquals(names[i], prayer.getString("title"));
            assertEquals("prayer-" + day + "-" + ids[i], prayer.getString("id"));
            // A time already past when the schedule is stored comes back marked fired and has no
            // alarm, while a future time is armed. This keeps the loop valid whatever hour the
            // test runs.
            boolean past = prayer.getLong("time") < System.currentTimeMillis();
            assertEquals(past, prayer.getBoolean("fired"));
            assertEquals(past, alarm(prayer.getString("id")) == null);
        }
        // The refresh alarm, which fetches the times again, is armed for 00:05 local time.
        Calendar refresh = Calendar.getInstance();
        refresh.setTimeInMillis(alarm("prayer-refresh").getTriggerAtMs());
        assertEquals(0, refresh.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, refresh.get(Calendar.MINUTE));

        // A prayer marked done stays done when the times are fetched again, by page or by alarm.
        Core.updateReminder(prayers.get(0).getString("id"), true);
        post("{\"action\":\"prayerRefresh\"}");
        fire("prayer-refresh");
        assertEquals(5, prayers().size());
        assertTrue(prayers().get(0).getBoolean("done"));

        save(",\"prayer\":false");
        assertEquals(0, prayers().size());
        assertEquals(1, Core.reminders().length());
        assertNull(alarm("prayer-refresh"));
    }

    @Test public void aDuePrayerNotifiesAndAsksTenMinutesLater() throws Exception {
        JSONObject asr = new JSONObject().put("id", "prayer-x-Asr").put("title", "Asr").put("kind", "prayer")
                .put("time", System.currentTimeMillis()).put("done", false).put("fired", false);
        // The prayer goes straight into the stored list with a time of now, so the test can fire
        // it without fetching any times.
        Core.prefs.edit().putString("reminders", new JSONArray().put(asr).toString()).apply();
        Core.schedule(asr);
        fire("prayer-x-Asr");
        Notification notification = notifications().get(0);
        assertEquals("Asr namozi vaqti bo‘ldi ☾", text(notification));
        assertEquals("O‘qidim", notification.actions[0].title.toString());
        assertEquals("prayer", lastCall("setState"));
        // The follow-up alarm's id is prayer-follow- plus the prayer id. The 600000 ms is ten
        // minutes, and the lower bound leaves room for time spent between arming and this check.
        long follow = alarm("prayer-follow-prayer-x-Asr").getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(follow > 590000 && follow <= 600000);
        fire("prayer-follow-prayer-x-Asr");
        assertEquals("Asr namozini o‘qib oldingizmi?", lastCall("say"));
        assertNotNull(notifications().stream().filter(n -> text(n).equals("Asr namozini o‘qib oldingizmi?")).findFirst().orElse(null));
    }
}
