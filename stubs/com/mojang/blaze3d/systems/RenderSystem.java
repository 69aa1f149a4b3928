// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem (host program; not served by any registry).
package com.mojang.blaze3d.systems;

/** Access to the one graphics device. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {
    }

    /**
     * Always gives a device here; Minecraft's throws before it is initialised.
     */
    public static GpuDevice getDevice() {
        return DEVICE;
    }
}
