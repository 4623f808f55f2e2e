/*
 * Checks the weather reply and pose for several saved locations and the failure status, then the
 * updater: its six-hour automatic check, the version comparison and which download addresses it
 * accepts.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class NetworkTest extends Phone {
    /**
     * Saves a location, asks for weather and returns the pose and the bubble joined by a space.
     */
    String weatherAt(String lat, String lon) throws Exception {
        save(",\"lat\":\"" + lat + "\",\"lon\":\"" + lon + "\"");
        post("{\"action\":\"weather\"}");
        return lastCall("setState") + " " + lastCall("say");
    }

    @Test public void weatherGivesPoseBubbleAndStatus() throws Exception {
        // Without a location from this test, the reading is 4.2°C and cloudy, shown with the cold
        // pose.
        post("{\"action\":\"weather\"}");
        assertEquals("4.2°C · Open-Meteo", last("status").getString("text"));
        assertEquals("cold", lastCall("setState"));
        assertEquals("4.2°C · Bulutli ☁", lastCall("say"));
    }

    @Test public void weatherCodesPickThePose() throws Exception {
        assertEquals("smile 9.5°C · Ochiq havo ☀", weatherAt("39.65", "66.96"));
        assertEquals("cold -6.1°C · Qor — issiq kiyinaylik ❄", weatherAt("42.45", "59.61"));
        assertEquals("rain 14.8°C · Yomg‘ir — soyabonni olaylik ☂", weatherAt("37.22", "67.28"));
        // Every request now fails with status 500, which ends in the load-failure status.
        answerAll(500, "{}");
        post("{\"action\":\"weather\"}");
        assertEquals("Ob-havoni yuklab bo‘lmadi.", last("status").getString("text"));
    }

    @Test public void updateIsCheckedAndItsLinkOpened() throws Exception {
        post("{\"action\":\"checkUpdate\"}");
        assertEquals("Yangi Robi tayyor. Yuklab olib Android oynasida yangilang.", last("status").getString("text"));
        assertTrue(last("update").getBoolean("available"));
        assertEquals("0.8", last("update").getString("version"));
        // installUpdate opens the download address that the check accepted.
        post("{\"action\":\"installUpdate\"}");
        assertEquals("https://updates.example/downloads/robi-0.8.apk", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void updaterRules() throws Exception {
        // The automatic check runs once in six hours.
        post("{\"action\":\"ready\"}");
        int updates = received("update").size();
        post("{\"action\":\"ready\"}");
        assertEquals(updates, received("update").size());

        // A manifest with version code 7 is not newer, so nothing is offered.
        answerAll(200, "{\"version_code\":7,\"version_name\":\"0.7\",\"url\":\"https://updates.example/downloads/a.apk\"}");
        post("{\"action\":\"checkUpdate\"}");
        assertFalse(last("update").getBoolean("available"));
        assertEquals("Eng yangi versiya o‘rnatilgan: 0.7", last("status").getString("text"));
        // Each address breaks one rule: a plain http scheme, another host, another path; each is
        // refused, the check reports failure and install falls back to the site page.
        for (String url : new String[]{"http://updates.example/downloads/a.apk", "https://evil.example/downloads/a.apk",
                "https://updates.example/other/a.apk"}) {
            // Cleared so the result of an earlier check does not carry over.
            Updater.latest = null;
            answerAll(200, "{\"version_code\":9,\"version_name\":\"0.9\",\"url\":\"" + url + "\"}");
            post("{\"action\":\"checkUpdate\"}");
            assertEquals("Avtomatik tekshirish ulanmayapti. Saytdagi Android tugmasidan so‘nggi APKni yuklang.", last("status").getString("text"));
            post("{\"action\":\"installUpdate\"}");
            assertEquals("https://updates.example/#platforms", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }
}
