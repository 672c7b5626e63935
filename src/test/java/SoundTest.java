/*
 * Plays a rising tone through the sketch's sound controls and checks the spectra that analyze()
 * leaves in fftbuffer as play, volume and stop are called.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

/** The sound controls, on a rising tone that the sketch analyses as it plays. */
public class SoundTest {
	WinterBreathe sketch = new WinterBreathe();

	float[] analyseAfter(int millis) throws InterruptedException {
		Thread.sleep(millis);
		sketch.analyze(45);
		// Returns a copy, so a later analysis leaves an earlier result unchanged.
		return sketch.fftbuffer.clone();
	}

	@Test
	public void playVolumeAndStopControlTheAnalysedMusic() throws Exception {
		sketch.init_sound(2048, "src/test/resources/sweep.mp3");
		sketch.play_sound();
		float[] early = analyseAfter(100);
		assertNotEquals(0, max(early), 0);
		// The tone rises, so spectra taken 200 ms apart differ.
		assertNotEquals(Arrays.toString(early), Arrays.toString(analyseAfter(200)));
		sketch.volume(0);
		// At volume 0, every bin is expected to read 0.
		assertEquals(0, max(analyseAfter(0)), 0);
		sketch.volume(1);
		sketch.stop_sound();
		// Stopped music is expected to give the same spectrum 200 ms later.
		assertArrayEquals(analyseAfter(0), analyseAfter(200), 0);
	}

	static float max(float[] values) {
		float m = 0;
		for (float v : values)
			m = Math.max(m, v);
		return m;
	}
}
