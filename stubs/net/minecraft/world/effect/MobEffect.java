// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (host program; not served by any registry).
package net.minecraft.world.effect;

/** A kind of status effect: its category and colour. */
public class MobEffect {

    private final MobEffectCategory category;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }
}
