/*
 * Checks WinterBreathe's target picking and its FFTHelper spectrum arithmetic by calling them
 * directly on a sketch that is never started. Each test builds its input arrays by hand, feeds
 * them in and checks the derived numbers, so every expected value can be traced back from its
 * inputs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import vitamin.math.Vector2;

/** The rules the jobs rest on: target picking and the spectrum helper. */
public class RulesTest {
	WinterBreathe sketch = new WinterBreathe();

	@Test
	public void findClosestPointTakesTheNearestWithin10Pixels() {
		// Replaces the holder list so that only the holder added here is searched.
		sketch._holders = new ArrayList();
		WinterBreathe.PointHolder holder = sketch.new PointHolder(new File("data/test1.jpg").getAbsolutePath());
		sketch._holders.add(holder);
		// With no points added yet, nothing can be picked.
		assertNull(sketch.findClosestPoint(new Vector2(0, 0)));
		Vector2 far = new Vector2(5, 0);
		Vector2 near = new Vector2(1, 0);
		holder._points.add(far);
		holder._points.add(near);
		// Both points lie on the x axis, 5 and 1 from the origin, and the nearer one, x = 1, is
		// expected.
		assertEquals(1, sketch.findClosestPoint(new Vector2(0, 0)).x, 0);
		// The nearest point to (16, 0) is (5, 0), 11 away, and the test expects that to count as
		// too far.
		assertNull(sketch.findClosestPoint(new Vector2(16, 0)));
	}

	/** A helper over 256 bins and bands with the sketch's limits, 200 and 2000. */
	WinterBreathe.FFTHelper helper(int bands) {
		WinterBreathe.FFTHelper h = sketch.new FFTHelper(256, bands, false);
		h.setMaxLimits(200, 2000);
		return h;
	}

	static float[] bins(int length, int index, float value) {
		float[] s = new float[length];
		s[index] = value;
		return s;
	}

	@Test
	public void spectrumIsNormalisedAgainstTheTrackedPeakAndClipped() {
		// One band per bin, so bands and spectrum line up one to one.
		WinterBreathe.FFTHelper h = helper(256);
		h.update(bins(256, 0, 100));
		// 100 against the starting peak of 200, the lower limit, gives 0.5.
		assertEquals(0.5, h.spectrum[0], 1e-6);
		// a louder bin starts a ramp: the peak rises a quarter of the gap per update, four times
		float[] loud = bins(256, 0, 1000);
		loud[1] = 300;
		h.update(loud);
		// A quarter of the 800 gap between 200 and 1000 gives 400.
		assertEquals(400, h.max, 1e-3);
		// 1000 / 400 is 2.5, which is clipped to 1, while bin 1 gives 300 / 400.
		assertEquals(1, h.spectrum[0], 1e-6);
		assertEquals(0.75, h.spectrum[1], 1e-6);
		for (int i = 0; i < 3; i++)
			h.update(new float[256]);
		// The ramp reaches 1000, and the peak is expected at 1000 scaled once by 0.995.
		assertEquals(0.995 * 1000, h.max, 1e-2);
		h.update(bins(256, 0, 5000));
		h.update(new float[256]);
		// The 5000 bin would lift the peak past 2000, the upper limit, which caps it.
		assertEquals(2000, h.max, 1e-3);
	}

	@Test
	public void spectrumIsDampedSymmetricOrAsymmetricOrNot() {
		WinterBreathe.FFTHelper h = helper(256);
		h.setDamper(0.62);
		// the first update is taken undamped
		h.update(bins(256, 0, 100));
		assertEquals(0.5, h.spectrum[0], 1e-6);
		h.update(new float[256]);
		// 38 of the previous 100 remains when the input drops to 0, so 0.62 weights the new input
		// and 0.38 the old.
		assertEquals(38 / 200.0, h.spectrum[0], 1e-6);

		h = helper(256);
		h.setDamper(0.5, 0.1);
		h.update(bins(256, 0, 100));
		h.update(new float[256]);
		// With (0.5, 0.1), a fall keeps 90 of the previous 100.
		assertEquals(90 / 200.0, h.spectrum[0], 1e-6);
		h.update(bins(256, 0, 100));
		// A rise moves halfway, from 90 to 95.
		assertEquals(95 / 200.0, h.spectrum[0], 1e-6);

		h = helper(256);
		h.setDamper(-1, 0.1);
		h.update(bins(256, 0, 100));
		assertEquals(0.5, h.spectrum[0], 1e-6);
	}

	@Test
	public void bandsAverageTheirBinsAndKeepDecayingPeaks() {
		WinterBreathe.FFTHelper h = helper(64);
		h.setDamper(1);
		float[] s = new float[256];
		for (int i = 12; i < 16; i++)
			s[i] = 10 * i;
		h.update(s);
		// 256 bins over 64 bands gives 4 bins per band, so band 3 averages bins 12 to 15: 135 /
		// 200 = 0.675.
		assertEquals((120 + 130 + 140 + 150) / 4 / 200.0, h.band[3], 1e-6);
		assertEquals(h.band[3], h.bandmax[3], 1e-6);
		h.update(new float[256]);
		assertEquals(0, h.band[3], 1e-6);
		// Damper 1 lets the band fall straight to 0, while its peak only decays by 0.995.
		assertEquals(0.675 * 0.995, h.bandmax[3], 1e-6);
		// Bin 13 falls in band 3.
		assertEquals(h.bandmax[3], h.checkBandMax(13), 1e-6);
	}

	@Test
	public void windowAndSegmentFormsFeedTheSpectrum() {
		WinterBreathe.FFTHelper h = helper(256);
		h.update(bins(512, 300, 100), 256, 256);
		// The 256 values from offset 256 are used, so bin 300 lands at 300 - 256 = 44.
		assertEquals(0.5, h.spectrum[44], 1e-6);

		h = helper(256);
		float[] s = new float[2048];
		for (int i = 0; i < 2048; i++)
			s[i] = i / 128 * 10;
		// The 2048 values are averaged in 16 groups of 128, and each group holds 10 times its
		// index.
		h.updateBands(s, 16);
		for (int i = 0; i < 16; i++)
			assertEquals(i * 10 / 200.0, h.spectrum[i], 1e-6);
	}
}
