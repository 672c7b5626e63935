// Stand-in for the vitamin GL toolkit's VGL, which no registry serves: only the members that
// WinterBreathe calls, drawn for real with JOGL 2 fixed-function calls on the sketch's
// Processing 2 OpenGL context.
package vitamin;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

public class VGL {
	PApplet app;

	public VGL(PApplet app) {
		this.app = app;
		// JOGL draws on the AWT thread holding the AWT lock, which the JDK's X11 shutdown hook
		// waits for, so a System.exit(0) from draw() would hang. A watchdog ends such an exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				Thread watchdog = new Thread() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
						Runtime.getRuntime().halt(0);
					}
				};
				watchdog.setDaemon(true);
				watchdog.start();
			}
		});
	}

	public GL2 gl() {
		return ((PJOGL)((PGraphicsOpenGL)app.g).pgl).gl.getGL2();
	}

	/** Starts raw GL drawing inside draw(). */
	public void begin() {
		app.beginPGL();
	}

	public void end() {
		app.endPGL();
	}

	/** Pixel projection: origin top-left, y down. */
	public void ortho(float w, float h) {
		ortho(0, w, h, 0);
	}

	/** Unit projection: rect(1, 1) at the origin covers the window. */
	public void ortho() {
		ortho(-0.5f, 0.5f, 0.5f, -0.5f);
	}

	void ortho(float left, float right, float bottom, float top) {
		GL2 gl = gl();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(left, right, bottom, top, -100, 100);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void setDepthWrite(boolean b) {
		gl().glDepthMask(b);
	}

	public void setAlphaBlend() {
		gl().glEnable(GL.GL_BLEND);
		gl().glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
	}

	public void setAdditiveBlend() {
		gl().glEnable(GL.GL_BLEND);
		gl().glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
	}

	public void enableTexture(boolean b) {
		if (b)
			gl().glEnable(GL.GL_TEXTURE_2D);
		else
			gl().glDisable(GL.GL_TEXTURE_2D);
	}

	public void fill(float gray, float alpha) {
		fill(gray, gray, gray, alpha);
	}

	public void fill(float r, float g, float b, float a) {
		gl().glColor4f(r, g, b, a);
	}

	public void pushMatrix() {
		gl().glPushMatrix();
	}

	public void popMatrix() {
		gl().glPopMatrix();
	}

	public void translate(float x, float y) {
		translate(x, y, 0);
	}

	public void translate(float x, float y, float z) {
		gl().glTranslatef(x, y, z);
	}

	/** A filled w x h rectangle centred on the current origin. */
	public void rect(float w, float h) {
		gl().glRectf(-0.5f * w, -0.5f * h, 0.5f * w, 0.5f * h);
	}

	public void line(float x1, float y1, float z1, float x2, float y2, float z2) {
		GL2 gl = gl();
		gl.glBegin(GL.GL_LINES);
		gl.glVertex3f(x1, y1, z1);
		gl.glVertex3f(x2, y2, z2);
		gl.glEnd();
	}
}
