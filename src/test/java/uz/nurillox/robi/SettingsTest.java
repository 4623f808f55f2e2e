/*
 * Checks what saving settings from the page does. It clamps size and volume, validates
 * coordinates, stores the API key encrypted per provider and sends the page a config that leaves
 * the key out. It also requests notification permission when that permission is denied.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends Phone {
    @Test public void saveStoresTheSettingsAndAnEncryptedKey() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Size 200 is clamped to 180 and volume -5 to 0. The key is trimmed, then encrypted and
        // stored under key-local- plus the provider.
        assertEquals("Saqlandi ✓", save(",\"name\":\"Ali\",\"provider\":\"groq\",\"model\":\"openai/gpt-oss-20b\","
                + "\"key\":\" gsk-secret \",\"mode\":\"lively\",\"size\":200,\"volume\":-5,\"chatter\":false").getString("text"));
        assertEquals("groq", Core.prefs.getString("provider", ""));
        assertEquals(180, Core.prefs.getInt("size", 0));
        assertEquals(0, Core.prefs.getInt("volume", -1));
        String stored = Core.prefs.getString("key-local-groq", "");
        assertFalse(stored.isEmpty() || stored.contains("gsk-secret"));
        assertEquals("gsk-secret", Core.key());
        JSONObject config = last("config");
        assertTrue(config.getBoolean("hasKey"));
        assertFalse(config.toString().contains("gsk-secret"));
        assertEquals("lively", config.getString("mode"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void saveRules() throws Exception {
        // Size 100 is raised to the lower bound of 110, and volume 101 is cut to the upper bound
        // of 100.
        save(",\"key\":\"first\",\"size\":100,\"volume\":101");
        assertEquals(110, Core.prefs.getInt("size", 0));
        assertEquals(100, Core.prefs.getInt("volume", 0));
        // A blank key keeps the stored one.
        save(",\"key\":\"  \"");
        assertEquals("first", Core.key());
        // Keys are kept per provider.
        save(",\"provider\":\"groq\"");
        assertEquals("", Core.key());

        // Latitude must be within ±90 and longitude within ±180. A value that is not a number
        // gives the general error instead.
        assertEquals("Shahar koordinatalari noto‘g‘ri.", save(",\"lat\":\"95\",\"name\":\"X\"").getString("text"));
        assertEquals("Shahar koordinatalari noto‘g‘ri.", save(",\"lon\":\"-181\",\"name\":\"X\"").getString("text"));
        assertEquals("Sozlashda xato. Qayta urinib ko‘ring.", save(",\"lat\":\"north\",\"name\":\"X\"").getString("text"));
        int statuses = received("status").size();
        // Saving with provider claude posts no status and stores neither the name nor a model for
        // that provider.
        save(",\"provider\":\"claude\",\"name\":\"X\"");
        assertEquals(statuses, received("status").size());
        assertEquals("Do‘stim", Core.prefs.getString("name", "Do‘stim"));
        assertNull(Core.prefs.getString("model-claude", null));
    }
}
