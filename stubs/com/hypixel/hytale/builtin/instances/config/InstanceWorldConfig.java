// Stand-in for the game server: only what the plug-in calls.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.server.core.universe.world.WorldConfig;

/** The instance settings of a world; only a world loaded as an instance has them. */
public final class InstanceWorldConfig {
    private static final InstanceWorldConfig INSTANCE = new InstanceWorldConfig();

    public static InstanceWorldConfig get(WorldConfig config) {
        return config.isInstance() ? INSTANCE : null;
    }
}
