/*
 * Stands in for the audio server the app's URL and STREAM tracks live on, which can't be had
 * here: a SHOUTcast-style stream server that also serves plain audio files. It is a small HTTP
 * server (the JDK's com.sun.net.httpserver) bound to localhost, for tests and runs only:
 *   /files/<name>  the files of the folder it was given (URL tracks and downloads),
 *   /stream        a live stream that keeps sending audio (a WAV tone, paced at the bitrate) while
 *                  the client reads,
 *   /7.html        the SHOUTcast status page, computed from its own state:
 *                  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *                  with the listeners counted from the open stream connections.
 * The port comes from the system property stubserver.port (0, the default, takes any free port).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    private volatile String songTitle = "";
    private volatile int bitrate = 128;
    private volatile int maxListeners = 32;
    private volatile boolean online = true;
    private volatile boolean statusPageBroken;

    // Open stream connections and the address each came from.
    private final Map<HttpExchange, String> listeners = new HashMap<>();
    private int peakListeners;

    public StreamServer(File folder) {
        this.folder = folder;
    }

    public void start() throws IOException {
        int port = Integer.parseInt(System.getProperty("stubserver.port", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        // Each stream connection holds a thread for as long as it is open.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        if (server != null)
            server.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + "/" + path;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setStatusPageBroken(boolean statusPageBroken) {
        this.statusPageBroken = statusPageBroken;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (listeners) {
            if (!online || listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // 8-bit mono PCM at bitrate*125 samples a second is exactly the bitrate in kbit/s.
            int sampleRate = bitrate * 125;
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader(sampleRate));
            // A 440 Hz square wave, sent a tenth of a second at a time.
            byte[] chunk = new byte[sampleRate / 10];
            long sent = 0;
            while (running && online) {
                for (int i = 0; i < chunk.length; i++, sent++)
                    chunk[i] = (byte) ((sent * 880 / sampleRate) % 2 == 0 ? 0xA0 : 0x60);
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server stopped.
        } finally {
            synchronized (listeners) {
                listeners.remove(exchange);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        if (statusPageBroken) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        String counts;
        synchronized (listeners) {
            counts = listeners.size() + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners.values()).size() + "," + bitrate + ",";
        }
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + counts + songTitle
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private static byte[] wavHeader(int sampleRate) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF); // open-ended: a live stream has no length
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | (1 << 16)); // PCM, mono
        putInt(h, 24, sampleRate);
        putInt(h, 28, sampleRate); // bytes a second
        putInt(h, 32, 1 | (8 << 16)); // block align 1, 8 bits a sample
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >>> (8 * i));
    }
}
