// Stand-in for the game server: the permissions granted to each player.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PermissionsModule {
    private static volatile PermissionsModule current = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return current; }

    /** A fresh module with nothing granted, for a new start of the server. */
    public static void reset() { current = new PermissionsModule(); }

    public void grant(UUID player, String permission) {
        granted.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID player, String permission) {
        return granted.getOrDefault(player, Set.of()).contains(permission);
    }
}
