/*
 * Replacement for the site's upload server, which can't be had here. Started as
 * "UploadServer <port> <folder>", it listens on 127.0.0.1 and takes the multipart POST that FileUpload
 * sends: the form field "Запрос" (a JSON-RPC request whose params.Файл.Данные.href names the file part)
 * and the file part. It saves the file into the folder under the part's file name and answers with a
 * JSON-RPC result: the request's method, the saved file's name and size, and the cookie it was sent.
 * A request it can't take gets 400 with a JSON-RPC error.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class UploadServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/, saving into " + args[1]);
	}

	public static HttpServer start(int port, final File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, folder);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		// the parts are cut as ISO-8859-1 text, which keeps each byte as one character
		String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new HashMap<>();
		Map<String, String> fileNames = new HashMap<>();
		for (String part : body.split(Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headersEnd < 0 || !name.find() || name.start() > headersEnd)
				continue;
			String key = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			fields.put(key, part.substring(headersEnd + 4, part.length() - 2));
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
			if (fileName.find())
				fileNames.put(key, fileName.group(1));
		}

		Object request = fields.containsKey("Запрос")
				? JSONValue.parse(new String(fields.get("Запрос").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
				: null;
		if (!(request instanceof JSONObject)) {
			send(exchange, 400, null, "the field Запрос is missing or not JSON");
			return;
		}
		JSONObject json = (JSONObject) request;
		Object href = json;
		for (String key : new String[] {"params", "Файл", "Данные", "href"})
			href = href instanceof JSONObject ? ((JSONObject) href).get(key) : null;
		if (!fileNames.containsKey(href)) {
			send(exchange, 400, json.get("id"), "no file part named by params.Файл.Данные.href: " + href);
			return;
		}

		File file = new File(folder, new File(fileNames.get(href)).getName());
		byte[] data = fields.get(href).getBytes(StandardCharsets.ISO_8859_1);
		OutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		System.out.println("Saved " + file + ", " + data.length + " bytes");

		JSONObject result = new JSONObject();
		result.put("method", json.get("method"));
		result.put("file", file.getName());
		result.put("size", data.length);
		if (exchange.getRequestHeaders().containsKey("Cookie"))
			result.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
		JSONObject answer = new JSONObject();
		answer.put("jsonrpc", "2.0");
		answer.put("id", json.get("id"));
		answer.put("result", result);
		send(exchange, 200, answer);
	}

	private static void send(HttpExchange exchange, int code, Object id, String message) throws IOException {
		JSONObject error = new JSONObject();
		error.put("code", -32600);
		error.put("message", message);
		JSONObject answer = new JSONObject();
		answer.put("jsonrpc", "2.0");
		answer.put("id", id);
		answer.put("error", error);
		send(exchange, code, answer);
	}

	private static void send(HttpExchange exchange, int code, JSONObject answer) throws IOException {
		byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
