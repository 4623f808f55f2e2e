/*
 * The routing setting that points the app at the stubs without changing it: a URL stream handler,
 * installed once per JVM, sends https URLs of the six hosts the app calls to StubServer on
 * 127.0.0.1 with the same path and query, and every other https URL to the JDK's own handler.
 * Guard and port live in system properties, since each Robolectric sandbox loads classes anew.
 */
package uz.nurillox.robi;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

final class Routing {
    static final Set<String> HOSTS = Set.of("api.openai.com", "api.groq.com", "api.open-meteo.com",
            "api.aladhan.com", "updates.example", "sync.example");

    static synchronized void install(int port) throws MalformedURLException {
        System.setProperty("robi.stub.port", String.valueOf(port));
        if (System.getProperty("robi.stub.routing") != null) return;
        System.setProperty("robi.stub.routing", "installed");
        // Made before the factory is installed, so it keeps the JDK's https handler.
        URL jdk = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (HOSTS.contains(url.getHost()))
                    return new URL("http://127.0.0.1:" + System.getProperty("robi.stub.port") + url.getFile()).openConnection();
                return new URL(jdk, url.toExternalForm()).openConnection();
            }
        });
    }
}
