package za.co.weldedor.neromaps.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.neromaps.data.NeroMapsSavedData;

/**
 * A per-world random id minted once on first load and saved with the world.
 */
public final class WorldId extends SavedData {

    public static final Codec<WorldId> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.STRING.fieldOf("id").forGetter(w -> w.id))
            .apply(i, WorldId::new));
    public static final SavedDataType<WorldId> TYPE =
            SavedDataCompat.type(
                    Identifier.fromNamespaceAndPath("neromaps", "world"),
                    WorldId::new,
                    CODEC);

    private final String id;

    /** Minted fresh for a world that has never carried one. */
    public WorldId() {
        this(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        setDirty();
    }

    private WorldId(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The world's id, minting it on first call. */
    public static String get(MinecraftServer server) {
        // Stored with the overworld's data, so one id covers every dimension.
        return NeroMapsSavedData.get(server.overworld(), TYPE, WorldId::new, "world").id;
    }
}
