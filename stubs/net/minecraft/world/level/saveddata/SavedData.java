// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData (host program; not served by any registry).
package net.minecraft.world.level.saveddata;

/** World data that a level's data storage writes when it is dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
