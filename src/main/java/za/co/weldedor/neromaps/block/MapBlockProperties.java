package za.co.weldedor.neromaps.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** State properties shared by the map blocks. */
public final class MapBlockProperties {

    private MapBlockProperties() {}

    /** Horizontal facing, used by the wall forms. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** 4-bit mask, 0..15. */
    public static final IntegerProperty MASK = IntegerProperty.create("mask", 0, 15);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /** Standing-sign rotation around the post, 0..7. */
    public static final IntegerProperty ROTATION = IntegerProperty.create("rotation", 0, 7);
    /** Chart plates stacked on the signpost, 1..3. */
    public static final IntegerProperty PLATES = IntegerProperty.create("plates", 1, 3);
    /** Trail-marker mount: false = standing post, true = wall stake. */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");
    /** Trail-marker paint, 0..6 (orange / sky / green / yellow / vermillion /
     *  purple / white). */
    public static final IntegerProperty COLOUR = IntegerProperty.create("colour", 0, 6);

    /** RGB paint for each marker colour, indexed like {@link #COLOUR}. */
    public static final int[] MARKER_COLOURS = {
            0xE69F00, // orange
            0x56B4E9, // sky blue
            0x009E73, // green
            0xF0E442, // yellow
            0xD55E00, // vermillion
            0xCC79A7, // purple
            0xF2F5F8, // white
    };

    /** Colour names used to build the matching
     *  <code>gui.neromaps.colour.&lt;name&gt;</code> translation keys. */
    public static final String[] MARKER_COLOUR_NAMES = {
            "orange", "sky", "green", "yellow", "vermillion", "purple", "white",
    };
}
