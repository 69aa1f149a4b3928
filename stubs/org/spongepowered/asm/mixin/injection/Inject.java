// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Inject (the loaders' library; not served by any registry).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A handler injected into the target's methods named; kept at run time, as the stand-in loader reads it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method();

    At[] at();
}
