/*
 * Stand-in for GET /v1/timings/<dd-MM-yyyy> on api.aladhan.com. The times are computed by the
 * adhan library: Fajr, Dhuhr, Asr, Maghrib and Isha as HH:mm in the asked timezonestring, for
 * the asked latitude and longitude, method 3 (Muslim World League) and school 0 (Shafi) or 1
 * (Hanafi).
 */
package uz.nurillox.robi;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

final class PrayerStub extends StubServer.Json {
    @Override JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = StubServer.query(exchange);
        String[] day = exchange.getRequestURI().getPath().substring("/v1/timings/".length()).split("-");
        if (day.length != 3) throw new StubServer.Failure(400, "Date must be dd-MM-yyyy");
        // Any method other than 3 is rejected with a 400 here, while the real Aladhan API also
        // accepts its other calculation methods.
        if (!"3".equals(query.getOrDefault("method", "3"))) throw new StubServer.Failure(400, "Only method 3 is served");
        CalculationParameters parameters = CalculationMethod.MUSLIM_WORLD_LEAGUE.getParameters();
        parameters.madhab = "1".equals(query.get("school")) ? Madhab.HANAFI : Madhab.SHAFI;
        PrayerTimes times = new PrayerTimes(new Coordinates(StubServer.number(query, "latitude"), StubServer.number(query, "longitude")),
                new DateComponents(Integer.parseInt(day[2]), Integer.parseInt(day[1]), Integer.parseInt(day[0])), parameters);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
        clock.setTimeZone(TimeZone.getTimeZone(query.getOrDefault("timezonestring", "UTC")));
        JSONObject timings = new JSONObject();
        String[] names = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
        Date[] values = {times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha};
        for (int i = 0; i < names.length; i++) timings.put(names[i], clock.format(values[i]));
        // The real response also carries Sunrise, Sunset, Imsak and Midnight among the timings,
        // plus status, date and meta fields; this stub sends only the five prayers and the code.
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("timings", timings));
    }
}
