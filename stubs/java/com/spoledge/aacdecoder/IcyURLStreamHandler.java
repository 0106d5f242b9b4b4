/*
 * Stand-in for the AACDecoder library's IcyURLStreamHandler, which no registry serves (see README):
 * opens icy:// URLs over a socket and accepts a SHOUTcast "ICY 200 OK" answer as well as HTTP/1.x 200.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The connection sends a plain HTTP/1.0 GET with each request property, reads the status and
 * header lines byte by byte from one buffered stream, keys headers without regard to case, and
 * hands on that same stream, now at the body, from getInputStream.
 */
public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected int getDefaultPort() {
		return 80;
	}

	@Override
	protected URLConnection openConnection(URL url) {
		return new IcyURLConnection(url);
	}

	private static class IcyURLConnection extends URLConnection {
		private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		private InputStream in;

		IcyURLConnection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			if (connected) return;
			Socket socket = new Socket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
			StringBuilder request = new StringBuilder("GET " + (url.getFile().isEmpty() ? "/" : url.getFile())
					+ " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n");
			for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet())
				for (String value : property.getValue())
					request.append(property.getKey()).append(": ").append(value).append("\r\n");
			socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			in = new BufferedInputStream(socket.getInputStream());
			String status = readLine();
			if (!status.matches("(ICY|HTTP/1\\.\\d) 200( .*)?")) {
				socket.close();
				throw new IOException("Server answered: " + status);
			}
			for (String line = readLine(); !line.isEmpty(); line = readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
							.add(line.substring(colon + 1).trim());
			}
			connected = true;
		}

		private String readLine() throws IOException {
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) >= 0 && c != '\n';)
				if (c != '\r') line.append((char) c);
			return line.toString();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return in;
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			return headers;
		}

		@Override
		public String getHeaderField(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : values.get(values.size() - 1);
		}
	}
}
