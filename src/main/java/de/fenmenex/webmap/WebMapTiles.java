package de.fenmenex.webmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Map tiles on disk: {@code tiles/<slug>/<tx>_<tz>.png}, 1024x1024 blocks (32x32 chunks of 32
 * blocks) in 512x512 px, tile (tx, tz) starting at block (tx * 1024, tz * 1024).
 */
public final class WebMapTiles {

    private static final int CHUNKS = 32;
    private static final int CELL_PX = 16;

    private final Path dir;
    /** slug -> ("tx_tz" -> last write time, epoch ms). */
    private final Map<String, Map<String, Long>> index = new ConcurrentHashMap<>();
    /** "slug:tx_tz" -> when the tile was last queued. */
    private final Map<String, Long> lastRun = new ConcurrentHashMap<>();

    public WebMapTiles(Path dataDirectory) {
        dir = dataDirectory.resolve("tiles");
        try (DirectoryStream<Path> worlds = Files.newDirectoryStream(dir, Files::isDirectory)) {
            for (Path world : worlds) {
                try (DirectoryStream<Path> pngs = Files.newDirectoryStream(world, "*.png")) {
                    for (Path png : pngs) {
                        String name = png.getFileName().toString();
                        if (!name.matches("-?\\d+_-?\\d+\\.png")) continue;
                        rows(world.getFileName().toString()).put(name.substring(0, name.length() - 4),
                                Files.getLastModifiedTime(png).toMillis());
                    }
                }
            }
        } catch (IOException ignored) {
            // No tiles folder yet.
        }
    }

    /** slug -> ("tx_tz" -> last write time); read by other threads while renders run. */
    public Map<String, Map<String, Long>> index() { return index; }

    public int tileCount() {
        int n = 0;
        for (Map<String, Long> rows : index.values()) n += rows.size();
        return n;
    }

    Path tileFile(String slug, int tx, int tz) {
        return dir.resolve(slug).resolve(tx + "_" + tz + ".png");
    }

    /** Due when never queued nor written, or when the last queue or write is intervalMs old. */
    public boolean dueForRender(String slug, int tx, int tz, long now, long intervalMs) {
        Long run = lastRun.get(slug + ":" + tx + "_" + tz);
        Long written = index.getOrDefault(slug, Map.of()).get(tx + "_" + tz);
        if (run == null && written == null) return true;
        long last = Math.max(run == null ? Long.MIN_VALUE : run, written == null ? Long.MIN_VALUE : written);
        return now - last >= intervalMs;
    }

    public void markRun(String slug, int tx, int tz, long now) {
        lastRun.put(slug + ":" + tx + "_" + tz, now);
    }

    /** Draws the tile's chunk images into one PNG; chunks without an image stay transparent. */
    public void renderTile(WorldMapManager manager, String slug, int tx, int tz) throws IOException {
        @SuppressWarnings("unchecked")
        CompletableFuture<MapImage>[] images = new CompletableFuture[CHUNKS * CHUNKS];
        for (int i = 0; i < images.length; i++) {
            images[i] = manager.getImageAsync(tx * CHUNKS + i % CHUNKS, tz * CHUNKS + i / CHUNKS);
        }
        BufferedImage png = new BufferedImage(CHUNKS * CELL_PX, CHUNKS * CELL_PX, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < images.length; i++) {
            MapImage img;
            try {
                img = images[i].join();
            } catch (RuntimeException e) {
                continue;
            }
            if (img == null) continue;
            for (int y = 0; y < CELL_PX; y++) {
                for (int x = 0; x < CELL_PX; x++) {
                    int rgba = img.data[(y * img.height / CELL_PX) * img.width + x * img.width / CELL_PX];
                    png.setRGB(i % CHUNKS * CELL_PX + x, i / CHUNKS * CELL_PX + y, rgba >>> 8 | rgba << 24);
                }
            }
        }
        Path file = tileFile(slug, tx, tz);
        Files.createDirectories(file.getParent());
        // Written next to the tile, then moved over it, so readers never see half a file.
        Path tmp = Files.createTempFile(file.getParent(), "tile", ".tmp");
        try {
            ImageIO.write(png, "png", tmp.toFile());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
        rows(slug).put(tx + "_" + tz, Files.getLastModifiedTime(file).toMillis());
    }

    private Map<String, Long> rows(String slug) {
        return index.computeIfAbsent(slug, k -> new ConcurrentHashMap<>());
    }
}
