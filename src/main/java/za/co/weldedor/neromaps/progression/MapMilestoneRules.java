package za.co.weldedor.neromaps.progression;

/**
 * The pure rules of the mapping milestones. No Minecraft types: the thresholds and the decision of
 * which to award are data.
 */
public final class MapMilestoneRules {

    /** Cumulative explored-chunk thresholds. */
    public static final int[] EXPLORED_RUNGS = {1_000, 10_000, 50_000};

    private MapMilestoneRules() {}

    /**
     * How many rungs of {@link #EXPLORED_RUNGS} a total exploration of {@code exploredChunks}
     * has reached. The caller owns the "already awarded" baseline.
     */
    public static int rungsReached(long exploredChunks) {
        int n = 0;
        for (int rung : EXPLORED_RUNGS) {
            if (exploredChunks >= rung) {
                n++;
            }
        }
        return n;
    }
}
