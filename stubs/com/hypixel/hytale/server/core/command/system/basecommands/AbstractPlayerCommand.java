// Stand-in for the game server: a command that a player runs, executed on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand {
    private final String name;

    protected AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }

    /** Every command of this stand-in runs without a permission of its own. */
    protected void requireNoPermission() {}

    /** The only argument type here is the rest of the line, so each argument reads all of it. */
    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        return new RequiredArg<>(type);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef player, World world);

    /** Runs the command for a player on that player's world thread. */
    public CompletableFuture<Void> run(CommandContext ctx, PlayerRef player, World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        return CompletableFuture.runAsync(
                () -> execute(ctx, store, world.getEntityRef(player.getUuid()), player, world), world::execute);
    }
}
