package de.fenmenex.webmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebMapServerTest {

    @Test
    void servesThePageTheStateAndOnlyVisibleTiles(@TempDir Path dir) throws Exception {
        try (TestServer s = new TestServer(dir, "").start()) {
            s.say("world overworld", "join alice overworld 100 -40", "op alice",
                    "world other", "join bob other 5000 5000");
            assertTrue(s.get("/").body().contains("/api/state"));
            TestServer.await(s::state, "[4,4,", true);
            String state = TestServer.await(s::state, "[0,0,", true);
            assertTrue(state.contains("{\"slug\":\"overworld\",\"name\":\"overworld\",\"tiles\":["), state);
            assertTrue(state.contains("\"players\":[{\"n\":\"alice\",\"x\":100.0,\"z\":-40.0}]"), state);
            HttpResponse<String> tile = s.get("/tiles/other/4_4.png");
            assertEquals(200, tile.statusCode());
            assertEquals("image/png", tile.headers().firstValue("Content-Type").orElse(""));

            s.say("run alice webmap whitelist add overworld");
            assertEquals(404, s.get("/tiles/other/4_4.png").statusCode());
            assertEquals(200, s.get("/tiles/overworld/0_0.png").statusCode());
            assertEquals(404, s.get("/tiles/overworld/9_9.png").statusCode());
            assertEquals(404, s.get("/nothing").statusCode());
            assertTrue(s.say("run alice webmap worlds").contains("  [hidden] other - not on the whitelist\n"));
            assertFalse(TestServer.await(s::state, "\"other\"", false).contains("\"other\""));
            s.say("unload overworld");
            assertFalse(TestServer.await(s::state, "alice", false).contains("alice"));
        }
    }

    @Test
    void aTakenPortIsReportedInTheStatus(@TempDir Path dir) throws Exception {
        TestServer s = new TestServer(dir, "");
        try (ServerSocket taken = new ServerSocket(s.port, 1, InetAddress.getByName("127.0.0.1")); s) {
            s.start().say("world overworld", "join alice overworld 0 0", "op alice");
            assertTrue(s.say("run alice webmap").startsWith("WebMap is NOT running (java.net.BindException"));
        }
    }

    @Test
    void visibilityRules(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mods/de.fenmenex_FenmenexWebMap/tiles/gone"));
        Files.createFile(dir.resolve("mods/de.fenmenex_FenmenexWebMap/tiles/gone/0_0.png"));
        try (TestServer s = new TestServer(dir, ", \"playerMarkers\": false").start()) {
            s.say("world overworld", "world dungeon instance", "world instance-7", "world My.World",
                    "join alice overworld 10 10", "op alice");
            String worlds = TestServer.await(() -> s.say("run alice webmap worlds"), "dungeon", true);
            assertTrue(worlds.contains("  [hidden] dungeon - temporary instance (mapInstances=false)\n"), worlds);
            assertTrue(worlds.contains("  [hidden] instance-7 - temporary instance (mapInstances=false)\n"), worlds);
            assertTrue(worlds.contains("  [shown]  My.World - loaded\n"), worlds);
            assertTrue(worlds.contains("  + 1 hidden world(s) that no longer exist"), worlds);

            worlds = s.say("run alice webmap whitelist add my_world", "run alice webmap whitelist add GONE",
                    "run alice webmap worlds");
            assertTrue(worlds.contains("  [shown]  My.World - whitelisted\n"), worlds);
            assertTrue(worlds.contains("  [shown]  gone - whitelisted\n"), worlds);
            assertTrue(worlds.contains("  [hidden] overworld - not on the whitelist\n"), worlds);

            s.say("run alice webmap whitelist add overworld");
            String state = TestServer.await(s::state, "\"overworld\"", true);
            assertTrue(state.contains("\"name\":\"overworld\""), state);
            assertFalse(state.contains("alice"), state);
        }
        try (TestServer s = new TestServer(dir.resolve("instances"), ", \"mapInstances\": true").start()) {
            s.say("world dungeon instance", "join alice dungeon 0 0", "op alice");
            assertTrue(TestServer.await(() -> s.say("run alice webmap worlds"), "dungeon", true).contains("  [shown]  dungeon - loaded\n"));
        }
    }
}
