import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import processing.core.PApplet;

/** Sketch folders with images the tests draw, and sketches started in them. */
class Sketches {
	/**
	 * A sketch folder whose data/ holds the repo's flare and placeholder music, and images[i]
	 * as test(i+1).jpg.
	 */
	static File folder(BufferedImage[] images) throws Exception {
		// A fresh temp folder per call, so runs never see each other's files.
		File dir = Files.createTempDirectory("winterbreathe").toFile();
		File data = new File(dir, "data");
		data.mkdir();
		// "data" is relative, so the tests must run from the project root.
		for (String name : new String[] { "flare3.png", "winter_breathe.mp3" })
			Files.copy(Paths.get("data", name), new File(data, name).toPath());
		for (int i = 0; i < images.length; i++)
			ImageIO.write(images[i], "jpg", new File(data, "test" + (i + 1) + ".jpg"));
		return dir;
	}

	/** img with the block x0..x1-1, y0..y1-1 drawn in the given grey. */
	static BufferedImage block(BufferedImage img, int x0, int y0, int x1, int y1, int grey) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				img.getRaster().setSample(x, y, 0, grey);
		return img;
	}

	static BufferedImage black(int w, int h) {
		// A new TYPE_BYTE_GRAY image is all zeros; block() writes band 0, its only band.
		return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
	}

	/** Starts the sketch in folder as main() does, and waits until it has drawn some frames. */
	static <T extends PApplet> T start(T sketch, File folder) throws Exception {
		// --sketch-path makes the sketch load data/ from folder rather than the working directory.
		PApplet.runSketch(new String[] { "--sketch-path=" + folder, sketch.getClass().getName() }, sketch);
		waitFor(() -> sketch.frameCount > 10);
		return sketch;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms and gives up after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
