package za.co.weldedor.neromaps.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;

/** A printed surface's draw list, ready for any thread to replay. */
public class MapSurfaceRenderState extends BlockEntityRenderState {
    /** At most this many atlas pieces are drawn per surface. */
    public static final int MAX = 4;

    /** The atlas texture of each piece. */
    public final Identifier[] texture = new Identifier[MAX];

    /** Geometry in group spans: {@code x0, x1, z0, z1, u0, u1, v0, v1} per piece. */
    public final float[] geo = new float[MAX * 8];

    /** How many entries of {@link #texture} are filled. */
    public int draws;

    /** A map table lies flat; a wall map is turned toward its facing. */
    public boolean table;

    /** Quarter-turns about the block centre, for a wall's facing. */
    public int quarterTurns;
}
