/*
 * Stand-in for the document server (apiaServer) that the signing clients talk to, for running
 * and testing them here. Listens on 127.0.0.1 at the given port over a folder:
 * - GET of a file under the folder serves it (root CAs, CRLs, PDFs); a ";jsessionid=..." part
 *   and the query are ignored;
 * - GET /time answers the server time in milliseconds;
 * - any request with ?clientTime=MILLIS (the clock check) answers OK, or ERROR when the client
 *   is off by more than five minutes;
 * - a POST of a form (the data receptor) is stored as received/ID.properties, all fields, and
 *   answered OK;
 * - a multipart POST with a signedFile part (the signed PDF upload) is stored under uploads/
 *   and answered with its path.
 * Each request is printed with its Cookie header.
 *
 * Usage: java stubs/server/DocumentServer.java PORT FOLDER [CLOCK_OFFSET_MS]
 * (CLOCK_OFFSET_MS sets this server's clock ahead of the machine's, to try the clock checks.)
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DocumentServer {

	private static final long CLOCK_TOLERANCE = 5 * 60 * 1000;
	private final File folder;
	private final long clockOffset;
	private final AtomicInteger uploads = new AtomicInteger();

	public DocumentServer(File folder, long clockOffset) {
		this.folder = folder;
		this.clockOffset = clockOffset;
	}

	public static HttpServer start(int port, File folder, long clockOffset) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		DocumentServer handler = new DocumentServer(folder, clockOffset);
		server.createContext("/", handler::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0);
		System.out.println("Document server stand-in on http://127.0.0.1:" + args[0] + "/ over " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Cookie: "
				+ exchange.getRequestHeaders().getFirst("Cookie"));
		String path = exchange.getRequestURI().getRawPath();
		if (path.indexOf(';') >= 0) {
			path = path.substring(0, path.indexOf(';'));
		}
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (query != null && query.contains("clientTime=")) {
			long clientTime = Long.parseLong(query.replaceAll(".*clientTime=(\\d+).*", "$1"));
			reply(exchange, 200, Math.abs(System.currentTimeMillis() + clockOffset - clientTime) > CLOCK_TOLERANCE ? "ERROR" : "OK");
		} else if ("POST".equals(exchange.getRequestMethod()) && contentType.startsWith("multipart/form-data")) {
			reply(exchange, 200, storeUpload(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
		} else if ("POST".equals(exchange.getRequestMethod())) {
			storeForm(new String(body, StandardCharsets.ISO_8859_1));
			reply(exchange, 200, "OK");
		} else if (path.equals("/time")) {
			reply(exchange, 200, String.valueOf(System.currentTimeMillis() + clockOffset));
		} else {
			File file = new File(folder, URLDecoder.decode(path, "UTF-8"));
			if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				reply(exchange, 404, "Not found");
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		}
	}

	private void storeForm(String form) throws IOException {
		Properties fields = new Properties();
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.setProperty(URLDecoder.decode(nameValue[0], "ISO-8859-1"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "ISO-8859-1") : "");
		}
		File received = new File(folder, "received");
		received.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(received, fields.getProperty("id", "unknown") + ".properties"))) {
			fields.store(out, null);
		}
	}

	/**
	 * Stores the signedFile part of a multipart body and returns its path on this server.
	 */
	private String storeUpload(byte[] body, String boundary) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"signedFile\"");
		int start = text.indexOf("\r\n\r\n", part) + 4;
		int end = text.indexOf("\r\n--" + boundary, start);
		if (part < 0 || end < 0) {
			throw new IOException("no signedFile part");
		}
		File uploadsFolder = new File(folder, "uploads");
		uploadsFolder.mkdirs();
		String name = "signed-" + uploads.incrementAndGet() + ".pdf";
		try (OutputStream out = new FileOutputStream(new File(uploadsFolder, name))) {
			out.write(body, start, end - start);
		}
		return "/uploads/" + name;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
