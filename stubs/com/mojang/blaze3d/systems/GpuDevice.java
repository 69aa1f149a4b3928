// Stand-in for Minecraft's com.mojang.blaze3d.systems.GpuDevice (host program; not served by any registry).
package com.mojang.blaze3d.systems;

/** The graphics device: hands out command encoders. */
public class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
