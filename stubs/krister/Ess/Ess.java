// Stand-in for the Ess audio library, which no registry serves: only the members that
// WinterBreathe calls. There is no sound device here, so the master volume only scales what
// FFT.getSpectrum(AudioChannel) reads, and stop() halts every channel's clock.
package krister.Ess;

import java.util.ArrayList;

import processing.core.PApplet;

public class Ess {
	static float masterVolume = 1;
	static ArrayList<AudioChannel> channels = new ArrayList<AudioChannel>();

	public static void start(PApplet applet) {
	}

	public static void masterVolume(float v) {
		masterVolume = v;
	}

	public static void stop() {
		for (AudioChannel c : channels)
			c.stop();
	}
}
