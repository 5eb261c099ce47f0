/* M3G stand-in (see Object3D): blending and depth settings, which draw nothing. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public void setBlending(int mode) {
	}

	public void setDepthTestEnable(boolean enable) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}
}
