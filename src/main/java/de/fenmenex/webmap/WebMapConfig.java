package de.fenmenex.webmap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings from {@code config.json} in the plugin's data folder, one key a public field. Keys missing
 * from the file keep their defaults; a missing file is written with the defaults so an admin can edit it.
 */
public final class WebMapConfig {

    private static final String STRING_RE = "\"(?:[^\"\\\\]|\\\\.)*\"";
    private static final Pattern STRING = Pattern.compile(STRING_RE);
    /** "key": value, the value a string, an array of strings, or a number or boolean. */
    private static final Pattern ENTRY = Pattern.compile(
            "\"(\\w+)\"\\s*:\\s*(" + STRING_RE + "|\\[(?:" + STRING_RE + "|[^\\]\"])*]|[^,}\\s]+)");

    public boolean enabled = true;
    public int port = 8080;
    public String bindAddress = "0.0.0.0";
    public String title = "Web Map";
    /** World the page opens on; empty means "auto". */
    public String defaultWorld = "";
    public boolean playerMarkers = true;
    /** When not empty, the map shows exactly these worlds (by name or slug). */
    public List<String> worldWhitelist = new ArrayList<>();
    public boolean mapInstances = false;
    public int renderIntervalSeconds = 5;
    public int tileRefreshNearSeconds = 30;
    public int tileRefreshFarSeconds = 300;
    public int radiusBlocks = 256;
    public int maxTilesPerPass = 8;

    private final Path file;

    public WebMapConfig(Path dataDirectory) {
        file = dataDirectory.resolve("config.json");
        if (!Files.exists(file)) {
            save();
            return;
        }
        try {
            Map<String, String> values = new HashMap<>();
            Matcher m = ENTRY.matcher(Files.readString(file, StandardCharsets.UTF_8));
            while (m.find()) values.put(m.group(1), m.group(2));
            for (Field f : WebMapConfig.class.getFields()) {
                String v = values.get(f.getName());
                if (v == null) continue;
                if (f.getType() == boolean.class) f.setBoolean(this, Boolean.parseBoolean(v));
                else if (f.getType() == int.class) f.setInt(this, Integer.parseInt(v));
                else if (f.getType() == String.class) f.set(this, unescape(v));
                else for (Matcher e = STRING.matcher(v); e.find(); ) worldWhitelist.add(unescape(e.group()));
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            // Settings that could not be read keep their defaults.
            System.err.println("[FenmenexWebMap] config.json not fully read: " + e);
        }
    }

    /** Writes every setting to config.json. */
    public void save() {
        StringBuilder json = new StringBuilder("{");
        try {
            for (Field f : WebMapConfig.class.getFields()) {
                Object v = f.get(this);
                json.append(json.length() > 1 ? ",\n  \"" : "\n  \"").append(f.getName()).append("\": ");
                if (v instanceof String) json.append(str((String) v));
                else if (v instanceof List) {
                    StringBuilder list = new StringBuilder();
                    for (Object w : (List<?>) v) list.append(list.length() == 0 ? "" : ", ").append(str((String) w));
                    json.append('[').append(list).append(']');
                } else json.append(v);
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.append("\n}\n"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) if (s.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** Whether a whitelist entry names the world, by its name or its slug (case ignored). */
    public static boolean namesWorld(String entry, String worldName, String slug) {
        return entry.equalsIgnoreCase(worldName) || entry.equalsIgnoreCase(slug);
    }

    private static String str(String v) {
        return '"' + FenmenexWebMap.esc(v) + '"';
    }

    /** A JSON string's text: unicode escapes decoded, any other escaped character taken as it is. */
    private static String unescape(String quoted) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if (c == '\\' && (c = quoted.charAt(++i)) == 'u') {
                c = (char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16);
                i += 4;
            }
            b.append(c);
        }
        return b.toString();
    }
}
