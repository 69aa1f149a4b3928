// Stand-in for Mojang's com.mojang.authlib.GameProfile (host program; not served by any registry).
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: id and name. */
public record GameProfile(UUID id, String name) {
}
