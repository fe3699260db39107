/*
 * Stand-in for the station-list server and the radio stations, which can't be had here. It
 * serves, on 127.0.0.1 only, the station list of radio-stations.json, a placeholder icon for
 * each station, and each station's stream the way an internet radio server does: asked with
 * Icy-MetaData: 1, it answers with icy-metaint and puts a StreamTitle block after every that
 * many audio bytes, the station's songs in turn. Streams are paced and end by themselves; an
 * OFFLINE station's stream, or an unknown one, answers with an error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioServer {

    public static final int PORT = 8917;
    static final int METAINT = 1024;
    static final int BLOCK_MILLIS = 1000;
    static final int BLOCKS = 120;

    private static volatile HttpServer server;

    /** Starts the server unless it is running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        final byte[] stationList = read("radio-stations.json");
        final byte[] icon = read("station-icon.png");
        JSONArray stations = new JSONObject(new String(stationList, StandardCharsets.UTF_8)).getJSONArray("STATIONS");
        // Each station's songs by ID; an offline station has none.
        final Map<String, List<String>> songs = new HashMap<>();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            JSONArray titles = station.optJSONArray("SONGS");
            List<String> list = new ArrayList<>();
            for (int j = 0; titles != null && j < titles.length(); j++) list.add(titles.getString(j));
            songs.put(station.getString("ID"), station.optBoolean("OFFLINE") ? null : list);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/stations.json", exchange -> send(exchange, "application/json", stationList));
        server.createContext("/icon/", exchange -> send(exchange, "image/png", icon));
        server.createContext("/stream/", exchange -> {
            stream(exchange, songs.get(exchange.getRequestURI().getPath().substring("/stream/".length())));
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RadioServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Ends the streams as their stations would, then stops. */
    public static synchronized void stop() throws InterruptedException {
        HttpServer running = server;
        server = null;
        if (running == null) return;
        Thread.sleep(200);
        running.stop(0);
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = RadioServer.class.getClassLoader().getResourceAsStream(resource)) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void stream(HttpExchange exchange, List<String> songs) throws IOException {
        if (songs == null) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/aacp");
        if (metadata) exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        // The audio is all zero bytes, not the encoded sound a real station sends, though the type
        // says audio/aacp.
        byte[] audio = new byte[METAINT];
        HttpServer running = server;
        try (OutputStream out = exchange.getResponseBody()) {
            // A real station streams until the listener leaves; here each stream ends after BLOCKS
            // blocks of about BLOCK_MILLIS each, or sooner once stop runs.
            for (int block = 0; block < BLOCKS && server == running; block++) {
                out.write(audio);
                // A real server may send a zero length byte while the title is unchanged; here
                // every block carries a title, the next song in turn.
                if (metadata) out.write(metadataBlock("StreamTitle='" + songs.get(block % songs.size()) + "';"));
                out.flush();
                for (int waited = 0; waited < BLOCK_MILLIS && server == running; waited += 50) Thread.sleep(50);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            exchange.close();
        }
    }

    /** A length byte counting 16-byte units, then the text padded with zero bytes. */
    static byte[] metadataBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
