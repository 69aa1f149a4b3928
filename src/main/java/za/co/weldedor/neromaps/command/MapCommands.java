/*
 * Registers the /neromaps command tree and routes each subcommand to a handler that reads its
 * arguments and hands the work to ServerHandlers, PlayerStore, MapServer or MapNetwork. Every
 * handler except policy and reload starts with getPlayerOrException, so those commands fail when
 * run from a non-player source such as the console. Handlers return Brigadier result counts: 1 or
 * an item count on success, and 0 when the delegate refuses or a check fails. The only state kept
 * here is the static EXPORTED map, which every export call reads and prunes for its one-minute
 * cooldown.
 */
package za.co.weldedor.neromaps.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.network.CoreNetwork;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.server.MapServer;
import za.co.weldedor.neromaps.server.ServerHandlers;
import za.co.weldedor.neromaps.server.tiles.CaptureService;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.Grant;
import za.co.weldedor.neromaps.store.PlayerExport;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.store.ShareRequest;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.text.NameFilter;

/**
 * The {@code /neromaps} command tree. {@code /neromaps policy} and
 * {@code /neromaps reload} are gamemaster-gated and server-wide.
 */
public final class MapCommands {
	/**
	 * Only static members, so the class is never instantiated.
	 */
	private MapCommands() {
	}

	/**
	 * Builds the whole tree in one register call, so every branch hangs off the same literal root.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Only policy and reload carry a requires gate, so only they are refused below gamemaster
		// level; perf is open to everyone and checks the level inside the handler instead.
		dispatcher.register(Commands.literal("neromaps")
				.then(Commands.literal("waypoint")
						.then(Commands.literal("add")
								.then(Commands.argument("x", IntegerArgumentType.integer())
										.then(Commands.argument("y", IntegerArgumentType.integer())
												.then(Commands.argument("z", IntegerArgumentType.integer())
														.then(Commands.argument("name", StringArgumentType.greedyString())
																.executes(ctx -> add(ctx, true))))))
								.then(Commands.argument("name", StringArgumentType.greedyString())
										.executes(ctx -> add(ctx, false))))
						.then(Commands.literal("list").executes(MapCommands::list))
						.then(Commands.literal("remove")
								.then(Commands.argument("id", IntegerArgumentType.integer(0))
										.executes(MapCommands::remove)))
						// /neromaps waypoint death remove <n> — drop a remembered death point.
						.then(Commands.literal("death")
								.then(Commands.literal("remove")
										.then(Commands.argument("index", IntegerArgumentType.integer(1, DeathPoint.KEEP))
												.executes(MapCommands::removeDeath)))))
				.then(Commands.literal("share")
						.then(Commands.literal("waypoint")
								.then(Commands.argument("player", StringArgumentType.word())
										.then(Commands.argument("id", IntegerArgumentType.integer(0))
												.executes(ctx -> offer(ctx,
														ShareScope.waypoint(IntegerArgumentType.getInteger(ctx, "id")))))))
						.then(Commands.literal("map")
								.then(Commands.argument("player", StringArgumentType.word())
										.executes(ctx -> offer(ctx, ShareScope.map("*")))
										.then(Commands.literal("here")
												.executes(ctx -> offer(ctx, ShareScope.map(
														MapServer.dimension(ctx.getSource().getPlayerOrException())))))))
						.then(Commands.literal("position")
								.then(Commands.argument("player", StringArgumentType.word())
										.executes(ctx -> offer(ctx, ShareScope.livePosition()))))
						.then(Commands.literal("accept")
								.then(Commands.argument("request", LongArgumentType.longArg(1))
										.executes(ctx -> answer(ctx, true))))
						.then(Commands.literal("decline")
								.then(Commands.argument("request", LongArgumentType.longArg(1))
										.executes(ctx -> answer(ctx, false))))
						// /neromaps share list — what I share, what is shared with me, what awaits my answer.
						.then(Commands.literal("list").executes(MapCommands::shareList)))
				.then(Commands.literal("unshare")
						.then(Commands.argument("player", StringArgumentType.word())
								.executes(ctx -> unshare(ctx, null))
								.then(Commands.literal("waypoints").executes(ctx -> unshare(ctx, ShareScope.Kind.WAYPOINT)))
								.then(Commands.literal("map").executes(ctx -> unshare(ctx, ShareScope.Kind.EXPLORED_MAP)))
								.then(Commands.literal("position").executes(ctx -> unshare(ctx, ShareScope.Kind.LIVE_POSITION)))))
				// /neromaps privacy [deathpoints|requests] <on|off> — per-player settings.
				.then(Commands.literal("privacy")
						.executes(MapCommands::privacyShow)
						.then(Commands.literal("deathpoints")
								.then(Commands.argument("on", BoolArgumentType.bool())
										.executes(ctx -> privacySet(ctx, true))))
						.then(Commands.literal("requests")
								.then(Commands.argument("on", BoolArgumentType.bool())
										.executes(ctx -> privacySet(ctx, false)))))
				// /neromaps export — send my map data to the client as deflated JSON.
				.then(Commands.literal("export").executes(MapCommands::export))
				.then(Commands.literal("policy")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.executes(MapCommands::policy))
				.then(Commands.literal("reload")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						.executes(MapCommands::reload))
				// /neromaps perf [reset|dump] — server pipeline counters. Only operators
				// receive the counters, and only an operator's reset clears them.
				.then(Commands.literal("perf")
						.executes(ctx -> perf(ctx, Payloads.Perf.TOGGLE))
						.then(Commands.literal("reset").executes(ctx -> perf(ctx, Payloads.Perf.RESET)))
						.then(Commands.literal("dump").executes(ctx -> perf(ctx, Payloads.Perf.DUMP)))));
	}

	/**
	 * Shorthand used by every handler to reach the server that owns the PlayerStore and the player
	 * list.
	 */
	private static MinecraftServer server(CommandContext<CommandSourceStack> ctx) {
		return ctx.getSource().getServer();
	}

	/**
	 * The false flag keeps success messages from being broadcast to other operators, so each reply
	 * reaches only the command source.
	 */
	private static void ok(CommandContext<CommandSourceStack> ctx, Component msg) {
		ctx.getSource().sendSuccess(() -> msg, false);
	}

	/** Per-player export cooldown: one export per minute. */
	private static final Map<UUID, Long> EXPORTED = new HashMap<>();

	/**
	 * export → the player's map data as JSON, deflated and sent to the client.
	 */
	private static int export(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// Throws a CommandSyntaxException for non-player sources, which Brigadier reports as a
		// failure before any cooldown state is touched.
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		long now = System.currentTimeMillis();
		// Drops entries older than one minute on every call, so the map only holds players who
		// exported recently. For example, an export at t=0 still blocks a call at t=59_000, but an
		// entry is removed at 60_001; at exactly 60_000 it is still kept, because the test is
		// strictly greater than.
		EXPORTED.values().removeIf(t -> now - t > 60_000L);
		if (EXPORTED.containsKey(p.getUUID())) {
			ctx.getSource().sendFailure(Component.translatable("neromaps.export.cooldown"));
			return 0;
		}
		// The timestamp is stored before the payload is built and sent, so a too_large or
		// no_client failure below still uses up the player's minute.
		EXPORTED.put(p.getUUID(), now);
		String json = PlayerExport.build(PlayerStore.get(server(ctx)), p.getUUID()).toString();
		byte[] data = PlayerExport.deflate(json);
		// The limit is checked against the deflated size, not the JSON length, because the
		// compressed bytes are what goes into the payload.
		if (data.length > Payloads.Export.MAX_BYTES) {
			ctx.getSource().sendFailure(Component.translatable("neromaps.export.too_large"));
			return 0;
		}
		// A false result from MapNetwork.send becomes the no_client failure, and nothing falls
		// back to chat.
		if (!MapNetwork.send(p, new Payloads.Export(data))) {
			ctx.getSource().sendFailure(Component.translatable("neromaps.export.no_client"));
			return 0;
		}
		ok(ctx, Component.translatable("neromaps.export.sent"));
		return 1;
	}

	/**
	 * The at flag tells the two add forms apart: true reads the x, y and z arguments, and false
	 * uses the block the player stands on.
	 */
	private static int add(CommandContext<CommandSourceStack> ctx, boolean at) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		BlockPos pos = at
				? new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
						IntegerArgumentType.getInteger(ctx, "z"))
				: p.blockPosition();
		// The filtered name is used both for the stored waypoint and in the confirmation, so the
		// player sees what was actually saved.
		String name = NameFilter.clean(StringArgumentType.getString(ctx, "name"));
		// New pins always get the "default" group, one fixed colour and the dot glyph, in the
		// player's current dimension. The id the player is told is the one returned by create, not
		// the 0 passed here.
		Waypoint w = new Waypoint(0, "default", name, 0xE69F00, "neromaps:glyph/dot",
				MapServer.dimension(p), pos.getX(), pos.getY(), pos.getZ(), false, true, true);
		int id = ServerHandlers.create(server(ctx), p, w);
		// A negative id means creation was refused; this method prints nothing, so any reason the
		// player sees comes from create.
		if (id < 0) return 0; // creation refused
		ok(ctx, Component.translatable("neromaps.command.waypoint.added", name, id));
		return 1;
	}

	private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		// A player with no stored record gets an empty list, so the header still prints, with a
		// count of 0 and the policy limit.
		var r = PlayerStore.get(server(ctx)).find(p.getUUID()).orElse(null);
		List<Waypoint> ws = r == null ? List.of() : r.waypoints();
		ok(ctx, Component.translatable("neromaps.command.waypoint.header", ws.size(),
				MapServer.policy().waypointLimit()));
		for (Waypoint w : ws)
			ok(ctx, Component.translatable("neromaps.command.waypoint.line", w.id(), w.name(), w.dimension(), w.x(), w.y(), w.z()));
		// deathpoints listed after the manual pins, indexed for removal
		if (r != null) for (int i = 0; i < r.deaths().size(); i++) {
			DeathPoint d = r.deaths().get(i);
			ok(ctx, Component.translatable("neromaps.command.waypoint.death", i + 1, d.dimension(), d.x(), d.y(), d.z()));
		}
		// The result counts only manual waypoints, not the death points printed after them.
		return ws.size();
	}

	/** waypoint death remove <n> — drop one remembered death point.
	 *  Pushes the updated list to the client. */
	private static int removeDeath(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// The argument node limits index to 1..DeathPoint.KEEP, so only indices in that range
		// reach this handler.
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		// Subtracting one turns the shown position into the stored list index: "death remove 1"
		// removes element 0. This matches the i + 1 numbering that list prints.
		if (!PlayerStore.get(server(ctx)).removeDeath(p.getUUID(),
				IntegerArgumentType.getInteger(ctx, "index") - 1)) {
			ctx.getSource().sendFailure(Component.translatable("neromaps.waypoint.not_found"));
			return 0;
		}
		// Resyncs only after a removal succeeds, so a failed index does not trigger a redundant
		// push.
		MapServer.syncWaypoints(server(ctx), p);
		ok(ctx, Component.translatable("neromaps.command.waypoint.death_removed"));
		return 1;
	}

	private static int remove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		int id = IntegerArgumentType.getInteger(ctx, "id");
		// Any feedback on a failed removal comes from ServerHandlers.remove; this method only
		// returns 0.
		if (!ServerHandlers.remove(server(ctx), p, id)) return 0;
		ok(ctx, Component.translatable("neromaps.command.waypoint.removed", id));
		return 1;
	}

	private static int offer(CommandContext<CommandSourceStack> ctx, ShareScope scope) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		// getPlayerByName returns null when no online player has that name, and the null target is
		// passed on to ServerHandlers.offer as-is.
		ServerPlayer target = server(ctx).getPlayerList().getPlayerByName(StringArgumentType.getString(ctx, "player"));
		return ServerHandlers.offer(server(ctx), p, target, scope) ? 1 : 0;
	}

	private static int answer(CommandContext<CommandSourceStack> ctx, boolean accept) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		// The request id comes from the longArg(1) argument, so values below 1 are rejected by the
		// parser before they get here.
		return ServerHandlers.answer(server(ctx), p, LongArgumentType.getLong(ctx, "request"), accept) ? 1 : 0;
	}

	private static int unshare(CommandContext<CommandSourceStack> ctx, ShareScope.Kind kind) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		// The bare unshare form passes a null kind, while each suffix passes one kind. The count
		// from revoke is returned unchanged as the command result.
		return ServerHandlers.revoke(server(ctx), p, StringArgumentType.getString(ctx, "player"), kind);
	}

	/** share list — my outgoing grants, my incoming grants, and any pending requests. */
	private static int shareList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		MinecraftServer s = server(ctx);
		var r = PlayerStore.get(s).find(p.getUUID()).orElse(null);
		// n counts this player's outgoing grants plus the pending requests addressed to them, both
		// read from their own record.
		int n = 0;
		if (r != null) {
			for (Grant g : r.grants()) {
				ok(ctx, Component.translatable("neromaps.command.share.out",
						MapServer.nameOf(s, g.to()),
						Component.translatable("neromaps.share.kind." + ServerHandlers.kindKey(g.scope()))));
				n++;
			}
			for (ShareRequest q : r.incoming()) {
				ok(ctx, Component.translatable("neromaps.command.share.pending",
						MapServer.nameOf(s, q.from()),
						Component.translatable("neromaps.share.kind." + ServerHandlers.kindKey(q.scope())),
						Long.toString(q.requestId())));
				n++;
			}
		}
		// Incoming grants: scan everyone for grants pointing at me.
		final int[] inCount = { 0 };
		// Incoming grants are stored on each sharer's record, not the recipient's, so every record
		// in the store is scanned; the cost grows with the number of stored players.
		PlayerStore.get(s).forEach((sharer, rec) -> {
			for (Grant inGrant : rec.grants())
				if (inGrant.to().equals(p.getUUID())) {
					ok(ctx, Component.translatable("neromaps.command.share.in", MapServer.nameOf(s, sharer),
							Component.translatable("neromaps.share.kind." + ServerHandlers.kindKey(inGrant.scope()))));
					inCount[0]++;
				}
		});
		// The "none" line appears only when all three sections are empty, and the returned total
		// counts every line printed.
		if (n + inCount[0] == 0) ok(ctx, Component.translatable("neromaps.command.share.none"));
		return n + inCount[0];
	}

	/** privacy — show current settings. */
	private static int privacyShow(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		var r = PlayerStore.get(server(ctx)).find(p.getUUID()).orElse(null);
		// With no stored record, both settings are shown as on.
		boolean deaths = r == null || r.deathWaypoints();
		boolean requests = r == null || r.acceptRequests();
		ok(ctx, Component.translatable("neromaps.command.privacy.deathpoints", onOff(deaths)));
		ok(ctx, Component.translatable("neromaps.command.privacy.requests", onOff(requests)));
		ok(ctx, Component.translatable("neromaps.command.privacy.position_note"));
		return 1;
	}

	/** privacy [deathpoints|requests] <on|off> — set one and echo the settings. */
	private static int privacySet(CommandContext<CommandSourceStack> ctx, boolean deathPoints) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		MinecraftServer s = server(ctx);
		var r = PlayerStore.get(s).find(p.getUUID()).orElse(null);
		boolean on = BoolArgumentType.getBool(ctx, "on");
		// deathPoints picks which setting the argument changes, and the other keeps its stored
		// value, or on if there is no record. For example, "privacy requests false" with no record
		// stores deaths=true and requests=false.
		boolean deaths = deathPoints ? on : (r == null || r.deathWaypoints());
		boolean requests = deathPoints ? (r == null || r.acceptRequests()) : on;
		ServerHandlers.setPrivacy(s, p, deaths, requests);
		// The echo re-reads the store after setPrivacy, so it shows what was saved rather than the
		// values worked out above.
		return privacyShow(ctx);
	}

	private static Component onOff(boolean on) {
		return Component.translatable(on ? "neromaps.command.on" : "neromaps.command.off");
	}

	/**
	 * The pushed policy settings, printed for operators. The last line tells
	 * where they are edited.
	 */
	private static int policy(CommandContext<CommandSourceStack> ctx) {
		// There is no player lookup here, so this also runs from the console, where the requires
		// gate is the only check.
		PolicySnapshot pol = MapServer.policy();
		ok(ctx, Component.translatable("neromaps.command.policy.header", pol.revision()));
		// Fourteen settings are printed as literal key=value text, so the keys are not translated
		// and keep their spelling in every locale.
		for (String line : List.of(
				"caveMode=" + pol.caveMode(), "radarHostile=" + pol.radarHostile(),
				"radarPassive=" + pol.radarPassive(), "radarTamed=" + pol.radarTamed(),
				"radarVehicles=" + pol.radarVehicles(), "radarItems=" + pol.radarItems(),
				"radarPlayers=" + pol.radarPlayers(), "waypointTeleport=" + pol.waypointTeleport(),
				"deathWaypoints=" + pol.deathWaypoints(), "waypointLimit=" + pol.waypointLimit(),
				"publicMap=" + pol.publicMap(), "exploreRadiusChunks=" + pol.exploreRadiusChunks(),
				"serverCapture=" + pol.serverCapture(), "debugOverlays=" + pol.debugOverlays()))
			ok(ctx, Component.literal("  " + line));
		ok(ctx, Component.translatable("neromaps.command.policy.edit"));
		return 1;
	}

	/** Re-reads every Weldedor config from disk, re-pushes the synced settings
	 *  and confirms. */
	private static int reload(CommandContext<CommandSourceStack> ctx) {
		MinecraftServer s = server(ctx);
		// Order matters: configs are read from disk first, so the core sync and the map policy
		// push that follow send the new values.
		ConfigManager.reloadAll();
		CoreNetwork.syncAll(s);
		MapServer.policyReloaded(s);
		ok(ctx, Component.translatable("neromaps.command.reloaded"));
		return 1;
	}

	/** perf op: 0=show, 1=reset, 2=dump (operator-only for mutating ops). */
	private static int perf(CommandContext<CommandSourceStack> ctx, int op) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().getPlayerOrException();
		// The permission test is run again here because the perf node has no requires gate.
		boolean operator = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(ctx.getSource());
		// Non-operators get an empty line list, but their op is still sent to their client.
		List<String> lines = operator ? MapServer.perfLines() : List.of();
		// Only an operator's reset clears the capture counters; show and dump never change them.
		if (op == Payloads.Perf.RESET && operator) CaptureService.resetCounters();
		// Sent to the client; without one, fall back to chat.
		if (!MapNetwork.send(p, new Payloads.Perf(op, lines)))
			for (String line : lines) ok(ctx, Component.literal(line));
		return 1;
	}
}
