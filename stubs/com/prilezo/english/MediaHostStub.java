package com.prilezo.english;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the two hosts that the sets' arrays name and that can't be had here: the media
 * host of the REMOTE tracks and the SHOUTcast-style host of the live STREAM. It runs on the JDK's
 * HTTP server at 127.0.0.1:8089 (the arrays' http://localhost:8089/) and serves:
 * <ul>
 * <li>/Audio584NN/trackN.wav: the placeholder audio of src/main/assets, as the REMOTE files;</li>
 * <li>/: the live stream, which plays the first set's first placeholder track;</li>
 * <li>/7.html: the stream's status line in the SHOUTcast v1 form, "current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title", counted from the
 * stream's real clients.</li>
 * </ul>
 * Tests and the start example call start(); the app itself never does.
 */
public final class MediaHostStub implements HttpHandler {

	static final int PORT = 8089;
	private static final int MAX_LISTENERS = 32;
	private static final String STREAM_FILE = "Audio58449/track1.wav";
	private static HttpServer server;

	private final File assets;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;

	private MediaHostStub(File assets) {
		this.assets = assets;
	}

	/** Serves the assets under the working folder; does nothing where port 8089 already serves. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", new MediaHostStub(new File("src/main/assets")));
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if ("/7.html".equals(path)) {
				send(exchange, "text/html", statusPage().getBytes("UTF-8"));
			} else if ("/".equals(path)) {
				stream(exchange);
			} else {
				File file = new File(assets, path);
				if (path.contains("..") || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					send(exchange, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			send(exchange, "audio/x-wav", Files.readAllBytes(new File(assets, STREAM_FILE).toPath()));
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private synchronized String statusPage() throws IOException {
		String song = STREAM_FILE.substring(STREAM_FILE.lastIndexOf('/') + 1, STREAM_FILE.lastIndexOf('.'));
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + bitrate() + "," + song + "</body></html>";
	}

	/** In kbps, from the byte rate in the stream file's WAV header. */
	private int bitrate() throws IOException {
		RandomAccessFile wav = new RandomAccessFile(new File(assets, STREAM_FILE), "r");
		try {
			wav.seek(28);
			return Integer.reverseBytes(wav.readInt()) * 8 / 1000;
		} finally {
			wav.close();
		}
	}
}
