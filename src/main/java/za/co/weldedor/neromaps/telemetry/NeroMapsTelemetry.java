package za.co.weldedor.neromaps.telemetry;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.config.NeroMapsConfig;

/**
 * Crash telemetry. Starts Sentry only when {@link NeroMapsConfig#isTelemetryEnabled()} is on,
 * and drops every event whose mixin failure blames another mod.
 *
 * <p>The config carries no Sentry address: the client takes one from Sentry's own configuration
 * ({@code SENTRY_DSN}, {@code -Dsentry.dsn}, {@code sentry.properties}). With none set the address
 * stays empty, which Sentry treats as disabled: nothing leaves this machine.
 */
public final class NeroMapsTelemetry {

    /** The Sentry address unless Sentry's own configuration sets one; empty keeps the client disabled. */
    private static final String DSN = "";

    private NeroMapsTelemetry() {}

    /** Starts crash reporting when the config allows it. Never throws. */
    public static void init() {
        try {
            if (!NeroMapsConfig.isTelemetryEnabled()) {
                NeroMapsCommon.LOGGER.info("[NeroMaps] crash telemetry is off");
                return;
            }
            Sentry.init(options -> {
                options.setDsn(DSN);
                options.setEnableExternalConfiguration(true);
                options.setBeforeSend(NeroMapsTelemetry::beforeSend);
            });
            NeroMapsCommon.LOGGER.debug("[NeroMaps] crash telemetry started (enabled: {})", Sentry.isEnabled());
        } catch (RuntimeException | LinkageError e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] crash telemetry could not start ({})", e.getClass().getSimpleName());
        }
    }

    /** The before-send filter: an event blaming another mod's mixin is dropped. */
    @Nullable
    static SentryEvent beforeSend(SentryEvent event, Hint hint) {
        return ForeignMixinFailure.matches(event) ? null : event;
    }
}
