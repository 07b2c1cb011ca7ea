// Stand-in for the game server: only what the plug-in and the stand-in's start call.
package com.hypixel.hytale.server.core.universe.world;

public final class WorldConfig {
    private final boolean instance;

    public WorldConfig(boolean instance) { this.instance = instance; }

    public boolean isInstance() { return instance; }
}
