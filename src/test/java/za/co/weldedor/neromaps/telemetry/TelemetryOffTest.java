/*
 * Writes telemetryEnabled=false into the config and sets a reachable DSN through the shared
 * listener. It then checks that the start reports telemetry off on stderr and that a captured
 * crash sends nothing.
 */
package za.co.weldedor.neromaps.telemetry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import example.Example;
import io.sentry.Sentry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With {@code telemetryEnabled=false} in the config, the start leaves Sentry alone: nothing is sent, even with an address set. */
class TelemetryOffTest {

    @Test
    void offInTheConfigStartsNothing(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/neromaps.properties"), "telemetryEnabled=false\n");
        List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer server = NeroMapsTelemetryTest.listen(sent);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Stderr is swapped for a buffer only around the start and restored in finally, so the
        // message can be read back even if the start throws.
        System.setErr(new PrintStream(log, true));
        try {
            Example.start(dir);
        } finally {
            System.setErr(err);
        }
        // Captured after the start, so an empty list shows that nothing was set up to send it.
        Sentry.captureException(new IllegalStateException("NeroMaps' own crash"));
        Sentry.flush(10000);
        server.stop(0);
        assertTrue(log.toString().contains("[NeroMaps] crash telemetry is off"), log.toString());
        assertTrue(sent.isEmpty(), sent.toString());
    }
}
