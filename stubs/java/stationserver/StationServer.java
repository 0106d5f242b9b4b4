/*
 * Stand-in for the radio stations' servers (see README): serves the audio files of one folder on this
 * machine as an internet radio does, each file looped at a steady byte rate, with icy-name and, when the
 * client asks, icy-metaint and StreamTitle/StreamUrl blocks. It stops by itself after a bounded time.
 * Run: java -cp target/classes stationserver.StationServer [folder] [port] [seconds]
 */
package stationserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StationServer implements Runnable, Closeable {
	public static final int PORT = 18765;
	static final int BYTES_PER_SECOND = 16000;
	static final int METAINT = 16000;
	private final File folder;
	private final ServerSocket server = new ServerSocket();
	private final long end;

	public StationServer(File folder, int port, int seconds) throws IOException {
		this.folder = folder;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server.setSoTimeout(200);
		end = System.currentTimeMillis() + seconds * 1000L;
	}

	public static void main(String[] args) throws IOException {
		new StationServer(new File(args.length > 0 ? args[0] : "stubs/stanice"),
				args.length > 1 ? Integer.parseInt(args[1]) : PORT,
				args.length > 2 ? Integer.parseInt(args[2]) : 600).run();
	}

	/** Serves in the background, for tests. */
	public StationServer start() {
		Thread thread = new Thread(this, "StationServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	private boolean open() {
		return !server.isClosed() && System.currentTimeMillis() < end;
	}

	@Override
	public void run() {
		while (open()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client), "StationServer client").start();
			} catch (SocketTimeoutException e) {
				// look at the time again
			} catch (IOException e) {
				break;
			}
		}
		close();
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException ignored) {
			// already closed
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] line = String.valueOf(request.readLine()).split(" ");
			boolean metadata = false;
			for (String header = request.readLine(); header != null && !header.isEmpty(); header = request.readLine())
				metadata |= header.toLowerCase().matches("icy-metadata: *1");
			OutputStream out = socket.getOutputStream();
			String name = line.length > 2 ? line[1].substring(1) : "";
			File file = new File(folder, name);
			if (name.contains("/") || !file.isFile()) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			byte[] audio = Files.readAllBytes(file.toPath());
			out.write(((line[2].equals("HTTP/1.0") ? "ICY 200 OK" : "HTTP/1.0 200 OK")
					+ "\r\nContent-Type: " + (name.endsWith(".mp3") ? "audio/mpeg" : "audio/aac")
					+ "\r\nicy-name: Stub station"
					+ (metadata ? "\r\nicy-metaint: " + METAINT : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			byte[] title = block("StreamTitle='" + name + "';StreamUrl='';");
			long start = System.currentTimeMillis(), sent = 0;
			for (int position = 0, untilMetadata = METAINT; open(); ) {
				int n = Math.min(BYTES_PER_SECOND / 10, Math.min(audio.length - position, metadata ? untilMetadata : Integer.MAX_VALUE));
				out.write(audio, position, n);
				position = (position + n) % audio.length;
				untilMetadata -= n;
				if (metadata && untilMetadata == 0) {
					out.write(title);
					untilMetadata = METAINT;
				}
				sent += n;
				Thread.sleep(Math.max(0, start + sent * 1000 / BYTES_PER_SECOND - System.currentTimeMillis()));
			}
		} catch (IOException | InterruptedException e) {
			// the listener has gone
		}
	}

	/** A metadata block: its length in 16-byte units, then the text padded with zeros. */
	private static byte[] block(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
		block[0] = (byte) ((bytes.length + 15) / 16);
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}
}
