// Stand-in for Minecraft's net.minecraft.world.entity.Entity (host program; not served by any registry).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level with a position and a facing. Plain fields; the host moves
 * entities with {@link #setPos}, {@link #setYRot}, {@link #setXRot} and {@link #setLevel}.
 */
public abstract class Entity {

    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean invisible;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    /** Host: moves the entity into another level (a change of dimension). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Yaw in degrees: 0 faces south (+z), 90 west, 180 north, -90 east. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Pitch in degrees: positive looks down. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Height of the eyes above the feet. */
    public float getEyeHeight() {
        return 0.0f;
    }

    /**
     * The first non-air block along the line of sight, within {@code distance} blocks, as a
     * {@link BlockHitResult}; a miss at the far end when nothing is struck.
     */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        double ex = x;
        double ey = y + getEyeHeight();
        double ez = z;
        int px = (int) Math.floor(ex);
        int py = (int) Math.floor(ey);
        int pz = (int) Math.floor(ez);
        double step = 0.05;
        for (double t = 0; t <= distance; t += step) {
            double cx = ex + dx * t;
            double cy = ey + dy * t;
            double cz = ez + dz * t;
            int bx = (int) Math.floor(cx);
            int by = (int) Math.floor(cy);
            int bz = (int) Math.floor(cz);
            if (bx == px && by == py && bz == pz) continue;
            BlockPos pos = new BlockPos(bx, by, bz);
            if (level != null && !level.getBlockState(pos).isAir()) {
                Direction face = bx != px ? (bx > px ? Direction.WEST : Direction.EAST)
                        : by != py ? (by > py ? Direction.DOWN : Direction.UP)
                        : (bz > pz ? Direction.NORTH : Direction.SOUTH);
                return new BlockHitResult(new Vec3(cx, cy, cz), face, pos, false);
            }
            px = bx;
            py = by;
            pz = bz;
        }
        Vec3 end = new Vec3(ex + dx * distance, ey + dy * distance, ez + dz * distance);
        return BlockHitResult.miss(end, Direction.UP,
                new BlockPos((int) Math.floor(end.x), (int) Math.floor(end.y), (int) Math.floor(end.z)));
    }
}
