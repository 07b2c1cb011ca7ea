// Stand-in for the game server: turns a command's argument text into a value.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public interface ArgumentType<T> {
    T parse(String text);
}
