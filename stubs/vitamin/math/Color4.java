// Stand-in for the vitamin toolkit's Color4, which no registry serves: an RGB colour given in
// 0..255 and held in 0..1. Only the members that WinterBreathe calls.
package vitamin.math;

public class Color4 {
	public float r;
	public float g;
	public float b;

	public Color4(int r, int g, int b) {
		this.r = r / 255f;
		this.g = g / 255f;
		this.b = b / 255f;
	}
}
