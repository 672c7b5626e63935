/*
 * Runs the render in a child JVM from a temporary sketch folder, waits for it to exit with status
 * 0, then checks its log and its saved frames. One PNG is expected under SEQ for each 1/25 s of
 * the music, and each must be 960 by 89.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

import krister.Ess.AudioChannel;
import processing.core.PApplet;

/** The video render, in a JVM of its own since the sketch ends it when the audio ends. */
public class VideoRenderTest {
	/** The sketch with its video switch turned on. */
	public static class Render extends WinterBreathe {
		public Render() {
			renderToVideo = true;
		}
	}

	@Test
	public void savesOneFrameFor25thOfASecondOfAudioAndExits() throws Exception {
		BufferedImage[] images = new BufferedImage[7];
		Arrays.fill(images, Sketches.black(96, 16));
		File folder = Sketches.folder(images);
		// Surefire's test class path is used when it is set, so the child JVM can find Render and
		// the sketch.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		File log = new File(folder, "run.log");
		// PApplet's main starts Render with the folder as its working directory, and stdout and
		// stderr both go to run.log.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				"processing.core.PApplet", Render.class.getName()).directory(folder).redirectErrorStream(true)
				.redirectOutput(log).start();
		assertTrue(run.waitFor(2, TimeUnit.MINUTES));
		String printed = new String(Files.readAllBytes(log.toPath()));
		// The log is the failure message, so a failed run shows its output.
		assertEquals(printed, 0, run.exitValue());
		assertTrue(printed, printed.contains("Frame: 0 | time: "));

		AudioChannel audio = new AudioChannel("data/winter_breathe.mp3");
		// This counts frames for the whole audio, rounded up: 441000 samples at 44100 Hz give 250.
		int frames = (int)Math.ceil(audio.size * 25.0 / audio.sampleRate);
		assertEquals(frames, new File(folder, "SEQ").list().length);
		for (int i = 0; i < frames; i++) {
			// nf pads to seven digits, as in winterbreathe_0000012.png.
			BufferedImage frame = ImageIO.read(new File(folder, "SEQ/winterbreathe_" + PApplet.nf(i, 7) + ".png"));
			assertEquals(960, frame.getWidth());
			assertEquals(89, frame.getHeight());
		}
	}
}
