// Stand-in for the game server: entities and their components.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store<S> {
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new ConcurrentHashMap<>();

    public Ref<S> addEntity() {
        Ref<S> ref = new Ref<>();
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public void removeEntity(Ref<S> ref) {
        ref.valid = false;
        entities.remove(ref);
    }

    public <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }
}
