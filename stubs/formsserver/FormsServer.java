// Stand-in for the forms server: serves a folder over HTTP on 127.0.0.1, with the start page and
// the cache manifest that the app asks data.php for.
// Run: java stubs/formsserver/FormsServer.java <folder> <port> <username> <password>
package formsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FormsServer {
	private final HttpServer server;
	private final Path root;
	private final String username;
	private final String password;

	private FormsServer(Path root, int port, String username, String password) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		this.username = username;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Port 0 takes a free one. */
	public static FormsServer start(Path root, int port, String username, String password) throws IOException {
		FormsServer forms = new FormsServer(root, port, username, password);
		forms.server.start();
		return forms;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FormsServer forms = start(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("Forms server at http://127.0.0.1:" + forms.getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (path.equals("/data.php") && "manifest".equals(query.get("action"))) {
			boolean allowed = username.equals(query.get("username")) && password.equals(query.get("password"));
			send(exchange, 200, "text/cache-manifest", allowed ? manifest() : "Authentication failed".getBytes());
		} else if (path.equals("/") || path.equals("/data.php") && "start".equals(query.get("action"))) {
			send(exchange, 200, "text/html", Files.readAllBytes(root.resolve("index.html")));
		} else {
			Path file = root.resolve(path.substring(1)).normalize();
			if (file.startsWith(root) && Files.isRegularFile(file))
				send(exchange, 200, URLConnection.guessContentTypeFromName(file.toString()), Files.readAllBytes(file));
			else
				send(exchange, 404, "text/plain", "Not found".getBytes());
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		return query;
	}

	/**
	 * The "CACHE MANIFEST" line and five header lines, one path a line relative to the server root,
	 * five footer lines. The version is a digest of the files' names and contents, so the text
	 * changes only with the folder.
	 */
	private byte[] manifest() throws IOException {
		List<String> files;
		try (Stream<Path> walk = Files.walk(root)) {
			files = walk.filter(Files::isRegularFile).map(f -> root.relativize(f).toString().replace('\\', '/'))
					.sorted().collect(Collectors.toList());
		}
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		for (String file : files) {
			digest.update(file.getBytes(StandardCharsets.UTF_8));
			digest.update(Files.readAllBytes(root.resolve(file)));
		}
		StringBuilder version = new StringBuilder();
		for (byte b : digest.digest())
			version.append(String.format("%02x", b));
		String text = "CACHE MANIFEST\n# version " + version + "\n\nNETWORK:\n*\nCACHE:\n"
				+ String.join("\n", files) + "\n\nFALLBACK:\n/ index.html\n\n# end\n";
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
