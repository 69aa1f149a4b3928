// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (host program; not served by any registry).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/** An entity with health and status effects. */
public abstract class LivingEntity extends Entity {

    private float health = getMaxHealth();
    private final List<MobEffectInstance> effects = new ArrayList<>();

    protected LivingEntity(Level level) {
        super(level);
    }

    /**
     * This stub always returns 20, where Minecraft reads the entity's max health attribute.
     */
    public float getMaxHealth() {
        return 20.0f;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0f, Math.min(getMaxHealth(), health));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableList(effects);
    }
}
