// Stand-in for the game server: its start. Loads the plug-in that manifest.json names, as the server
// would, then reads console lines that load worlds, move players and run commands as a player.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;

public final class StandInServer {
    private static final String HELP = "Lines: world <name> [instance] | unload <name> | join <player> <world> <x> <z> | "
            + "leave <player> | op <player> | run <player> <command line> | stop";
    private final Universe universe;
    private final JavaPlugin plugin;
    private final PrintStream out;

    public StandInServer(Path directory, PrintStream out) throws Exception {
        this.out = out;
        universe = Universe.start(directory);
        PermissionsModule.reset();
        String manifest;
        try (InputStream in = StandInServer.class.getResourceAsStream("/manifest.json")) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path data = directory.resolve("mods").resolve(field(manifest, "Group") + "_" + field(manifest, "Name"));
        Files.createDirectories(data);
        plugin = Class.forName(field(manifest, "Main")).asSubclass(JavaPlugin.class)
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(data));
        plugin.setup();
        plugin.start();
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** Handles one console line; false once the server has stopped. */
    public boolean command(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        String rest = w.length > 2 ? w[2] : "";
        UUID uuid = w.length > 1 ? UUID.nameUUIDFromBytes(w[1].getBytes(StandardCharsets.UTF_8)) : null;
        PlayerRef player = uuid == null ? null : universe.getPlayer(uuid);
        switch (w[0]) {
            case "world":
                if (uuid == null) break;
                Files.createDirectories(universe.getWorldsPath().resolve(w[1]));
                if (universe.getWorld(w[1]) == null) {
                    universe.addWorld(new World(w[1], new WorldConfig(rest.equals("instance"))));
                }
                out.println("World " + w[1] + " loaded.");
                return true;
            case "unload":
                if (uuid == null || universe.removeWorld(w[1]) == null) break;
                out.println("World " + w[1] + " unloaded.");
                return true;
            case "join":
                String[] a = rest.split("\\s+");
                World world = a.length == 3 ? universe.getWorld(a[0]) : null;
                if (world == null) break;
                Vector3d position = new Vector3d(Double.parseDouble(a[1]), 64, Double.parseDouble(a[2]));
                for (World other : universe.getWorlds().values()) if (other != world) other.removePlayer(uuid);
                world.placePlayer(uuid, position);
                universe.addPlayer(player != null ? player : new PlayerRef(uuid, w[1]));
                out.println(w[1] + " is in " + a[0] + " at " + a[1] + " " + a[2] + ".");
                return true;
            case "leave":
                if (player == null) break;
                for (World other : universe.getWorlds().values()) other.removePlayer(uuid);
                universe.removePlayer(player);
                out.println(w[1] + " left.");
                return true;
            case "op":
                if (uuid == null) break;
                PermissionsModule.get().grant(uuid, "*");
                out.println(w[1] + " is now an operator.");
                return true;
            case "run":
                if (player == null || rest.isEmpty()) break;
                String[] c = rest.split("\\s+", 2);
                AbstractPlayerCommand cmd = plugin.getCommandRegistry().getCommand(c[0]);
                if (cmd == null) break;
                for (World in : universe.getWorlds().values()) {
                    if (in.getEntityRef(uuid) == null) continue;
                    cmd.run(new CommandContext(c.length > 1 ? c[1] : "", out::println), player, in).get();
                }
                return true;
            case "stop":
                plugin.shutdown();
                return false;
            default:
        }
        out.println(HELP);
        return true;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out);
        System.out.println("Plug-in loaded. " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.command(line)) break;
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        System.exit(0);
    }
}
