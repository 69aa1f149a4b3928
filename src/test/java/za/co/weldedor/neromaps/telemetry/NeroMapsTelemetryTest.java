/*
 * Runs a local HTTP listener as the Sentry endpoint, starts the mod through Example.start, and
 * checks that the mod's own crash is sent while a mixin failure naming another mod is not. listen
 * is shared with TelemetryOffTest and must run before the start, so that the DSN property is
 * already set.
 */
package za.co.weldedor.neromaps.telemetry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;
import example.Example;
import io.sentry.Sentry;
import org.spongepowered.asm.mixin.transformer.throwables.MixinTransformerError;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crash telemetry, on by default, sends to the address in Sentry's own configuration, without other mods' mixin failures. */
class NeroMapsTelemetryTest {

    /** Points {@code sentry.dsn} at a listener on 127.0.0.1 that keeps each envelope it receives in {@code sent}. */
    static HttpServer listen(List<String> sent) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the DSN.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            // Gzipped envelopes are unzipped so the kept text can be searched for messages.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            sent.add(new String(body.readAllBytes()));
            // Length -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("sentry.dsn", "http://key@127.0.0.1:" + server.getAddress().getPort() + "/1");
        return server;
    }

    @Test
    void sendsOwnCrashesNotForeignMixinFailures(@TempDir Path dir) throws Exception {
        // A copy-on-write list, because the server's handler thread adds to it while the test
        // thread reads it.
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer server = listen(sent);
        Example.start(dir);
        Sentry.captureException(new RuntimeException(new MixinTransformerError("Mixin [othermod.mixins.json:LevelMixin] from mod othermod failed")));
        Sentry.captureException(new IllegalStateException("NeroMaps' own crash"));
        // Waits up to 10000 ms for queued events to go out before the listener stops.
        Sentry.flush(10000);
        server.stop(0);
        assertTrue(sent.toString().contains("NeroMaps' own crash"), sent.toString());
        assertFalse(sent.toString().contains("from mod othermod"), sent.toString());
    }
}
