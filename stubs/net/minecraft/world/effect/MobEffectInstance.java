// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance (host program; not served by any registry).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** One active effect on a living entity. */
public class MobEffectInstance {

    private final Holder<MobEffect> effect;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient,
            boolean visible, boolean showIcon) {
        this.effect = effect;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public boolean showIcon() {
        return showIcon;
    }
}
