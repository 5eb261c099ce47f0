/* M3G stand-in (see Object3D): a blank texture that keeps its blending mode. */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
	private int blending = 227;

	Texture2D() {
	}

	public void setBlending(int func) {
		blending = func;
	}
}
