/*
 * Answers every request through handle, which picks a reply by path and closes the exchange
 * afterwards. Requests run on a cached thread pool, so the listener counts are changed and read
 * under the instance lock. nowPlaying cycles through the catalog by whole seconds since
 * construction, so the status page's title and the stream's tone change together.
 */
package com.callera.lagupophitsoff.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the music server the app's remote tracks live on, which can't be had here. It
 * serves, on localhost:8089 (the port the track arrays name):
 * <ul>
 * <li>/audio/NAME.wav: a catalog track, a generated tone with its tags in a WAV INFO list;</li>
 * <li>/playlist.m3u: an M3U list of the catalog's chart tracks;</li>
 * <li>/stream: the live station, an endless tone; each open connection is a listener;</li>
 * <li>/7.html: the live station's status page, "current,status,peak,max,unique,bitrate,title";</li>
 * <li>/page.html: an HTML page, which the audio downloader must refuse.</li>
 * </ul>
 * Run it with: java stubs/server/com/callera/lagupophitsoff/stub/MusicServer.java [port]
 */
public final class MusicServer {
    public static final int PORT = 8089;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;

    /** A catalog track: its file name, tags, length in seconds and tone. */
    static final class Track {
        final String name, title, artist, album, year;
        final int seconds, frequency;
        final boolean chart;

        Track(String name, String title, String artist, String album, String year, int seconds, int frequency, boolean chart) {
            this.name = name;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
            this.seconds = seconds;
            this.frequency = frequency;
            this.chart = chart;
        }
    }

    static final List<Track> CATALOG = Arrays.asList(
            new Track("summer-radio", "Summer Radio", "The Daylights", "Sunny Side", "2019", 3, 440, false),
            new Track("slow-heart", "Slow Heart", "Mira Vale", "Quiet Hours", "2017", 3, 392, false),
            new Track("unplugged", "Unplugged", "Wood and Wire", "Porch Sessions", "2021", 3, 349, false),
            new Track("bright-lights", "Bright Lights", "Neon Parade", "After Dark", "2022", 2, 523, true),
            new Track("dance-floor", "Dance Floor", "Kilo Hearts", "Move", "2023", 2, 587, true),
            new Track("top-of-the-world", "Top of the World", "Skyline", "High Rise", "2020", 2, 659, true));

    private final HttpServer server;
    private final long startedAt = System.currentTimeMillis();
    private int listeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    public MusicServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public MusicServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new MusicServer(port).start();
        System.out.println("Music server on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                Track track = find(path.substring("/audio/".length(), path.length() - ".wav".length()));
                if (track != null) {
                    send(exchange, 200, "audio/wav", wav(track, track.seconds * SAMPLE_RATE));
                    return;
                }
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", playlist(exchange).getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html", "<html><body><h1>Music server</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/stream")) {
                stream(exchange);
                return;
            }
            send(exchange, 404, "text/plain", ("No such file: " + path).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Track find(String name) {
        for (Track track : CATALOG) {
            if (track.name.equals(name)) {
                return track;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String playlist(HttpExchange exchange) {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (Track track : CATALOG) {
            if (track.chart) {
                m3u.append("#EXTINF:").append(track.seconds).append(',').append(track.title).append('\n')
                        .append(host).append("/audio/").append(track.name).append(".wav\n");
            }
        }
        return m3u.toString();
    }

    /** The catalog track the live station plays now: it plays the catalog round, track after track. */
    private Track nowPlaying() {
        int total = 0;
        for (Track track : CATALOG) {
            total += track.seconds;
        }
        long second = ((System.currentTimeMillis() - startedAt) / 1000) % total;
        for (Track track : CATALOG) {
            if (second < track.seconds) {
                return track;
            }
            second -= track.seconds;
        }
        return CATALOG.get(0);
    }

    private synchronized String statusPage() {
        int bitrate = SAMPLE_RATE * 8 / 1000;
        // The stream status is always 1 in this stub, while the station servers whose status page
        // it imitates report 0 when no source feeds them.
        return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
                + "," + bitrate + "," + nowPlaying().artist + " - " + nowPlaying().title + "</body></html>";
    }

    /** Sends the live tone for as long as the listener stays. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE / 2, null));
            while (true) {
                out.write(tone(nowPlaying().frequency, SAMPLE_RATE / 4));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    static byte[] wav(Track track, int samples) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        byte[] info = infoChunk(track);
        wav.writeBytes(wavHeader(samples, info));
        wav.writeBytes(tone(track.frequency, samples));
        return wav.toByteArray();
    }

    private static byte[] tone(int frequency, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return data;
    }

    /** RIFF header of 8-bit mono PCM with the tags' LIST chunk, if any, before the samples. */
    private static byte[] wavHeader(int samples, byte[] info) {
        int infoLength = info != null ? info.length : 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + infoLength + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE);
        writeShort(out, 1);
        writeShort(out, 8);
        if (info != null) {
            out.writeBytes(info);
        }
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        return out.toByteArray();
    }

    private static byte[] infoChunk(Track track) {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        tags.writeBytes("INFO".getBytes(StandardCharsets.US_ASCII));
        String[][] fields = { { "INAM", track.title }, { "IART", track.artist }, { "IPRD", track.album }, { "ICRD", track.year } };
        for (String[] field : fields) {
            byte[] value = (field[1] + "\0").getBytes(StandardCharsets.UTF_8);
            tags.writeBytes(field[0].getBytes(StandardCharsets.US_ASCII));
            writeInt(tags, value.length);
            tags.writeBytes(value);
            if (value.length % 2 == 1) {
                tags.write(0);
            }
        }
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.writeBytes("LIST".getBytes(StandardCharsets.US_ASCII));
        writeInt(list, tags.size());
        list.writeBytes(tags.toByteArray());
        return list.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
