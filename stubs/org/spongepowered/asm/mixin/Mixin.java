// Stand-in for Mixin's org.spongepowered.asm.mixin.Mixin (the loaders' library; not served by any registry).
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mixin class and the classes it applies to; kept at run time, as the stand-in {@link Mixins} reads it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mixin {
    Class<?>[] value();
}
