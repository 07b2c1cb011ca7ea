// Stand-in for the game server: a component type is only a key into a Store.
package com.hypixel.hytale.component;

public final class ComponentType<S, T> {
}
