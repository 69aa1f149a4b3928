package za.co.weldedor.neromaps.client.render.compat;

/** Per-frame state handed to {@code submit}; currently just the packed light. */
public class BlockEntityRenderState {
    public int lightCoords;
}
