// Stand-in for the game server: the argument types the plug-in uses.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    /** The rest of the line, empty when nothing follows. */
    public static final ArgumentType<String> GREEDY_STRING = text -> text;
}
