// Stand-in for the game server: an online player.
package com.hypixel.hytale.server.core.universe;

import java.util.UUID;

public final class PlayerRef {
    private final UUID uuid;
    private final String username;

    public PlayerRef(UUID uuid, String username) { this.uuid = uuid; this.username = username; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }
}
