// Stand-in for the game server: a world's map pictures, one a 32x32-block chunk, one pixel a block.
// The terrain is a plain colouring of a smooth height made from the block coordinates and a seed.
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

import java.util.concurrent.CompletableFuture;

public final class WorldMapManager {
    private static final int CHUNK = 32;
    private final double seed;

    public WorldMapManager(long seed) { this.seed = seed % 1000 / 100.0; }

    public CompletableFuture<MapImage> getImageAsync(int chunkX, int chunkZ) {
        return CompletableFuture.supplyAsync(() -> {
            int[] data = new int[CHUNK * CHUNK];
            for (int z = 0; z < CHUNK; z++) {
                for (int x = 0; x < CHUNK; x++) {
                    data[z * CHUNK + x] = colour(chunkX * CHUNK + x, chunkZ * CHUNK + z);
                }
            }
            return new MapImage(CHUNK, CHUNK, data);
        });
    }

    private int colour(int x, int z) {
        double h = 0.5 * Math.sin(x / 97.0 + seed) + 0.3 * Math.cos(z / 61.0 - seed) + 0.2 * Math.sin((x + z) / 37.0);
        int shade = (int) (h * 40);
        if (h < -0.2) return rgba(30, 70 + shade, 160 + shade);   // water
        if (h < -0.1) return rgba(210, 200, 140);                  // sand
        if (h < 0.5) return rgba(60 - shade, 150 - shade, 50);     // grass
        if (h < 0.75) return rgba(120, 115, 110);                  // rock
        return rgba(240, 240, 245);                                // snow
    }

    private static int rgba(int r, int g, int b) {
        return r << 24 | g << 16 | b << 8 | 0xff;
    }
}
