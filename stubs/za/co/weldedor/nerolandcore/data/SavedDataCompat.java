// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.data.SavedDataCompat, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.data;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Builds saved-data types the same way on every loader. */
public final class SavedDataCompat {

    private SavedDataCompat() {}

    /** The type of a saved-data store kept as {@code id}, made fresh by {@code constructor}, saved with {@code codec}. */
    public static <T extends SavedData> SavedDataType<T> type(Identifier id, Supplier<T> constructor, Codec<T> codec) {
        return new SavedDataType<>(id, constructor, codec);
    }
}
