/*
 * Checks ForeignMixinFailure.matches on Sentry events built from type and value pairs. The cases
 * cover foreign owners, nero* owners, a mixed chain, an unnamed owner, a non-mixin type and an
 * empty event.
 */
package za.co.weldedor.neromaps.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryException;

import org.junit.jupiter.api.Test;

/** Which mixin failures count as another mod's: an owner is named and none is a nero* mod. */
class ForeignMixinFailureTest {

    /** An event of exceptions given as {@code type|value} pairs; a type without a dot gets the mixin module. */
    private static boolean matches(String... typeValue) {
        List<SentryException> chain = new ArrayList<>();
        // Arguments come in pairs; an odd count ends in an index out of bounds.
        for (int i = 0; i < typeValue.length; i += 2) {
            SentryException e = new SentryException();
            if (typeValue[i].contains(".")) e.setType(typeValue[i]);
            else {
                // A bare class name gets the mixin transformer package as its module, so
                // MixinApplyError can still be seen as a mixin failure.
                e.setModule("org.spongepowered.asm.mixin.transformer");
                e.setType(typeValue[i]);
            }
            e.setValue(typeValue[i + 1]);
            chain.add(e);
        }
        SentryEvent event = new SentryEvent();
        event.setExceptions(chain);
        return ForeignMixinFailure.matches(event);
    }

    @Test
    void ownersDecide() {
        String mixin = "org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException";
        // A foreign owner is enough only when no exception names a nero* owner. The sodium and
        // neromaps chain is refused, as are an owner on a plain IllegalStateException and an event
        // with no exceptions.
        assertEquals(List.of(true, true, true, false, false, false, false, false, false), List.of(
                matches(mixin, "Critical injection failure in handler from mod sodium->@Inject"),
                matches(mixin, "Mixin config iris.mixins.json failed to apply"),
                matches("MixinApplyError", "from mod other_mod"),
                matches(mixin, "from mod neromaps"),
                matches(mixin, "in NerolandCore.mixin.json"),
                matches(mixin, "from mod sodium", mixin, "from mod neromaps"),
                matches(mixin, "no owner named here"),
                matches("java.lang.IllegalStateException", "from mod sodium"),
                matches()));
    }
}
