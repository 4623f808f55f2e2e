/*
 * Stand-in for the app maker's account server at sync.example/api/: in-memory accounts with a
 * password check. account/register and account/login answer token, user {id, email}, profile and
 * items; account/logout ends the token; GET profile answers the profile and items, POST profile
 * {profile, items} merges the profile, upserts the items by id and answers the whole of both.
 * An unknown token gets 401, and every failure comes as {"error": ...}.
 */
package uz.nurillox.robi;

import com.sun.net.httpserver.HttpExchange;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountStub extends StubServer.Json {
    static final class User {
        final String id = UUID.randomUUID().toString(), email, password;
        final JSONObject profile = new JSONObject();
        final Map<String, JSONObject> items = new LinkedHashMap<>();
        User(String email, String password) { this.email = email; this.password = password; }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new LinkedHashMap<>();

    @Override synchronized JSONObject answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post && (path.equals("account/register") || path.equals("account/login"))) {
            JSONObject body = StubServer.body(exchange);
            String email = body.optString("email").trim().toLowerCase(), password = body.optString("password");
            if (!email.contains("@") || password.length() < 6)
                throw new StubServer.Failure(400, "Email va kamida 6 belgili parol kiriting.");
            User user = users.get(email);
            if (path.equals("account/register")) {
                if (user != null) throw new StubServer.Failure(409, "Bu email bilan hisob bor.");
                user = new User(email, password);
                if (!body.optString("name").trim().isEmpty()) user.profile.put("name", body.optString("name").trim());
                users.put(email, user);
            } else if (user == null || !user.password.equals(password)) {
                throw new StubServer.Failure(401, "Email yoki parol noto‘g‘ri.");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            return whole(user).put("token", token).put("user", new JSONObject().put("id", user.id).put("email", user.email));
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.replaceFirst("^Bearer ", "");
        User user = tokens.get(token);
        if (user == null) throw new StubServer.Failure(401, "Sessiya tugagan. Qayta kiring.");
        if (post && path.equals("account/logout")) {
            tokens.remove(token);
            return new JSONObject().put("ok", true);
        }
        if (!path.equals("profile")) throw new StubServer.Failure(404, "Topilmadi");
        if (post) {
            JSONObject body = StubServer.body(exchange), profile = body.optJSONObject("profile");
            for (Iterator<String> keys = profile == null ? null : profile.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                user.profile.put(key, profile.get(key));
            }
            JSONArray items = body.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++)
                user.items.put(items.getJSONObject(i).getString("id"), items.getJSONObject(i));
        }
        return whole(user);
    }

    static JSONObject whole(User user) throws Exception {
        return new JSONObject().put("profile", new JSONObject(user.profile.toString()))
                .put("items", new JSONArray(user.items.values()));
    }
}
