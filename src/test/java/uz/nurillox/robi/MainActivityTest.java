/*
 * Builds MainActivity and QuickActivity under Robolectric and checks what they load, which windows
 * the bridge actions start or finish, and the voice, blow, permission and window actions. Intents
 * the app starts are read back from the shadow application, and outcomes are read through last and
 * lastCall.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

public class MainActivityTest extends Phone {
    @Test public void readyLoadsThePageAndSendsTheWholeState() throws Exception {
        // A plain start has no extras, so open picks the chat view.
        assertEquals("file:///android_asset/index.html#chat", shadowOf(main.web).getLastLoadedUrl());
        post("{\"action\":\"ready\"}");
        assertNotNull(last("account"));
        assertNotNull(last("history"));
        JSONObject config = last("config");
        assertEquals("openai", config.getString("provider"));
        // No key has been saved in this test.
        assertFalse(config.getBoolean("hasKey"));
        assertEquals(0, last("reminders").getJSONArray("items").length());
        // The automatic update check found the stub's manifest.
        assertTrue(last("update").getBoolean("available"));
    }

    @Test public void quickChatOpensAndClosesTheCompactWindow() throws Exception {
        // The chat action starts QuickActivity, which is then built from that very intent.
        post("{\"action\":\"chat\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickActivity.class.getName(), started.getComponent().getClassName());
        QuickActivity quick = Robolectric.buildActivity(QuickActivity.class, started).setup().get();
        // compact is set in QuickActivity's constructor, so open picks the quick view whatever the
        // extras.
        assertEquals("file:///android_asset/index.html#quick", shadowOf(quick.web).getLastLoadedUrl());
        post(quick.web, "{\"action\":\"closeQuick\"}");
        assertTrue(quick.isFinishing());

        // From the quick window each action opens the full window and finishes the quick one;
        // settings and gallery carry their own boolean extra, openFullChat carries none.
        for (String action : new String[]{"openFullChat", "settings", "gallery"}) {
            QuickActivity another = Robolectric.buildActivity(QuickActivity.class).setup().get();
            post(another.web, "{\"action\":\"" + action + "\"}");
            Intent full = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), full.getComponent().getClassName());
            assertEquals(!action.equals("openFullChat"), full.getBooleanExtra(action, false));
            assertTrue(another.isFinishing());
        }
        QuickActivity asking = Robolectric.buildActivity(QuickActivity.class).setup().get();
        // An accepted ask closes the compact window as well.
        post(asking.web, "{\"action\":\"ask\",\"text\":\"o'tir\"}");
        assertTrue(asking.isFinishing());
        // The full window is not closed by the same actions.
        post("{\"action\":\"closeQuick\"}");
        assertFalse(main.isFinishing());
    }

    @Test public void viewsOpenFromTheExtras() throws Exception {
        for (String view : new String[]{"settings", "gallery"}) {
            // Each extra is read by open during onCreate and turned into the page's fragment.
            MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra(view, true)).setup().get();
            assertEquals("file:///android_asset/index.html#" + view, shadowOf(opened.web).getLastLoadedUrl());
        }
    }

    @Test public void voiceAsksWhatIsRecognisedAndSpeaksTheReply() throws Exception {
        // The engine that the window created reports that it is ready, with an Uzbek voice.
        shadowOf(Speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Turns on speaking, so the reply also goes to the speech engine.
        save(",\"voice\":true");
        post("{\"action\":\"voice\"}");
        // voice() starts the recogniser for a result, asking for Uzbek.
        Intent recogniser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recogniser.getAction());
        assertEquals("uz-UZ", recogniser.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> heard = new ArrayList<>(List.of("o'tir"));
        // Delivering the result for the same intent lets onActivityResult see request code 1; the
        // first text is then asked like typed text.
        shadowOf(main).receiveResult(recogniser, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        settle();
        assertEquals("sit", lastCall("setState"));
        assertEquals("Bo‘ldi! 😊", shadowOf(Speech.tts).getLastSpokenText());

        // The voice extra starts recognition straight from open, with no page message.
        MainActivity voiced = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("voice", true)).setup().get();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(voiced).getNextStartedActivityForResult().intent.getAction());

        // No activity resolves now, so startActivityForResult throws and voice() reports through
        // status.
        shadowOf(app).checkActivities(true);
        post("{\"action\":\"voice\"}");
        assertEquals("Ovozli kiritish bu telefonda mavjud emas.", last("status").getString("text"));
    }

    @Test public void blowAsksForTheMicrophoneThenHearsTheWind() throws Exception {
        // Without RECORD_AUDIO, blow only asks for it and returns before listening.
        post("{\"action\":\"blow\"}");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read puts 30000 in the first sample, above the 20000 peak, so the first read
        // already counts as a blow.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                buffer[offset] = 30000;
                return size;
            }
        });
        post("{\"action\":\"blow\"}");
        assertEquals("wind", lastCall("setState"));
        // Reads that leave the freshly allocated buffer at zero find no peak, so listening runs
        // through 64000 samples, four seconds at 16000 a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) { return size; }
        });
        post("{\"action\":\"blow\"}");
        assertEquals("Puflaganingizni eshitmadim.", lastCall("say"));
        // Cleared so later tests read the default source.
        ShadowAudioRecord.clearSource();
    }

    @Test public void permissionAndWindowActions() throws Exception {
        // The exact action opens the exact-alarm settings screen for this package.
        post("{\"action\":\"exact\"}");
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:uz.nurillox.robi", exact.getDataString());
        post("{\"action\":\"hideMain\"}");
        assertTrue(shadowOf(main).isTaskMovedToBack());
        post("{\"action\":\"settings\"}");
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("settings", false));
    }
}
