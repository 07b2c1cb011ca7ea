package de.fenmenex.webmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebMapTilesTest {

    @Test
    void tickRendersTheTilesAroundAPlayerAndTheIndexIsRebuiltFromDisk(@TempDir Path dir) throws Exception {
        TestServer s = new TestServer(dir, "").start();
        Path tiles = s.data.resolve("tiles");
        try (s) {
            s.say("world overworld", "world empty", "join alice overworld 100 -40", "op alice");
            TestServer.await(() -> s.say("run alice webmap"), "Tiles rendered: 4 ", true);
            try (Stream<Path> files = Files.list(tiles)) {
                assertEquals(Set.of("overworld"), files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
            }
            try (Stream<Path> files = Files.list(tiles.resolve("overworld"))) {
                assertEquals(Set.of("-1_-1.png", "-1_0.png", "0_-1.png", "0_0.png"),
                        files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
            }
        }
        assertFalse(TestServer.await(() -> Thread.getAllStackTraces().keySet().toString(), "FenmenexWebMap-Render", false)
                .contains("FenmenexWebMap-Render"));
        BufferedImage png = ImageIO.read(tiles.resolve("overworld/0_0.png").toFile());
        assertEquals(512, png.getWidth());
        assertEquals(512, png.getHeight());
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < 512; y += 8) for (int x = 0; x < 512; x += 8) colours.add(png.getRGB(x, y));
        assertTrue(colours.size() > 3);
        assertFalse(colours.contains(0));

        try (s) {
            s.start().say("op alice", "world overworld", "join alice overworld 100 -40");
            assertTrue(s.say("run alice webmap").contains("Tiles rendered: 4 "));
        }
    }

    @Test
    void dueWhenNeverQueuedAndAgainAfterTheInterval(@TempDir Path dir) {
        WebMapTiles tiles = new WebMapTiles(dir);
        assertTrue(tiles.dueForRender("w", 0, -1, 1_000, 30_000));
        tiles.markRun("w", 0, -1, 1_000);
        assertFalse(tiles.dueForRender("w", 0, -1, 30_999, 30_000));
        assertTrue(tiles.dueForRender("w", 1, -1, 30_999, 30_000));
        assertTrue(tiles.dueForRender("w", 0, -1, 31_000, 30_000));
    }
}
