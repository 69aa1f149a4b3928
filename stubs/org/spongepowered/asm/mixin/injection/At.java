// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.At (the loaders' library; not served by any registry).
package org.spongepowered.asm.mixin.injection;

/** Where in the target method a handler is injected ({@code HEAD}, {@code TAIL}); the stand-in runs it at the end. */
public @interface At {
    String value();
}
