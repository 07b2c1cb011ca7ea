// Stand-in for the game server: the loaded worlds and the online players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Universe {
    private static volatile Universe current;
    private final Path worldsPath;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    private Universe(Path worldsPath) { this.worldsPath = worldsPath; }

    public static Universe get() { return current; }

    /** A new universe whose world folders lie under {@code universe/worlds/} in the given folder. */
    public static Universe start(Path serverDirectory) {
        current = new Universe(serverDirectory.resolve("universe").resolve("worlds"));
        return current;
    }

    public Path getWorldsPath() { return worldsPath; }

    public Map<String, World> getWorlds() { return Collections.unmodifiableMap(worlds); }

    public World getWorld(String name) { return worlds.get(name); }

    public void addWorld(World world) { worlds.put(world.getName(), world); }

    public World removeWorld(String name) { return worlds.remove(name); }

    public List<PlayerRef> getPlayers() { return List.copyOf(players.values()); }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    public void addPlayer(PlayerRef player) { players.putIfAbsent(player.getUuid(), player); }

    public void removePlayer(PlayerRef player) { players.remove(player.getUuid()); }
}
