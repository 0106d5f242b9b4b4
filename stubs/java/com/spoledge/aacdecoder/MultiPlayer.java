/*
 * Stand-in for the AACDecoder library's MultiPlayer, which no registry serves (see README).
 * On its own thread it opens the stream asking for ICY metadata, reports the icy-* headers and the
 * in-stream metadata, decodes MP3 with JLayer and AAC (ADTS) with JAAD, and writes the PCM to an AudioTrack.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

public class MultiPlayer {
	private static final Pattern METADATA = Pattern.compile("(\\w+)='(.*?)';");
	private final PlayerCallback callback;
	private final int audioBufferCapacityMs;
	private volatile Thread current;

	/**
	 * decodeBufferCapacityMs is ignored in this stub; the AACDecoder library's MultiPlayer uses it
	 * to size its decode buffer.
	 */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
	}

	public void playAsync(String url) {
		Playback playback = new Playback(url);
		current = playback;
		playback.start();
	}

	public void stop() {
		current = null;
	}

	private class Playback extends Thread {
		private final String url;
		private AudioTrack track;

		Playback(String url) {
			super("MultiPlayer");
			this.url = url;
		}

		private boolean playing() {
			return current == this;
		}

		@Override
		public void run() {
			callback.playerStarted();
			InputStream in = null;
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setRequestProperty("Icy-MetaData", "1");
				in = connection.getInputStream();
				int metaint = 0;
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					String key = header.getKey() == null ? "" : header.getKey().toLowerCase(Locale.ROOT);
					if (key.equals("icy-metaint")) metaint = Integer.parseInt(header.getValue().get(0));
					else if (key.startsWith("icy-")) callback.playerMetadata(key, header.getValue().get(0));
				}
				if (metaint > 0) in = new IcyMetadataStream(in, metaint);
				String type = String.valueOf(connection.getContentType());
				if (type.contains("mpeg")) decodeMp3(in);
				else decodeAac(in);
			} catch (Throwable t) {
				if (playing()) {
					callback.playerException(t);
					return;
				}
			} finally {
				close(in);
				if (track != null) track.release();
			}
			callback.playerStopped(track == null ? 0 : track.getAudioSessionId());
		}

		private void decodeMp3(InputStream in) throws Exception {
			Bitstream bitstream = new Bitstream(in);
			javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
			for (Header header; playing() && (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
				SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				write(pcm.getSampleFrequency(), pcm.getChannelCount(), pcm.getBuffer(), pcm.getBufferLength());
			}
		}

		private void decodeAac(InputStream in) throws Exception {
			ADTSDemultiplexer adts = new ADTSDemultiplexer(in);
			net.sourceforge.jaad.aac.Decoder decoder = net.sourceforge.jaad.aac.Decoder.create(adts.getDecoderInfo());
			net.sourceforge.jaad.SampleBuffer pcm = new net.sourceforge.jaad.SampleBuffer();
			pcm.setBigEndian(false);
			try {
				while (playing()) {
					decoder.decodeFrame(adts.readNextFrame(), pcm);
					short[] samples = new short[pcm.getData().length / 2];
					ByteBuffer.wrap(pcm.getData()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
					write(pcm.getSampleRate(), pcm.getChannels(), samples, samples.length);
				}
			} catch (EOFException end) {
				// the stream has ended
			}
		}

		private void write(int sampleRate, int channels, short[] samples, int length) {
			if (track == null) {
				int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
				int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT),
						sampleRate * channels * 2 * audioBufferCapacityMs / 1000);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config,
						AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
				callback.playerAudioTrackCreated(track);
				track.play();
			}
			track.write(samples, 0, length);
			callback.playerPCMFeedBuffer(true, length * 1000 / (sampleRate * channels), audioBufferCapacityMs);
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (IOException ignored) {
			// nothing more to read
		}
	}

	/** Strips the metadata blocks that the server puts every metaint bytes, and reports their fields. */
	private class IcyMetadataStream extends FilterInputStream {
		private final int metaint;
		private int left;

		IcyMetadataStream(InputStream in, int metaint) {
			super(in);
			this.metaint = left = metaint;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left == 0) {
				int blocks = in.read();
				if (blocks < 0) return -1;
				byte[] metadata = new byte[blocks * 16];
				new DataInputStream(in).readFully(metadata);
				Matcher field = METADATA.matcher(new String(metadata, StandardCharsets.UTF_8));
				while (field.find()) callback.playerMetadata(field.group(1), field.group(2));
				left = metaint;
			}
			int n = in.read(b, off, Math.min(len, left));
			if (n > 0) left -= n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			return Math.max(0, read(new byte[(int) Math.min(n, 4096)]));
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
