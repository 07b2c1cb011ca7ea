// Stand-in for the game server: the commands a plug-in registered, by name.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

    public AbstractPlayerCommand getCommand(String name) { return commands.get(name); }
}
