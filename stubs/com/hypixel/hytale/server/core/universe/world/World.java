// Stand-in for the game server: a loaded world with its own thread, players, entities and map.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joml.Vector3d;

public final class World {
    private final String name;
    private final WorldConfig worldConfig;
    private final EntityStore entityStore = new EntityStore();
    private final WorldMapManager worldMapManager;
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public World(String name, WorldConfig worldConfig) {
        this.name = name;
        this.worldConfig = worldConfig;
        this.worldMapManager = new WorldMapManager(name.hashCode());
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    public WorldConfig getWorldConfig() { return worldConfig; }

    public EntityStore getEntityStore() { return entityStore; }

    public WorldMapManager getWorldMapManager() { return worldMapManager; }

    /** Runs the task on this world's thread. */
    public void execute(Runnable task) { thread.execute(task); }

    public int getPlayerCount() { return players.size(); }

    /** The player's entity, or null when the player is not in this world. */
    public Ref<EntityStore> getEntityRef(UUID player) { return players.get(player); }

    /** Puts the player in this world at the position, or moves them there. */
    public void placePlayer(UUID player, Vector3d position) {
        Ref<EntityStore> ref = players.computeIfAbsent(player, k -> entityStore.getStore().addEntity());
        entityStore.getStore().putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
    }

    public void removePlayer(UUID player) {
        Ref<EntityStore> ref = players.remove(player);
        if (ref != null) entityStore.getStore().removeEntity(ref);
    }
}
