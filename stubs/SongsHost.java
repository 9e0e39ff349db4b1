/*
 * Stand-in for the songs' web host, which can't be had here: a small file server over a folder.
 * It answers by request path, also when reached as an HTTP proxy (absolute URI), with the
 * Content-Type the file's extension gives, and 404 for what the folder lacks.
 * Run: java stubs/SongsHost.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SongsHost {

	public static HttpServer start(final int port, final File dir) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			final File file = new File(dir, exchange.getRequestURI().getPath());
			final boolean found = file.isFile() && !exchange.getRequestURI().getPath().contains("..");
			final byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", found ? type(file.getName()) : "text/plain");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String type(final String name) {
		final String extension = name.substring(name.lastIndexOf('.') + 1);
		switch (extension) {
		case "mp3":
			return "audio/mpeg";
		case "m3u":
			return "audio/x-mpegurl";
		case "json":
			return "application/json";
		case "html":
			return "text/html";
		default:
			return "application/octet-stream";
		}
	}

	public static void main(final String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("songs' host stand-in on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
