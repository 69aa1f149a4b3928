package za.co.weldedor.neromaps.network;

import org.jetbrains.annotations.Nullable;

/**
 * Where the server-to-client payloads land on the client: one method per payload, called
 * on the client thread by the loader's network code through {@link Holder}.
 */
public interface ClientSink {

    void hello(Payloads.Hello p);

    void waypoints(Payloads.Waypoints p);

    void shares(Payloads.Shares p);

    void positions(Payloads.Positions p);

    void notice(Payloads.Notice p);

    void export(Payloads.Export p);

    void layerCatalogue(Payloads.LayerCatalogue p);

    void layerDelta(Payloads.LayerDelta p);

    void dimensionBadges(Payloads.DimensionBadges p);

    void signpostOpen(Payloads.SignpostOpen p);

    void tile(Payloads.TileData p);

    void perf(Payloads.Perf p);

    /** The installed sink. Client setup installs it; a dedicated server never does. */
    final class Holder {
        @Nullable
        private static volatile ClientSink sink;

        private Holder() {}

        public static void install(ClientSink s) {
            sink = s;
        }

        /** The installed sink, or {@code null} before client setup. */
        @Nullable
        public static ClientSink get() {
            return sink;
        }
    }
}
