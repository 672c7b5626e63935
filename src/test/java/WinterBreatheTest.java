/*
 * Starts two sketches, one with sound and one without, once for the whole class in a shared
 * temporary folder, and checks them while they run. The key tests drive each sketch by posting key
 * presses, then watch stdout and the particles' targets. The other tests compare what setup() left
 * behind and how the first two images were turned into points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.event.KeyEvent;
import vitamin.math.Vector2;

/** The live show and the silent run, each started as main() starts the sketch. */
public class WinterBreatheTest {
	/** A run of the sketch that notes its particles as setup() leaves them. */
	static class Run extends WinterBreathe {
		String start;

		/**
		 * doSound is set here, before Sketches.start runs setup.
		 */
		Run(boolean sound) {
			doSound = sound;
		}

		public void setup() {
			// Particles are recorded right after the parent setup, before any frame moves them.
			super.setup();
			StringBuilder particles = new StringBuilder();
			for (Particle p : pman.particles)
				particles.append(p._x + " " + p._y + " " + p.size + " " + p.r + " " + p.g + " " + p.b + "\n");
			start = particles.toString();
		}
	}

	/**
	 * Shared by all the tests and started once in startRuns.
	 */
	static Run live;
	static Run silent;

	@BeforeClass
	public static void startRuns() throws Exception {
		BufferedImage black = Sketches.black(96, 16);
		BufferedImage white = Sketches.block(Sketches.black(128, 64), 0, 0, 128, 64, 255);
		// test1: a block just above the threshold and one at it; test2 and test3: all white
		BufferedImage first = Sketches.block(Sketches.black(96, 16), 16, 8, 24, 16, 101);
		// Grey 100 block at x 40..47, y 0..7: the point test expects none of its pixels to be
		// kept, while the grey 101 block at x 16..23, y 8..15 gives all 64.
		Sketches.block(first, 40, 0, 48, 8, 100);
		// The images become test1.jpg to test7.jpg in this order.
		File folder = Sketches.folder(new BufferedImage[] { first, white, white, black, black, black, black });
		live = Sketches.start(new Run(true), folder);
		silent = Sketches.start(new Run(false), folder);
	}

	@Test
	public void liveShowDrawsAndKeysPickImage() throws Exception {
		assertKeysPickImage(live);
	}

	@Test
	public void silentRunDrawsAndKeysPickImage() throws Exception {
		assertKeysPickImage(silent);
	}

	/** Frames go on; a key outside 1..7 changes nothing; key 3 makes image 3 current and targets. */
	static void assertKeysPickImage(final Run sketch) throws Exception {
		final int frames = sketch.frameCount;
		// Waiting for more frames makes sure the show is drawing before any key is pressed.
		Sketches.waitFor(() -> sketch.frameCount > frames + 10);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured before key 3 is pressed, so its message can't be missed, and the
		// finally block restores it even on a timeout.
		System.setOut(new PrintStream(printed, true));
		try {
			sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '8', '8'));
			final int pressed = sketch.frameCount;
			Sketches.waitFor(() -> sketch.frameCount > pressed + 5);
			// '8' is expected to leave the first image current and give no particle a target.
			assertEquals(0, sketch._currHolderIdx);
			for (WinterBreathe.Particle p : sketch.pman.particles)
				assertNull(p._origin);
			sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, '3', '3'));
			Sketches.waitFor(() -> printed.toString().contains("image '3' at time: "));
		} finally {
			System.setOut(out);
		}
		// Key 3 selects index 2, the third holder.
		assertEquals(2, sketch._currHolderIdx);
		Sketches.waitFor(() -> {
			int targeted = 0;
			for (WinterBreathe.Particle p : sketch.pman.particles) {
				// a target starts on one of the image's points and drifts 0.25 px a second
				Vector2 target = p._origin;
				if (target != null && Vector2.distance(sketch.findClosestPoint(target), target) < 2)
					targeted++;
			}
			// The wait ends only once more than 1000 particles sit within 2 px of a point.
			return targeted > 1000;
		});
	}

	@Test
	public void particlesStartTheSameEveryRun() {
		assertTrue(live.start.length() > 0);
		// The particles are expected to start the same with or without sound.
		assertEquals(live.start, silent.start);
	}

	@Test
	public void pointHolderKeepsBrightPixelsScaledInRowOrder() {
		WinterBreathe.PointHolder first = (WinterBreathe.PointHolder)live._holders.get(0);
		// These are the 8 by 8 pixels of the 101 block in row order; x scales by 960/96 and y by
		// 89/16, so k = 9 is pixel (17, 9).
		assertEquals(64, first._points.size());
		for (int k = 0; k < 64; k++) {
			Vector2 p = (Vector2)first._points.get(k);
			assertEquals((16 + k % 8) / 96f * 960, p.x, 1e-3);
			assertEquals((8 + k / 8) / 16f * 89, p.y, 1e-3);
		}
		WinterBreathe.PointHolder white = (WinterBreathe.PointHolder)live._holders.get(1);
		// The white image yields MAXPOINTS + 1 points, and the last is pixel number MAXPOINTS in
		// row order: index 200, for example, would be pixel (72, 1).
		assertEquals(live.MAXPOINTS + 1, white._points.size());
		Vector2 last = (Vector2)white._points.get(live.MAXPOINTS);
		assertEquals(live.MAXPOINTS % 128 / 128f * 960, last.x, 1e-3);
		assertEquals(live.MAXPOINTS / 128 / 64f * 89, last.y, 1e-3);
	}
}
