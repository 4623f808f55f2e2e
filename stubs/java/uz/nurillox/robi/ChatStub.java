/*
 * Stand-in for the AI chat APIs, which cannot be had here: POST /v1/chat/completions
 * (api.openai.com) and /openai/v1/chat/completions (api.groq.com). The bearer key must be one of
 * the keys it is given (system property robi.chat.keys or environment ROBI_CHAT_KEYS, comma
 * separated; robi-demo-key when neither is set), else 401; the model must be one this provider
 * serves, else 404. It answers from the request: a robot_action tool call when the last user
 * message is a name from the request's own robot_action enum, a create_reminder call when it asks
 * to be reminded in N minutes, else text built from the message.
 */
package uz.nurillox.robi;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatStub extends StubServer.Json {
    static final Pattern REMINDER = Pattern.compile("(?i)\\b(?:remind|eslat).*?(\\d+(?:\\.\\d+)?)\\s*(?:minutes?|mins?|daqiqa)");
    final String provider;
    final List<String> models;

    ChatStub(String provider) {
        this.provider = provider;
        models = provider.equals("groq")
                ? Arrays.asList("openai/gpt-oss-20b", "openai/gpt-oss-120b", "llama-3.3-70b-versatile")
                : Arrays.asList("gpt-4.1-mini", "gpt-4.1", "gpt-4o-mini");
    }

    static List<String> keys() {
        String given = System.getProperty("robi.chat.keys", System.getenv("ROBI_CHAT_KEYS"));
        return Arrays.asList((given == null || given.isEmpty() ? "robi-demo-key" : given).split(","));
    }

    @Override JSONObject answer(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) throw new StubServer.Failure(405, "POST only");
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !keys().contains(authorization.substring(7)))
            throw new StubServer.Failure(401, "Incorrect API key provided");
        JSONObject request = StubServer.body(exchange);
        String model = request.optString("model");
        if (!models.contains(model))
            throw new StubServer.Failure(404, "The model `" + model + "` does not exist for " + provider);
        JSONArray messages = request.getJSONArray("messages");
        String text = "";
        int asked = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optString("role").equals("user")) { text = message.optString("content"); asked++; }
        }
        // Like the providers, a reply that is only a tool call has a null content.
        JSONObject message = new JSONObject().put("role", "assistant").put("content", JSONObject.NULL);
        String name = text.trim().toLowerCase(Locale.ROOT).replaceAll("[.!?]+$", "");
        Matcher reminder = REMINDER.matcher(text);
        if (poses(request).contains(name)) {
            message.put("tool_calls", call("robot_action", new JSONObject().put("action", name)));
        } else if (reminder.find()) {
            String title = text.replaceAll("(?i)\\b(remind me|remind|eslat\\w*)\\b", "")
                    .replaceAll("(?i)\\b(in|after)?\\s*\\d+(\\.\\d+)?\\s*(minutes?|mins?|daqiqa\\w*)(\\s+keyin)?", "")
                    .replaceAll("^\\W*(?i:to|about)?\\s*", "").trim();
            message.put("tool_calls", call("create_reminder", new JSONObject()
                    .put("title", title.isEmpty() ? "Eslatma" : title)
                    .put("minutes", Double.parseDouble(reminder.group(1)))));
        } else {
            message.put("content", "Siz yozdingiz: «" + text.trim() + "». Bu suhbatdagi " + asked + "-savolingiz, "
                    + model + " javob bermoqda.");
        }
        return new JSONObject().put("id", "chatcmpl-" + UUID.randomUUID()).put("object", "chat.completion")
                .put("model", model).put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("message", message).put("finish_reason", message.has("tool_calls") ? "tool_calls" : "stop")));
    }

    /** The names the request itself offers in its robot_action tool. */
    static List<String> poses(JSONObject request) {
        JSONArray tools = request.optJSONArray("tools");
        for (int i = 0; tools != null && i < tools.length(); i++) {
            JSONObject function = tools.optJSONObject(i).optJSONObject("function");
            if (function == null || !function.optString("name").equals("robot_action")) continue;
            JSONArray names = function.optJSONObject("parameters").optJSONObject("properties")
                    .optJSONObject("action").optJSONArray("enum");
            String[] values = new String[names.length()];
            for (int j = 0; j < values.length; j++) values[j] = names.optString(j);
            return Arrays.asList(values);
        }
        return List.of();
    }

    static JSONArray call(String name, JSONObject arguments) throws Exception {
        return new JSONArray().put(new JSONObject().put("id", "call_" + UUID.randomUUID()).put("type", "function")
                .put("function", new JSONObject().put("name", name).put("arguments", arguments.toString())));
    }
}
