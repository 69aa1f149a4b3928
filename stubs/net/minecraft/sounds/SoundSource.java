// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (host program; not served by any registry).
package net.minecraft.sounds;

/** Sound categories (each has its own volume slider in the game). */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI;
}
