package com.melvivel.francetv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The far end of the tests: a stream server on 127.0.0.1 that answers .m3u8 with a short live HLS
 * playlist (one whose path starts with /live jumps its media sequence at each load), .ts with a
 * segment of null packets, .mpd with a short DASH manifest, /Manifest with an empty
 * SmoothStreaming manifest, and anything else with 404.
 * It records each request as "path user-agent".
 */
class StreamServer {
    /**
     * Written from the server's threads and read from the test thread.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    StreamServer() throws IOException {
        // Port 0 takes any free port; url() reads the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        byte[] body = null;
        if (path.endsWith(".m3u8")) {
            // The request is recorded before this count, so live loads get 100, 200, 300 and never
            // repeat a sequence; other playlists stay at 0.
            long sequence = path.startsWith("/live") ? count(path) * 100 : 0;
            // One 1-second segment and no end tag, so the playlist is live and gets reloaded.
            body = ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n#EXTINF:1,\ns" + sequence + ".ts\n")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".ts")) {
            // Five 188-byte MPEG-TS packets: sync byte 0x47, PID 0x1FFF for null packets, payload
            // only, the rest zero.
            body = new byte[188 * 5];
            for (int packet = 0; packet < 5; packet++) {
                body[188 * packet] = 0x47;
                body[188 * packet + 1] = 0x1F;
                body[188 * packet + 2] = (byte) 0xFF;
                body[188 * packet + 3] = 0x10;
            }
        } else if (path.endsWith(".mpd")) {
            // Static and 2 seconds long; its v.mp4 falls to the 404 branch.
            body = ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\">"
                    + "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\">"
                    + "<BaseURL>v.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/Manifest")) {
            // Duration is in 100 ns units, so 20000000 is 2 seconds; with no stream index there
            // are no tracks.
            body = "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"20000000\"/>".getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 sends no body, which a 404 does not need.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    long count(String path) {
        // Matches the exact path, since a space follows it: /arte does not count /arte2.m3u8.
        return requests.stream().filter(request -> request.startsWith(path + " ")).count();
    }

    /** Waits until path has been requested at least times times (see waitUntil). */
    boolean await(String path, long times, long timeoutMs) throws InterruptedException {
        return waitUntil(() -> count(path) >= times, timeoutMs);
    }

    /** Idles the main looper, letting the clock run, until done holds or timeoutMs has passed. */
    static boolean waitUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // A real-time deadline; each round moves the looper's clock 100 ms so delayed posts come
        // due, and sleeps 20 ms so other threads can work.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more, so a condition met right at the deadline still counts.
        return done.getAsBoolean();
    }
}
