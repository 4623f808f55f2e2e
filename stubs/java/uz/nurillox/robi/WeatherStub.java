/*
 * Stand-in for GET /v1/forecast on api.open-meteo.com: the current temperature_2m and
 * weather_code of the nearest place in the small data file weather.json, for the asked latitude
 * and longitude.
 */
package uz.nurillox.robi;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeatherStub extends StubServer.Json {
    @Override JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = StubServer.query(exchange);
        double latitude = StubServer.number(query, "latitude"), longitude = StubServer.number(query, "longitude");
        JSONArray places = new JSONArray(StubServer.resource("weather.json"));
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double distance = Math.hypot(place.getDouble("latitude") - latitude, place.getDouble("longitude") - longitude);
            if (distance < best) { best = distance; nearest = place; }
        }
        return new JSONObject().put("latitude", latitude).put("longitude", longitude)
                .put("current", new JSONObject().put("temperature_2m", nearest.getDouble("temperature_2m"))
                        .put("weather_code", nearest.getInt("weather_code")));
    }
}
