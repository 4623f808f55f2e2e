/*
 * Drives the account flow through bridge messages and checks Core's prefs and reminders and
 * Account's dirty set. One test runs register, sync, logout and sign-in end to end; the other
 * calls Account directly to show what counts as a local edit and how apply merges a server payload
 * with local state.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends Phone {
    /**
     * Posts a login message with a fixed display name; register true asks for a new account, false
     * signs in to an existing one.
     */
    void login(String email, String password, boolean register) throws Exception {
        post(new JSONObject().put("action", "login").put("email", email).put("password", password)
                .put("name", "Ali").put("register", register).toString());
    }

    @Test public void registerSyncLogoutAndSignInAgain() throws Exception {
        // The key is saved while signed out, so registering has a local key to carry over into the
        // account's scope.
        save(",\"key\":\"local-key\"");
        // Made before registering; it only comes back after the logout because registering synced
        // it to the account.
        post("{\"action\":\"reminder\",\"title\":\"Tea\",\"minutes\":30}");
        String email = UUID.randomUUID() + "@robi.uz";
        login(email, "secret1", true);
        assertTrue(last("account").getBoolean("signedIn"));
        assertEquals(email, last("account").getString("email"));
        assertEquals("Sinxronlandi ✓", last("sync").getString("text"));
        // Keys live under key-<scope>-<provider>; once signed in, the scope is the account id.
        String id = Core.prefs.getString("accountId", "");
        // The local key moved to the account.
        assertNotNull(Core.prefs.getString("key-" + id + "-openai", null));
        assertNull(Core.prefs.getString("key-local-openai", null));
        assertEquals("local-key", Core.key());
        assertEquals("Tea", Core.reminders().getJSONObject(0).getString("title"));

        post("{\"action\":\"sync\"}");
        assertTrue(Account.dirty().isEmpty());
        post("{\"action\":\"logout\"}");
        assertFalse(last("account").getBoolean("signedIn"));
        assertEquals(0, Core.reminders().length());
        assertEquals("", Account.token());

        // A wrong password answers with accountError rather than with an account message.
        login(email, "wrong12", false);
        assertEquals("Email yoki parol noto‘g‘ri.", last("accountError").getString("text"));
        // The reminder was synced to the account and comes back with it.
        login(email, "secret1", false);
        assertEquals("Tea", Core.reminders().getJSONObject(0).getString("title"));

        // An earlier day's prayer that the next prayer fetch drops stays deleted after a sync.
        save(",\"prayer\":true");
        // Written straight into the stored list as an earlier day's prayer that has already fired.
        Core.store(Core.reminders().put(new JSONObject().put("id", "prayer-01-01-2020-Asr").put("title", "Asr")
                .put("kind", "prayer").put("time", 1577880000000L).put("done", false).put("fired", true)));
        // The first sync uploads the entry, the refresh then drops it locally, and the second sync
        // must carry that removal so the server copy does not come back.
        post("{\"action\":\"sync\"}");
        post("{\"action\":\"prayerRefresh\"}");
        post("{\"action\":\"sync\"}");
        assertFalse(Core.reminders().toString().contains("prayer-01-01-2020-Asr"));
        assertEquals(6, Core.reminders().length());
        assertTrue(Account.dirty().isEmpty());
    }

    @Test public void dirtyTrackingAndTheMergeInApply() throws Exception {
        // Without a token, edits are not tracked as dirty.
        Core.addReminder("Signed out", 5, "personal");
        assertTrue(Account.dirty().isEmpty());
        Account.storeToken("token");
        Core.addReminder("Local", 5, "personal");
        // Index 1, since the signed-out reminder sits at index 0.
        String local = Core.reminders().getJSONObject(1).getString("id");
        assertEquals(1, Account.dirty().size());
        assertTrue(Account.dirty().contains(local));
        // Account.prefs() is a snapshot; changedPrefs compares it with the current prefs and
        // records the changed fields, here the string 40.0 written as the number 40.
        JSONObject before = Account.prefs();
        Core.prefs.edit().putString("lat", "40.0").apply();
        Account.changedPrefs(before);
        assertEquals("{\"lat\":40}", Core.prefs.getString("accountPrefsDirty", ""));

        // One hour ahead, so the merged items lie in the future and can take alarms.
        long later = System.currentTimeMillis() + 3600000;
        // The server copy of the dirty local reminder loses to the local one, the deleted and the
        // prayer items are skipped, and done and new are added; the signed-out reminder, absent
        // from the payload and not dirty, is dropped, which leaves three.
        Account.apply(new JSONObject().put("profile", new JSONObject().put("name", "Server").put("lat", 1.5))
                .put("items", new JSONArray()
                        .put(new JSONObject().put("id", local).put("title", "Server copy").put("time", later))
                        .put(new JSONObject().put("id", "gone").put("title", "Gone").put("time", later).put("deleted", true))
                        .put(new JSONObject().put("id", "asr").put("title", "Asr").put("kind", "prayer").put("time", later))
                        .put(new JSONObject().put("id", "done").put("title", "Done").put("time", later).put("done", true))
                        .put(new JSONObject().put("id", "new").put("title", "New").put("time", later))));
        assertEquals("Server", Core.prefs.getString("name", ""));
        // The profile's name is taken, but lat stays local because it is still pending in
        // accountPrefsDirty.
        assertEquals("40.0", Core.prefs.getString("lat", ""));
        JSONArray items = Core.reminders();
        assertEquals(3, items.length());
        assertEquals("Local", items.getJSONObject(0).getString("title"));
        assertEquals("done", items.getJSONObject(1).getString("id"));
        // A done item gets no alarm; the new future one does.
        assertNull(alarm("done"));
        assertNotNull(alarm("new"));
        // Writes made by apply are not taken for local edits.
        assertEquals(1, Account.dirty().size());
    }
}
