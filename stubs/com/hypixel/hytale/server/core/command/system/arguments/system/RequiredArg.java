// Stand-in for the game server: a command argument, read from a command's context.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public final class RequiredArg<T> {
    private final ArgumentType<T> type;

    public RequiredArg(ArgumentType<T> type) { this.type = type; }

    public T get(CommandContext ctx) { return type.parse(ctx.getArguments()); }
}
