package za.co.weldedor.neromaps.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import example.Example;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crash telemetry, on by default: Sentry is started with no address, so it stays disabled and sends nothing. */
class NeroMapsTelemetryTest {

    static SentryEvent mixinFailure(String message) {
        SentryException e = new SentryException();
        e.setType("org.spongepowered.asm.mixin.transformer.throwables.MixinTransformerError");
        e.setValue(message);
        SentryEvent event = new SentryEvent();
        event.setExceptions(List.of(e));
        return event;
    }

    @Test
    void startsDisabledAndFiltersForeignMixinFailures(@TempDir Path dir) {
        System.setProperty("org.slf4j.simpleLogger.log.NeroMaps", "debug");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            Example.start(dir);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[NeroMaps] crash telemetry started (enabled: false)"), log.toString());
        assertFalse(Sentry.isEnabled());
        assertEquals(SentryId.EMPTY_ID, Sentry.captureException(new IllegalStateException("test")));

        SentryEvent foreign = mixinFailure("Mixin [othermod.mixins.json:LevelMixin] from mod othermod failed");
        SentryEvent ours = mixinFailure("Mixin [neromaps.mixins.json:GuiMixin] from mod neromaps failed");
        assertNull(NeroMapsTelemetry.beforeSend(foreign, new Hint()));
        assertSame(ours, NeroMapsTelemetry.beforeSend(ours, new Hint()));
    }
}
