/*
 * Stand-in for the shop's picture upload endpoint, which can't be had here.
 * A small HTTP server on 127.0.0.1 that takes a multipart/form-data post, keeps the file it
 * received in a folder, and answers JSON naming the field, the file's name and its size in bytes.
 * Run: java stubs/UploadServer.java PORT [FOLDER]   (FOLDER defaults to "uploads")
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args.length > 1 ? args[1] : "uploads");
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = exchange.getRequestBody().readAllBytes();
			String answer;
			int status = 200;
			// ISO-8859-1 keeps one char per byte, so offsets in text are offsets in the body
			String text = new String(body, StandardCharsets.ISO_8859_1);
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			Matcher part = Pattern.compile("Content-Disposition: *form-data; *name=\"([^\"]*)\"; *filename=\"([^\"]*)\"[^\\r]*\\r\\n(?:[^\\r]+\\r\\n)*\\r\\n",
					Pattern.CASE_INSENSITIVE).matcher(text);
			int end;
			if (boundary.find() && part.find() && (end = text.indexOf("\r\n--" + boundary.group(1), part.end())) >= 0) {
				String field = new String(part.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				String name = new File(new String(part.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName();
				byte[] file = Arrays.copyOfRange(body, part.end(), end);
				Files.write(Paths.get(folder.getPath(), name.isEmpty() ? "upload" : name), file);
				answer = "{\"field\":\"" + json(field) + "\",\"name\":\"" + json(name) + "\",\"size\":" + file.length + "}";
			} else {
				status = 400;
				answer = "{\"error\":\"no multipart file\"}";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.out.println("UploadServer listening on http://127.0.0.1:" + port + "/");
	}

	private static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
