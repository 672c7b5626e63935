/*
 * Renders an audio-reactive particle animation in Processing with OpenGL. At startup, each of
 * seven images is scanned for bright pixels, whose positions are scaled to window coordinates.
 * Each frame, an FFT of the soundtrack is smoothed into 256 bands that set the particles' speed,
 * alpha, noise angle and trail brightness. At fixed times, and on number keys, particles near a
 * bright point of the chosen image lock onto it for three to five seconds and then drift free
 * again. In video mode, time and audio advance by frame number rather than by the clock, and every
 * frame is saved as a PNG.
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import krister.Ess.AudioChannel;
import krister.Ess.Ess;
import krister.Ess.FFT;

import processing.core.PApplet;
import processing.core.PImage;

import vitamin.VGL;
import vitamin.VTexture2D;
import vitamin.VTimer;
import vitamin.math.Color4;
import vitamin.math.Vector2;

public class WinterBreathe extends PApplet {
	// EDIT THESE
	// ----------
	boolean renderToVideo = false;
	/**
	 * When false, no audio is loaded, and the FFT helper keeps its zeroed bands, so sound-driven
	 * values stay at zero.
	 */
	boolean doSound = true;
	
	/**
	 * One flag per timed cue in draw(), so that each cue fires once even though its time test
	 * stays true on every later frame.
	 */
	boolean triggeredAt30 = false;
	boolean triggeredAt79 = false;
	boolean triggeredAt102 = false;
	boolean triggeredAt154 = false;
	boolean triggeredAt160 = false;
	boolean triggeredAt48 = false;
	boolean triggeredAt1 = false; 
	
	
	/**
	 * Brightness cut-off on Processing's default 0–255 scale; only pixels brighter than this
	 * become target points.
	 */
	int COLORTHRESHOLD = 100;
	/**
	 * process() stops adding once the list holds more than this, so a holder keeps at most 5001
	 * points.
	 */
	int MAXPOINTS = 5000;
	
	int numOfHolders = 7;
	/**
	 * Holds PointHolder objects in the order test1.jpg to test7.jpg, so index i comes from file
	 * test(i+1).jpg.
	 */
	ArrayList _holders;
	/**
	 * Loads one image and turns its bright pixels into candidate target positions.
	 */
	class PointHolder
	{
		boolean _isActive = false;
		PImage _img;
		ArrayList _points;
		PointHolder(String fName)
		{
			_img = loadImage(fName);
			_points = new ArrayList();
		}
		
		/**
		 * Scans row by row from the top, so when the cap is hit, the points kept come from the
		 * upper rows. Each pixel is scaled into window space; for example, x = 100 in a 480-wide
		 * image becomes 200 in the 960-wide window.
		 */
		public void process()
		{
			for(int my = 0; my < _img.height; my++)
			{
				for(int mx = 0; mx < _img.width; mx ++)
				{
					if(brightness(_img.pixels[mx + my * _img.width]) > COLORTHRESHOLD)
					{
						_points.add(new Vector2((float)mx/_img.width * width, (float)my/_img.height * height));
						if(_points.size() > MAXPOINTS)
							return;
					}
				}
			}
		}
		
	}
	
	/**
	 * Selects which holder's points findClosestPoint searches; it is changed by the timed cues and
	 * by keyPressed.
	 */
	int _currHolderIdx = 0;
	PointHolder _currHolder;
	
	/**
	 * Widens the random range of _angleScale; it is set to 3 at the 102-second cue.
	 */
	float xbooster = 1;
	
	// FFT THINGS
	FFTHelper ffthelper;
	/**
	 * Spectrum values per analysis frame; the FFT itself is built at twice this size in
	 * init_sound.
	 */
	int spectrumLength = 2048;
	int bandsteps;
	float maxdist;
	float damperval;
	float frequencyScale = 3;
	float startTime = 0;
	
	// OPENGL THINGS
	VGL vgl; 
	VTimer timer;
	VTexture2D _tex;
	
	ParticleManager pman;
	int numParticles = 15000;
	/**
	 * Set from the audio after each frame and read by every Particle.update on the next frame.
	 */
	float _angleScale;
	float _noiseScale;
	
	
	int numOfColors;
	Color4[] colors;
	
	public void setup() {
		// Requests an OpenGL renderer, which the raw GL calls in ParticleManager.manage depend on.
		size(960,89,OPENGL);
		smooth(4);
		smooth();
		
		vgl = new VGL(this);
		_tex = new VTexture2D(vgl.gl(), dataPath("flare3.png"));
		
		
		numOfColors = 5;
		colors = new Color4[numOfColors];
		
		colors[0] = new Color4(9, 38, 112);
		colors[1] = new Color4(28, 178, 184);
		colors[2] = new Color4(146, 209, 224);
		colors[3] = new Color4(114, 139, 166);
		colors[4] = new Color4(55, 230, 206);
		
		
		_holders = new ArrayList();
		// Every image is scanned once here, so later retargeting only searches the stored point
		// lists.
		for(int i = 0; i < numOfHolders; i ++)
		{
			String fname = "test" + (i+1) + ".jpg";
			PointHolder h = new PointHolder(fname);
			h.process();
			_holders.add(h);
		}
		
		_currHolderIdx = 0;
		_currHolder = (PointHolder)_holders.get(_currHolderIdx);
		
		// Seeding before the particles are built gives the same start positions, sizes, colours
		// and index pairs on every run.
		randomSeed(12345);
		
		_angleScale = 0;
		_noiseScale = 0;
		pman = new ParticleManager(numParticles);
		
   	    background(0);
   		strokeWeight(1);
		rectMode(CENTER);
		ellipseMode(CENTER);
		
		// SOUND
		
		if(doSound) {
			// In video mode the channel is loaded but not played; analyze reads its samples by
			// frame position instead.
			init_sound(spectrumLength, dataPath("winter_breathe.mp3"));
			chn.volume(1);
			if(!renderToVideo)
				chn.play();	
		} else {
			// Without sound the helper is never updated, so band and bandmax stay zero; draw()
			// still reads them.
			ffthelper = new FFTHelper(spectrumLength, 256, false);
		}
		
		if(renderToVideo) {
			// The offline timer is built with the frame rate that analyze and advance use to map
			// frames to time.
			timer = new VTimer(VTimer.OFFLINE, framesPerSecond);
			timer.start();
		} else {
			timer = new VTimer();
			timer.start();
			startTime = timer.getCurrTime();
		}
		
	}
	
	public void draw() {
		// time frame

	    float currTime = timer.getCurrTime();
		timer.update();
		
		if(doSound) {
			analyze(frequencyScale * 15); // sound analysis
		}
		
		vgl.begin();
		vgl.ortho(width, height);
		vgl.setDepthWrite(false);
		vgl.setAlphaBlend();
		vgl.enableTexture(false);
		if(doSound) {
			// The quad's alpha falls as bandmax[100] rises, so with no per-frame clear, loud
			// passages leave longer trails.
			vgl.fill(0,1 - 1 * ffthelper.bandmax[100]);
		}
		else {
			vgl.fill(0,1);
		}

		vgl.pushMatrix();
		vgl.translate(0.5f * width, 0.5f * height);
		vgl.rect(width,height);
		vgl.popMatrix();
		
		
		// Switching to additive blending lets overlapping particle sprites and lines brighten one
		// another.
		vgl.setAdditiveBlend();

		// Particles are updated and drawn with this frame's band values; the noise scales below
		// take effect on the next frame.
		pman.manage(vgl.gl(), currTime);
		
		vgl.end();
		
	
		
		// Audio-driven scales for the noise angle and the noise field in Particle.update.
		_angleScale = ffthelper.band[20] * random(width * xbooster * 0.1f) * 100;
		_noiseScale = ffthelper.band[40] * random(height) * 100;

		
		if(renderToVideo)
		{
			// Frames are written as SEQ/winterbreathe_NNNNNNN.png, and advance then moves the
			// frame counter that analyze uses for audio position.
			store("winterbreathe", "SEQ", "png");
			advance();
		}

		
		// CONTROL
		
		if(currTime > 30 && !triggeredAt30)
		{
			// Each cue switches the target image and retargets the particles. Image indices by
			// time are: 30 s → 4, 48 s → 3, 79 s → 2, 102 s → 3, 154 s → 5 and 160 s → 6.
			triggeredAt30 = true;
			
			_currHolderIdx = 4;
			_currHolder = (PointHolder)_holders.get(_currHolderIdx);
			
			// In video mode the retargeting pass runs inline, so it finishes before the frame is
			// stored. Live, it runs on its own thread so drawing is not held up.
			if(renderToVideo) {
				for(int i = 0; i < pman.numP; i++ )
				{
					if(pman.particles[i]._origin == null)
						pman.particles[i]._origin = findClosestPoint(new Vector2(pman.particles[i]._x, pman.particles[i]._y));
					if(pman.particles[i]._origin != null)
						pman.particles[i].pointPicked = true;				
				}
			}
			else {
				ChangeParticles chp = new ChangeParticles(pman);
				Thread tr = new Thread(chp);
				tr.start();
			}
			
		}
		
		
		if(currTime > 48 && !triggeredAt48)
		{
			triggeredAt48 = true;
			
			
			_currHolderIdx = 3;
			_currHolder = (PointHolder)_holders.get(_currHolderIdx);
			
			if(renderToVideo) {
				for(int i = 0; i < pman.numP; i++ )
				{
					if(pman.particles[i]._origin == null)
						pman.particles[i]._origin = findClosestPoint(new Vector2(pman.particles[i]._x, pman.particles[i]._y));
					if(pman.particles[i]._origin != null)
						pman.particles[i].pointPicked = true;				
				}
			}
			else {
				ChangeParticles chp = new ChangeParticles(pman);
				Thread tr = new Thread(chp);
				tr.start();
			}
		}
		
		
		
		if(currTime > 79 && !triggeredAt79)
		{
			triggeredAt79 = true;
			
			
			_currHolderIdx = 2;
			_currHolder = (PointHolder)_holders.get(_currHolderIdx);
			
			if(renderToVideo) {
				for(int i = 0; i < pman.numP; i++ )
				{
					if(pman.particles[i]._origin == null)
						pman.particles[i]._origin = findClosestPoint(new Vector2(pman.particles[i]._x, pman.particles[i]._y));
					if(pman.particles[i]._origin != null)
						pman.particles[i].pointPicked = true;				
				}
			}
			else {
				ChangeParticles chp = new ChangeParticles(pman);
				Thread tr = new Thread(chp);
				tr.start();
			}
			
		}
		
		
		if(currTime > 102 && !triggeredAt102)
		{
			triggeredAt102 = true;
			// Triples the upper bound of the random angle scale for the rest of the piece.
			xbooster = 3;
			
			_currHolderIdx = 3;
			_currHolder = (PointHolder)_holders.get(_currHolderIdx);
			
			ChangeParticles chp = new ChangeParticles(pman);
			Thread tr = new Thread(chp);
			// Here the video-mode pass calls run() directly on the draw thread instead of
			// repeating the loop; the thread object is then never started.
			if(renderToVideo)
				chp.run();
			else
				tr.start();
			
		}
		
		if(currTime > 154 && !triggeredAt154)
		{
			triggeredAt154 = true;
			
			_currHolderIdx = 5;
			_currHolder = (PointHolder)_holders.get(_currHolderIdx);
			
			if(renderToVideo) {
				for(int i = 0; i < pman.numP; i++ )
				{
					if(pman.particles[i]._origin == null)
						pman.particles[i]._origin = findClosestPoint(new Vector2(pman.particles[i]._x, pman.particles[i]._y));
					if(pman.particles[i]._origin != null)
						pman.particles[i].pointPicked = true;				
				}
			}
			else {
				ChangeParticles chp = new ChangeParticles(pman);
				Thread tr = new Thread(chp);
				tr.start();
			}
			
		}
		
		
		if(currTime > 160 && !triggeredAt160)
		{
			triggeredAt160 = true;
			
			_currHolderIdx = 6;
			_currHolder = (PointHolder)_holders.get(_currHolderIdx);
			
			if(renderToVideo) {
				for(int i = 0; i < pman.numP; i++ )
				{
					if(pman.particles[i]._origin == null)
						pman.particles[i]._origin = findClosestPoint(new Vector2(pman.particles[i]._x, pman.particles[i]._y));
					if(pman.particles[i]._origin != null)
						pman.particles[i].pointPicked = true;				
				}
			}
			else {
				ChangeParticles chp = new ChangeParticles(pman);
				Thread tr = new Thread(chp);
				tr.start();
			}
			
		}
		
		
		// CLOSER --------
		if(currTime >= 166 ) {
			// From 166 s, a black overlay fades in at 0.2 alpha per second, which reaches full
			// cover after 5 s, just as the program exits at 171 s.
			vgl.ortho();
			vgl.enableTexture(false);
			vgl.setAlphaBlend();
			vgl.fill(0, (currTime - 166) * 0.2f);
			vgl.rect(1.0f,1.0f);
		}
		
		if(currTime >= 171) {
			System.exit(0);
		}
		
	}
	
	/**
	 * Returns a copy of the stored point of the current image nearest to orig if it lies within
	 * 10 pixels, or null if none does. An empty point list also gives null. A particle moves its
	 * copy, so the stored points stay where the image put them.
	 */
	public Vector2 findClosestPoint(Vector2 orig)
	{
		// Reads the holder by index rather than through _currHolder; both are always set together.
		PointHolder holder = (PointHolder)_holders.get(_currHolderIdx);
		
		// The start value only has to exceed the 10-pixel acceptance radius.
		float smallestDist = 9999;
		int chosenIdx = 0;
		// A linear scan over up to 5001 points per call; a pass over all 15000 particles can make
		// about 75 million distance checks.
		for(int i = 0; i < holder._points.size(); i++)
		{
			float currDist = Vector2.distance((Vector2)holder._points.get(i), orig);
			if(currDist < smallestDist)
			{
				chosenIdx = i;
				smallestDist = currDist;
			}
		}
		
		// For a match 7 px away, this returns a copy; at 12 px away it returns null and the
		// particle keeps drifting.
		if(smallestDist < 10)
			return new Vector2((Vector2)holder._points.get(chosenIdx));
		else
			return null;
	}
	
	public void keyPressed()
	{
		// keys '1'..'7' select an image
		int val = key - '1';
		
		// Escape is ignored here.
		if(keyCode == ESC) return;
		
		// Keys outside '1' to '7' give a value out of range and are ignored; for example, '8'
		// gives 7, which is not below numOfHolders.
		if(val < 0 || val >= numOfHolders)
			return;
		
		_currHolderIdx = val;
		_currHolder = (PointHolder)_holders.get(_currHolderIdx);
		// Starts a retargeting pass for every key press, so several passes can run at once; each
		// particle is locked inside the pass.
		ChangeParticles chp = new ChangeParticles(pman);
		Thread tr = new Thread(chp);
		tr.start();
		// Prints the time, which can be used to line up image changes with the soundtrack.
		println("image '" + (_currHolderIdx + 1) + "' at time: " + timer.getCurrTime());
		
		
	}

	public void keyReleased()
	{
		
	}
	
	
/**
 * Turns raw spectra into smoothed, self-normalised values in spectrum, then averages those into
 * bands with a peak-hold copy in bandmax.
 */
public class FFTHelper {
	
	public int num; 
	public int numbands;
	
	public float[] spectrum; 
	public float[] ttv; 
	
	public double[] v; 
	private double[] tv; 
	
	/**
	 * Blend weights given to the new value when the signal rises (dampUp) or falls (dampDown); 1
	 * means no smoothing.
	 */
	double dampUp;
	double dampDown;
	double mult;
	
	boolean doDampen = false;
	boolean doDampenAsymm = false;
	boolean doAverage = false;
	boolean isFirstTime = true;
	boolean doNorm = false;
	
	/**
	 * A running normaliser: it rises in quarter steps toward new peaks and slowly sinks back
	 * toward the current frame's peak.
	 */
	public double maxinternal;
	public float max;
	
	public float maxMinimum;
	public float maxMaximum;
	
	double maxD;
	int maxCnt;
	
	double[] bandv;
	
	public float[] band;
	public float[] bandmax;
	public int bandsteps;
	
	public FFTHelper(int num_, int _numbands, boolean _avg) {
		num = num_;
		numbands = _numbands;
		
		spectrum = new float[num];
		v = new double[num];
		tv = new double[num];
		ttv = new float[num];
		
		doAverage = _avg;
		doNorm = true;
		mult = 1;
		maxMinimum = 200;
		maxMaximum = 2000;
		maxinternal = maxMinimum;
		maxCnt = 0;
		// Integer division; with 256 bands, one spectrum bin feeds each band, so the bands read
		// only the first 256 bins.
		bandsteps = 256 / numbands;
		band = new float[numbands]; 
		bandv = new double[numbands];
		bandmax = new float[numbands];
		
	}
	
	public void setMaxLimits(float _maxmin, float _maxmax) {
		maxMinimum = _maxmin;
		maxMaximum = _maxmax;
	}
	
	public void setDamper(double _dampUp, double _dampDown) {
		dampUp = _dampUp;
		dampDown = _dampDown;
		// Passing -1 as the rise weight turns off smoothing of the full spectrum; dampenVal for
		// the bands still uses the weights.
		if (dampUp == -1)
			doDampen = false;
		else
			doDampen = true;
		
		// Two weights always mean asymmetric blending; the one-argument overload clears this flag
		// after the call.
		doDampenAsymm = true;
	}
	
	public void setDamper(double _damp) {
		setDamper(_damp, _damp);
		doDampenAsymm = false;
	}
	
	/**
	 * Blends toward cur. With weight 0.62, last = 0.5 and cur = 1.0 give 0.62 + 0.19 = 0.81.
	 */
	public float dampenVal(double last, double cur) {
		double v;
		if (doDampenAsymm) {
			if (last > cur)
				v = cur * dampDown + last * (1.0 - dampDown);
			else
				v = cur * dampUp + last * (1.0 - dampUp);
		} else {
			v = cur * dampUp + last * (1.0 - dampUp);
		}
		return (float) v;
	}

	/**
	 * fftspec must hold at least num values. The steps are: optional 3-bin averaging, temporal
	 * damping, normalisation, then band averaging.
	 */
	public void update(float[] fftspec) {
		// Edge bins average with their single neighbour; inner bins use the mean of three.
		if (doAverage) {
			tv[0] = ((fftspec[0] + fftspec[1]) * (0.5f));
			tv[num - 1] = ((fftspec[num - 1] + fftspec[num - 2]) * (0.5f));
			for (int i = 1; i < num - 1; i++) {
				tv[i] = ((fftspec[i - 1] + fftspec[i] + fftspec[i + 1]) * (0.333f));
			}
		} else {
			for (int i = 0; i < num; i++)
				tv[i] = (fftspec[i]);
		}

		// dampen if needed
		if (doDampen && !isFirstTime) {
			// On the first call the else branch copies the input, so smoothing does not start from
			// the zeroed initial state.
			if (doDampenAsymm) {
				// v = tv * dU + v((1-dU)
				for (int i = 0; i < num; i++) {
					if (v[i] > tv[i]) {
						v[i] = (tv[i] * dampDown + v[i] * (1.0 - dampDown));
				} else {
						v[i] = (tv[i] * dampUp + v[i] * (1.0 - dampUp));
					}
				}
			} else {
				for (int i = 0; i < num; i++) {
					v[i] = (tv[i] * dampUp + v[i] * (1.0 - dampUp));
					if (v[i] > maxMaximum)
						v[i] = maxMaximum;
				}
			}
		} else {
			System.arraycopy(tv, 0, v, 0, num);
		}
		if (isFirstTime) {
			isFirstTime = false;
		}

		if (doNorm) {
			// dampen the max
			// new max 
			double v1 = 0.0;
			double mx = 0.0;
			
			// Applies one pending quarter step from an earlier peak before this frame is scanned.
			if (maxCnt > 0) {
				maxinternal += maxD;
				maxCnt--;
			}

			for (int i = 0; i < num; i++) {
				if (v[i] > maxinternal) {
					// A bin above the normaliser schedules a rise of four equal steps. For
					// example, at 200 with a bin of 600, the first step gives 300, and the next
					// three calls give 400, 500 and 600, unless a larger bin resets the step.
					maxD = (v[i] - maxinternal) / 4;
					maxCnt = 4;
					maxinternal += maxD;
					maxCnt--;
				}
				mx += v[i];
				if (v[i] > v1) {
					v1 = v[i];
				}
			}
			if (v1 > maxMaximum)
				v1 = maxMaximum;
			// Once no rise is pending, the normaliser moves 0.5% of the way toward this frame's
			// peak, which is capped at maxMaximum.
			if (maxinternal > maxMinimum && maxCnt == 0) {
				maxinternal = (v1) * 0.005f + 0.995f * maxinternal;
			} else {
				if (maxinternal > maxMaximum) {
					maxinternal = maxMaximum;
				}
			}

			mx /= num;
			for (int i = 0; i < num; i++) {
				// Values are divided by the normaliser and capped at 1, so they lie in 0 to 1 for
				// non-negative input.
				spectrum[i] = (float) (v[i] / maxinternal);
				if (spectrum[i] > 1)
					spectrum[i] = 1;
			}

			max = (float) (maxinternal);
		} else {
			for (int i = 0; i < num; i++)
				spectrum[i] = ((float) v[i]);
		}

		// Bands read consecutive spectrum bins, bandsteps at a time, starting at bin 0.
		int currIdx = 0;
		for(int i = 0; i < numbands; i++) {
			// The previous band value is kept so the new average can be blended with it.
			double lastval = bandv[i];
			bandv[i] = 0;
			for(int m = 0; m < bandsteps; m++) {
				bandv[i] += spectrum[currIdx];
				currIdx++;
			}
			
			bandv[i] /= bandsteps;
			// dampen
			bandv[i] = dampenVal(lastval, bandv[i]);
			
			// keep track of previous maximum values
			if(bandmax[i] < bandv[i]) {
				// Peak hold: a new high is taken as is, otherwise the held peak shrinks by 0.5%
				// per update.
				bandmax[i] = (float)bandv[i];
			} else {
				bandmax[i] *= 0.9950f;
			}
			
			band[i] = (float)bandv[i];
		}
		
	}
	
	/**
	 * Copies a slice into ttv and processes that. ttv has num entries, so slots beyond amount keep
	 * whatever an earlier call left there.
	 */
	public void update(float[] fftspec, int st, int amount) {
		System.arraycopy(fftspec, st, ttv, 0, amount);
				update(ttv);
	}
	
	/**
	 * Averages numseg equal segments of fftspec into the first numseg slots of ttv, then runs the
	 * full update. Bins left over by the integer segment size are skipped.
	 */
	public void updateBands(float[] fftspec, int numseg) {
		int segsize = fftspec.length/numseg;
		for(int i = 0; i < numseg; i++) {
			float avgval = 0;
			for(int m = 0; m < segsize; m++) {
				avgval += fftspec[i * segsize + m];
			}
			ttv[i] = avgval/segsize;
		}
		
		update(ttv);
	}
	
	/**
	 * Takes a spectrum-bin index and returns the held peak of the band that contains it.
	 */
	public double checkBandMax(int band)
	{
		return bandmax[band / bandsteps];
	}


}
	
	
	/**
	 * One particle. It drifts along a noise-driven angle, or eases toward a target point, and
	 * records its previous position for drawing trails.
	 */
	class Particle 
	{
		Vector2 _origin;
		
		/**
		 * Advanced by 0.01 on each update, which moves the particle through one axis of the noise
		 * field.
		 */
		float id;
		
		float _x;
		float _y;
		float _z;
		
		/**
		 * Position before the last update; the line buffer draws a segment from here to the
		 * current position.
		 */
		float _xp;
		float _yp;
		float _zp;
		
		float size;
		float angle;
		
		float dirX;
		float dirY;
		
		float alpha;
		float alphaMul;
		
		float _speed;
		
		float r;
		float g;
		float b;
		
		/**
		 * Seconds the particle stays on a picked target before it is released; chosen between 3
		 * and 5 per particle.
		 */
		float _maxTimeOnOrigin;
		float _timeOnOrigin;
		
		public Particle(float myid, float xpos, float ypos, float zpos)
		{
			id = myid;
			
			_x = xpos;
			_xp = xpos;
			
			_y = ypos;
			_yp = ypos;
			
			_z = zpos;
			_zp = zpos;
			
			alpha = 0;
			alphaMul = 0;
			_maxTimeOnOrigin = random(3, 5);
			_timeOnOrigin = 0;
			
			_speed = 2;
			size = random(1, 7);
			
			dirY = 1;
			dirX = 1;
			
			// random returns a value below numOfColors, so the cast gives an index from 0 to 4.
			int ridx = (int)random(numOfColors);
			
			r = colors[ridx].r;
			g = colors[ridx].g;
			b = colors[ridx].b;
			
			pointPicked = false;
			
			_origin = null;
		}
		
		/**
		 * Synchronized on the particle, so that a retargeting pass holding the same lock cannot
		 * set a target halfway through an update.
		 */
		public synchronized void update(float tm)
		{

			id += 0.01f;
			
			// noise lies in 0 to 1, so the angle ranges over ±half of _angleScale. Time shifts the
			// sample along the second axis.
			angle = (noise(id, _x/_noiseScale + tm * 0.71f, _y/_noiseScale) - 0.5f) * _angleScale;
		
			_xp = _x;
			_yp = _y;
			
			_zp = _z;
			
			// With a target, the particle moves a frame-time fraction of the gap each frame: ×3 in
			// x and ×4 in y. The target itself slides right by 0.25 px per second.
			if(_origin != null)
			{
				_x += (_origin.x - _x) * timer.getFrameTime() * 3;
				_y += (_origin.y - _y) * timer.getFrameTime() * 4;
				_z = 0;
				_origin.x += timer.getFrameTime() * 0.25f;
			}
			else
			{
				// Free drift: only the x step is scaled by _speed, which decays here and is reset
				// from the audio in manage.
				_x += cos(radians(angle)) * size * 0.5f * dirX * _speed;
				_y += sin(radians(-angle)) * size * 0.5f * dirY;
				_z = cos(radians(angle)) * size;
			}
			
			_speed *= 0.95f;
			// Wrapping to the far edge also moves the previous position, so no trail line is drawn
			// across the whole window.
			if(_x < -1)
				_xp = _x = width+1;
			if(_x > width+1)
				_xp = _x = -1;
			if(_y < -1)
				_yp = _y = height+1;
			if(_y > height+1)
				_yp = _y = -1;
			
			// alphaMul rises by 0.3 per second of frame time and reaches 1 after about 3.3 s. It
			// is never reset, so the fade-in happens only once.
			alphaMul += timer.getFrameTime() * 0.3f;
			if(alphaMul > 1)
				alphaMul = 1;
			// alpha is overwritten by manage before each update, so after this step it is min(1,
			// band × 100 + alphaMul).
			alpha += alphaMul;
			if(alpha > 1)
				alpha = 1;
			
			// Releasing clears the target, so the next retargeting pass can give the particle a
			// new one.
			if(pointPicked)
			{
				_timeOnOrigin += timer.getFrameTime();
				if(_timeOnOrigin >= _maxTimeOnOrigin)
				{
					_timeOnOrigin = 0;
					pointPicked = false;
					_origin = null;
				}
			}
		}
		
		boolean pointPicked;
		
		/**
		 * Draws the trail line and a square of side 0.1 + size through VGL immediate-mode calls.
		 */
		public void render(float tm )
		{
			vgl.fill(1, 0.5f);
			vgl.line(_xp, _yp, 0, _x, _y,0);
			vgl.fill(r, g, b, 55);
			vgl.pushMatrix();
			vgl.translate(_x, _y, _z);
			vgl.rect((0.1f + 1 * size), (.1f + 1 * size));
			vgl.popMatrix();
					
			
		}
		
		/**
		 * Writes x, y, z at offset p, which is three floats per particle to match the 3-component
		 * vertex pointer.
		 */
		public void writePositionToBuffer(FloatBuffer pointBuffer, int p)
		{
			pointBuffer.put(p +  0, _x );
			pointBuffer.put(p +  1, _y );
			pointBuffer.put(p +  2, _z );
		}
		
		public void writeColorToBuffer(FloatBuffer colBuffer, int p)
		{

			colBuffer.put(p + 0, r);
			colBuffer.put(p + 1, g);
			colBuffer.put(p + 2, b);
			// Alpha is scaled by both fade values, so a particle stays dim until alphaMul has
			// ramped up.
			colBuffer.put(p + 3, 0.5f * alpha * alphaMul);
			
		}
		
		/**
		 * Two 2D vertices per particle (previous, then current) form one GL_LINES segment.
		 */
		public void writeDirectionToBuffer(FloatBuffer lineBuffer, int p)
		{
			lineBuffer.put(p + 0, _xp);
			lineBuffer.put(p + 1, _yp);
			lineBuffer.put(p + 2, _x);
			lineBuffer.put(p + 3, _y);
		}
		
		
	}
	
	
	/**
	 * Owns all particles and the direct, native-order buffers that are handed to OpenGL as
	 * client-side arrays.
	 */
	class ParticleManager
	{
		Particle[] particles;
		
		int numP;
		FloatBuffer pointBuffer;
		FloatBuffer colorBuffer;
		FloatBuffer lineBuffer;
		
		IntBuffer indexBuffer;
		
		ParticleManager(int num)
		{
			numP = num;
			
			{  
				// Holds two ints per particle. The pair at slot 0 stays zero, because filling
				// starts at i = 1.
				int numIndices = numP * 2;
				
				IntBuffer buf = ByteBuffer.allocateDirect(4 * numIndices).order(
						ByteOrder.nativeOrder()).asIntBuffer();
				buf.limit(numIndices);
				buf.rewind();
				indexBuffer = buf;
			}
			
			particles = new Particle[numP];
			for(int i = 0; i < numP; i++)
			{
				particles[i] = new Particle((float)i/numP, random(width), random(height), 0);
				if(i > 0)
				{
					indexBuffer.put(i * 2, i);
					// random(i) is below i, so each particle is paired with a random particle of
					// lower index.
					int rnum = PApplet.parseInt(random(i));
					indexBuffer.put(i * 2 + 1, rnum);
				}
			}
			
			// Three floats per particle, one for each of x, y and z.
			int numPoints = numP * 3;
			{				
				FloatBuffer buf = ByteBuffer.allocateDirect(4 * numPoints).order(
						ByteOrder.nativeOrder()).asFloatBuffer();
				buf.limit(numPoints);
				buf.rewind();
				pointBuffer = buf;
			}
			
			{
				// Four floats per particle (RGBA), filled with 1 until the first manage call
				// writes real colours.
				int numC = numP * 4;
				FloatBuffer buf = ByteBuffer.allocateDirect(4 * numC).order(
						ByteOrder.nativeOrder()).asFloatBuffer();
				buf.limit(numC);
				buf.rewind();
				colorBuffer = buf;
				for(int j = 0; j < numC; j++)
				{
					colorBuffer.put(j, 1);
				}
				
				colorBuffer.rewind();
			}
			
			{
				// Four floats per particle: two x, y vertices for each trail segment.
				int numC = numP * 4;
				FloatBuffer buf = ByteBuffer.allocateDirect(4 * numC).order(
						ByteOrder.nativeOrder()).asFloatBuffer();
				buf.limit(numC);
				buf.rewind();
				lineBuffer = buf;
			}
			
		}
		
		/**
		 * Updates every particle from the current band values and writes its position, colour and
		 * trail into the buffers. It then draws all trails in one call and all sprites in another.
		 */
		public void manage(GL2 gl, float tm)
		{
			for(int i = 0; i < numP; i++)
			{
				// Particles map to bands 0 to 254 in turn, so each of those bands drives about 59
				// of the 15000 particles.
				float bval = ffthelper.band[i % 255];
				if( bval >= 0.02f) 
				{
					particles[i]._speed = ffthelper.band[i % 255] * 120;
				}
				// Overwrites the alpha that update ramps, so a particle's visibility follows its
				// band frame by frame.
				particles[i].alpha = ffthelper.band[i % 255] * 100;
				
				// Shifts the noise time by the band's held peak, so louder bands sample a
				// different part of the noise field.
				float movVal = ffthelper.bandmax[i % 255] * 100;
				particles[i].update(tm + movVal);
				
				// Writes use absolute indices; rewinding keeps each buffer's position at zero,
				// which is where the GL pointer calls start reading.
				pointBuffer.rewind();
				particles[i].writePositionToBuffer(pointBuffer, 3 * i);
				
				colorBuffer.rewind();
				particles[i].writeColorToBuffer(colorBuffer, 4 * i);
				
				lineBuffer.rewind();
				particles[i].writeDirectionToBuffer(lineBuffer, 4 * i);
				
			}
			
			float imgsize = 1.5f;
			float pscale = 128;
			
			// lines
			gl.glLineWidth(1.0f);
			gl.glEnableClientState( GL2.GL_VERTEX_ARRAY );
			gl.glVertexPointer( 2, GL.GL_FLOAT, 0, lineBuffer );
			// For the first second, line alpha ramps up with time; after that it follows
			// bandmax[90] × 4.
			if( timer.getCurrTime() < 1.0f)
			{
				gl.glColor4f( 1, 1, 1, 0.4f * timer.getCurrTime() * 0.5f);
			}
			else {
			gl.glColor4f( 1, 1, 1, 0.4f * ffthelper.bandmax[90] * 10);
			}
			
			// numP × 2 vertices from the line buffer give one segment per particle.
			gl.glDrawArrays( GL.GL_LINES, 0, numP * 2 );
			gl.glDisableClientState( GL2.GL_VERTEX_ARRAY );
			
			// points
			gl.glTexEnvi( GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL.GL_TRUE);
			// Point sprites carry the flare texture. With COORD_REPLACE, each point receives full
			// texture coordinates across its area.
			gl.glPointParameterf( GL2.GL_POINT_SIZE_MIN, imgsize );
			gl.glPointParameterf( GL2.GL_POINT_SIZE_MAX, pscale );
			gl.glEnable( GL2.GL_POINT_SPRITE );
			_tex.enable();
			
			
			gl.glEnableClientState( GL2.GL_VERTEX_ARRAY );
			gl.glEnableClientState( GL2.GL_COLOR_ARRAY );
			gl.glVertexPointer( 3, GL.GL_FLOAT, 0, pointBuffer );
			gl.glColorPointer( 4, GL.GL_FLOAT, 0, colorBuffer );
			gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
			
			// Each point takes its colour from the colour array, as set by writeColorToBuffer.
			gl.glDrawArrays( GL.GL_POINTS, 0, numP );
			gl.glDisableClientState( GL2.GL_VERTEX_ARRAY );
			gl.glDisableClientState( GL2.GL_COLOR_ARRAY );
			
			gl.glDisable( GL2.GL_POINT_SPRITE );
			
			_tex.disable();
			
		}
	}
	
	
	/**
	 * Wraps the retargeting pass so it can run on a worker thread or be called inline.
	 */
	public class ChangeParticles implements Runnable
	{
		ParticleManager _pm;
		public ChangeParticles(ParticleManager pm)
		{
			_pm = pm;
		}
		
		public void run()
		{
			
			// Only particles without a target get one. Those still holding a point keep it until
			// they time out.
			// Each particle is locked while it is checked and given a target, so its own update(),
			// which lets go of the target, or another change running at once does not interleave.
			for(int i = 0; i < _pm.numP; i++ )
			{
				synchronized(_pm.particles[i])
				{
					if(_pm.particles[i]._origin == null)
						_pm.particles[i]._origin = findClosestPoint(new Vector2(_pm.particles[i]._x, _pm.particles[i]._y));
					if(_pm.particles[i]._origin != null)
						_pm.particles[i].pointPicked = true;				
				}
			}
		}
	}
	
	// ---- recording stuff
	int frameNumber = 0;
	/**
	 * Video frame rate; it converts frame numbers to audio sample positions and paces the progress
	 * log.
	 */
	int framesPerSecond = 25;
	float level;
	float[] fftbuffer; 
	float lastTime;
	float currentTime;
	
	// SOUND / FFTHELPER
		public void init_sound(int fftsize, String s) {
		// Must run before analyze, because it creates the channel, the FFT and the helper that
		// analyze uses.
		lastTime = 0;
		currentTime = 0;
		Ess.start(this);
		Ess.masterVolume(1.0f);
		println("loading " + s);
		chn = new AudioChannel(s);
		
		// The FFT works on twice fftsize samples; its spectrum is copied entry by entry into
		// fftbuffer in analyze.
		fft = new FFT(fftsize * 2);
		fft.limits();
		
		ffthelper = new FFTHelper(fftsize, 256, false);
		// max limits
		ffthelper.setMaxLimits(200, 2000);
		
		damperval = 0.62f;
		// A single weight gives symmetric smoothing: each band keeps 38% of its previous value.
		ffthelper.setDamper(damperval);
		
		// The rescale loops in analyze write one slot per FFT spectrum entry, so this buffer must
		// be at least that long.
		fftbuffer = new float[fftsize];		
		
	}

	public void play_sound() {
		chn.volume(1); chn.play();
	}
	
	
	/// FFT SOUND --------------------------------------------------------------------
	AudioChannel chn;
	FFT fft;

	/**
	 * scale is 45 in draw, which lifts the raw magnitudes before the helper normalises them.
	 */
	public void analyze(float scale) {
		if(renderToVideo) {
			// Maps the frame to a sample index. For example, frame 50 at 44100 Hz and 25 fps gives
			// sample 88200, which is 2 s in.
			int posIdx =  (int) (frameNumber * chn.sampleRate / framesPerSecond);
			// Exits once the frame position passes the end of the audio, which ends the video
			// render.
			if(posIdx >= chn.size)
				System.exit(0);
			try {
				//		 pull out some samples.
				fft.getSpectrum(chn.samples, posIdx);
								
				//		 rescale
				for (int i=0; i<fft.spectrum.length; i++)
					fftbuffer[i] = fft.spectrum[i] * scale;
				
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				println("exploded ess: " + aioobe);
			}

		}
		else {
			try {
				//		 pull out some samples.
				fft.getSpectrum(chn);
				
				//		 rescale
				for (int i=0; i<fft.spectrum.length; i++)
					fftbuffer[i] = fft.spectrum[i] * scale;
				
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				println("exploded ess: " + aioobe);
			}

		}

		// Runs even when the spectrum call failed, in which case it reuses the previous frame's
		// buffer.
		ffthelper.update(fftbuffer);
	}

	
	
	public void store(String filename, String name,  String ext)
	{
		// nf pads the frame number to 7 digits, so file names sort in frame order.
		saveFrame(name + "/" + filename + "_" + nf(frameNumber, 7) + "." + ext);
	}
	
	public void advance()
	{
		// Logs once every 25 frames, which is one second of video. Elapsed wall time is shown in
		// hours, along with the average seconds each of those frames took.
		if(frameNumber % framesPerSecond == 0) {
			lastTime = currentTime;
			currentTime = millis() * 0.001f - startTime;
			println("Frame: " + frameNumber 
					+ " | time: " + (currentTime/60f/60f) + "h"
					+ " | average time per frame: " + ((currentTime - lastTime)/framesPerSecond ) + " secs");
			
		}
		
		frameNumber++;
		
	}

	/**
	 * Sets the master volume for all audio, not just this channel.
	 */
	public void volume(float v) {
		Ess.masterVolume(v);
	}

	/**
	 * Stops the channel before shutting down the audio library.
	 */
	public void stop_sound() {
		chn.stop();
		Ess.stop();
	}



	/**
	 * Launches the sketch by its class name through Processing's launcher.
	 */
	public static void main(String args[]) {
		PApplet.main(new String[] {
			   "--bgcolor=#ECE9D8", "WinterBreathe"
		});
	}

	


	
}
