// Stand-in for the vitamin toolkit's VTimer, which no registry serves: a clock in seconds that
// runs on real time, or OFFLINE advances exactly 1/fps on each update(). Only the members that
// WinterBreathe calls.
package vitamin;

public class VTimer {
	public static final int OFFLINE = 1;

	int mode;
	float fps;
	long startNanos;
	float currTime;
	float frameTime;

	public VTimer() {
	}

	public VTimer(int mode, float fps) {
		this.mode = mode;
		this.fps = fps;
	}

	public void start() {
		startNanos = System.nanoTime();
		currTime = 0;
		frameTime = 0;
	}

	public void update() {
		float last = currTime;
		if (mode == OFFLINE)
			currTime += 1 / fps;
		else
			currTime = (System.nanoTime() - startNanos) / 1e9f;
		frameTime = currTime - last;
	}

	/** Seconds since start(), as of the last update(). */
	public float getCurrTime() {
		return currTime;
	}

	/** Seconds between the last two updates. */
	public float getFrameTime() {
		return frameTime;
	}
}
