package de.fenmenex.webmap;

import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/** The README's start in a temporary folder: console lines in, what the server prints out. */
final class TestServer implements AutoCloseable {
    final Path dir;
    final Path data;
    final int port;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /** Writes config.json: a free port on loopback, a 2 s render interval and the extra keys. */
    TestServer(Path dir, String extraConfig) throws Exception {
        this.dir = dir;
        data = dir.resolve("mods/de.fenmenex_FenmenexWebMap");
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.json"), "{\"port\": " + port
                + ", \"bindAddress\": \"127.0.0.1\", \"renderIntervalSeconds\": 2" + extraConfig + "}");
    }

    TestServer start() throws Exception {
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        return this;
    }

    String say(String... lines) throws Exception {
        out.reset();
        for (String line : lines) server.command(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    String state() throws Exception { return get("/api/state").body(); }

    /** Reads again until the text is held, or no longer is (20 s at most), and returns the last read. */
    static String await(Callable<String> read, String text, boolean held) throws Exception {
        String s = read.call();
        for (int i = 0; i < 80 && s.contains(text) != held; i++) {
            Thread.sleep(250);
            s = read.call();
        }
        return s;
    }

    HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception { say("stop"); }
}
