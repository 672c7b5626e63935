// Stand-in for the vitamin GL toolkit's VTexture2D, which no registry serves: loads an image
// into a GL texture with JOGL's TextureIO. Only the members that WinterBreathe calls.
package vitamin;

import java.io.File;
import java.io.IOException;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

public class VTexture2D {
	Texture tex;

	public VTexture2D(GL gl, String path) {
		try {
			tex = TextureIO.newTexture(new File(path), false);
		} catch (IOException e) {
			throw new RuntimeException("cannot load texture " + path, e);
		}
	}

	/** Turns texturing on with this texture bound. */
	public void enable() {
		tex.enable(GLContext.getCurrentGL());
		tex.bind(GLContext.getCurrentGL());
	}

	public void disable() {
		tex.disable(GLContext.getCurrentGL());
	}
}
