// Stand-in for the game server: a world's entities.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

public final class EntityStore {
    private final Store<EntityStore> store = new Store<>();

    public Store<EntityStore> getStore() { return store; }
}
