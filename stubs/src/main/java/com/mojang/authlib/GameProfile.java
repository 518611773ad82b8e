// Stand-in for the host (Mojang authlib), written from the mod's calls; not the real library.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: id and name. */
public record GameProfile(UUID id, String name) {
    public UUID getId() { return id; }

    public String getName() { return name; }
}
