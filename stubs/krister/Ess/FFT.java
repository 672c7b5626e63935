// Stand-in for the Ess audio library's FFT, which no registry serves: the amplitude spectrum of
// n samples (a full-scale sine gives 1 in its bin), computed with commons-math3. Only the
// members that WinterBreathe calls.
package krister.Ess;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class FFT {
	public float[] spectrum;

	int n;
	boolean limited;
	FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);

	public FFT(int n) {
		this.n = n;
		spectrum = new float[n / 2];
	}

	/** From now on every bin is kept within 0..1. */
	public void limits() {
		limited = true;
	}

	/** The spectrum of the n samples from pos on; zeros past the end. */
	public void getSpectrum(float[] samples, int pos) {
		getSpectrum(samples, pos, 1);
	}

	/** The spectrum at the channel's playing position, scaled by its gain and the master volume. */
	public void getSpectrum(AudioChannel chn) {
		getSpectrum(chn.samples, chn.position(), chn.gain * Ess.masterVolume);
	}

	void getSpectrum(float[] samples, int pos, float scale) {
		double[] window = new double[n];
		for (int i = 0; i < n && pos + i < samples.length; i++)
			window[i] = samples[pos + i] * scale;
		Complex[] bins = transformer.transform(window, TransformType.FORWARD);
		for (int i = 0; i < spectrum.length; i++) {
			spectrum[i] = (float)(2 * bins[i].abs() / n);
			if (limited)
				spectrum[i] = Math.min(1, Math.max(0, spectrum[i]));
		}
	}
}
