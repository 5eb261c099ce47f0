/* M3G stand-in (see Object3D): a blank texture. */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
	Texture2D() {
	}

	public void setBlending(int func) {
	}
}
