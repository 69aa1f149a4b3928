package za.co.weldedor.neromaps.tile;

/** Signals a corrupt or invalid tile file. */
public final class TileCorruptException extends Exception {
    private static final long serialVersionUID = 1L;

    public TileCorruptException(String reason) {
        super(reason, null, false, false);
    }
}
