/* M3G stand-in (see Object3D): the clear settings; clearing draws nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
	private boolean colorClear = true;
	private boolean depthClear = true;

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public void setDepthClearEnable(boolean enable) {
		depthClear = enable;
	}
}
