// Stand-in for the game server: one run of a command, with its argument text and its sender.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.function.Consumer;

public final class CommandContext {
    private final String arguments;
    private final Consumer<Message> sender;

    public CommandContext(String arguments, Consumer<Message> sender) {
        this.arguments = arguments; this.sender = sender;
    }

    /** The text after the command's name, empty when nothing follows. */
    public String getArguments() { return arguments; }

    public void sendMessage(Message message) { sender.accept(message); }
}
