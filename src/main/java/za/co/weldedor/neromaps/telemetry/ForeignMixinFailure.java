package za.co.weldedor.neromaps.telemetry;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises a Sentry event whose failure is a mixin error <strong>blaming another mod</strong>
 * rather than NeroMaps.
 *
 * <p>An event matches only when at least one mixin failure names an owner and no mixin failure names
 * a {@code nero*} owner. A failure that names no owner at all does not count as foreign.
 */
final class ForeignMixinFailure {
    private static final String MIXIN_PACKAGE = "org.spongepowered.asm.mixin.";
    /** "… from mod &lt;modId&gt;…" — the failing mixin's owning mod. */
    private static final Pattern FROM_MOD = Pattern.compile("from mod ([A-Za-z0-9_.\\-]+?)(?:->|\\s|$|\\])");
    /** "&lt;modId&gt;.mixin(s).json" — the owner named by its mixin-config filename. */
    private static final Pattern CONFIG = Pattern.compile("([A-Za-z0-9_.\\-]+)\\.mixins?\\.json");

    private ForeignMixinFailure() {}

    /**
     * @return {@code true} when some mixin failure in the event names an owner and none names a
     *         {@code nero*} owner.
     */
    static boolean matches(SentryEvent event) {
        boolean foreign = false;

        List<SentryException> chain = event.getExceptions();
        if (chain != null) {
            for (SentryException exception : chain) {
                String module = exception.getModule();
                String type = exception.getType();
                boolean mixinFailure = (module != null && (module + ".").startsWith(MIXIN_PACKAGE))
                        || (type != null && type.startsWith(MIXIN_PACKAGE));
                if (!mixinFailure) {
                    continue;
                }
                int verdict = owners(exception.getValue());
                if (verdict < 0) {
                    return false; // a nero* owner is involved: report, regardless of any other reference
                }
                foreign |= verdict > 0;
            }
        }

        // Also walk the throwable's cause chain, since a wrapped mixin failure may sit below the
        // top-level exception. The same rule applies to each cause's message.
        Throwable throwable = event.getThrowable();
        for (Throwable last = null; throwable != null && throwable != last; last = throwable, throwable = throwable.getCause()) {
            if (!throwable.getClass().getName().startsWith(MIXIN_PACKAGE)) {
                continue;
            }
            int verdict = owners(throwable.getMessage());
            if (verdict < 0) {
                return false; // a nero* owner is involved somewhere in the chain: report
            }
            foreign |= verdict > 0;
        }
        return foreign;
    }

    /**
     * @return {@code -1} if a mod-owner reference names a {@code nero*} mod; {@code 1} if one or more
     *         owners were found and none is {@code nero*}; {@code 0} if no owner could be found.
     */
    private static int owners(String message) {
        if (message == null || message.isEmpty()) {
            return 0;
        }
        boolean any = false;
        for (Pattern pattern : new Pattern[] {FROM_MOD, CONFIG}) {
            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                any = true;
                if (matcher.group(1).toLowerCase(Locale.ROOT).startsWith("nero")) {
                    return -1;
                }
            }
        }
        return any ? 1 : 0;
    }
}
