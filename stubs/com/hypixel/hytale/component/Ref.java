// Stand-in for the game server: a reference to one entity, invalid once the entity is removed.
package com.hypixel.hytale.component;

public final class Ref<S> {
    volatile boolean valid = true;

    public boolean isValid() { return valid; }
}
