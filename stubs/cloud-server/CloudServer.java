// Stand-in for the Dropbox (API v2) and Google Drive (API v3) servers, which can't be had here.
// Plain Java on the loopback address only: it keeps uploaded files in a folder, lists them by name
// and deletes them, and refuses a request without "Authorization: Bearer <token>" (401).
//   Dropbox: POST /2/files/upload (Dropbox-API-Arg {"path":"/<name>"}), POST /2/files/delete_v2 {"path":"/<name>"}
//   Drive:   POST /upload/drive/v3/files?uploadType=multipart, GET /drive/v3/files?q=name='<name>',
//            DELETE /drive/v3/files/<id>   (a Drive file's id is its name)
// Start: java stubs/cloud-server/CloudServer.java <port> <folder>, then set the app's setting
// "prefence_cloud_server" to http://127.0.0.1:<port>. The tests start it in-process with start().
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer implements HttpHandler {

	private final File folder;

	private CloudServer(File folder) {
		this.folder = folder;
	}

	/** Serves on 127.0.0.1:port (0: any free port) until stopped. */
	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new CloudServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Cloud stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", files in " + args[1]);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		byte[] body = readAll(ex);
		int code = 404;
		String answer = "{\"error_summary\":\"not_found\"}";
		try {
			if (auth == null || !auth.matches("Bearer \\S+")) {
				code = 401;
				answer = "{\"error_summary\":\"invalid_access_token\"}";
			} else if (method.equals("POST") && path.equals("/2/files/upload")) {
				File file = file(field(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), "path"));
				Files.write(file.toPath(), body);
				code = 200;
				answer = "{\"name\":\"" + file.getName() + "\",\"path_display\":\"/" + file.getName() + "\",\"size\":" + body.length + "}";
			} else if (method.equals("POST") && path.equals("/2/files/delete_v2")) {
				File file = file(field(new String(body, StandardCharsets.UTF_8), "path"));
				if (file.delete()) {
					code = 200;
					answer = "{\"metadata\":{\"name\":\"" + file.getName() + "\"}}";
				} else {
					code = 409;
					answer = "{\"error_summary\":\"path_lookup/not_found/\"}";
				}
			} else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
				// multipart/related: the JSON metadata part, then the media part
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				String[] parts = new String(body, StandardCharsets.ISO_8859_1)
						.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)));
				File file = file(field(parts[1], "name"));
				String media = parts[2];
				Files.write(file.toPath(), media.substring(media.indexOf("\r\n\r\n") + 4, media.length() - 2)
						.getBytes(StandardCharsets.ISO_8859_1));
				code = 200;
				answer = "{\"id\":\"" + file.getName() + "\",\"name\":\"" + file.getName() + "\"}";
			} else if (method.equals("GET") && path.equals("/drive/v3/files")) {
				Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(String.valueOf(ex.getRequestURI().getQuery()));
				File file = name.find() ? file(name.group(1)) : null;
				code = 200;
				answer = "{\"files\":[" + (file != null && file.isFile()
						? "{\"id\":\"" + file.getName() + "\",\"name\":\"" + file.getName() + "\"}" : "") + "]}";
			} else if (method.equals("DELETE") && path.startsWith("/drive/v3/files/")) {
				code = file(path.substring(16)).delete() ? 204 : 404;
				answer = "";
			}
		} catch (IOException | RuntimeException e) {
			code = 400;
			answer = "{\"error_summary\":\"bad_request\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The folder's file of that name, without any directories the name holds. */
	private File file(String name) throws IOException {
		if (new File(name).getName().isEmpty())
			throw new IOException("no file name");
		return new File(folder, new File(name).getName());
	}

	/** The string value of a JSON field. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static byte[] readAll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = ex.getRequestBody().read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
