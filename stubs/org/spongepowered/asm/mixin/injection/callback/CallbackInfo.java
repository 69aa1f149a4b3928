// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo (the loaders' library; not
// served by any registry).
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to each injected handler of a method returning nothing; the mod's handlers only take it. */
public class CallbackInfo {
}
