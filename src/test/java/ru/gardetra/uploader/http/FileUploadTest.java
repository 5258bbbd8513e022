/*
 * Tests FileUpload.upload against a loopback HttpServer that records the request's Cookie header
 * and raw body and answers with a fixed status and text. The first test decodes the multipart body
 * to check the JSON-RPC request field and the file part, and checks the progress reported through
 * Action.setState. The second test shows that an error status still yields the server's answer
 * text.
 */
package ru.gardetra.uploader.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import ru.gardetra.applet.service.Action;

class FileUploadTest {

	/**
	 * Each test starts its own server through serve, and stop shuts it down after the test; cookie
	 * and body are written by the handler's thread.
	 */
	private HttpServer server;
	private String cookie;
	private String body;

	/** A server on 127.0.0.1 that keeps the request and gives the answer. */
	private String serve(final int code, final String answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			cookie = exchange.getRequestHeaders().getFirst("Cookie");
			// The \A delimiter makes next() return the whole body as one token, and ISO-8859-1
			// maps each byte to one char, so binary file bytes survive for comparison.
			body = new Scanner(exchange.getRequestBody(), "ISO-8859-1").useDelimiter("\\A").next();
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count rather than the char count, because the Cyrillic
			// text takes two bytes per letter.
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static JSONObject params(String url, File file) {
		JSONObject json = (JSONObject) JSONValue.parse("{\"method\":\"Файл.Загрузить\",\"postName\":\"scan\",\"cookie\":\"sid=42\","
				+ "\"requestParams\":{\"Папка\":\"7\"},\"fileParams\":{\"Имя\":\"a+b.jpg\"}}");
		// The fixed JSON gets the per-test URL and the full path of the file to send.
		json.put("targetURL", url);
		json.put("fileName", file.getPath());
		return json;
	}

	@Test
	void postsTheJsonRpcRequestAndTheFileWithItsCookieAndProgress(@TempDir File dir) throws IOException {
		String url = serve(200, "{\"result\":\"ok\"}");
		// a "+" in the file's name is kept through the URL decoding
		File file = new File(dir, "a+b.jpg");
		byte[] data = new byte[5000];
		// The seed fixes the 5000 bytes, so every run sends the same data, byte values of every
		// kind included.
		new Random(1).nextBytes(data);
		Files.write(file.toPath(), data);
		final List<String> states = new ArrayList<>();
		Action action = new Action() {
			public void execute() { }
			public void setState(String state) { states.add(state); }
		};

		// upload returns the server's body as text.
		assertEquals("{\"result\":\"ok\"}", new FileUpload(action).upload(params(url, file)));

		assertEquals("sid=42", cookie);
		// The field name goes out as UTF-8 bytes, which the ISO-8859-1 body shows as one char per
		// byte, so the expected header is encoded the same way.
		String field = "Content-Disposition: form-data; name=\"" + new String("Запрос".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\"\r\n\r\n";
		// The field's value runs from the end of its headers to the CRLF that starts the next
		// boundary.
		String request = body.substring(body.indexOf(field) + field.length(), body.indexOf("\r\n--", body.indexOf(field)));
		// Comparing parsed JSON ignores key order. The request merges requestParams into params
		// and places fileParams under Файл, beside Данные, whose href names the file part.
		assertEquals(JSONValue.parse("{\"method\":\"Файл.Загрузить\",\"id\":\"-1\",\"jsonrpc\":\"2.0\",\"protocol\":\"3\","
				+ "\"params\":{\"Файл\":{\"Данные\":{\"href\":\"scan\"},\"Имя\":\"a+b.jpg\"},\"Папка\":\"7\"}}"),
				JSONValue.parse(new String(request.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
		assertTrue(body.contains("name=\"scan\"; filename=\"a+b.jpg\"\r\n"));
		// The file bytes must appear verbatim between the part's headers and the next boundary.
		assertTrue(body.contains("\r\n\r\n" + new String(data, StandardCharsets.ISO_8859_1) + "\r\n--"));
		assertEquals("100", states.get(states.size() - 1));
	}

	@Test
	void readsTheServersErrorAnswer(@TempDir File dir) throws IOException {
		String url = serve(400, "{\"error\":{\"message\":\"Нет доступа\"}}");
		File file = new File(dir, "scan.jpg");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// A null action is accepted when no progress is wanted, and a 400 answer is still returned
		// as text rather than thrown.
		assertEquals("{\"error\":{\"message\":\"Нет доступа\"}}", new FileUpload(null).upload(params(url, file)));
	}
}
