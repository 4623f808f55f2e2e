/*
 * Stand-in for GET /downloads/android-update.json on updates.example: serves the manifest file
 * android-update.json (version_code, version_name, url, notes).
 */
package uz.nurillox.robi;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

final class UpdateStub extends StubServer.Json {
    @Override JSONObject answer(HttpExchange exchange) throws Exception {
        return new JSONObject(StubServer.resource("android-update.json"));
    }
}
