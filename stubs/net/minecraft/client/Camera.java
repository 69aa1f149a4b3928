// Stand-in for Minecraft's net.minecraft.client.Camera (host program; not served by any registry).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where the player's view is: at the eyes of the entity it follows, looking its way. */
public class Camera {
    /** Eye height of a standing player. */
    public static final double EYE_HEIGHT = 1.62;

    private boolean initialized;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float fov = 70f;

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public float getFov() {
        return fov;
    }

    /** Host: puts the camera at the entity's eyes with its rotation. */
    public void setup(Entity entity, float fov) {
        this.position = new Vec3(entity.getX(), entity.getY() + EYE_HEIGHT, entity.getZ());
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
        this.fov = fov;
        this.initialized = true;
    }

    /** Host: forgets the view (no player). */
    public void reset() {
        initialized = false;
    }
}
