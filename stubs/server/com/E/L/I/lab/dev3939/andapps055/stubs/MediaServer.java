/*
 * Stand-in for the remote media host that the playlists name (http://localhost:8089/). It serves,
 * on 127.0.0.1: any /NAME.mp3 as a short remote audio file, any /NAME.m3u as a playlist of tracks on
 * this host, the live stream /stream, and the stream's SHOUTcast v1 status page /7.html, computed
 * from the server's own state. The tests and the start command run it; it is not part of the app.
 */
package com.E.L.I.lab.dev3939.andapps055.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer implements HttpHandler
{
    public static final int DEFAULT_PORT = 8089;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 32;
    public static final String SONG_TITLE = "Live tone";

    /** About one second of audio: 42 silent MPEG-1 Layer III frames (32 kbps, 48 kHz, mono). */
    private static final byte[] AUDIO = audio(42);

    private final int port;
    /** Remote address of each open stream connection. */
    private final List<String> listeners = new ArrayList<String>();
    private int peakListeners;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;

    public MediaServer()
    {
        this(DEFAULT_PORT);
    }

    public MediaServer(int port)
    {
        this.port = port;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public void stop()
    {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The number of open stream connections. */
    public synchronized int getListeners()
    {
        return listeners.size();
    }

    /** current,status,peak,max,unique,bitrate,song title */
    public synchronized String getStatusLine()
    {
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<String>(listeners).size() + "," + BITRATE + "," + SONG_TITLE;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/7.html"))
            {
                send(exchange, "text/html", "<html><body>" + getStatusLine() + "</body></html>");
            }
            else if (path.equals("/stream"))
            {
                stream(exchange);
            }
            else if (path.endsWith(".mp3"))
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            else if (path.endsWith(".m3u"))
            {
                send(exchange, "audio/x-mpegurl", playlist(path.substring(1, path.length() - 4)));
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Two remote files named after the playlist, then the live stream. */
    private String playlist(String name)
    {
        String host = "http://localhost:" + port + "/";
        return "#EXTM3U\n"
                + "#EXTINF:1," + name + " track 1\n" + host + name + "_1.mp3\n"
                + "#EXTINF:1," + name + " track 2\n" + host + name + "_2.mp3\n"
                + "#EXTINF:-1,Live stream\n" + host + "stream\n";
    }

    /** Sends a second of audio each second until the listener leaves or the server stops. */
    private void stream(HttpExchange exchange)
    {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this)
        {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (running)
            {
                out.write(AUDIO);
                out.flush();
                Thread.sleep(1000);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener has gone, or the server stops.
        }
        finally
        {
            synchronized (this)
            {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] audio(int frames)
    {
        byte[] bytes = new byte[frames * 96];
        for (int i = 0; i < bytes.length; i += 96)
        {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x14;
            bytes[i + 3] = (byte) 0xC0;
        }
        return bytes;
    }
}
