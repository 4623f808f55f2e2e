/*
 * Checks the chat path through Core: replies that carry the running history, tool calls that act
 * on the robot or on reminders, and a distinct reply for each failure.
 */
package uz.nurillox.robi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class ChatTest extends Phone {
    @Test public void chatRepliesWithHistoryAndActsOnToolCalls() throws Exception {
        save(",\"key\":\"" + KEY + "\"");
        // The reply numbers the questions in this conversation, so the first ask reads 1.
        assertTrue(ask("qalaysan").contains("«qalaysan». Bu suhbatdagi 1-savolingiz, gpt-4.1-mini"));
        assertEquals("Siz yozdingiz: «qalaysan». Bu suhbatdagi 1-savolingiz, gpt-4.1-mini javob bermoqda.", lastCall("say"));
        // The history goes with the next request.
        assertTrue(ask("yana").contains("2-savolingiz"));
        // Two questions and two replies make four history entries.
        assertEquals(4, Core.history.length());

        assertEquals("Bo‘ldi, harakatni boshladim!", ask("wave"));
        assertEquals("wave", lastCall("setState"));
        assertEquals("Eslatma saqlandi: stretch", ask("remind me in 5 minutes to stretch"));
        JSONArray reminders = Core.reminders();
        assertEquals("stretch", reminders.getJSONObject(reminders.length() - 1).getString("title"));
    }

    @Test public void chatErrorsEachHaveTheirOwnMessage() throws Exception {
        assertEquals("⚙ Sozlamada API kalitini kiriting.", ask("qalaysan"));
        // A blank message and one of 6001 characters both get the length reply.
        assertEquals("Qisqaroq xabar yozing.", ask("   "));
        assertEquals("Qisqaroq xabar yozing.", ask("a".repeat(6001)));
        save(",\"key\":\"wrong-key\"");
        assertEquals("API kaliti noto‘g‘ri.", ask("qalaysan"));
        save(",\"key\":\"" + KEY + "\",\"provider\":\"groq\",\"model\":\"no-such-model\"");
        assertEquals("Model yoki API imkoniyatini tekshiring.", ask("qalaysan"));
        // Every later request gets status 429; after that, 400 shares the reply of an unknown
        // model.
        answerAll(429, "{}");
        assertEquals("API balans yoki limitni tekshiring.", ask("qalaysan"));
        answerAll(400, "{}");
        assertEquals("Model yoki API imkoniyatini tekshiring.", ask("qalaysan"));
        System.setProperty("robi.stub.port", "1");
        assertEquals("Internet yoki AI ulanishida xato. Qayta urinib ko‘ring.", ask("qalaysan"));
        // None of the failed asks entered the history.
        assertEquals(0, Core.history.length());

        // While a reply is pending, a new ask is turned away.
        Core.busy = true;
        assertEquals("Oldingi javobni kuting.", ask("qalaysan"));
    }
}
