package de.fenmenex.webmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebMapCommandTest {

    @Test
    void savedConfigReadsBackAndMissingKeysKeepDefaults(@TempDir Path dir) throws Exception {
        WebMapConfig c = new WebMapConfig(dir);
        c.title = "The \"Best\" Map \\ 1";
        c.worldWhitelist.addAll(List.of("overworld", "My World"));
        c.port = 9123;
        c.save();
        WebMapConfig read = new WebMapConfig(dir);
        assertEquals(List.of(c.title, c.worldWhitelist, 9123), List.of(read.title, read.worldWhitelist, read.port));

        Files.writeString(dir.resolve("config.json"), "{\"title\": \"Only\"}");
        read = new WebMapConfig(dir);
        assertEquals(List.of("Only", 8080), List.of(read.title, read.port));
    }

    @Test
    void titleAndDefaultWorldAreSavedAndSurviveARestart(@TempDir Path dir) throws Exception {
        TestServer s = new TestServer(dir, "").start();
        try (s) {
            s.say("world overworld", "join alice overworld 0 0", "op alice");
            assertEquals("Web map title set to \"My Server\" - the page updates within a few seconds.\n"
                    + "The map now opens on world \"overworld\" (reload the page to see it).\n",
                    s.say("run alice webmap title   My Server ", "run alice webmap default overworld"));
        }
        try (s) {
            s.start().say("world overworld", "join alice overworld 0 0", "op alice");
            assertTrue(s.say("run alice webmap").contains("default world: overworld |"));
            assertEquals("My Server", new WebMapConfig(s.data).title);
            assertTrue(s.say("run alice webmap default CLEAR", "run alice webmap").contains("default world: auto |"));
        }
    }

    @Test
    void whitelistAddRemoveAndClear(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, "").start()) {
            s.say("world overworld", "join alice overworld 0 0", "op alice");
            assertEquals("Added \"overworld\" - the map now shows only: overworld\n"
                    + "Added \"nether\" - the map now shows only: overworld, nether"
                    + "  (note: no world with that name is known yet)\n"
                    + "Added \"OVERWORLD\" - the map now shows only: overworld, nether\n"
                    + "\"end\" is not on the whitelist.\n"
                    + "Removed \"Overworld\" - the map now shows only: nether\n"
                    + "Removed \"nether\" - whitelist is empty, the map shows all worlds again.\n"
                    + "Added \"end\" - the map now shows only: end  (note: no world with that name is known yet)\n"
                    + "World whitelist cleared - the map shows all worlds again.\n"
                    + "Whitelist: off (all worlds)  |  /webmap whitelist add <world>  |  "
                    + "/webmap whitelist remove <world>  |  /webmap whitelist clear\n",
                    s.say("run alice webmap whitelist add overworld", "run alice webmap whitelist add nether",
                            "run alice webmap whitelist add OVERWORLD", "run alice webmap whitelist remove end",
                            "run alice webmap whitelist remove Overworld", "run alice webmap whitelist remove nether",
                            "run alice webmap whitelist add end", "run alice webmap whitelist clear",
                            "run alice webmap whitelist"));
            assertEquals(List.of(), new WebMapConfig(s.data).worldWhitelist);
        }
    }

    @Test
    void refusedUsageAndDisabled(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, "").start()) {
            s.say("world overworld", "join alice overworld 0 0", "op alice", "join bob overworld 5 5");
            assertEquals("You don't have permission to do that.\n", s.say("run bob webmap title Mine"));
            assertTrue(s.say("run alice webmap title").startsWith("Usage: /webmap  (status)"));
        }
        try (TestServer s = new TestServer(dir, ", \"enabled\": false").start()) {
            s.say("world overworld", "join alice overworld 0 0", "op alice");
            assertEquals("WebMap is disabled (config.json: enabled=false).\n", s.say("run alice webmap"));
        }
    }
}
