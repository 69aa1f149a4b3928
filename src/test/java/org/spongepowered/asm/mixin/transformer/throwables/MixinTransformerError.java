// Stands in for Mixin's MixinTransformerError (tests only): the error thrown when a mixin fails to apply.
package org.spongepowered.asm.mixin.transformer.throwables;

public class MixinTransformerError extends Error {
    public MixinTransformerError(String message) {
        super(message);
    }
}
