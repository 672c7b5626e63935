// Stand-in for the Ess audio library's AudioChannel, which no registry serves: decodes an MP3
// to mono float samples with JLayer. There is no sound device here, so play() starts a clock
// that gives the playing position. Only the members that WinterBreathe calls.
package krister.Ess;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public class AudioChannel {
	public float[] samples = new float[0];
	public int size;
	public int sampleRate;

	float gain = 1;
	long playStart;
	long playedNanos;
	boolean playing;

	public AudioChannel(String path) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			try {
				Bitstream bits = new Bitstream(in);
				Decoder decoder = new Decoder();
				Header header;
				while ((header = bits.readFrame()) != null) {
					SampleBuffer out = (SampleBuffer)decoder.decodeFrame(header, bits);
					int channels = out.getChannelCount();
					short[] buf = out.getBuffer();
					int frames = out.getBufferLength() / channels;
					if (size + frames > samples.length)
						samples = Arrays.copyOf(samples, Math.max(2 * samples.length, size + frames));
					for (int i = 0; i < frames; i++) {
						float sum = 0;
						for (int c = 0; c < channels; c++)
							sum += buf[i * channels + c];
						samples[size++] = sum / channels / 32768f;
					}
					sampleRate = out.getSampleFrequency();
					bits.closeFrame();
				}
			} finally {
				in.close();
			}
			samples = Arrays.copyOf(samples, size);
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + path, e);
		} catch (JavaLayerException e) {
			throw new RuntimeException("cannot decode " + path, e);
		}
		Ess.channels.add(this);
	}

	public void play() {
		if (!playing) {
			playStart = System.nanoTime();
			playing = true;
		}
	}

	public void stop() {
		if (playing) {
			playedNanos += System.nanoTime() - playStart;
			playing = false;
		}
	}

	public void volume(float v) {
		gain = v;
	}

	/** The playing position in samples: elapsed playing seconds times sampleRate. */
	int position() {
		long nanos = playedNanos + (playing ? System.nanoTime() - playStart : 0);
		return (int)(nanos / 1e9 * sampleRate);
	}
}
