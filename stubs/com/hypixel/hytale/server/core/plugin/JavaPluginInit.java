// Stand-in for the game server: what the server hands a plug-in when it creates it.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public final class JavaPluginInit {
    private final Path dataDirectory;

    public JavaPluginInit(Path dataDirectory) { this.dataDirectory = dataDirectory; }

    public Path getDataDirectory() { return dataDirectory; }
}
