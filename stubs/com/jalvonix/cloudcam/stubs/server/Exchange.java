// Stand-in for the app's backend server: one HTTP/1.1 request and its answer.
package com.jalvonix.cloudcam.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A hand-rolled exchange, because the JDK's HttpServer rewrites header names ("ETag" becomes
 * "Etag") and the client compares "ETag" and "Content-Range" case-sensitively. Every answer closes
 * the connection, so each request has its own socket.
 */
public class Exchange {

	public String method;
	/** Request path without the leading '/' and without the query. */
	public String path;
	public final Map<String, String> query = new LinkedHashMap<String, String>();
	public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public byte[] body;

	int status = 200;
	final Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
	byte[] replyBody = new byte[0];

	/** Reads one request; answers "100 Continue" when the client waits for it before the body. */
	static Exchange read(InputStream in, OutputStream out) throws IOException {
		Exchange x = new Exchange();
		String[] requestLine = line(in).split(" ");
		x.method = requestLine[0];
		String target = requestLine[1];
		int q = target.indexOf('?');
		x.path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					x.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		for (String h = line(in); !h.isEmpty(); h = line(in)) {
			int colon = h.indexOf(':');
			x.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
		}
		if ("100-continue".equalsIgnoreCase(x.header("Expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		int length = x.header("Content-Length").isEmpty() ? 0 : Integer.parseInt(x.header("Content-Length"));
		x.body = new byte[length];
		for (int n = 0; n < length; ) {
			int r = in.read(x.body, n, length - n);
			if (r < 0) {
				throw new IOException("body cut short");
			}
			n += r;
		}
		return x;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** The header's value, or "" when absent. */
	public String header(String name) {
		String value = headers.get(name);
		return value == null ? "" : value;
	}

	/**
	 * The body as a JSON object (empty body = empty object). The client sends ISO-8859-1 without
	 * saying so, so text that is not valid UTF-8 is read as ISO-8859-1.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> json() {
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
		} catch (CharacterCodingException e) {
			text = new String(body, StandardCharsets.ISO_8859_1);
		}
		if (text.trim().isEmpty()) {
			return new LinkedHashMap<String, Object>();
		}
		Object value = Json.parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("JSON object expected");
		}
		return (Map<String, Object>) value;
	}

	void reply(int status, Object json) {
		this.status = status;
		replyHeaders.put("Content-Type", "application/json; charset=utf-8");
		replyBody = Json.write(json).getBytes(StandardCharsets.UTF_8);
	}

	void send(OutputStream out) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 206 ? " Partial Content" : status < 300 ? " OK" : " Error") + "\r\n");
		for (Map.Entry<String, String> h : replyHeaders.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Content-Length: ").append(replyBody.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(replyBody);
		out.flush();
	}
}
