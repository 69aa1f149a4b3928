package za.co.weldedor.neromaps.telemetry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import example.Example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With {@code telemetryEnabled=false} in the config, the start leaves Sentry alone. */
class TelemetryOffTest {

    @Test
    void offInTheConfigStartsNothing(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/neromaps.properties"), "telemetryEnabled=false\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            Example.start(dir);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[NeroMaps] crash telemetry is off"), log.toString());
    }
}
