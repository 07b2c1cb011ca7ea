// Stand-in for the game server: a chunk's map picture, one RGBA int a pixel, row by row.
package com.hypixel.hytale.protocol.packets.worldmap;

public final class MapImage {
    public int width;
    public int height;
    public int[] data;

    public MapImage(int width, int height, int[] data) {
        this.width = width; this.height = height; this.data = data;
    }
}
